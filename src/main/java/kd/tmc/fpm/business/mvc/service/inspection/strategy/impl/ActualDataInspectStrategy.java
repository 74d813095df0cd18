/*
 * Actual-occupation check: a bill that meets the conditions must have a WRITE execute record.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;

/**
 * 实占巡检：满足实占条件的单据必须存在实占写入记录
 */
public class ActualDataInspectStrategy extends MissingRecordDataInspectStrategy {

    public ActualDataInspectStrategy(InspectContext inspectContext) {
        super(inspectContext, PlanExecuteOpType.WRITE);
    }
}
