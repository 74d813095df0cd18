package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 当前控制数据填充：校验前把执行参数及其原执行记录匹配到的编制数据放入控制金额缓存，
 * 后续按缓存中的当前占用金额校验及更新
 */
public class DetailCurrentControlDataFillControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    public DetailCurrentControlDataFillControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {
            if (EmptyUtil.isNoEmpty(controlExecuteParam.getMatchedReportDataList())) {
                controlContext.getControlAmountCache().init(controlExecuteParam.getMatchedReportDataList(), controlExecuteParam.getSystemId());
            }
            PlanExecuteRecord originalPlanExecuteRecord = controlExecuteParam.getOriginalPlanExecuteRecord();
            if (Objects.nonNull(originalPlanExecuteRecord) && EmptyUtil.isNoEmpty(originalPlanExecuteRecord.getMatchedReportDataList())) {
                controlContext.getControlAmountCache().init(originalPlanExecuteRecord.getMatchedReportDataList(), controlExecuteParam.getSystemId());
            }
        }
        return super.validate();
    }
}
