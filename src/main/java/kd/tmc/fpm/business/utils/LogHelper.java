/*
 * Collects timestamped log lines in one instance and writes them to a platform Log as a single
 * entry at the level the caller picks. Callers chain logger(...) calls to add lines, then call
 * info, debug or error to write the buffer and clear it for reuse. The instance keeps the buffer
 * and date formatter, so lines pile up until one of the output methods runs.
 */
package kd.tmc.fpm.business.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LogHelper {

    private final Log logger;

    private final StringBuilder logStr = new StringBuilder();

    /**
     * "hh" is a 12-hour clock with no AM/PM marker, and the millisecond value added to each line
     * tells the two halves apart.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

    private LogHelper() {
        this(LogHelper.class);
    }

    private LogHelper (Class<?> clazz) {
        logger = LogFactory.getLog(clazz);
    }

    public LogHelper(Log logger) {
        this.logger = logger;
    }

    public static LogHelper get() {
        return new LogHelper();
    }

    public static LogHelper get(Class<?> clazz) {
        return new LogHelper(clazz);
    }

    public static LogHelper get(Log logger) {
        return new LogHelper(logger);
    }

    /**
     * Example line: "2020-01-01 03:04:05   [time: 1577847845000]  : msg" followed by "\r\n".
     */
    public LogHelper logger(String message) {
        logStr.append(simpleDateFormat.format(new Date())).append("   ")
                .append("[").append("time: ").append(System.currentTimeMillis()).append("]").append("  ")
                .append(": ")
                .append(message).
                append("\r\n");
        return this;
    }

    public LogHelper logger(String message, Object ... params) {
        // "{}" placeholders become %s for String.format, so "saved {} rows" with 3 gives "saved 3
        // rows". A literal % in the message is read as a format specifier.
        message = message.replace("{}", "%s");
        return logger(String.format(message, params));
    }

    public<T> LogHelper logger(Class<T> clazz, String message) {
        logStr.append(simpleDateFormat.format(new Date())).append("   ")
                .append("[").append("time: ").append(System.currentTimeMillis()).append("]").append("  ")
                .append(clazz.getName()).append(": ")
                .append(message).
                append("\r\n");
        return this;
    }

    public LogHelper logger(Class<?> clazz, String message, Object ... params) {
        message = message.replace("{}", "%s");
        return logger(clazz, String.format(message, params));
    }

    public void clear() {
        logStr.delete(0, logStr.length());
    }

    /**
     * An empty buffer writes nothing. Clearing after the write means the next batch starts fresh.
     */
    public void info() {
        if (logStr.length() == 0) {
            return;
        }
        logger.info(logStr.toString());
        clear();
    }

    public void debug() {
        if (logStr.length() == 0) {
            return;
        }
        logger.debug(logStr.toString());
        clear();
    }

    public void error() {
        if (logStr.length() == 0) {
            return;
        }
        logger.error(logStr.toString());
        clear();
    }

    /**
     * Unlike error(), this writes even when the buffer is empty, adding the exception message
     * (possibly "null") to the end of the buffered text.
     */
    public void error(Throwable e) {
        logger.error(logStr.append(e.getMessage()).toString(), e);
        clear();
    }
}
