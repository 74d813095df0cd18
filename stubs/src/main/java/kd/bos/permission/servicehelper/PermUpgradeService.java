// Stand-in for the host platform.
package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Base of the upgrade steps that change permissions.
 */
public class PermUpgradeService {

    /**
     * @return the stack trace of the exception as text
     */
    protected String printMyStatckTrace(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
