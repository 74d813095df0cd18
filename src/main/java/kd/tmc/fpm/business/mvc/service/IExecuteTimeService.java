package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlTime;

/**
 * Tells whether a control time is configured for an operation of a bill.
 */
public interface IExecuteTimeService {

    /**
     * True when the control time is set for this operator, bill and operation type.
     */
    boolean hasConfig(ControlTime controlTime, String operatorCode, String billCode, PlanExecuteOpType planExecuteOpType);
}
