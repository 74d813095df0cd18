package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * One kind of control request (pre-occupy, write, release, cancel, update): prepares the control
 * params, validates them against the plan, then builds the plan amount and execute record updates.
 */
public interface IControlExecuteStrategy {

    /**
     * Prepares the control params; runs before validate.
     */
    void beforeDoControl();

    /**
     * Checks the prepared params against the plan.
     */
    FpmOperateResult<ControlResult> validate();

    /**
     * Builds the plan amount and execute record updates after validation.
     */
    ControlUpdateInfo handleRecord();
}
