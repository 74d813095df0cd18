/*
 * Base for bill inspection strategies. A strategy built from a context starts from an empty result
 * tagged with the configuration item's operation type. A strategy built around another one starts
 * from that strategy's result and shares its context. Subclasses call super.handler first and add
 * their own findings, so checks stack along the wrap chain.
 */
package kd.tmc.fpm.business.mvc.service.inspection.strategy.impl;

import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.inspection.InspectControlResult;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;
import kd.tmc.fpm.business.mvc.service.inspection.strategy.IDataInspectStrategy;

/**
 * 巡检策略基类。包装另一个策略时先执行被包装策略的检查，否则返回当前操作类型的空结果
 */
public abstract class AbstractDataInspectStrategy implements IDataInspectStrategy {

    /**
     * Named after the concrete subclass, so log lines show which strategy wrote them.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    protected InspectContext inspectContext;

    /**
     * Null when built directly from a context; that choice decides what handler returns.
     */
    private final AbstractDataInspectStrategy wrappedStrategy;

    protected AbstractDataInspectStrategy(InspectContext inspectContext) {
        this.inspectContext = inspectContext;
        this.wrappedStrategy = null;
    }

    /**
     * Takes over the wrapped strategy's context, so both read the same record info.
     */
    protected AbstractDataInspectStrategy(AbstractDataInspectStrategy wrappedStrategy) {
        this.inspectContext = wrappedStrategy.inspectContext;
        this.wrappedStrategy = wrappedStrategy;
    }

    @Override
    public InspectControlResult handler(InspectParam inspectParam) {
        if (Objects.nonNull(wrappedStrategy)) {
            // The wrapped strategy's result is returned so the caller can add to it; its error
            // bills are then visible through isError.
            return wrappedStrategy.handler(inspectParam);
        }
        // Result tagged with the operation type of the configuration item being inspected.
        return new InspectControlResult(inspectParam.getInspectControlConfigItem().getPlanExecuteOpType());
    }
}
