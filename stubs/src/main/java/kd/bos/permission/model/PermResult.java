// Stand-in for the host platform.
package kd.bos.permission.model;

/**
 * The outcome of a permission service call.
 */
public class PermResult {

    private final boolean ok;

    public PermResult(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() {
        return ok;
    }
}
