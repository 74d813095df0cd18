package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 失败执行参数处理：转换或前置处理失败的执行参数，其失败原因记为所属单据的错误信息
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
            controlResult.addErrMsg(failedParam.getBillBizInfo().getBillId(), failedParam.getFailedCause());
        }
        return super.validate();
    }
}
