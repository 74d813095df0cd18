/*
 * Post-processor that checks that each control execution parameter has a plan subject, and runs
 * only for positive operation types. For WRITE, parameters without a subject id are removed from
 * the list, given a failure cause and recorded as failed in the context. For other positive types
 * nothing is removed, and the first parameter still lacking a subject makes the step throw a
 * KDBizException. Each message names the bill number, the plan system name and the match rule
 * number.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 科目检验：匹配不到计划科目的数据记为失败或抛出异常
 */
public class SubjectCheckPostProcessorImpl implements IControlExecuteParamPostProcessor {

    private static final Log logger = LogFactory.getLog(SubjectCheckPostProcessorImpl.class);

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        if (!controlContext.getPlanExecuteOpType().isPositiveOp()){
            return;
        }
        logger.info("SubjectCheckPostProcessorImpl科目检验前大小：{}", controlExecuteParamList.size());
        // After the WRITE loop no parameter without a subject remains, so checkSubject can throw
        // only for the other positive types.
        if (controlContext.getPlanExecuteOpType() == PlanExecuteOpType.WRITE) {
            Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
            while (iterator.hasNext()) {
                ControlExecuteParam controlExecuteParam = iterator.next();
                if (EmptyUtil.isNoEmpty(controlExecuteParam.getSubjectId())) {
                    continue;
                }
                String errorMsg = getErrorMsg(controlContext, controlExecuteParam);
                controlExecuteParam.setFailedCause(errorMsg);
                controlContext.addFailedControlExecuteParam(controlExecuteParam);
                // Removing through the iterator lets the list shrink while it is being looped
                // over.
                iterator.remove();
            }
        }
        logger.info("SubjectCheckPostProcessorImpl科目检验后大小：{}", controlExecuteParamList.size());
        String errorMsg = checkSubject(controlContext, controlExecuteParamList);
        if (EmptyUtil.isNoEmpty(errorMsg)){
            throw new KDBizException(errorMsg);
        }
    }

    private static String checkSubject(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        Optional<ControlExecuteParam> first = controlExecuteParamList.stream().filter(controlExecuteParam -> EmptyUtil.isEmpty(controlExecuteParam.getSubjectId()))
                .findFirst();
        // Returns null when every parameter has a subject id, and the caller treats null as no
        // error.
        return first.map(controlExecuteParam -> getErrorMsg(controlContext, controlExecuteParam)).orElse(null);
    }

    private static String getErrorMsg(ControlContext controlContext, ControlExecuteParam controlExecuteParam) {
        BillMatchRule matchRule = controlExecuteParam.getMatchRule();
        // The system is looked up by the parameter's own system id, and its name is used directly.
        FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());
        // The numbered placeholders are filled in order: bill number, system name, rule number.
        String errorMsg = String.format(ResManager.loadKDString("单据【%1$s】使用体系【%2$s】业务取数规则【%3$s】匹配不到对应的计划科目",
                        "SubjectCheckPostProcessorImpl_0", "tmc-fpm-business",
                        new Object[0]), controlExecuteParam.getBillBizInfo().getBillNo(), system.getName(),
                matchRule.getNumber());
        return errorMsg;
    }

    @Override
    public int getOrder() {
        // Order value 5 places this check among the other IControlExecuteParamPostProcessor steps.
        return 5;
    }
}
