package kd.tmc.fpm.business.mvc.controller.impl;

import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * A form operation: runs the work, then reacts to its success, warning or error and finishes.
 *
 * @param <T> the data the operation produces
 */
public interface IFpmFormOperate<T> {

    FpmOperateResult<T> doOperate();

    void onOperateSuccess(FpmOperateResult<T> result);

    void onOperateError(FpmOperateResult<T> result);

    void onOperateWarn(FpmOperateResult<T> result);

    /**
     * Receives the result whatever its outcome, as the finishing step after the reaction.
     */
    void afterDoThings(FpmOperateResult<T> result);
}
