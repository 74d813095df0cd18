// Stand-in for the host platform.
package kd.bos.kdtx.common.invoke;

/**
 * What a service of a distributed transaction answers: whether its branch is done, and why not.
 * A service that answers nothing is done.
 */
public class DtxResponse {

    private final boolean success;

    private final String message;

    public DtxResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
