/*
 * Checks the package logger returned with trace turned on: its name, that its handler accepts the
 * finest level, and the line format its formatter writes. The assertions fix the level words
 * written for FINE, INFO and SEVERE, and the finally block puts the logger and handler back to
 * INFO so later tests are not affected.
 */
package edu.stanford.netevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class LoggingTest {

    /**
     * Builds a record with one parameter and a source class and method so the formatted line shows
     * substitution and the source fields.
     */
    private static String format(Handler aHandler, Level aLevel) {
        LogRecord record = new LogRecord(aLevel, "posted {0}");
        record.setParameters(new Object[] {"book-1"});
        record.setSourceClassName("Poster");
        record.setSourceMethodName("main");
        return aHandler.getFormatter().format(record);
    }

    @Test
    public void packageLoggerWritesLinesWithTheLevelWords() {
        Logger logger = Logging.getLogger(true);
        // Takes the first handler of the parent logger, so at least one must be installed there.
        Handler handler = logger.getParent().getHandlers()[0];
        try {
            assertEquals("edu.stanford.netevents", logger.getName());
            assertTrue(handler.isLoggable(new LogRecord(Level.FINEST, "trace")));
            // Expects date, time to milliseconds, the level word, a bracketed number, source class
            // and method, then the message with book-1 substituted and a newline.
            assertTrue(format(handler, Level.FINE).matches(
                    "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} DEBUG \\[\\d+\\]:Poster:main posted book-1\n"));
            assertTrue(format(handler, Level.INFO).contains(" TRACE "));
            assertTrue(format(handler, Level.SEVERE).contains(" ERROR "));
        } finally {
            logger.getParent().setLevel(Level.INFO);
            handler.setLevel(Level.INFO);
        }
    }
}
