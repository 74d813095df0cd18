/*
 * Wraps another strategy and by default hands beforeDoControl, validate and handleRecord to it, so
 * a subclass overrides only the step it changes. The wrapper and the wrapped strategy share one
 * context, one delegate and one ControlResult.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Objects;

import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * Decorating strategy: shares the context, strategy delegate and result of the strategy it wraps,
 * and hands each step to it by default.
 */
public abstract class AbstractDecorationControlExecuteStrategy extends AbstractControlExecuteStrategy {

    protected AbstractControlExecuteStrategy abstractControlExecuteStrategy;

    protected AbstractDecorationControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        // The super constructor builds its own delegate and result; the next lines replace them
        // with the wrapped strategy's, so both strategies write to one ControlResult.
        super(controlExecuteStrategy.controlContext);
        this.abstractControlExecuteStrategy = controlExecuteStrategy;
        this.controlStrategyDelegate = controlExecuteStrategy.controlStrategyDelegate;
        this.controlResult = controlExecuteStrategy.controlResult;
    }

    @Override
    public void beforeDoControl() {
        // The constructor reads from the wrapped strategy, so this is null only if a subclass
        // reassigns the protected field; in that case the base step runs.
        if (Objects.nonNull(abstractControlExecuteStrategy)) {
            abstractControlExecuteStrategy.beforeDoControl();
            return;
        }
        super.beforeDoControl();
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        if (Objects.nonNull(abstractControlExecuteStrategy)) {
            return abstractControlExecuteStrategy.validate();
        }
        return super.validate();
    }

    @Override
    public ControlUpdateInfo handleRecord() {
        if (Objects.nonNull(abstractControlExecuteStrategy)) {
            return abstractControlExecuteStrategy.handleRecord();
        }
        return super.handleRecord();
    }
}
