/*
 * Pre-occupation check: a bill that meets the conditions must have a PRE_OCCUPY_WRITE execute
 * record.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;

/**
 * 预占巡检：满足预占条件的单据必须存在预占写入记录
 */
public class OccupyDataInspectStrategy extends MissingRecordDataInspectStrategy {

    public OccupyDataInspectStrategy(InspectContext inspectContext) {
        super(inspectContext, PlanExecuteOpType.PRE_OCCUPY_WRITE);
    }
}
