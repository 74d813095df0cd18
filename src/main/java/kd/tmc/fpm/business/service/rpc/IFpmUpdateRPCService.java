package kd.tmc.fpm.business.service.rpc;

import java.util.Collections;
import java.util.List;

import kd.tmc.fbp.common.constant.RpcResult;
import kd.tmc.fbp.common.constant.RpcResultStatusCode;

/**
 * Remote service that upgrades stored data; the result is a text report. A service implements the
 * form of {@code upgrade} that it needs; the other form hands over to it.
 */
public interface IFpmUpdateRPCService {

    /**
     * A result marked successful, shared by the services.
     */
    RpcResult MARK_RPC_SERVICE_SUCCESS = successResult();

    /**
     * Each default calls the other, so a service must override one form. Otherwise a call never
     * ends and overflows the stack.
     */
    default String upgrade(List param) {
        return upgrade();
    }

    default String upgrade() {
        // The no-argument form passes an empty list, not null.
        return upgrade(Collections.emptyList());
    }

    private static RpcResult successResult() {
        RpcResult result = new RpcResult();
        result.setStatusCode(RpcResultStatusCode.SUCCESS);
        return result;
    }
}
