/*
 * Resolves each control execute param's report org, subject and actual amount from its bill. For
 * every param it builds two mapping params over the same bill info, rule and system. The first has
 * a callback that sets reportOrgId or subjectId from a mapped member id. The second has a callback
 * that sets actAmount from the value of the PLAN_AMOUNT detail dimension. The member mapping
 * manager is given the org and subject main dimension ids of each param's system and processes the
 * first list. The detail mapping manager is given the PLAN_AMOUNT detail dimension ids and
 * processes the second list, except for release or update operations.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dimmapping.impl.DetailDimensionMappingManager;
import kd.tmc.fpm.business.mvc.service.dimmapping.impl.DimensionMemberMappingManager;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.utils.CommonUtils;

public class ControlExecuteParamPostProcessorImpl implements IControlExecuteParamPostProcessor {




    @Override
    public void postProcess(
            ControlContext controlContext,
            List<ControlExecuteParam> controlExecuteParamList) {
        // This list is filled as a side effect inside the map lambda below, so it holds entries
        // only after collect has run; the stream is sequential, so its order matches the params.
        List<DimensionMemberMappingParam<Object>> objectDimensionMemberMappingParam = new ArrayList<>(controlExecuteParamList.size());
        List<DimensionMemberMappingParam<Long>> dimensionMemberMappingParamList =controlExecuteParamList.stream()
                .map(
                        p -> {
                            // 计划金额
                            DimensionMemberMappingParam.DimensionMemberMappingParamBuilder<Object> objBuilder = DimensionMemberMappingParam.builder();
                            objectDimensionMemberMappingParam.add(objBuilder.billBizInfo(p.getBillBizInfo())
                                    .billMatchRule(p.getMatchRule())
                                    .fundPlanSystem(controlContext.getSystem(p.getSystemId()))
                                    .callBack((dimension,value) -> {
                                        // Only the PLAN_AMOUNT detail dimension sets the amount;
                                        // values of any other dimension are ignored.
                                        if(dimension.getDetailDimType()== DetailDimType.PLAN_AMOUNT){
                                            p.setActAmount(CommonUtils.getBigDecimalValue(value));
                                        }
                                    }).build());
                            // 控制维度
                            DimensionMemberMappingParam.DimensionMemberMappingParamBuilder<Long> builder = DimensionMemberMappingParam.builder();
                            return builder.billBizInfo(p.getBillBizInfo())
                                .billMatchRule(p.getMatchRule())
                                .fundPlanSystem(controlContext.getSystem(p.getSystemId()))
                                .callBack((dimension,memberId) -> {
                                    // The org check runs first and returns, so only a dimension
                                    // that is not an org reaches the subject check; a member id
                                    // for any other dimension is ignored.
                                    if(dimension.getDimType().isOrgDim()){
                                        p.setReportOrgId(memberId);
                                        return;
                                    }
                                    if(dimension.getDimType().isSubjectDim()){
                                        p.setSubjectId(memberId);
                                        return;
                                    }
                                }).build();
                        }
                ).collect(Collectors.toList());

        DimensionMemberMappingManager memberMappingManager = new DimensionMemberMappingManager();
        // addDimensionId is called once for each param and matching dimension, so params that
        // share a system pass the same ids again.
        controlExecuteParamList.stream().map(ControlExecuteParam::getSystemId)
                .map(controlContext::getSystem)
                .map(FundPlanSystem::getMainDimList)
                .flatMap(Collection::stream)
                .filter(dimension -> dimension.getDimType().isSubjectDim() || dimension.getDimType().isOrgDim())
                .map(Dimension::getId)
                .forEach(memberMappingManager::addDimensionId);
        // Member mapping runs for every operation type, before the release/update check, so report
        // org and subject are always resolved.
        memberMappingManager.process(dimensionMemberMappingParamList);



        DetailDimensionMappingManager detailDimensionMappingManager = new DetailDimensionMappingManager();
        controlExecuteParamList.stream().map(ControlExecuteParam::getSystemId)
                .map(controlContext::getSystem)
                .map(system -> system.getDetailDimensionByDetailType(DetailDimType.PLAN_AMOUNT))
                .map(Dimension::getId)
                .forEach(detailDimensionMappingManager::addDimensionId);
       // 释放或更新请求，不需要处理计划金额
        if(controlContext.getPlanExecuteOpType().isRelease()
                || controlContext.getPlanExecuteOpType().isUpdate()){

            // For release or update, the detail manager is built but never processed, so actAmount
            // is not set from the bill.
            return;
        }

        detailDimensionMappingManager.process(objectDimensionMemberMappingParam);
    }




    @Override
    public int getOrder() {
        // Uses -10 as its order value.
        return -10;
    }
}
