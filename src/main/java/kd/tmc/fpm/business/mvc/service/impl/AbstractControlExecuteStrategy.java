/*
 * Base for control execute strategies: each instance gets the ControlContext it is built with, its
 * own ControlStrategyDelegate over that context and a fresh ControlResult. beforeDoControl drops
 * the params that already failed from the context's list. validate reports success with the
 * current result, and handleRecord starts an empty update for subclasses to fill.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * Base of the control execute strategies: holds the control context, the strategy delegate and the
 * control result.
 */
public abstract class AbstractControlExecuteStrategy implements IControlExecuteStrategy {

    /**
     * getClass gives the runtime subclass, so each log line carries the concrete strategy's name.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    protected ControlContext controlContext;

    protected ControlStrategyDelegate controlStrategyDelegate;

    protected ControlResult controlResult;

    public AbstractControlExecuteStrategy(ControlContext controlContext) {
        this.controlContext = controlContext;
        this.controlStrategyDelegate = new ControlStrategyDelegate(controlContext);
        this.controlResult = new ControlResult();
    }

    /**
     * Takes the params that already failed out of the params to control.
     */
    @Override
    public void beforeDoControl() {
        List<ControlExecuteParam> failedList = controlContext.getFailedControlExecuteParamList();
        if (EmptyUtil.isNoEmpty(failedList) && EmptyUtil.isNoEmpty(controlContext.getControlExecuteParamList())) {
            // Changes the context's own list in place, so every later step sees it without the
            // failed params. removeAll drops every element equal to one in the failed list,
            // duplicates included.
            controlContext.getControlExecuteParamList().removeAll(failedList);
        }
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        return FpmOperateResult.success(controlResult);
    }

    /**
     * @return an update that the strategy fills with its records
     */
    @Override
    public ControlUpdateInfo handleRecord() {
        return new ControlUpdateInfo();
    }

    public ControlContext getControlContext() {
        return controlContext;
    }

    public ControlResult getControlResult() {
        return controlResult;
    }
}
