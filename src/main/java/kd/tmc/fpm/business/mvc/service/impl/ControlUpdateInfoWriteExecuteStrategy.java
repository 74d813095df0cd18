package kd.tmc.fpm.business.mvc.service.impl;

import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ControlStrategyUpdateInfoHelper;

/**
 * 控制更新信息回写：校验通过后登记本次控制请求，使并发请求可见，并回填请求ID（非占用类操作）
 */
public class ControlUpdateInfoWriteExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    public ControlUpdateInfoWriteExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        FpmOperateResult<ControlResult> result = super.validate();
        if (result.isSuccess() && !result.getData().isFailed()) {
            ControlStrategyUpdateInfoHelper.insertControlUpdateInfoAndFillBackRequestId(controlContext, false);
        }
        return result;
    }
}
