package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * Works on the control execute params of a request before they are run; processors run by their order.
 */
public interface IControlExecuteParamPostProcessor {

    /**
     * May change the list in place before the params run.
     */
    void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList);

    /**
     * Processors are run in the sequence this value gives.
     */
    int getOrder();
}
