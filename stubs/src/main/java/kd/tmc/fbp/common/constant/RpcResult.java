// Replacement of the maker's framework.
package kd.tmc.fbp.common.constant;

/**
 * What an RPC service returns to its caller: a status code and a message.
 */
public class RpcResult {

    private RpcResultStatusCode statusCode;

    private String message;

    public RpcResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(RpcResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
