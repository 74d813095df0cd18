// Stand-in for the host platform.
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

/**
 * A service called in an eventual-consistency transaction, with the parameter its caller
 * registered.
 */
public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object param, Object extra) throws Exception;
}
