/*
 * Builds the control execution strategy for a control context from the context's plan execute
 * operation type. A static table maps each supported type to a function that takes the context and
 * assembles a fresh chain of decorating strategies around a core strategy. The resulting strategy
 * is then wrapped by failed-parameter processing, optionally by control update info writing, and
 * finally by either fast-fail or failover handling, chosen from the operation type.
 */
package kd.tmc.fpm.business.mvc.service.control.factory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.mvc.service.IControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.impl.AbstractControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.ActualCancelControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.ActualReleaseControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.ActualUpdateControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.ActualWriteControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.ControlUpdateInfoWriteExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.DetailCurrentControlDataFillControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.FailedControlExecuteParamProcessControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.FailoverControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.FastFailControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.GenericReleaseControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.MatchInfoReportDataSelectorControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.NewMatchInfoBackFillControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.PlanExecuteRecordBackFillControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.PreOccupyCancelControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.PreOccupyControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.impl.PreOccupyReleaseControlExecuteStrategy;

/**
 * 预算策略生成工厂
 * @Description 提供根据参数生成对应的计划策略的工厂
*/
public class ControlStrategyFactory {

    /**
     * Filled once in the static block and read-only afterwards. Each function creates new strategy
     * objects on every call, so no instance is shared between contexts.
     */
    private static final Map<PlanExecuteOpType, Function<ControlContext, IControlExecuteStrategy>> STRATEGY_MAP;

    static {
        Map<PlanExecuteOpType, Function<ControlContext, IControlExecuteStrategy>> strategyMap = new HashMap<>(16);
        // Only the innermost strategy receives the context, and each outer strategy wraps the
        // next. For pre-occupy write, the chain runs from match-info back-fill, through report
        // data selection, to the pre-occupy strategy.
        strategyMap.put(PlanExecuteOpType.PRE_OCCUPY_WRITE, (ctx) -> new NewMatchInfoBackFillControlExecuteStrategy(
                new MatchInfoReportDataSelectorControlExecuteStrategy(
                        new PreOccupyControlExecuteStrategy(ctx))));
        strategyMap.put(PlanExecuteOpType.WRITE, (ctx) -> new NewMatchInfoBackFillControlExecuteStrategy(
                new MatchInfoReportDataSelectorControlExecuteStrategy(
                        new ActualWriteControlExecuteStrategy(ctx))));

        // Pre-occupy delete places current control data filling between the cancel strategy and
        // plan execute record back-fill.
        strategyMap.put(PlanExecuteOpType.PRE_OCCUPY_DELETE, (ctx) -> new PlanExecuteRecordBackFillControlExecuteStrategy(
                new DetailCurrentControlDataFillControlExecuteStrategy(
                        new PreOccupyCancelControlExecuteStrategy(ctx))));

        // Both release types share the generic release wrapper around their own core strategy.
        strategyMap.put(PlanExecuteOpType.PRE_OCCUPY_RELEASE, (ctx) -> new GenericReleaseControlExecuteStrategy(
                new PreOccupyReleaseControlExecuteStrategy(ctx)));

        strategyMap.put(PlanExecuteOpType.CANCEL, (ctx) -> new PlanExecuteRecordBackFillControlExecuteStrategy(
                new ActualCancelControlExecuteStrategy(ctx)));
        strategyMap.put(PlanExecuteOpType.RELEASE, (ctx) -> new GenericReleaseControlExecuteStrategy(
                new ActualReleaseControlExecuteStrategy(ctx)));
        // Update is registered as a bare constructor reference that takes the context, with no
        // decorators.
        strategyMap.put(PlanExecuteOpType.UPDATE, ActualUpdateControlExecuteStrategy::new);

        STRATEGY_MAP = Collections.unmodifiableMap(strategyMap);
    }

    /**
     * 获取预算策略
     * @param controlContext the context
     * @return the plan strategy
     */
    public static IControlExecuteStrategy getControlStrategy(ControlContext controlContext) {
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        // A type without an entry fails with a business exception naming the type's value, rather
        // than returning null.
        if (!STRATEGY_MAP.containsKey(planExecuteOpType)) {
            throw new KDBizException("PlanExecuteOpType:" + planExecuteOpType.getValue() + " strategy not register");
        }
        return wrapIfNeed(controlContext, STRATEGY_MAP.get(planExecuteOpType).apply(controlContext));
    }

    /**
     * Adds the outer wrappers only to AbstractControlExecuteStrategy instances; anything else is
     * returned unwrapped. For a non-occupy type, the final chain from the outside in is: fast-fail
     * or failover, then failed parameter processing, then control update info writing, then the
     * strategy built from the table.
     */
    private static IControlExecuteStrategy wrapIfNeed(ControlContext controlContext, IControlExecuteStrategy controlExecuteStrategy) {
        // 不是抽象执行策略，则不进行后续操作
        if (!(controlExecuteStrategy instanceof AbstractControlExecuteStrategy)) {
            return controlExecuteStrategy;
        }
        AbstractControlExecuteStrategy strategy = (AbstractControlExecuteStrategy) controlExecuteStrategy;
        if (controlContext.getPlanExecuteOpType().isOccupy()) {
            // 占用数据不回写控制更新信息
            return wrapProcessError(controlContext, new FailedControlExecuteParamProcessControlExecuteStrategy(strategy));
        }
        // 将前置钩子设置到控制更新信息回写以及快速/故障转移之间
        return wrapProcessError(controlContext, new FailedControlExecuteParamProcessControlExecuteStrategy(
                new ControlUpdateInfoWriteExecuteStrategy(strategy)));
    }

    /**
     * The choice here uses isOccupyOp, a separate check from the isOccupy test in wrapIfNeed. When
     * it holds, the fast-fail wrapper is used; otherwise the failover wrapper is used.
     */
    private static IControlExecuteStrategy wrapProcessError(ControlContext controlContext, AbstractControlExecuteStrategy strategy) {
        if (controlContext.getPlanExecuteOpType().isOccupyOp()) {
            // 占用类型
            return new FastFailControlExecuteStrategy(strategy);
        }
        return new FailoverControlExecuteStrategy(strategy);
    }

}
