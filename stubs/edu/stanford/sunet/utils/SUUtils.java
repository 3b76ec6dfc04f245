/*
 * Stand-in for Stanford's own SUUtils library, which no registry serves:
 * only the member that netevents calls.
 */
package edu.stanford.sunet.utils;

public class SUUtils {

    /** Write a trace message to standard error. */
    public static void trace(String aMessage) {
        System.err.println(aMessage);
    }
}
