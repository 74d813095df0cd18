package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Objects;

import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * 装饰控制执行策略：与被装饰策略共用控制上下文、控制策略代理及控制结果，各步骤默认交给被装饰策略执行
 */
public abstract class AbstractDecorationControlExecuteStrategy extends AbstractControlExecuteStrategy {

    protected AbstractControlExecuteStrategy abstractControlExecuteStrategy;

    protected AbstractDecorationControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy.controlContext);
        this.abstractControlExecuteStrategy = controlExecuteStrategy;
        this.controlStrategyDelegate = controlExecuteStrategy.controlStrategyDelegate;
        this.controlResult = controlExecuteStrategy.controlResult;
    }

    @Override
    public void beforeDoControl() {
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
