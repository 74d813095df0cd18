/*
 * Fills the cells of a report model with values from a report data source. The constructor indexes
 * the source's report data twice by dimension combination, once for plain data and once for
 * auxiliary (remark) data, and resolves the metric dimension and its members. execute walks every
 * non-summary cell of each calc model and strips the metric member from the cell's dimension info.
 * It then looks up the matching data and writes the value, data id, cell type and colour, or the
 * remark text, onto the cell. Row and column on the matched data are rewritten except for
 * initialization reports, and a combination that matches more than one data row is rejected.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.SpecialColorEnum;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * Index state is built once from one data source in the constructor. execute reads that state, and
 * writes only to the model's cells, the model's dimension lists and the row and column of the
 * matched data.
 */
public class ReportDataProcessFixAction implements IReportDataProcessAction {

    private ReportDataSource report;

    private FundPlanSystem system;

    // 是否汇总计划表
    private boolean isSumPlanReport;

    // 是否初始化表
    private boolean isInit;

    // 普通数据的索引
    private ReportDataIndexQueryMap<Object> indexQueryMap;

    /**
     * Resolves the keys returned by indexQueryMap.findList to the plain report data rows.
     */
    private Map<Object, ReportData> dataMap;

    // 备注数据的索引
    private ReportDataIndexQueryMap<Object> remarkIndexQueryMap;

    /**
     * Resolves the keys returned by remarkIndexQueryMap.findList to the auxiliary rows that hold
     * remark text.
     */
    private Map<Object, ReportData> remarkDataMap;

    // 度量维度Id
    private Long metricDimId;

    // 度量项
    private Map<Long, MetricMember> metricMemberMap;

    // 上报金额度量项
    private MetricMember reportAmtMember;

    private static final Log logger = LogFactory.getLog(ReportDataProcessFixAction.class);

    /**
     * Throws KDBizException when the system has no metric dimension. Every member of that
     * dimension is cast to MetricMember, and Collectors.toMap fails with IllegalStateException if
     * two members share an id.
     */
    public ReportDataProcessFixAction(FundPlanSystem system, ReportDataSource report) {
        this.report = report;
        this.system = system;
        List<ReportData> reportDataList = report.getReportDataList();
        QueryIndexInfo<Object, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataList, system, rd -> !rd.isAuxiliaryInfo());
        this.indexQueryMap = queryIndexInfo.getIndexQueryMap();
        this.dataMap = queryIndexInfo.getDataMap();
        QueryIndexInfo<Object, ReportData> remarkQueryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataList, system, ReportData::isAuxiliaryInfo);
        this.remarkIndexQueryMap = remarkQueryIndexInfo.getIndexQueryMap();
        this.remarkDataMap = remarkQueryIndexInfo.getDataMap();
        this.isSumPlanReport = report instanceof SumPlanReport;

        Dimension metricDim = this.system.getMainDimensionByDimType(DimensionType.METRIC);
        if (EmptyUtil.isEmpty(metricDim)) {
            throw new KDBizException(ResManager.loadKDString("度量值维度不存在不存在，请检查体系【%s】度量值维度是否已经初始化", "ReportDataProcessFixAction_0", "tmc-fpm-business"
                    , this.system.getName()));
        }
        this.metricDimId = metricDim.getId();
        List<DimMember> allDimMemberList = metricDim.getAllDimMemberList();
        this.metricMemberMap = allDimMemberList.stream()
                .map(MetricMember.class::cast)
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));

        // Stays null when no member has the REPORTPLANAMT type, and setDataCell then skips its
        // colour comparison.
        this.reportAmtMember = this.metricMemberMap.values()
                .stream()
                .filter(MetricMember -> MetricMember.getTemplateMetricType() == TemplateMetricType.REPORTPLANAMT)
                .findFirst()
                .orElse(null);
        setInitFlag();
    }


    /**
     * isInit stays false for any source that is not a Report.
     */
    private void setInitFlag() {
        if (!(report instanceof Report)) {
            return;
        }
        this.isInit = ((Report) report).getInitFlag();
    }

    @Override
    public void execute(ReportModel reportModel) {
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            for (ReportCalcVal reportCalcVal : dataValList) {
                // Summary cells are skipped and keep whatever value they already hold.
                if (reportCalcVal.isSummary()) {
                    continue;
                }
                int col = reportCalcVal.getCol();
                int row = reportCalcVal.getRow();
                // The cell's dimension combination is looked up by its column and row.
                DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(col, row);
                mountDataForDataCell(dimensionInfo, reportCalcVal);
            }
        }
    }

    private void mountDataForDataCell(DimensionInfoBean dimensionInfo, ReportCalcVal reportCalcVal) {
        // This must run before the index lookup. It removes the metric member from the dimension
        // info in place, so every metric column of one data row finds the same record, and the
        // returned id picks the value later.
        Long metricMemId = filterMetricDimensionIfNeedAndGetMetricMemId(dimensionInfo, true);
        List<Object> list = this.indexQueryMap.findList(dimensionInfo);
        // If the plain index has no match, the cell is left untouched. This includes remark cells,
        // because the remark lookup only runs after this check.
        if (EmptyUtil.isEmpty(list)) {
            return;
        }
        List<ReportData> reportDataList = getReportDataList(reportCalcVal, dimensionInfo);
        // Exactly one match fills the cell. Zero matches, for example when every remark row
        // belongs to another period, leave the cell blank.
        if (reportDataList.size() == 1) {
            ReportData reportData = reportDataList.get(0);
            // 初始化表不重新设置行列号
            if (!this.isInit) {
                reportData.setCol(reportCalcVal.getCol());
                reportData.setRow(reportCalcVal.getRow());
            }
            // Each of these two calls returns early when the cell is not of its kind.
            setDataCell(reportCalcVal, reportData, metricMemId);
            setRemarkCell(reportCalcVal, reportData);
            return;
        }
        // Several rows sharing one combination cannot be placed in a single cell, so the error
        // lists each row's source ids.
        if (NumberUtils.greaterThan(reportDataList.size(), 1)) {
            throw new KDBizException(String.format(ResManager.loadKDString("存在重复维度:%1$s的数据：%2$s", "ReportDataProcessFixAction_0", "tmc-fpm-business"), dimensionInfo,
                    reportDataList
                            .stream()
                            .map(ReportData::getSourceIdList)
                            .collect(Collectors.toList())));
        }
    }

    /**
     * Returns the id at the metric dimension's position, or 0 with the lists unchanged when the
     * combination has no metric dimension. With needRemove the lists are shortened in place.
     * remove gets an int, so it removes by position and not by value, even though the dimension
     * list holds Long.
     */
    private Long filterMetricDimensionIfNeedAndGetMetricMemId(DimensionInfoBean dimensionInfo, boolean needRemove) {
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        int index = dimensionIdList.indexOf(this.metricDimId);
        Long metricMemId = index == -1 ? Long.valueOf(0L) : (Long) memberIdList.get(index);
        if (index == -1) {
            logger.info("维度组合:{}找不到度量值维度：{}", dimensionIdList, this.metricDimId);
            return 0L;
        }
        if (needRemove) {
            dimensionIdList.remove(index);
            memberIdList.remove(index);
        }

        return metricMemId;
    }

    private void setRemarkCell(ReportCalcVal reportCalcVal, ReportData reportData) {
        if (!reportCalcVal.isRemarkCell()) {
            return;
        }

        // The remark text is stored on the data row under the cell's own dimension id.
        String remark = reportData.getAuxiliaryVal(reportCalcVal.getDimensionId());
        reportCalcVal.setDisplayVal(remark);
        reportCalcVal.setValue(remark);
        reportCalcVal.setDataId(reportData.getId());

        ReportValueType valueType = reportCalcVal.getValueType();
        // A missing value type is created so the cell can still be marked as text.
        valueType = Objects.isNull(valueType) ? new ReportValueType() : valueType;
        valueType.setReportCellType(ReportCellType.TEXT);
        reportCalcVal.setValueType(valueType);
    }

    private void setDataCell(ReportCalcVal reportCalcVal, ReportData reportData, Long metricMemId) {
        if (!reportCalcVal.isDataCell()) {
            return;
        }
        // A metric id of 0, or one not in the metric dimension, gives an empty Optional, and the
        // cell is then typed as an amount.
        Optional<MetricMember> metricMember = Optional.ofNullable(this.metricMemberMap.get(metricMemId));
        ReportValueType valueType = reportCalcVal.getValueType();
        valueType.setReportCellType(
                metricMember.filter(MetricMember -> MetricMember.getDataType().isPercent())
                .map(MetricMember -> ReportCellType.PERCENT)
                .orElse(ReportCellType.AMOUNT));

        // The plan amount is the fallback when EmptyUtil reports the metric id as empty. Otherwise
        // the value stored for that metric is read.
        BigDecimal amtVal = EmptyUtil.isEmpty(metricMemId) ? reportData.getPlanAmt() : reportData.getBigDecimalValueByMetric(metricMemId);
        // The scale conversion applies only to percent-type metrics. Amounts pass through it with
        // the flag set to false.
        amtVal = MetricValueUtils.transferScaleIfPercent(metricMember.isPresent() && metricMember.get().getDataType().isPercent(), amtVal);
        reportCalcVal.setValue(amtVal);
        // On a summary plan report the cell carries the data's source id list, otherwise the
        // data's own id.
        reportCalcVal.setDataId(this.isSumPlanReport ? reportData.getSourceIdList() : reportData.getId());
        reportCalcVal.setDisplayVal(amtVal.toString());
        reportCalcVal.setDataCell(true);

        // For the original plan amount metric, the cell is coloured when the reported plan amount
        // on the same row differs. compareTo ignores scale, so 100 against 100.00 gives no colour,
        // while 100 against 120 does.
        if (metricMember.isPresent() && Objects.equals(metricMember.get().getTemplateMetricType(), TemplateMetricType.ORIGINALPLANAMT)) {
            if (Objects.isNull(this.reportAmtMember)) {
                return;
            }
            BigDecimal reportPlanAmt = reportData.getBigDecimalValueByMetric(this.reportAmtMember.getId());
            if (Objects.compare(reportPlanAmt, amtVal, BigDecimal::compareTo) != 0) {
                reportCalcVal.setSpecialColor(SpecialColorEnum.APPROVED_COLOR);
            }
        }

    }

    /**
     * Data cells search the plain index. Other cells search the remark index, which requires the
     * source to be a Report. They keep only rows of one period: the reference period for reference
     * cells, and the current report period otherwise.
     */
    private List<ReportData> getReportDataList(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo) {
        if (reportCalcVal.isDataCell()) {
            List<Object> list = this.indexQueryMap.findList(dimensionInfo);
            return list.stream()
                    .map(this.dataMap::get)
                    .collect(Collectors.toList());
        }
        Report sourceReport = (Report) this.report;
        PeriodMember referencePeriodMember = sourceReport.getReferencePeriodMember();
        List<Object> list = this.remarkIndexQueryMap.findList(dimensionInfo);
        return list.stream().map(this.remarkDataMap::get)
                .filter(rd -> Objects.equals(rd.getReportPeriodId(),
                        reportCalcVal.isReferenceCell() ? referencePeriodMember.getId() : sourceReport.getCurrentReportPeriod().getId()))
                .collect(Collectors.toList());

    }


}
