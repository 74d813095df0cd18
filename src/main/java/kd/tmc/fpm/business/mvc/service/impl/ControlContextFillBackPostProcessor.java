/*
 * Loads into the ControlContext the data that later processors read. It adds the match rules of
 * all params and the fund plan systems they reference. It adds the control strategies for
 * pre-occupy write and delete operations. For positive operations it also sets the current minimum
 * initialized control request id. getOrder returns -90.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IControlRequestUpdateInfoRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 填充完整上下文
 */
public class ControlContextFillBackPostProcessor implements IControlExecuteParamPostProcessor {

    private static final Log logger = LogFactory.getLog(ControlContextFillBackPostProcessor.class);
    /**
     * The three repositories are obtained from the service factory once, when the processor is
     * created.
     */
    private IDimensionRepository dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private IControlRepository controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);
    private IControlRequestUpdateInfoRepository controlRequestUpdateInfoRepository =
            FpmServiceFactory.getBizService(IControlRequestUpdateInfoRepository.class);

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> paramDTOList) {
        logger.info("填充完整上下文start。。。。。");
        // Rules are collected in param order, one per param, so a rule shared by several params
        // appears more than once.
        List<BillMatchRule> billMatchRules = paramDTOList.stream()
                .map(ControlExecuteParam::getMatchRule).collect(Collectors.toList());
        controlContext.addBillMatchRule(billMatchRules);

        // Collecting into a set means each system id is loaded once, however many params share it.
        Set<Long> systemIds = billMatchRules.stream().map(BillMatchRule::getSystemId).collect(Collectors.toSet());
        List<FundPlanSystem> systemList = dimensionRepository.loadSystems(systemIds);
        for (FundPlanSystem system : systemList) {
            controlContext.addSystem(system);
        }

        // 非预算占用，不需要查询管控策略
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        // Strategies are loaded only for the two pre-occupy types; other types go straight to the
        // request id step.
        if (planExecuteOpType == PlanExecuteOpType.PRE_OCCUPY_WRITE
                || planExecuteOpType == PlanExecuteOpType.PRE_OCCUPY_DELETE) {
            // This return also skips getAndFillMaxRequestId, so with no system ids the request id
            // is never set.
            if (EmptyUtil.isEmpty(systemIds)) {
                return;
            }
            List<ControlStrategy> controlStrategies = controlRepository.loadStrategy(systemIds, true);
            controlContext.addControlStrategy(controlStrategies);
        }
        // 正向操作时记录当前请求id，便于后面控制请求信息消费
        getAndFillMaxRequestId(controlContext);
        logger.info("填充完整上下文end。。。。");
    }

    /**
     * Stores the repository's current initialized minimum request id in the context; for
     * non-positive operations the context value is not set.
     */
    private void getAndFillMaxRequestId(ControlContext controlContext) {
        if (!controlContext.getPlanExecuteOpType().isPositiveOp()) {
            return;
        }
        // 获取当前初始化的最小控制请求id
        Long currentConsumedMaxRequestId = controlRequestUpdateInfoRepository.getCurrentInitMinRequestId();
        controlContext.setCurrentMinRequestId(currentConsumedMaxRequestId);
    }

    @Override
    public int getOrder() {
        // Uses -90 as its order value.
        return -90;
    }
}
