package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Iterator;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.IExecuteTimeService;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * Control time check: the params of a system whose control time does not cover this operation of
 * the bill are not controlled.
 */
public class ControlTimeCheckProcessor implements IControlExecuteParamPostProcessor {

    private static final Log logger = LogFactory.getLog(ControlTimeCheckProcessor.class);

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        IExecuteTimeService executeTimeService = FpmServiceFactory.getBizService(IExecuteTimeService.class);
        // Removing through the iterator drops params while walking, changing the caller's list in
        // place.
        Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
        while (iterator.hasNext()) {
            ControlExecuteParam controlExecuteParam = iterator.next();
            // Each param is checked against the control time of its own body system.
            ControlTime controlTime = controlContext.getControlTime(controlExecuteParam.getSystemId());
            if (!executeTimeService.hasConfig(controlTime, controlContext.getOpCode(), controlContext.getEntityType(),
                    controlContext.getPlanExecuteOpType())) {
                logger.info("体系：{}，单据：{}的操作：{}不在执行时机内，不参与控制", controlExecuteParam.getSystemId(),
                        controlContext.getEntityType(), controlContext.getOpCode());
                iterator.remove();
            }
        }
    }

    /**
     * Runs before every other processor, so params out of the control time are not worked on.
     */
    @Override
    public int getOrder() {
        // A lower value runs earlier; -100 sits below the 15 of the control trace processor.
        return -100;
    }
}
