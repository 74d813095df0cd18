/*
 * Fills the cells of each calculation model of a synthesis report from a report data source.
 * Dimension cells receive member ids and display names, and data cells receive amounts found by
 * their dimension combination. The constructor builds all lookup state once: member and dimension
 * maps, the metric member map, a query index over the non-auxiliary report data, and a row-to-data
 * map. `execute` then only reads this state. It passes each non-summary cell through the dimension
 * path and then the data path, and each path returns at once for the wrong kind of cell.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.provider.ReportDataBaseDataProvider;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.FlowEnum;

import org.apache.commons.lang.math.NumberUtils;

public class SynthesisReportDataProcessDetailAction implements IReportDataProcessAction {

    private static final Log logger = LogFactory.getLog(SynthesisReportDataProcessDetailAction.class);

    private ReportDataSource report;

    private FundPlanSystem system;

    /**
     * Index from a dimension combination to report data, built only from non-auxiliary rows, so
     * auxiliary rows can never be found as data cell sources.
     */
    private QueryIndexInfo<Integer, ReportData> queryIndexInfo;

    /**
     * Row number to report data, including auxiliary rows; when two entries share a row, the first
     * one kept by the merge function wins.
     */
    private Map<Integer, ReportData> rowReportDataMap;

    /**
     * Members of the main dimensions only, keyed by id, with the first member kept on duplicate
     * ids; members of non-main dimensions are not found here.
     */
    private Map<Object, DimMember> allMemberMap;

    private ReportDataBaseDataProvider reportDataBaseDataProvider;

    /**
     * Covers every dimension of the system, not only the main ones, so `filterEmpty` can tell
     * detail dimensions apart from unknown ids.
     */
    private Map<Long, Dimension> dimensionMap;

    private Long metricDimId;

    /**
     * Built without a merge function, so two metric members with the same id make the constructor
     * throw `IllegalStateException`.
     */
    private Map<Long, MetricMember> metricMemberMap;

    public SynthesisReportDataProcessDetailAction(FundPlanSystem system, ReportDataSource report) {
        this.report = report;
        this.system = system;
        // Flattens every main dimension's member list, skipping null lists and null members,
        // before keying by id.
        allMemberMap = system.getMainDimList().stream().map(Dimension::getAllDimMemberList)
                    .filter(Objects::nonNull).flatMap(Collection::stream)
                .filter(Objects::nonNull).collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        reportDataBaseDataProvider = new ReportDataBaseDataProvider(report.getReportDataList());
        this.dimensionMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
        // The metric dimension is required, because data cells read their metric member from it;
        // without it construction fails with a business exception naming the system.
        Dimension metricDim = this.system.getMainDimensionByDimType(DimensionType.METRIC);
        if (EmptyUtil.isEmpty(metricDim)) {
            throw new KDBizException(ResManager.loadKDString("度量值维度不存在不存在，请检查体系【%s】度量值维度是否已经初始化", "ReportDataProcessFixAction_0",
                                                             "tmc-fpm-business",
                                                             this.system.getName()));
        }
        this.metricDimId = metricDim.getId();
        // Every member of the metric dimension is cast to `MetricMember`, so any other member type
        // there fails with `ClassCastException`.
        this.metricMemberMap = metricDim.getAllDimMemberList().stream().map(MetricMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        List<ReportData> reportDataList = report.getReportDataList();
        // Each wrapped entry keys a report data row by its row number and pairs its template
        // dimension ids with its dimension values in the same positional order.
        List<WarpBean<Integer, ReportData>> warpBeanList = reportDataList.stream().filter(rd -> !rd.isAuxiliaryInfo())
            .map(reportData -> {
            List<Long> dimensionIdList = reportData.getDimList().stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
            return new WarpBean<>(reportData.getRow(),
                    DimensionInfoBean.of(dimensionIdList, reportData.getDimValList()), reportData);
        }).collect(Collectors.toList());
        // The predicate accepts every entry, so the index holds exactly the entries filtered
        // above.
        queryIndexInfo = QueryIndexInfoMapGenerator.build(warpBeanList, system, rd -> true);
        rowReportDataMap = reportDataList.stream().collect(Collectors.toMap(ReportData::getRow, Function.identity(), (a, b) -> a));
    }

    @Override
    public void execute(ReportModel reportModel) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            List<ReportCalcValTreeNode> leafList = reportCalcModel.getColTree().getLeafList();
            // Maps each non-summary, non-remark column leaf to its value, which `setDimValue`
            // treats as the dimension id shown in that column; two leaves with the same column
            // make `toMap` throw.
            Map<Integer, Object> colDimMap = leafList.stream()
                .filter(node -> !node.isSummary())
                .filter(node -> !node.isRemark())
                .collect(Collectors.toMap(ReportCalcValTreeNode::getCol, ReportCalcValTreeNode::getValue));

            //填充维度以及度量值
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList().stream()
                    .sorted(Comparator.comparing(ReportCalcVal::isDataCell)).collect(Collectors.toList());
            for (ReportCalcVal reportCalcVal : dataValList) {
                // 跳过汇总维度
                if (reportCalcVal.isSummary()) {
                    continue;
                }
                int col = reportCalcVal.getCol();
                int row = reportCalcVal.getRow();
                // Both calls run for every cell; each one returns early unless the cell is of its
                // kind, so a cell is filled by only one of them.
                setDimCellValueIfNeed(reportCalcVal, colDimMap);
                DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(col, row);
                setDataCellValueIfNeed(reportCalcVal, dimensionInfo);
            }
        }
    }

    /**
     * Removes the metric entry from the cell's dimension combination, then queries the index with
     * a copy stripped of detail and empty dimensions, keeps only hits on the cell's own row, and
     * writes the amount chosen by the metric member.
     */
    private void setDataCellValueIfNeed(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo) {
        if (!reportCalcVal.isDataCell()) {
            return;
        }
        // `needRemove` is true, so the metric entry is removed from the lists that `dimensionInfo`
        // returns, before the copy is taken.
        Long metricMemId = filterMetricDimensionIfNeedAndGetMetricMemId(dimensionInfo, true);
        DimensionInfoBean copy = dimensionInfo.copy();
        filterEmpty(copy);
        List<ReportData> list = queryIndexInfo.findList(copy);
        if (EmptyUtil.isEmpty(list)) {
            return;
        }
        List<ReportData> reportDataList = list.stream().filter(rd -> rd.getRow() == reportCalcVal.getRow())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        if (reportDataList.size() > 1) {
            // More than one report data entry with the same row and the same filtered dimensions
            // cannot be resolved to a single value.
            throw new KDBizException("duplicate data exists！");
        }
        ReportData reportData = reportDataList.get(0);
        //设置值
        Optional<MetricMember> metricMember = Optional.ofNullable(metricMemberMap.get(metricMemId));
        ReportValueType valueType = reportCalcVal.getValueType();
        // A cell counts as a percent cell only when its metric member is known and has a percent
        // data type; a missing member gives `AMOUNT`.
        valueType.setReportCellType(metricMember.filter(member -> member.getDataType().isPercent()).map(member -> ReportCellType.PERCENT).orElse(ReportCellType.AMOUNT));
        // Without a metric member id the plan amount is shown; otherwise the value stored for that
        // metric member is read from the row.
        BigDecimal amtVal = EmptyUtil.isEmpty(metricMemId) ? reportData.getPlanAmt() : reportData.getBigDecimalValueByMetric(metricMemId);
        amtVal = MetricValueUtils.transferScaleIfPercent(metricMember.isPresent() && metricMember.get().getDataType().isPercent(), amtVal);
        reportCalcVal.setValue(amtVal);
        reportCalcVal.setDataId(reportData.getId());
        // A null amount leaves the cell with an empty display text, while its data id still points
        // at the matched row.
        reportCalcVal.setDisplayVal(amtVal == null ? "":amtVal.toString());
    }

    /**
     * 过滤度量值维度如果有的话,并且返回度量值对应的成员ID
     */
    private Long filterMetricDimensionIfNeedAndGetMetricMemId(DimensionInfoBean dimensionInfo, boolean needRemove) {
        // The dimension id list and the member id list are parallel, so the metric entry is
        // located by position in one and read or removed at the same position in both.
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        int index = dimensionIdList.indexOf(metricDimId);
        // The member value is cast to `Long`, so a metric member stored under another type fails
        // here.
        Long metricMemId = index == -1 ? Long.valueOf(0L) : (Long) memberIdList.get(index);
        if (index == -1) {
            logger.info("维度组合:{}找不到度量值维度：{}",dimensionIdList, metricDimId);
            // With no metric dimension in the combination, 0 is returned and both lists are left
            // unchanged.
            return 0L;
        }
        // Removing at the same index from both lists keeps them aligned; for example, dims [10,
        // 20, 30] with members [a, m, c] and metric dimension 20 return m and leave [10, 30] and
        // [a, c].
        if (needRemove) {
            dimensionIdList.remove(index);
            memberIdList.remove(index);
        }
        return metricMemId;
    }

    /**
     * 去除维度组合中为空的维度及成员
     */
    private void filterEmpty(DimensionInfoBean dimensionInfo) {
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        // Walks backwards so that removing entry i does not shift the indices still to be visited.
        for (int i = dimensionIdList.size() - 1; i >= 0; i--) {
            Long dimensionId = dimensionIdList.get(i);
            Dimension dimension = dimensionMap.get(dimensionId);
            // Dimensions unknown to this system and detail dimensions are dropped, because the
            // query index is matched without them.
            if (Objects.isNull(dimension) || dimension.getDimType() == DimensionType.DETAILDIM) {
                memberIdList.remove(i);
                dimensionIdList.remove(i);
                continue;
            }
            Object memberId = memberIdList.get(i);
            if (EmptyUtil.isEmpty(memberId)) {
                memberIdList.remove(i);
                dimensionIdList.remove(i);
            }
        }
    }

    /**
     * Dimension cells are filled from the report data of the same row; a row with no report data
     * leaves the cell untouched.
     */
    private void setDimCellValueIfNeed(ReportCalcVal reportCalcVal, Map<Integer, Object> colDimMap) {
        if (reportCalcVal.isDataCell()) {
            return;
        }
        ReportData reportData = rowReportDataMap.get(reportCalcVal.getRow());
        if (EmptyUtil.isEmpty(reportData)) {
            return;
        }
        setDimValue(reportData, reportCalcVal, colDimMap);
    }

    /**
     * The column's leaf value is used as a dimension id; the member id is read from the row's
     * dimension values at the same position as the matching template dimension.
     */
    private void setDimValue(ReportData reportData, ReportCalcVal reportCalcVal, Map<Integer, Object> colDimMap) {
        Object dimensionId = colDimMap.get(reportCalcVal.getCol());
        if (EmptyUtil.isEmpty(dimensionId)) {
            return;
        }
        // A virtual cell in an account-type column shows the flow type of the row's subject
        // instead of a member.
        if (dimensionMap.get(dimensionId).getDimType() == DimensionType.ACCOUNTTYPE &&
                reportCalcVal.isVirtualCell()) {
            setSubjectFlowColValIfNeed(reportCalcVal, reportData);
            return;
        }
        List<TemplateDim> dimList = reportData.getDimList();
        Optional<TemplateDim> first = dimList.stream().filter(td -> Objects.equals(td.getDimensionId(), dimensionId))
                .findFirst();
        if (!first.isPresent()) {
            return;
        }
        TemplateDim templateDim = first.get();
        int index = dimList.indexOf(templateDim);
        List<Object> dimValList = reportData.getDimValList();
        Object memberId = dimValList.get(index);

        // Detail dimensions hold raw values rather than member ids, so they are rendered by cell
        // type instead of through the member map.
        if (templateDim.isDetailDim()) {
            setDetailDimInfoIfNeed(reportCalcVal, reportData, templateDim, memberId);
            return;
        }
        DimMember dimMember = allMemberMap.get(memberId);
        // The member id is stored even when no member is known, in which case the display text is
        // left as it was.
        reportCalcVal.setValue(memberId);
        if (EmptyUtil.isNoEmpty(dimMember)) {
            reportCalcVal.setDisplayVal(dimMember.getName());
        }
    }

    private void setDetailDimInfoIfNeed(ReportCalcVal reportCalcVal, ReportData reportData, TemplateDim templateDim, Object memberId) {
        if (!templateDim.isDetailDim()) {
            return;
        }
        List<TemplateDim> dimList = reportData.getDimList();
        //明细维度属性维度
        List<Object> dimValList = reportData.getDimValList();
        ReportValueType valueType = reportCalcVal.getValueType();
        // For a counterparty name, the row's counterparty type value becomes the value type's
        // value, which the `BASE_DATA` case then uses as the entity name for the base data lookup.
        if (templateDim.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME) {
            Optional<TemplateDim> counterpartyTypeDim = dimList.stream()
                    .filter(item -> DetailDimType.CONNTERPARTY_TYPE == item.getDetailDimType()).findFirst();
            if (!counterpartyTypeDim.isPresent()) {
                return;
            }
            TemplateDim counterpartyType = counterpartyTypeDim.get();
            int typeDimIndex = dimList.indexOf(counterpartyType);
            Object counterpartyTypeValue = dimValList.get(typeDimIndex);

            valueType.setValue(counterpartyTypeValue);
        }
        setValueByCellType(reportCalcVal, memberId);
        // Blanks a display of exactly "0", as produced by `AMOUNT` for a zero or non-numeric
        // value; "0.00" keeps its scale and is not blanked.
        if ("0".equalsIgnoreCase(reportCalcVal.getDisplayVal())) {
            reportCalcVal.setDisplayVal("");
        }
    }

    private void setValueByCellType(ReportCalcVal reportCalcVal, Object memberId) {
        ReportValueType valueType = reportCalcVal.getValueType();
        ReportCellType reportCellType = valueType.getReportCellType();
        // A null value leaves the cell unchanged for every cell type.
        if (Objects.isNull(memberId)) {
            return;
        }
        switch (reportCellType) {
            case BASE_DATA:
                if (Objects.isNull(valueType.getValue())) {
                    return;
                }
                // The value type's value names the base data entity, and the member id is looked
                // up in it; the entry's "name" field becomes the display.
                String entityName = valueType.getValue().toString();
                DynamicObject baseData = reportDataBaseDataProvider.getBaseData(entityName, memberId);
                if (Objects.isNull(baseData)) {
                    return;
                }
                reportCalcVal.setDisplayVal(baseData.getString("name"));
                break;
            case MUTI_BASE_DATA:
                // The map goes from display text to stored value; the first entry whose value
                // equals the member id supplies the display, and with no match the cell is left
                // unchanged.
                Map<String, Object> value = (Map<String, Object>) valueType.getValue();
                for (Map.Entry<String, Object> next : value.entrySet()) {
                    if (next.getValue().equals(memberId)) {
                        reportCalcVal.setDisplayVal(next.getKey());
                        return;
                    }
                }
                break;
            case DATE:
                if (!(memberId instanceof Date)) {
                    return;
                }
                // The date is shown as its epoch milliseconds, for example "1700000000000".
                String dateStr = String.format("%s", ((Date) memberId).getTime());
                reportCalcVal.setDisplayVal(dateStr);
                break;
            case AMOUNT:
                String memStr = memberId.toString();
                BigDecimal amount = BigDecimal.ZERO;
                // A non-numeric text falls back to zero; for example, "12.50" gives 12.50 as both
                // value and display, while "abc" gives 0.
                if (NumberUtils.isNumber(memStr)) {
                    amount = new BigDecimal(memStr);
                }
                reportCalcVal.setDisplayVal(amount.toString());
                reportCalcVal.setValue(amount);
                break;
            default:
                reportCalcVal.setDisplayVal(memberId.toString());
                break;
        }
    }

    private void setSubjectFlowColValIfNeed(ReportCalcVal reportCalcVal, ReportData reportData) {
        if(!reportCalcVal.isVirtualCell()){
            return;
        }
        List<TemplateDim> dimList = reportData.getDimList();
        // Finds a subject-type template dimension in the row; its position gives the subject
        // member id in the parallel value list.
        OptionalInt subjectTplDimIdx
                = IntStream.range(0, dimList.size()).filter(idx -> dimList.get(idx).getDimType() == DimensionType.SUBJECTS).findAny();
        if(!subjectTplDimIdx.isPresent()){
            return;
        }
        List<Object> dimValList = reportData.getDimValList();
        Object subjectMemberId = dimValList.get(subjectTplDimIdx.getAsInt());
        // The subject member is cast to `AccountMember`; a row whose subject id is not among the
        // main dimension members leaves the cell untouched.
        AccountMember subjectMember = (AccountMember) allMemberMap.get(subjectMemberId);
        if (EmptyUtil.isNoEmpty(subjectMember)) {
            String flowType = subjectMember.getFlowType().getNumber();
            // The flow type number is matched against the `FlowEnum` values to find a display
            // name; with no match the display is empty, while the value is still set to the flow
            // type's virtual id.
            Optional<String> displayValOpt = Arrays.stream(FlowEnum.values()).filter(flowEnum -> Objects.equals(flowEnum.getValue(), flowType)).map(FlowEnum::getName).findAny();
            reportCalcVal.setValue(subjectMember.getFlowType().getVirtualId());
            reportCalcVal.setDisplayVal(displayValOpt.orElse(""));
        }
    }

}
