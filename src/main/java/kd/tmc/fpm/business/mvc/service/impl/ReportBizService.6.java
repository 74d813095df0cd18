package kd.tmc.fpm.business.mvc.service.impl;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.provider.BaseDataByNameProvider;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ReportBizService implements IReportBizService {

    private FpmOperateResult<Void> bizBillInReport(final BaseDataByNameProvider baseDataByNameProvider, Report report,
                                                   List<MatchMapping> matchingMappingList, List<Dimension> dimList,
                                                   List<TemplateDim> templateDimList, Map<Long, String> dimAndPropMap,
                                                   Map<Long, List<ReportData>> bizBillAndReportDataMap, Map<Long, Dimension> dimMap,
                                                   List<BillBizInfo> billBizInfoS,
                                                   String amtFiled, boolean isSyncPlanAmt, FundPlanSystem system) {
        List<DimMemberMapping> dimMemberMappingList = matchingMappingList.stream().filter(Objects::nonNull).map(MatchMapping::getDimMapping).filter(Objects::nonNull).collect(Collectors.toList());
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList, false);

        ReportTemplate reportTemplate = report.getTemplate();
        // 获取智能灌值设置类型
        TemplateSmartGetValSetType smartGetValSetType = reportTemplate.getSmartGetValSetType();
        Map<String, Integer> maxRowMap = Maps.newHashMapWithExpectedSize(8);
        List<Long> pageDimList = this.getPageDimList(report, reportTemplate, maxRowMap);
        // 明细表模板数据处理和初始化
        Pair<TemplateDim, Map<Long, Integer>> detailColSortNumMap = this.getTemplateDimMapPairByDetail(report, reportTemplate);
        // toMap throws if two mappings share a dimension ID, so each dimension may be mapped at
        // most once.
        Map<Long, MatchMapping> dimMappingMap = matchingMappingList.stream().collect(Collectors.toMap(MatchMapping::getDimId, Function.identity()));
        Optional<Dimension> opTypeOptional = dimList.stream().filter(item -> (DetailDimType.CONNTERPARTY_TYPE == item.getDetailDimType())).findFirst();
        Dimension opTypeDim = opTypeOptional.orElse(null);
        String opTypeProp = opTypeDim == null ? null : dimAndPropMap.get(opTypeDim.getId());

        // 判断报表期间是否细化到明细期间，数据起始行减1
        boolean hasDetailPeriod = report.getReportPeriodType().getDetailPeriodType() != null;
        // Detail-period reports start their data one row earlier; totalRow is the header row count
        // shifted by that start, so a new detail row is always placed below the header.
        int templateDataStartRow = reportTemplate.getDataStartRow(hasDetailPeriod) - 1;
        int totalRow = reportTemplate.getTotalRow() + templateDataStartRow;
        Set<ReportData> reportDataSet = new HashSet<>(billBizInfoS.size());
        LinkedList<ReportData> detailReportNewDataList = new LinkedList<>();
        Map<String, BigDecimal> exchangeRateMap = Maps.newHashMapWithExpectedSize(4);
        // 当前报表的期间成员，做更精确的校验
        Set<Long> currPeriodMemberIdSet = report.getCurrentAllPeriodMembers().stream().map(DimMember::getId).collect(Collectors.toSet());
        // 业务单据信息处理赋值
        billLabel:
        for (BillBizInfo billBizInfo : billBizInfoS) {
            List<BizProps> bizProps = billBizInfo.getBizProps();
            // A collector is used instead of toMap so that null values are accepted; for a
            // repeated property, the last value wins.
            Map<String, Object> bizValMap = bizProps.stream().collect(HashMap::new, (m, v) -> m.put(v.getBizProp(), v.getValue()), HashMap::putAll);
            Object opTypeVal = opTypeProp != null ? bizValMap.get(opTypeProp) : null;
            Object amtObj = bizValMap.get(amtFiled);
            // A missing amount counts as zero, so the bill still creates or links a row.
            BigDecimal amt = (amtObj != null ? new BigDecimal(amtObj.toString()) : BigDecimal.ZERO);
            List<Object> targetDimValList = new ArrayList<>(templateDimList.size());
            for (TemplateDim templateDim : templateDimList) {
                String bizProp = dimAndPropMap.get(templateDim.getDimensionId());
                Object bizVal = bizValMap.get(bizProp);
                Dimension currDim = dimMap.get(templateDim.getDimensionId());

                if (templateDim.getDimType() != DimensionType.DETAILDIM) {
                    // 如果模板上的维度是指标维度，优先找计划维，没有，选择第一个
                    if (currDim.getDimType() == DimensionType.METRIC) {
                        Optional<MetricMember> first = currDim.getMemberList().stream().map(MetricMember.class::cast)
                                .filter(metricMember -> metricMember.getTemplateMetricType() == TemplateMetricType.PLANAMT)
                                .findFirst();
                        if (first.isPresent()) {
                            targetDimValList.add(first.get().getId());
                        } else {
                            // 取模板的范围值
                            targetDimValList.add(templateDim.getMemberScope().get(0));
                        }
                    } else {
                        // 找导入映射配置
                        MatchMapping matchMapping = dimMappingMap.get(templateDim.getDimensionId());
                        if (Objects.isNull(matchMapping)) {
                            // With no import mapping for this dimension, no value is added, so
                            // targetDimValList ends up shorter than the dimension list and later
                            // positional lookups can shift.
                            continue;
                        }
                        MatchPropType matchPropType = matchMapping.getMatchPropType();
                        List<DimMember> allDimMemberList = currDim.getAllDimMemberList();
                        Optional<DimMember> first;
                        if (templateDim.getDimType() == DimensionType.PERIOD) {
                            // 精确到具体期间维度行比较
                            first = allDimMemberList.stream().filter(item -> {
                                // Only period members of the current report are considered, so a
                                // date outside the report's periods matches nothing and the bill
                                // is skipped.
                                if (currPeriodMemberIdSet.contains(item.getId())) {
                                    PeriodMember periodMember = (PeriodMember) item;
                                    if (bizVal == null) {
                                        return false;
                                    } else if (bizVal instanceof String) {
                                        return periodMember.getName().equals(bizVal.toString())
                                                || periodMember.getNumber().equals(bizVal.toString());
                                    } else {
                                        // 默认是yyyy-MM-dd
                                        Date date = DateUtils.stringToDate(bizVal.toString(), "yyyy-MM-dd");
                                        // 只要时间在成员的时间范围内，就返回该成员
                                        return periodMember.getStartDate().compareTo(date) <= 0 && periodMember.getEndDate().compareTo(date) >= 0;
                                    }
                                }
                                return false;
                            }).findFirst();
                        } else {
                            Set<Long> currMemberScopeSet = new HashSet<>(templateDim.getMemberScope());
                            // 业务单据信息和计划维度的映射值
                            MappingInfo matchedMappingInfo = this.matchingDimMemberMapping(matchMapping, billBizInfo, currMemberScopeSet, dimMappingBaseDataProvider);
                            // 根据映射结果过滤和业务单据匹配上的成员
                            first = matchedMappingInfo != null ? allDimMemberList.stream().filter(member -> Objects.equals(matchedMappingInfo.getMemberId(), member.getId())).findAny() : Optional.empty();
                            // 业务单据货币和计划成员货币不同需要校验 标准化货币开关字段
                            amt = this.convertCurrencyAmtIfNeed(first.orElse(null), matchedMappingInfo, dimMap, exchangeRateMap, amt, report);
                            // 跳过当前单据
                            if (Objects.isNull(amt)) {
                                // A null from the currency conversion means this bill cannot be
                                // converted, so the whole bill is skipped, not just this
                                // dimension; the missing rates are reported after the loop.
                                continue billLabel;
                            }
                            // 如果没有单据匹配到结果，再根据 名称、编码 等方式去成员内匹配
                            first = first.isPresent() ? first : allDimMemberList.stream().filter(item -> {
                                if (currMemberScopeSet.contains(item.getId())) {
                                    // 映射匹配方式：按编码匹配取编码，否则取名称
                                    if (matchPropType == MatchPropType.NUMBER) {
                                        // The bill value is compared without conversion, so a
                                        // non-string value never matches a code or name.
                                        return item.getNumber().equals(bizVal);
                                    }
                                    return item.getName().equals(bizVal);
                                }
                                return false;
                            }).findFirst();
                        }
                        if (!first.isPresent()) {
                            continue billLabel;
                        }
                        DimMember dimMember = first.get();
                        targetDimValList.add(dimMember.getId());
                    }
                } else {
                    Pair<Boolean, Object> transferResult = this.transferDetailDimVal4SmartGel(currDim, bizVal, opTypeVal, baseDataByNameProvider);
                    // A detail dimension value that cannot be converted is left out, but the bill
                    // is still imported.
                    if (!transferResult.getLeft()) {
                        continue;
                    }
                    Object finalBizVal = transferResult.getRight();
                    targetDimValList.add(finalBizVal);
                }
            }
            // 取模板上的行列维度，排除计划金额和虚拟维度
            List<TemplateDim> finalTplDimList = templateDimList.stream().filter(item -> DetailDimType.PLAN_AMOUNT != item.getDetailDimType())
                    .filter(item -> !item.getDimType().isVirtualDim()).collect(Collectors.toList());
            // 查询智能灌值的目标报表数据
            List<Long> dimIdList = finalTplDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
            ReportData reportData = null;
            // 模板类型：固定模板需要看下业务数据和报表数据在行列的维度值是否一致，来判断是修改，还是新增
            if (reportTemplate.getTemplateType() == TemplateType.FIXED) {
                List<ReportData> dbDataList = report.getReportDataByDimInfo(dimIdList, targetDimValList);
                // On a fixed template, a bill updates a row only when exactly one row matches; no
                // match or several matches creates a new row.
                if (dbDataList.size() == 1) {
                    reportData = dbDataList.get(0);
                }
            } else {
                // 明细表处理，先按单据Id查找已有的报表数据
                Optional<ReportData> first = report.getReportDataList().stream().filter(item -> (item.getSourceIdList() != null) && item.getSourceIdList().contains(billBizInfo.getBillId())).findFirst();
                if (first.isPresent()) {
                    reportData = first.get();
                    // 通过单据Id找到报表数据时，将报表数据的行列数据与当前设置保持一致
                    reportData.setDimList(finalTplDimList);
                    reportData.setDimValList(targetDimValList);
                }
            }
            if (reportData == null) {
                // 新增报表数据处理
                reportData = new ReportData();
                reportData.setReportId(report.getId());
                reportData.setDimList(finalTplDimList);
                reportData.setDimValList(targetDimValList);
                // New rows use the first period member of the report as their report period.
                reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                reportData.setMainTable(reportTemplate.isMainTable());
                reportData.setAmountUnit(reportTemplate.getAmountUnit());
                // 处理明细表的单据行行列赋值问题
                if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
                    // 取页面维度的维度值，拼接成字符串，作为该页数据最大行的Map的key
                    List<String> dimMemIdStrList = new ArrayList<>(pageDimList.size());
                    for (Long pageDimId : pageDimList) {
                        // Each page dimension's value is found by its position in dimIdList, so
                        // the page dimensions must appear among the row and column dimensions in
                        // the same order as targetDimValList.
                        dimMemIdStrList.add(targetDimValList.get(dimIdList.indexOf(pageDimId)).toString());
                    }
                    // 最大行取maxMap与表头总行数较大的
                    int currMaxRow = Math.max(maxRowMap.getOrDefault(String.join("#", dimMemIdStrList), 0), totalRow);
                    // 如果当前已经超出最大行数越界，则跳过当前这条导入数据
                    if (currMaxRow > reportTemplate.getMaxLineCount() + totalRow) {
                        continue;
                    }
                    currMaxRow += 1;
                    reportData.setRow(currMaxRow);
                    // 处理明细表上面的列
                    if (detailColSortNumMap != null) {
                        TemplateDim left = detailColSortNumMap.getLeft();
                        if (left.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                            // When plan amount is the only column, every row goes into the single
                            // plan amount column.
                            reportData.setCol(detailColSortNumMap.getRight().get(left.getDimensionId()));
                        } else {
                            Object dimValByDimType = reportData.getDimValByDimType(left.getDimType(), null);
                            Integer colNum = detailColSortNumMap.getRight().get((Long) dimValByDimType);
                            // If the expanded column value has no mapped column, the row keeps its
                            // current column.
                            int col = Objects.nonNull(colNum) ? colNum : reportData.getCol();
                            reportData.setCol(col);
                        }
                    }
                    // The key is the page values joined with "#", matching the keys built in
                    // getPageDimList, so later bills on the same page keep counting from this row.
                    maxRowMap.put(String.join("#", dimMemIdStrList), currMaxRow);
                    detailReportNewDataList.add(reportData);
                }
                report.getReportDataList().add(reportData);
            }
            List<Long> sourceIdList = reportData.getSourceIdList();
            sourceIdList = sourceIdList == null ? new ArrayList<>(16) : sourceIdList;
            if (!sourceIdList.contains(billBizInfo.getBillId())) {
                sourceIdList.add(billBizInfo.getBillId());
            }
            reportData.setSourceIdList(sourceIdList);
            reportData.setSmartGelFlag(true);
            // 值转换成模板的金额单位
            AmountUnit amountUnit = reportTemplate.getAmountUnit();
            // Bill amounts are taken as being in units of one and scaled to the template's unit.
            // The template unit name must also exist in AmountUnitEnum, or valueOf throws.
            BigDecimal finalPlanAmt = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), amt);
            BigDecimal finalReferenceAmt = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), amt);
            // 如果该次导入循环已经导入了当前值，需要叠加处理
            if (reportDataSet.contains(reportData)) {
                finalPlanAmt = reportData.getPlanAmt() != null ? reportData.getPlanAmt().add(finalPlanAmt) : finalPlanAmt;
                finalReferenceAmt = reportData.getPlanReferenceAmt() != null ? reportData.getPlanReferenceAmt().add(finalReferenceAmt) : finalReferenceAmt;
            } else {
                reportDataSet.add(reportData);
            }
            bizBillAndReportDataMap.computeIfAbsent(billBizInfo.getBillId(), o1 -> new ArrayList<>()).add(reportData);
            reportData.setDirty(true);
            reportData.setPlanReferenceAmt(finalReferenceAmt);
            // The reference amount is always written, but the plan amount only when the template
            // fills plan amounts or the caller asks to sync them.
            if (smartGetValSetType == TemplateSmartGetValSetType.FILLPLANAMT || isSyncPlanAmt) {
                reportData.setPlanAmt(finalPlanAmt);
            }
        }
        List<String> errorMsgList = this.buildNonExistRateErrorMsgIfNeed(exchangeRateMap);
        if (!CollectionUtils.isEmpty(errorMsgList)) {
            return FpmOperateResult.error(errorMsgList);
        }
        // 明细数据按照行列维度排序
        ReportHelper.sortDetailReportDataRowByDim(reportTemplate, detailReportNewDataList, system);
        this.afterSmartGelReportData(report, reportDataSet, system);
        return FpmOperateResult.success();
    }

    /**
     * For detail templates, fills maxRowMap with the highest row already used on each page, keyed
     * by the page member IDs joined with "#". Other templates get an empty list.
     */
    private List<Long> getPageDimList(Report report, ReportTemplate reportTemplate, Map<String, Integer> maxRowMap) {
        List<Long> pageDimList = new ArrayList<>(3);
        if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
            Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = reportTemplate.buildPageDimAndValGroup();
            pageDimList = pageDimAndValGroup.getLeft();
            List<List<Long>> right = pageDimAndValGroup.getRight();
            for (List<Long> pageDimIdList : right) {
                List<Object> collect = pageDimIdList.stream().map((item) -> item).collect(Collectors.toList());
                Optional<Integer> max = report.getReportDataByDimInfo(pageDimList, collect).stream().map(ReportData::getRow).max(Integer::compareTo);
                // A page with no data yet starts at 0, and the caller raises this to at least the
                // header total.
                int currMaxRow = max.orElse(0);
                String pageDimIdStr = pageDimIdList.stream().map(Object::toString).collect(Collectors.joining("#"));
                maxRowMap.put(pageDimIdStr, currMaxRow);
            }
        }
        return pageDimList;
    }

    /**
     * 明细表模板数据处理和初始化
     */
    private Pair<TemplateDim, Map<Long, Integer>> getTemplateDimMapPairByDetail(Report report, ReportTemplate reportTemplate) {
        if (reportTemplate.getTemplateType() != TemplateType.DETAIL) {
            return null;
        }
        Optional<TemplateDim> first = reportTemplate.getColDimList().stream().filter(TemplateDim::isExpand).findFirst();
        // 取列维度中，可见维度的顺序值, 用于计算列Col，是按照排序过的值
        List<TemplateDim> sortedDimList = reportTemplate.getColDimList().stream().filter(TemplateDim::isVisible).sorted(Comparator.comparing(TemplateDim::getSequence, Integer::compareTo)).collect(Collectors.toList());
        Pair<TemplateDim, Map<Long, Integer>> detailColMap;
        // 是否有展开维度列维度
        boolean hasExpend = first.isPresent();
        if (hasExpend) {
            TemplateDim templateDim = first.get();
            // If the expanded dimension is not visible, indexOf gives -1 and the columns start
            // from -1.
            int col = sortedDimList.indexOf(templateDim);
            List<Long> memberScope = templateDim.getMemberScope();
            Map<Long, Integer> colMap = new HashMap<>(16);
            // 期间维，先展开当前报表的明细期间
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                List<Long> detailPeriodIds = report.getCurrentReportPeriodDetail().stream().map(DimMember::getId).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(detailPeriodIds)) {
                    for (Long memberId : detailPeriodIds) {
                        // Consecutive columns follow the report's detail periods; for example, a
                        // start of 2 with three periods gives columns 2, 3 and 4.
                        colMap.put(memberId, col++);
                    }
                }
            }
            // 如果期间维处理没结果，则直接按照成员范围赋值
            if (MapUtils.isEmpty(colMap)) {
                for (Long memberId : memberScope) {
                    colMap.put(memberId, col++);
                }
            }
            detailColMap = Pair.of(templateDim, colMap);
        } else {
            // A detail template with no expanded column must have a plan amount column, or get()
            // throws.
            TemplateDim templateDim = reportTemplate.getColDimList().stream().filter(item -> DetailDimType.PLAN_AMOUNT == item.getDetailDimType()).findFirst().get();
            int col = sortedDimList.indexOf(templateDim);
            Map<Long, Integer> colMap = new HashMap<>(16);
            colMap.put(templateDim.getDimensionId(), col);
            detailColMap = Pair.of(templateDim, colMap);
        }
        return detailColMap;
    }

    /**
     * 按基础资料实体收集业务单据中明细维度的名称，构建按名称查询基础资料的提供者
     */
    private BaseDataByNameProvider getBaseDataProvider(List<BillBizInfo> billBizInfoS, Map<Long, Dimension> dimMap, Map<String, Long> propAndDimMap) {
        List<List<BizProps>> bizPropsList = billBizInfoS.stream().map(BillBizInfo::getBizProps).collect(Collectors.toList());
        Map<String, List<String>> entityAndNameListMap = new HashMap<>();
        Dimension currDim;
        // 预处理收集所有的详细维度的数据信息
        for (List<BizProps> bizProps : bizPropsList) {
            // 取所有基础资料类型的明细维度信息
            List<BizProps> needHandleList = bizProps.stream().filter(item -> {
                Dimension currDim1 = dimMap.get(propAndDimMap.get(item.getBizProp()));
                if (currDim1 == null) {
                    return false;
                }
                if (currDim1.getDimType() != DimensionType.DETAILDIM) {
                    return false;
                }
                // 不是基础资料或者多选基础资料表、都需要剔除掉
                return MemberType.BASE_DATA == currDim1.getMemberType() || MemberType.MUTI_BASE_DATA == currDim1.getMemberType();
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(needHandleList)) {
                continue;
            }
            // 取对方类型的维度
            Optional<BizProps> first = needHandleList.stream().filter(item -> {
                Dimension currDim1 = dimMap.get(propAndDimMap.get(item.getBizProp()));
                return currDim1.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE;
            }).findFirst();
            BizProps opTypeInfo = null;
            if (first.isPresent()) {
                opTypeInfo = first.get();
            }

            for (BizProps props : needHandleList) {
                currDim = dimMap.get(propAndDimMap.get(props.getBizProp()));
                if (MemberType.MUTI_BASE_DATA == currDim.getMemberType() || props.getValue() == null) {
                    continue;
                }
                DetailDimType detailDimType = currDim.getDetailDimType();
                if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
                    if (opTypeInfo != null) {
                        // A counterparty name is filed under the entity given by the same bill's
                        // counterparty type value, and is dropped when the bill has no type.
                        entityAndNameListMap.computeIfAbsent(opTypeInfo.getValue().toString(), o -> new ArrayList<>(16)).add(props.getValue().toString());
                    }
                } else {
                    // The detail type's extra value, when set, overrides the dimension's own base
                    // data type as the entity key.
                    String entity = Objects.isNull(detailDimType.getExtVal()) ? currDim.getBaseDataType() : detailDimType.getExtVal().toString();
                    entityAndNameListMap.computeIfAbsent(entity, o -> new ArrayList<>(16)).add(props.getValue().toString());
                }
            }
        }
        return new BaseDataByNameProvider(entityAndNameListMap);
    }


}
