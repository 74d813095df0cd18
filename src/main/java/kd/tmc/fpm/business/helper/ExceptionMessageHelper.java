package kd.tmc.fpm.business.helper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Texts of exceptions for error records.
 */
public class ExceptionMessageHelper {

    private ExceptionMessageHelper() {
    }

    /**
     * The exception's stack trace as text.
     */
    public static String getStackTraceMessage(Throwable e) {
        StringWriter writer = new StringWriter();
        // The text includes the cause chain and any suppressed exceptions, as printStackTrace
        // writes them.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
