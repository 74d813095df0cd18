/*
 * Attaches a control trace manager to the control context for the bills in the param list.
 * postProcess collects the distinct bills of the params and asks the control trace service for
 * their trace ids in one call. It wraps the result with the context's entity type, so later steps
 * can look up a trace id by bill id alone.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * Finds the control trace of each bill and sets it on the control context.
 */
public class ControlTraceIdProcessPostProcessor implements IControlExecuteParamPostProcessor {

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        IControlTraceService controlTraceService = FpmServiceFactory.getBizService(IControlTraceService.class);
        // The map is keyed by bill id and keeps the first entry on a duplicate, so params that
        // share a bill query it once: three params over two bills send two BillBizInfo.
        Map<Long, BillBizInfo> billBizInfoMap = controlExecuteParamList.stream()
                .map(ControlExecuteParam::getBillBizInfo)
                .collect(Collectors.toMap(BillBizInfo::getBillId, Function.identity(), (a, b) -> a));
        controlContext.setControlTraceManager(new ControlTraceManager(
                controlTraceService.getControlTraceIds(new ArrayList<>(billBizInfoMap.values())), controlContext.getEntityType()));
    }

    /**
     * Runs after the multi-source bills are known and before the control trace is filled back.
     */
    @Override
    public int getOrder() {
        // Lower values run earlier, as with the control time check at -100, so this processor runs
        // after that check.
        return 15;
    }
}
