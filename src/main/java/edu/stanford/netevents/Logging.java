/*
 * Supplies the package's java.util.logging Logger. When the class loads, it puts one shared
 * LogRecordFormatter on every handler of that logger's parent.
 */
package edu.stanford.netevents;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Logging {

    private static Logger PackageLogger = Logger.getLogger("edu.stanford.netevents");
    static {
        Handler[] handlers = PackageLogger.getParent().getHandlers();
        Formatter ourFormatter = new LogRecordFormatter();
        for (int i = 0; i < handlers.length; i++) {
            handlers[i].setFormatter(ourFormatter);
        }
    }

    public static Logger getLogger() {

        return getLogger(false);

    }

    /**
     * Passing true opens the parent logger and all its handlers to every level, which affects
     * every logger sharing that parent until changed. Passing false leaves the levels as they are.
     */
    public static Logger getLogger(boolean doDebugLogging) {

        if (doDebugLogging) {
            PackageLogger.getParent().setLevel(Level.ALL);
            Handler[] handlers = PackageLogger.getParent().getHandlers();
            for (int i = 0; i < handlers.length; i++) {
                handlers[i].setLevel(Level.ALL);
            }
        }

        return PackageLogger;

    }
}
