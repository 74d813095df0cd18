package kd.tmc.fpm.business.mvc.service.impl;

import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ControlStrategyUpdateInfoHelper;

/**
 * Control update info write: once validation passes, registers the request so that concurrent
 * requests see it, and fills back its request id (operations that do not occupy).
 */
public class ControlUpdateInfoWriteExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    public ControlUpdateInfoWriteExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        FpmOperateResult<ControlResult> result = super.validate();
        // The request is registered only when the wrapped validation succeeds and its result is
        // not failed, so a failed check leaves no registered request.
        if (result.isSuccess() && !result.getData().isFailed()) {
            ControlStrategyUpdateInfoHelper.insertControlUpdateInfoAndFillBackRequestId(controlContext, false);
        }
        return result;
    }
}
