// Stand-in for the host platform.
package kd.bos.ext.fi.ai;

/**
 * A data check that the finance data-check run calls; it answers whether the data passed.
 */
public interface FIDataCheckTask {

    boolean execute();
}
