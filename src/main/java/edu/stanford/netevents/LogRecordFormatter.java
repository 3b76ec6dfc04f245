/*
 * Formats each java.util.logging record as one line: a timestamp to the millisecond, a coarse
 * level name, the thread id, source class and method, the message and any throwable. As a Filter
 * it lets every record through.
 */
package edu.stanford.netevents;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

class LogRecordFormatter extends Formatter implements Filter {

    @Override
    public String format(LogRecord aLogRecord) {

        StringBuilder msgBuf = new StringBuilder(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date(
                aLogRecord.getMillis())));
        int intLevel = aLogRecord.getLevel().intValue();
        String levelType = "TRACE";
        // Maps the levels to three names. FINE and below (FINER, FINEST) print DEBUG, SEVERE
        // prints ERROR, and the levels in between, such as INFO or WARNING, print TRACE.
        if (intLevel <= Level.FINE.intValue()) {
            levelType = "DEBUG";
        } else if (intLevel >= Level.SEVERE.intValue()) {
            levelType = "ERROR";
        }
        msgBuf.append(" " + levelType);
        msgBuf.append(" [" + aLogRecord.getThreadID() + "]");
        msgBuf.append(":" + aLogRecord.getSourceClassName());
        msgBuf.append(":" + aLogRecord.getSourceMethodName());
        // formatMessage applies any localization and parameter substitution in the record before
        // it is appended.
        msgBuf.append(" " + super.formatMessage(aLogRecord));
        if (aLogRecord.getThrown() != null) {
            msgBuf.append(" " + aLogRecord.getThrown());
        }
        msgBuf.append("\n");
        return msgBuf.toString();

    }

    @Override
    public boolean isLoggable(LogRecord aLogRecord) {
        return true;
    }

}
