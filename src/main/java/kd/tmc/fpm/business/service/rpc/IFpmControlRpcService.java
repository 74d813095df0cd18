package kd.tmc.fpm.business.service.rpc;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Remote service that runs the plan control of business bills.
 */
public interface IFpmControlRpcService {

    /**
     * Runs the control on the selected bills and returns the outcome as text.
     */
    String dispatch(DynamicObject[] selectBills, String dbRouteKey, String opBizName, String controlType, String methodName);
}
