/*
 * Reports fixed package metadata through static getters and a small command-line entry point. main
 * prints either the one value named by its first argument or, with no arguments, all four values,
 * and then exits the JVM.
 */
package edu.stanford.netevents;

import java.text.DateFormat;
import java.util.Date;

public class PackageVersion {
    /**
     * Formatted in the default locale's short date-time style when the class loads, so it gives
     * the load time in this JVM rather than a build time, and stays the same for the rest of the
     * run.
     */
    private static String   versionDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                                                .format(new Date());

    /**
     * Returns the string fixed at class load, so repeated calls give the same value.
     */
    public static String getVersionDate() {
        return versionDate;
    }

    /**
     * Returned exactly as written; nothing in this class substitutes the keyword.
     */
    private static String   version = "$Revision$";

    public static String getVersion() {
        return version;
    }

    private static String   name = "netevents";

    public static String getName() {
        return name;
    }
                              
    /**
     * Package-visible constant text, returned unchanged by getLog and printed last by main when no
     * arguments are given; nothing in this class parses or builds it.
     */
    static String   log = "====================================\n\nRCS file: "
                                + "/afs/ir/group/dcg/isg/cvs/pre/netevents/src/Harvester.java,v\nWorking file: Harvester.java\n"
                                + "head: 1.5\nbranch:\nlocks: strict\naccess list:\n"
                                + "symbolic names:\n\trel-1-16: 1.4\n\trel-1-15: 1.4\n\trel-1-14: 1.4\n\trel-1-13: 1.3\n"
                                + "\trel-1-12: 1.3\n\trel-1-11: 1.3\n\trel-1-10: 1.2\n\trel-1-9: 1.2\n\trel-1-8: 1.2\n"
                                + "\trel-1-7: 1.2\n\trel-1-6: 1.2\n\trel-1-5: 1.1.1.1\n\trel-1-4: 1.1.1.1\n"
                                + "\trel-1-3: 1.1.1.1\n\trel-1-2: 1.1.1.1\n\trel-1-1: 1.1.1.1\n\tstart: 1.1.1.1\n"
                                + "\tisg: 1.1.1\nkeyword substitution: kv\n"
                                + "total revisions: 6;\tselected revisions: 1\n"
                                + "description:\n----------------------------\nrevision 1.5\n"
                                + "date: 2002/05/21 23:30:36;  author: devuser;  state: Exp;  lines: +39 -15\n"
                                + "SubscriptionQueueImpl:\nFix for a bug in excepting on the main queue\n\n"
                                + "Harvester:\nminor improvements, should be back-compat\n\n"
                                + "-properties checking\n-better trace/debug\n-a better controlled sleep, new property variable\n"
                                + "=============================================================================\n\n"
                                + "RCS file: /afs/ir/group/dcg/isg/cvs/pre/netevents/src/SubscriptionQueueImpl.java,v\n"
                                + "Working file: SubscriptionQueueImpl.java\n" + "head: 1.7\n"
                                + "branch:\n" + "locks: strict\naccess list:\nsymbolic names:\n"
                                + "\trel-1-16: 1.6\n\trel-1-15: 1.6\n\trel-1-14: 1.6\n\trel-1-13: 1.6\n"
                                + "\trel-1-12: 1.6\n\trel-1-11: 1.6\n\trel-1-10: 1.5\n\trel-1-9: 1.5\n"
                                + "\trel-1-8: 1.5\n\trel-1-7: 1.3\n\trel-1-6: 1.3\n\trel-1-5: 1.3\n"
                                + "\trel-1-4: 1.3\n\trel-1-3: 1.2\n\trel-1-2: 1.1.1.1\n\trel-1-1: 1.1.1.1\n"
                                + "\tstart: 1.1.1.1\n"
                                + "\tisg: 1.1.1\n"
                                + "keyword substitution: kv\n"
                                + "total revisions: 8;\tselected revisions: 1\n"
                                + "description:\n----------------------------\nrevision 1.7\n"
                                + "date: 2002/05/21 23:30:36;  author: devuser;  state: Exp;  lines: +6 -6\n"
                                + "SubscriptionQueueImpl:\n"
                                + "Fix for a bug in excepting on the main queue\n\nHarvester:\n"
                                + "minor improvements, should be back-compat\n\n-properties checking\n"
                                + "-better trace/debug\n"
                                + "-a better controlled sleep, new property variable\n"
                                + "=============================================================================\n";
    
    public static String getLog() {
        return log;
    }


    /**
     * The recognised arguments are getVersionDate, getName, getVersion and getLog, matched
     * case-sensitively. Only the first argument counts, and an unrecognised one prints nothing.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            if (args[0].equals("getVersionDate")) {
                System.out.println(getVersionDate());
            } else if (args[0].equals("getName")) {
                System.out.println(getName());
            } else if (args[0].equals("getVersion")) {
                System.out.println(getVersion());
            } else if (args[0].equals("getLog")) {
                System.out.println(getLog());
            } 
        } else {
            // With no arguments, prints the name, version, version date and log text in that
            // order, each on its own line.
            System.out.println(PackageVersion.getName());
            System.out.println(PackageVersion.getVersion());
            System.out.println(PackageVersion.getVersionDate());
            System.out.println(PackageVersion.getLog());
        }
        
        // Ends the JVM with status 0 in every case, including an unrecognised argument, so nothing
        // runs after main in the same process.
        System.exit(0);
            
    }

}
