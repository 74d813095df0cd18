// Replacement of the maker's framework.
package kd.tmc.fbp.common.constant;

/**
 * Whether an RPC service call succeeded.
 */
public enum RpcResultStatusCode {
    SUCCESS,
    ERROR
}
