// Stand-in for the host platform.
package kd.bos.service;

import java.util.Date;

/**
 * Dates of the host.
 */
public class KDDateUtils {

    /**
     * @return the current time
     */
    public static Date now() {
        return new Date();
    }
}
