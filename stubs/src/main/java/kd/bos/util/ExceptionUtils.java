// Stand-in for the host platform: exception texts.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns exceptions into text.
 */
public class ExceptionUtils {

    /**
     * @return the stack trace of the exception, causes included
     */
    public static String getExceptionStackTraceMessage(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
