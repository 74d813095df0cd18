/*
 * Turns actual-update parameters into one parameter per matching saved write record, each carrying
 * the change against that record. beforeDoControl first runs the parent step, then gathers the
 * non-deleted write records of every bill in the batch and groups them by bill and match rule.
 * getActualUpdateDimensionInfoList maps each parameter's bill members to dimensions, so that a
 * record's system and float dimension members can be checked against that mapping. Matching
 * records fill the parameter or its copies with the amount difference, and parameters with no
 * match are removed. handleRecord then saves a new record per parameter whose remaining amount is
 * the original remaining amount plus that difference.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dimmapping.impl.DimensionMemberMappingManager;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 实占更新的控制执行策略，按已有实占记录的维度组合拆分执行参数
 */
public class ActualUpdateControlExecuteStrategy extends AbstractControlExecuteStrategy {

    public ActualUpdateControlExecuteStrategy(ControlContext controlContext) {
        super(controlContext);
    }

    @Override
    public void beforeDoControl() {
        super.beforeDoControl();

        // 收集本批单据的有效实占记录，按单据与匹配规则分组
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();

        // Bill ids of the whole batch; traces of other bills are ignored when collecting records.
        Set<Long> bizBillIds = controlExecuteParamList.stream()
            .map(ControlExecuteParam::getBillBizInfo)
            .map(BillBizInfo::getBillId)
            .collect(Collectors.toSet());
        // Traces must also have the context's entity type. distinct() drops records that compare
        // equal, so a record reached through more than one trace list is counted once before
        // grouping.
        Map<String, List<PlanExecuteRecord>> planExecuteRecordMap = controlContext.getControlTraceInfoMap().values()
            .stream()
            .filter(Objects::nonNull)
            .flatMap(Collection::stream)
            .filter(Objects::nonNull)
            .filter(controlTraceInfo -> Objects.equals(controlTraceInfo.getEntityType(), controlContext.getEntityType()))
            .filter(controlTraceInfo -> bizBillIds.contains(controlTraceInfo.getBillId()))
            .map(ControlTraceInfo::getExecuteRecordList)
            .filter(Objects::nonNull)
            .flatMap(Collection::stream)
            .filter(Objects::nonNull)
            .filter(p -> !p.getDeleteStatus())
            .filter(p -> p.getExecuteOpType().isWrite())
            .distinct()
            .collect(Collectors.groupingBy(p -> controlStrategyDelegate.getGroupKey(p.getBillBizInfo(),
                p.getMatchRuleId())));

        List<ControlExecuteParam> addList = new ArrayList<>(10);
        // An identity-based set, so the final removeIf takes out exactly the unmatched parameter
        // objects and never a different parameter or copy that merely compares equal.
        Set<ControlExecuteParam> unmatchedSet = Collections.newSetFromMap(new IdentityHashMap<>());
        List<ActualUpdateDimensionInfo> actualUpdateDimensionInfoList = getActualUpdateDimensionInfoList();
        for (ActualUpdateDimensionInfo actualUpdateDimensionInfo : actualUpdateDimensionInfoList) {
            ControlExecuteParam controlExecuteParam = actualUpdateDimensionInfo.getControlExecuteParam();
            String groupKey = controlStrategyDelegate.getGroupKey(controlExecuteParam.getBillBizInfo(), controlExecuteParam.getMatchRule());
            List<PlanExecuteRecord> planExecuteRecordList = planExecuteRecordMap.getOrDefault(groupKey, Collections.emptyList());
            if (EmptyUtil.isEmpty(planExecuteRecordList)) {
                unmatchedSet.add(controlExecuteParam);
                continue;
            }
            // Read once before the loop, so each copy starts from the parameter's input amount and
            // not from an amount already changed by an earlier match.
            BigDecimal actAmount = controlExecuteParam.getActAmount();
            boolean used = false;
            for (PlanExecuteRecord planExecuteRecord : planExecuteRecordList) {

                ReportData reportData = planExecuteRecord.getReportData();
                if (Objects.isNull(reportData)) {
                    logger.warn("执行记录：{} 匹配到的数据为空！", planExecuteRecord.getRecordNumber());
                    continue;
                }
                // Only system dimensions and the record's float-matched dimensions take part; a
                // null list means only system dimensions are compared.
                List<Long> floatMatchedDimIdList = planExecuteRecord.getFloatMatchedDimIdS();
                // 如果无值，则不需要匹配浮动维度
                floatMatchedDimIdList = Objects.isNull(floatMatchedDimIdList) ? new ArrayList<>(0) : floatMatchedDimIdList;
                Set<Long> floatMatchedDimIdS = new HashSet<>(floatMatchedDimIdList);
                DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData, td -> td.getDimType().isSystemDim() || floatMatchedDimIdS.contains(td.getDimensionId()));

                // 获取 reportData 中的维度组合
                // 遍历所有成员，看是否在 actualUpdateDimensionInfo 中存在
                DimensionInfoBean newBean = new DimensionInfoBean();
                Map<Long, Long> dimensionInfo = actualUpdateDimensionInfo.getDimensionInfo();
                Map<Long, Object> dimValueMap = dimensionInfoBean.getDimValueMap();
                Set<Map.Entry<Long, Object>> entries = dimValueMap.entrySet();
                for (Map.Entry<Long, Object> entry : entries) {
                    Long value = ((Long) entry.getValue());
                    // The entry value is a member id, looked up in the parameter's
                    // member-to-dimension map; a member missing from the map defaults to 0, and a
                    // value failing the EmptyUtil check discards this record for the parameter.
                    Long one = dimensionInfo.getOrDefault(value, 0L);
                    if (EmptyUtil.isEmpty(one)) {
                        // 如果有一个不能匹配上，就需要剔除
                        newBean = null;
                        break;
                    }
                    // The new bean is keyed by dimension id with the record's member as value,
                    // built only from members the parameter also maps.
                    newBean.addDimensionInfo(one, value);
                }

                if (Objects.isNull(newBean)) {
                    // 如果不能匹配上，就需要剔除
                    continue;
                }

                // The first matching record reuses the original parameter, and each later match
                // works on a copy. A parameter that matches no record is removed from the list
                // afterwards.
                ControlExecuteParam param = controlExecuteParam;
                if (!used) {
                    used = true;
                } else {
                    param = controlExecuteParam.copy();
                    addList.add(param);
                }

                controlStrategyDelegate.fillMatchInfo(param, planExecuteRecord);
                param.setActAmountAndClearExchange(actAmount);
                // Difference between the new amount and what the record still holds. Example: new
                // amount 80 against a remaining 100 gives 80 - 100 = -20.
                BigDecimal subtract = param.getExecuteActAmount().subtract(planExecuteRecord.getAclRemainAmt());
                param.setActAmount(subtract, true);
                param.setDimensionInfoBean(newBean);
            }
            if (!used) {
                unmatchedSet.add(controlExecuteParam);
            }
        }
        // The three logged sizes are taken before adding, after adding, and after removing the
        // parameters that matched no record.
        int size = controlExecuteParamList.size();
        controlExecuteParamList.addAll(addList);
        int finalSize = controlExecuteParamList.size();
        controlExecuteParamList.removeIf(unmatchedSet::contains);

        logger.info("实际数更新服务，输入大小：{}，多编报类型新增大小：{}，移除未找到相同组合的实占记录后大小:{}", size, finalSize, controlExecuteParamList.size());
    }

    /**
     * Each parameter gets its own member-to-dimension map, and all parameters are mapped in a
     * single process call, so the maps are read only after this method returns.
     */
    private List<ActualUpdateDimensionInfo> getActualUpdateDimensionInfoList() {
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        List<DimensionMemberMappingParam<Long>> dimensionMemberMappingParamList = new ArrayList<>(controlExecuteParamList.size());
        List<ActualUpdateDimensionInfo> actualUpdateDimensionInfoList = new ArrayList<>(controlExecuteParamList.size());
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            DimensionMemberMappingParam.DimensionMemberMappingParamBuilder<Long> builder = DimensionMemberMappingParam.builder();
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
            // Every parameter first gets an empty bean; a matched parameter has it replaced in
            // beforeDoControl, and an unmatched one is removed.
            controlExecuteParam.setDimensionInfoBean(dimensionInfoBean);
            FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());

            // 收集单据成员到维度的映射
            ActualUpdateDimensionInfo actualUpdateDimensionInfo = new ActualUpdateDimensionInfo(controlExecuteParam);
            actualUpdateDimensionInfoList.add(actualUpdateDimensionInfo);
            dimensionMemberMappingParamList.add(builder.billMatchRule(controlExecuteParam.getMatchRule())
                .callBack((dimension, memberId) -> {
                    // Keyed by member id with the dimension id as value, the direction the lookup
                    // in beforeDoControl uses.
                    actualUpdateDimensionInfo.getDimensionInfo().put(memberId, dimension.getId());
                })
                .billBizInfo(controlExecuteParam.getBillBizInfo())
                .fundPlanSystem(system)
                .build());
        }
        new DimensionMemberMappingManager().matchAll().process(dimensionMemberMappingParamList);
        return actualUpdateDimensionInfoList;
    }

    @Override
    public ControlUpdateInfo handleRecord() {
        ControlUpdateInfo controlUpdateInfo = super.handleRecord();
        logger.info("删除异常数据。。。。。");
        // Error records are deleted before the new records are added to the same update info.
        controlStrategyDelegate.deleteErrorRecordIfNeed(controlUpdateInfo);
        for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {
            PlanExecuteRecord currentPlanExecuteRecord = controlStrategyDelegate.createPlanExecuteRecord(controlExecuteParam);
            // The new remaining amount is the original record's remaining plus this change.
            // Example: remaining 100 with an act amount of -20 gives 80.
            currentPlanExecuteRecord.setAclRemainAmt(controlExecuteParam.getOriginalPlanExecuteRecord().getAclRemainAmt().add(currentPlanExecuteRecord.getActAmount()));
            controlStrategyDelegate.addWaitConsumeInfo(currentPlanExecuteRecord);
            controlUpdateInfo.addSavePlanExecuteRecord(currentPlanExecuteRecord);
        }

        // 填充完整控制回写数据
        controlStrategyDelegate.fillCompleteControlUpdateInfo(controlUpdateInfo);

        return controlUpdateInfo;
    }

    /**
     * 浮动维度数据转换收集类
     */
    static class ActualUpdateDimensionInfo {
        private ControlExecuteParam controlExecuteParam;
        /**
         * Member id to dimension id for this parameter, filled by the mapping callback and read
         * when checking a record's dimension members.
         */
        private Map<Long, Long> dimensionInfo;

        public ActualUpdateDimensionInfo(ControlExecuteParam controlExecuteParam) {
            this.controlExecuteParam = controlExecuteParam;
            this.dimensionInfo = new HashMap<>(16);
        }

        public ControlExecuteParam getControlExecuteParam() {
            return controlExecuteParam;
        }

        public void setControlExecuteParam(ControlExecuteParam controlExecuteParam) {
            this.controlExecuteParam = controlExecuteParam;
        }

        public Map<Long, Long> getDimensionInfo() {
            return dimensionInfo;
        }

        public void setDimensionInfo(Map<Long, Long> dimensionInfo) {
            this.dimensionInfo = dimensionInfo;
        }
    }
}
