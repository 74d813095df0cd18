/*
 * Picks the data inspection strategy for one inspect control config item, using only the item's
 * plan execute operation type. Each call builds a new strategy around the shared inspect context.
 * The three pre-occupy types lead to the occupy strategies, and write, cancel, release and update
 * lead to the actual-amount strategies. Any other type throws.
 */
package kd.tmc.fpm.business.mvc.service.inspection.factory;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlConfig;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.IDataInspectStrategy;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.impl.ActualCancelDataInspectStrategy;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.impl.ActualDataInspectStrategy;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.impl.ActualReleaseDataInspectStrategy;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.impl.ActualUpdateDataInspectStrategy;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.impl.OccupyCancelDataInspectStrategy;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.impl.OccupyDataInspectStrategy;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.impl.OccupyReleaseDataInspectStrategy;

/**
 * 根据计划执行操作类型创建对应的数据巡检策略
 */
public class DataInspectStrategyFactory {

    /**
     * The context is handed to the strategy unchanged. A null operation type fails in the switch
     * itself with a NullPointerException and never reaches the default branch.
     */
    public static IDataInspectStrategy getDataInspectStrategy(InspectContext inspectContext,
                                                              InspectControlConfig.InspectControlConfigItem inspectControlConfigItem) {
        PlanExecuteOpType planExecuteOpType = inspectControlConfigItem.getPlanExecuteOpType();
        switch (planExecuteOpType) {
            case PRE_OCCUPY_WRITE:
                return new OccupyDataInspectStrategy(inspectContext);
            case PRE_OCCUPY_DELETE:
                return new OccupyCancelDataInspectStrategy(inspectContext);
            case PRE_OCCUPY_RELEASE:
                return new OccupyReleaseDataInspectStrategy(inspectContext);
            case WRITE:
                return new ActualDataInspectStrategy(inspectContext);
            case CANCEL:
                return new ActualCancelDataInspectStrategy(inspectContext);
            case RELEASE:
                return new ActualReleaseDataInspectStrategy(inspectContext);
            case UPDATE:
                return new ActualUpdateDataInspectStrategy(inspectContext);
            default:
                // Any enum constant not listed above ends here with an
                // UnsupportedOperationException that has no message. Callers must therefore pass
                // only items whose type is one of the seven handled cases.
                throw new UnsupportedOperationException();
        }
    }
}
