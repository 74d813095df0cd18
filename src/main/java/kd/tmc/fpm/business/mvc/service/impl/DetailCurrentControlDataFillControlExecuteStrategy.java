package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * Current control data fill: before validation, the report data matched by each param and by its
 * original record go into the control amount cache, whose current amounts are then checked and
 * updated.
 */
public class DetailCurrentControlDataFillControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    public DetailCurrentControlDataFillControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        // The cache is filled before the wrapped validation runs, so that validation works on
        // these amounts.
        for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {
            // Params with no matched report data add nothing to the cache.
            if (EmptyUtil.isNoEmpty(controlExecuteParam.getMatchedReportDataList())) {
                controlContext.getControlAmountCache().init(controlExecuteParam.getMatchedReportDataList(), controlExecuteParam.getSystemId());
            }
            // The report data of the original record is cached too, under the param's body system.
            PlanExecuteRecord originalPlanExecuteRecord = controlExecuteParam.getOriginalPlanExecuteRecord();
            if (Objects.nonNull(originalPlanExecuteRecord) && EmptyUtil.isNoEmpty(originalPlanExecuteRecord.getMatchedReportDataList())) {
                controlContext.getControlAmountCache().init(originalPlanExecuteRecord.getMatchedReportDataList(), controlExecuteParam.getSystemId());
            }
        }
        return super.validate();
    }
}
