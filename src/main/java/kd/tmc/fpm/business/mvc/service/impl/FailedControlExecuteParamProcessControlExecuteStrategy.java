/*
 * Copies every param in the context's failed list onto the shared control result as an error of
 * its bill, logging the param's unique id and cause, and then hands validation on to the wrapped
 * strategy.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * Failed params: the cause of each param that failed conversion or post processing becomes an error
 * of its bill.
 */
public class FailedControlExecuteParamProcessControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    public FailedControlExecuteParamProcessControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        List<ControlExecuteParam> failedList = controlContext.getFailedControlExecuteParamList();
        for (ControlExecuteParam failedParam : failedList) {
            logger.info("执行参数：{}处理失败，原因：{}", failedParam.getUniqueId(), failedParam.getFailedCause());
            // Errors are keyed by the bill id, so failed params that belong to the same bill all
            // land on that one bill.
            controlResult.addErrMsg(failedParam.getBillBizInfo().getBillId(), failedParam.getFailedCause());
        }
        // The failures are put into controlResult before delegating, so they are already there
        // when the wrapped validation runs.
        return super.validate();
    }
}
