/*
 * Serves as the shared base for internal offset strategies: the constructor turns the offset
 * parameters into an InnerCancelRecord header, and subclasses then use the protected helpers to
 * build one InnerCancelDetail per matched row, one InnerCancleTotal per group, subject sums and
 * unit conversions. Both fields are state shared by all helpers, and transferAmt reads the
 * record's amount unit, so the record is built in the constructor before any helper can run. The
 * relationMap passed into builderInnerCancelDetail is meant to be reused across rows, because it
 * fixes which of the three other-dimension slots each optional dimension fills.
 */
package kd.tmc.fpm.business.service.interior.offset.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancleTotal;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.service.interior.offset.model.AuxiliaryDataInfo;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetDetailModel;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetGroupData;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;
import kd.tmc.fpm.business.service.interior.offset.model.OptionalDimSetValInfo;
import kd.tmc.fpm.business.service.interior.offset.service.IInternalOffset;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.DateTimeUtil;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbsInternalOffsetStrategy implements IInternalOffset {

    /**
     * Header record built once per strategy; its detail list starts empty and its amount unit is
     * the target unit for every conversion in transferAmt.
     */
    protected InnerCancelRecord innerCancelRecord;

    protected InternalOffsetParam internalOffsetParam;

    public AbsInternalOffsetStrategy(InternalOffsetParam internalOffsetParam) {
        this.internalOffsetParam = internalOffsetParam;
        // Called from the constructor, so the record exists before any subclass constructor body
        // or helper runs; only the passed parameters and the request context are read.
        initInnerCancleRecord();
    }

    /**
     * 初始化内部抵消记录
     */
    private void initInnerCancleRecord() {
        InnerCancelRule innerCancelRule = internalOffsetParam.getInnerCancelRule();
        SumPlanRecord sumPlanRecord = internalOffsetParam.getSumPlanRecord();
        SumPlanParamConfigInfo sumPlanParamConfigInfo = internalOffsetParam.getSumPlanParamConfigInfo();
        AuxiliaryDataInfo auxiliaryData = internalOffsetParam.getAuxiliaryData();
        InnerRuleSubjectConfig subjectConfig = auxiliaryData.getSubjectConfig();
        // 内部单据构造
        innerCancelRecord = new InnerCancelRecord();
        innerCancelRecord.setCancelRuleId(innerCancelRule.getId());
        innerCancelRecord.setCancelRuleEntryId(subjectConfig.getId());
        innerCancelRecord.setCancelRuleEntryName(subjectConfig.getName());
        innerCancelRecord.setSumPlanRecordId(sumPlanRecord.getId());
        innerCancelRecord.setSystemId(sumPlanRecord.getSystemId());
        innerCancelRecord.setSumPlanSumType(sumPlanRecord.getSumPlanSumType());
        innerCancelRecord.setOrgId(sumPlanRecord.getOrgId());
        innerCancelRecord.setOrgReportTypeId(sumPlanRecord.getReportPeriodTypeId());
        innerCancelRecord.setOrgReportPeriod(sumPlanRecord.getReportPeriod());
        // Left null when there is no param config or the config has no currency map case;
        // otherwise the case's name is stored.
        innerCancelRecord.setCurrencyMap(null == sumPlanParamConfigInfo ? null : Optional.ofNullable(sumPlanParamConfigInfo.getCurrencyMapCase()).map(o -> o.getName()).orElseGet(() -> null));
        innerCancelRecord.setExchangeRateTableId(sumPlanRecord.getExchangeRateTableId());
        innerCancelRecord.setRateDate(sumPlanRecord.getRateDate());
        innerCancelRecord.setAmountUnit(sumPlanRecord.getAmountUnit());

        // Inflow and outflow subject IDs keep the order of the subject config's order lists.
        List<Long> inflowSubject = subjectConfig.getInSubjectOrderList().stream().map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId).collect(Collectors.toList());
        innerCancelRecord.setInflowSubject(inflowSubject);
        List<Long> outflowSubject = subjectConfig.getOutSubjectOrderList().stream().map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId).collect(Collectors.toList());
        innerCancelRecord.setOutflowSubject(outflowSubject);

        // Currency is taken from two sources: the currency dimension member's ID and the auxiliary
        // data's own currency ID.
        innerCancelRecord.setCurrencyId(auxiliaryData.getCurrencyDimMember().getId());
        innerCancelRecord.setCurrency(auxiliaryData.getCurrencyId());

        List<Long> otherOptionalDimList = innerCancelRule.getOtherOptionalDimList();
        innerCancelRecord.setOtherOptionalDimList(otherOptionalDimList);
        List<Long> otherOptionalDim1List = innerCancelRule.getOtherOptionalDim1List();
        innerCancelRecord.setOtherOptionalDim1List(otherOptionalDim1List);
        List<Long> otherOptionalDim2List = innerCancelRule.getOtherOptionalDim2List();
        innerCancelRecord.setOtherOptionalDim2List(otherOptionalDim2List);

        innerCancelRecord.setCancelDetailList(new ArrayList<>(0));
        innerCancelRecord.setDiffProcessModeType(auxiliaryData.getSubjectConfig().getDiffProcessMode());
        innerCancelRecord.setCancelPeriod(auxiliaryData.getPeriodDimMember().getId());

        // Creator and modifier are both the current request user, and create and modify time share
        // one timestamp.
        Long currUser = RequestContext.get().getCurrUserId();
        innerCancelRecord.setCreator(currUser);
        innerCancelRecord.setModifier(currUser);
        Date date = new Date(System.currentTimeMillis());
        innerCancelRecord.setCreateTime(date);
        innerCancelRecord.setModifyTime(date);

        // STAGE stays STAGE, while COMMITTED and AUDITED both map to AUDITED; any other plan
        // status leaves the bill status unset.
        if(sumPlanRecord.getStatus() == BillStatus.STAGE) {
            innerCancelRecord.setBillStatus(BillStatus.STAGE.getNumber());
        }else if(sumPlanRecord.getStatus() == BillStatus.COMMITTED || sumPlanRecord.getStatus() == BillStatus.AUDITED) {
            innerCancelRecord.setBillStatus(BillStatus.AUDITED.getNumber());
        }
    }

    /**
     * 构建内部抵消明细模版
     * @param queryResult 报表数据
     * @param subjectId 科目ID
     * @param offsetAmt 抵消金额
     * @param groupKey 抵消批次
     * @param auxiliaryData 辅助数据
     * @param relationMap 可选维度映射关系
     */
    protected InnerCancelDetail builderInnerCancelDetail(ReportDataQueryResult queryResult,
                                                         Long subjectId,
                                                         BigDecimal offsetAmt,
                                                         String groupKey,
                                                         AuxiliaryDataInfo auxiliaryData,
                                                         Map<Long, Pair<Integer, OptionalDimSetValInfo>> relationMap) {
        // The update flags in the shared map are cleared before this row marks its own dimensions,
        // because the assignment loop below writes only entries whose flag is set.
        OptionalDimSetValInfo.clearUpdateMark(relationMap);
        InnerCancelDetail innerCancelDetail = new InnerCancelDetail();
        //科目
        innerCancelDetail.setSubjectId(subjectId);
        // 组织信息
        List<TemplateDim> dimList = queryResult.getDimList();
        // The row must carry an ORG dimension: its position in dimList is the index used to read
        // the org value from dimValList.
        int index = dimList.stream().map(TemplateDim::getDimType).collect(Collectors.toList()).indexOf(DimensionType.ORG);
        // A null org value becomes 0; any other value is parsed from its string form.
        Long orgId = Optional.ofNullable(queryResult.getDimValList().get(index)).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L);
        innerCancelDetail.setOrgId(orgId);
        //可抵消金额
        BigDecimal avCancelAmt = transferAmt().apply(queryResult.getAmountUnit(), queryResult.getOriginalPlanAmt());
        innerCancelDetail.setAvCancelAmt(avCancelAmt);
        //抵消金额
        innerCancelDetail.setCancelAmt(offsetAmt);
        //差额
        innerCancelDetail.setBalanceAmt(innerCancelDetail.getAvCancelAmt().subtract(innerCancelDetail.getCancelAmt()));
        innerCancelDetail.setReportId(queryResult.getReportId());
        innerCancelDetail.setReportDataId(queryResult.getId());
        // 其他可选维度值的匹配
        for(int inx = 0; inx < dimList.size(); inx++) {
            TemplateDim templateDim = dimList.get(inx);
            DimensionType dimType = templateDim.getDimType();
            // 其他可选维度值只能匹配结算方式，交易单位，自定义维度
            if(dimType == DimensionType.SETTLEMENT_TYPE || dimType == DimensionType.COMPANY || dimType == DimensionType.CUSTOM) {
                // Only settlement type, company and custom dimensions take part; each is looked up
                // by dimension ID so the same dimension keeps the same slot across rows.
                Pair<Integer, OptionalDimSetValInfo> dimMappingPair = relationMap.get(templateDim.getDimensionId());
                if(EmptyUtil.isEmpty(dimMappingPair)) {
                    //获取当前最大值
                    OptionalInt methodIndexOpt = relationMap.values().stream().mapToInt(pair -> pair.getKey()).max();
                    // A dimension not yet mapped gets the next slot, one above the current
                    // maximum, or 0 on an empty map. Slot 0 uses setOtherDimId, 1 uses
                    // setOtherDimId1, and 2 or more uses setOtherDimId2; with slots 0 and 1 taken
                    // a new dimension gets 2, and a fourth would get 3, which also maps to
                    // setOtherDimId2.
                    int methodIndex = methodIndexOpt.isPresent() ? methodIndexOpt.getAsInt() + 1 : 0;
                    String methodName = methodIndex == 0 ? "setOtherDimId" : (methodIndex == 1 ? "setOtherDimId1" : "setOtherDimId2");
                    OptionalDimSetValInfo dimMappingInfo = new OptionalDimSetValInfo(methodName);
                    dimMappingPair = Pair.of(methodIndex, dimMappingInfo);
                }
                OptionalDimSetValInfo dimMappingInfo = dimMappingPair.getValue();
                // The stored index is this row's dimList position, refreshed per row since another
                // row may list its dimensions in a different order.
                dimMappingInfo.setIndex(inx);
                dimMappingInfo.setUpdate(Boolean.TRUE);
                relationMap.put(templateDim.getDimensionId(), dimMappingPair);
            }
        }
        // 赋值
        for(Map.Entry<Long, Pair<Integer, OptionalDimSetValInfo>> relationEntry : relationMap.entrySet()) {
            OptionalDimSetValInfo mappingInfo = relationEntry.getValue().getValue();
            if(mappingInfo.getUpdate()) {
                // Reads the value at the index recorded for this row; null becomes 0, other values
                // are parsed from their string form.
                Long dimId = Optional.ofNullable(queryResult.getDimValList().get(mappingInfo.getIndex())).map(o -> Long.valueOf(o.toString())).orElse(0l);
                switch (mappingInfo.getMethodName()) {
                    case "setOtherDimId":
                        innerCancelDetail.setOtherDimId(dimId);
                        break;
                    case "setOtherDimId1":
                        innerCancelDetail.setOtherDimId1(dimId);
                        break;
                    case "setOtherDimId2":
                        innerCancelDetail.setOtherDimId2(dimId);
                        break;
                }
            }
        }
        // 处理对应关系
        if(auxiliaryData.getSubjectConfig().isAccurateMatchMode()) {
            List<AccurateMatchScheme.AccurateMatchSchemeEntry> schemeEntrys = auxiliaryData.getSubjectConfig().getScheme().getSchemeEntrys();
            Optional<AccurateMatchScheme.AccurateMatchSchemeEntry> first = schemeEntrys.stream().filter(Objects::nonNull).filter(o -> o.isCorrespondenceOrg()).findFirst();
            if(first.isPresent()) {
                AccurateMatchScheme.AccurateMatchSchemeEntry schemeEntry = first.get();
                // 本方
                String ourSideField = schemeEntry.getOurSideField();
                Object outSideDimVal = getAppointDimVal(ourSideField, queryResult);
                // The our-side value is parsed as a Long from its string form, or left null when
                // the row has no value for that field.
                innerCancelDetail.setOurSideOrg(Objects.nonNull(outSideDimVal) ? Long.valueOf(outSideDimVal.toString()) : null); //可能本方为自定义维度
                // 对方
                String otherSideField = schemeEntry.getOtherSideField();
                Object otherSideDimVal = getAppointDimVal(otherSideField, queryResult);
                // The other side is stored as a display name rather than an ID, resolved by
                // getDimValDisplayName.
                innerCancelDetail.setCorrespondenceOrgName(getDimValDisplayName(otherSideField, otherSideDimVal, queryResult));
            }
        }else {
            // 一致性匹配
            innerCancelDetail.setOurSideOrg(innerCancelDetail.getOrgId());
        }
        innerCancelDetail.setOffsetBatchNumber(groupKey);
        return innerCancelDetail;
    }

    /**
     * Builds one total per group: batch number is the group key, offset number is the group's row
     * count, and direction and sums come from the detail model for the given difference mode.
     */
    protected InnerCancleTotal buildInnerCancleTotal(InternalOffsetGroupData groupData, InternalOffsetDetailModel detailModel, DiffProcessModeType diffProcessModeType) {
        // 按批次组装合计
        InnerCancleTotal innerCancleTotal = new InnerCancleTotal();
        innerCancleTotal.setOffsetBatchNumber(groupData.getGroupKey());
        innerCancleTotal.setOffsetNumber(groupData.getDataResult().size());
        innerCancleTotal.setDiffDirection(detailModel.getDiffDirection());
        innerCancleTotal.setSumDiffAmount(detailModel.getSumDiffAmt(diffProcessModeType));
        innerCancleTotal.setSumCancelAmount(detailModel.getSumCancelAmt(diffProcessModeType));
        return innerCancleTotal;
    }

    /**
     * 根据指定维度类型，获取维度值
     * @param dimType
     * @param data
     */
    protected Long getAppointDimVal(DimensionType dimType, ReportDataQueryResult data) {
        Long memberId = null;
        List<TemplateDim> dimList = data.getDimList();
        for(int i = 0; i < dimList.size(); i++) {
            if(dimType == dimList.get(i).getDimType()) {
                memberId = Optional.ofNullable(data.getDimValList().get(i)).map(o -> Long.valueOf(o.toString())).orElseGet(() -> null);
            }
        }
        return memberId;
    }

    protected Object getAppointDimVal(String dimNumber, ReportDataQueryResult data) {
        FundPlanSystem fundPlanSystem = internalOffsetParam.getPlanSystem();
        // Maps each plan-system dimension ID to its number, using the detail dimension type's
        // number for DETAILDIM; the map is rebuilt on every call, and Collectors.toMap throws
        // IllegalStateException if two dimensions share an ID.
        Map<Long, String> dimIdMappingDimNumber = fundPlanSystem.getDimList().stream().collect(Collectors.toMap(dim -> dim.getId(), dim -> dim.getDimType() == DimensionType.DETAILDIM ? dim.getDetailDimType().getNumber() : dim.getNumber()));
        List<TemplateDim> dimList = data.getDimList();
        List<Object> dimValList = data.getDimValList();
        // Returns the value of the first row dimension whose number equals dimNumber, or null if
        // none matches.
        for(int i = 0; i < dimList.size(); i++) {
            String currDimNumber = dimIdMappingDimNumber.get(dimList.get(i).getDimensionId());
            if(Objects.equals(dimNumber, currDimNumber)) {
                return dimValList.get(i);
            }
        }
        return null;
    }

    /**
     * 计算科目合计
     * @param subjectOrderLst
     * @param reportDataQueryResults
     * @return 科目合计
     */
    protected BigDecimal calcSumAcctAmt(List<InnerRuleSubjectConfig.SubjectOrder> subjectOrderLst, List<ReportDataQueryResult> reportDataQueryResults) {
        // Only subjects whose parent is not itself in the list are summed, so a child listed
        // together with its parent is left to the parent's rows; e.g. with A and its child B, only
        // rows for A count.
        Set<Long> acctIds = subjectOrderLst.stream().map(o -> o.getSubjectId()).collect(Collectors.toSet());
        BigDecimal amount = subjectOrderLst.stream().filter(o -> !acctIds.contains(o.getParentId())).map(o -> {
            // A row matches a subject when the subject ID appears anywhere in its dimension
            // values; each matched row's amount is converted to the record's unit before adding.
            List<ReportDataQueryResult> queryResults = reportDataQueryResults.stream().filter(Objects::nonNull).filter(v -> v.getDimValList().contains(o.getSubjectId())).collect(Collectors.toList());
            BigDecimal amt = BigDecimal.ZERO;
            for(ReportDataQueryResult queryResult : queryResults) {
                BigDecimal tempAmt = BigDecimal.ZERO;
                if(EmptyUtil.isNoEmpty(queryResult)) {
                    tempAmt = transferAmt().apply(queryResult.getAmountUnit(), queryResult.getOriginalPlanAmt());
                }
                amt = amt.add(tempAmt);
            }
            return amt;
        }).reduce(BigDecimal::add).orElseGet(() -> BigDecimal.ZERO);
        return amount;
    }

    /**
     * Resolves a readable name for a dimension value: null values give null, main dimensions load
     * the fpm_member name, and detail dimensions are matched by their type number and handled per
     * type; an unknown dimension number gives null.
     */
    private String getDimValDisplayName(String dimNumber, Object dimVal, ReportDataQueryResult queryResult) {
        if(Objects.isNull(dimVal)) {
            return null;
        }
        FundPlanSystem fundPlanSystem = internalOffsetParam.getPlanSystem();
        boolean isMainDim = fundPlanSystem.getMainDimList().stream().anyMatch(dim -> Objects.equals(dimNumber, dim.getNumber()));
        if(isMainDim) {
            DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(dimVal, "fpm_member", "name");
            return dynamicObject.getLocaleString("name").getLocaleValue();
        }
        Optional<Dimension> detailDimOpt = fundPlanSystem.getDetailDimList().stream().filter(detailDim -> Objects.equals(detailDim.getDetailDimType().getNumber(), dimNumber)).findAny();
        if(!detailDimOpt.isPresent()) {
            return null;
        }
        DetailDimType detailDimType = detailDimOpt.get().getDetailDimType();
        switch(detailDimType) {
            case BANK_CATE:
            case BANK_ACCOUNT:
            case BUSINESS_PARTNER: {
                // For these types the entity to load is named by the type's extVal; a missing
                // record gives null.
                DynamicObject dy = TmcDataServiceHelper.loadSingle(dimVal, String.valueOf(detailDimType.getExtVal()), "name");
                return Objects.nonNull(dy) ? dy.getLocaleString("name").getLocaleValue() : null;
            }
            case PLAN_DATE:
                // Dates are formatted by DateTimeUtil; anything else falls back to its string
                // form.
                return dimVal instanceof Date ? DateTimeUtil.format((Date)dimVal) : String.valueOf(dimVal);
            case COUNTERPARTY_NAME:{
                // The counterparty name is looked up in the entity named by the row's counterparty
                // type value, which is cast to String; without that dimension the raw value is
                // returned as text.
                Optional<TemplateDim> first = queryResult.getDimList().stream().filter(item -> item.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE).findFirst();
                if(first.isPresent()) {
                    int typeIndex = queryResult.getDimList().indexOf(first.get());
                    String bdEntity = (String) queryResult.getDimValList().get(typeIndex);
                    DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(dimVal, bdEntity, "name");
                    return Objects.nonNull(dynamicObject) ? dynamicObject.getLocaleString("name").getLocaleValue() : null;
                }
                return String.valueOf(dimVal);
            }
            default:
                return String.valueOf(dimVal);
        }
    }

    protected BiFunction<AmountUnit, BigDecimal, BigDecimal> transferAmt() {
        // The target unit is read once, when the function is created, from the record's amount
        // unit; each call converts an amount from the given source unit into it through
        // AmountUtil.
        AmountUnitEnum targetAmtUnit = AmountUnitEnum.get(innerCancelRecord.getAmountUnit().getNumber());
        return (amountUnit, amt) -> {
            AmountUnitEnum sourceAmtUnit = AmountUnitEnum.get(amountUnit.getNumber());
            return AmountUtil.convert(sourceAmtUnit, targetAmtUnit, amt);
        };
    }
}
