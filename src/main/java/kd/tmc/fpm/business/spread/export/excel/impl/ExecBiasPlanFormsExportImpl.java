/*
 * Exports to Excel the plan reports and summary plan reports that execution bias analysis records
 * point to. getOriginalData queries the bias records by id and loads each linked source report
 * through the bias analysis service. It runs each report through a data process executor and keeps
 * the non-null calc models; for plan reports it also records the hidden rows under the report
 * number. exportParamsPrepare turns each kept calc model into one named sheet with a header, and
 * afterCreateRow hides recorded rows as sheets are written. Both read fields filled by
 * getOriginalData, so it has to run first.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.IExecBiasAnalysBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.ExecBiasAnalysBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.business.spread.export.utils.ExecBiasPlanHeaderHelper;
import kd.tmc.fpm.business.spread.export.utils.ReportPlanHeaderHelper;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;

/**
 * @description 执行偏差分析关联的计划编制报表、汇总编制报表导出
 */
public class ExecBiasPlanFormsExportImpl extends AbsReportFormsExportExcel {
    private static Log logger = LogFactory.getLog(ExecBiasPlanFormsExportImpl.class);

    private IExecBiasAnalysBizService execBiasAnalysisBizService = new ExecBiasAnalysBizServiceImpl();
    private ISumPlanBizService sumPlanBizService = new SumPlanBizServiceImpl();
    private IDimensionRepository dimRepo = new DimensionRepository();
    /**
     * One entry per source report whose executor gave at least one non-null calc model, in the
     * iteration order of pkIds.
     */
    private List<PlanReportExportModel> planReportExportModels;
    /**
     * Ids of fpm_execbiasanalys records; getOriginalData looks each one up among the queried
     * records to find its source bill.
     */
    private Set<Long> pkIds;
    /**
     * Overwritten for every pk id, so after loading it holds the last source report, whose first
     * period member names the Excel file.
     */
    private Report report;
    private FundPlanSystem system;
    private Long systemId;
    /**
     * Metric selection used for plan reports; when null, getOriginalData replaces it with a header
     * holding the system's default metric member ids.
     */
    private MetricHeader metricHeader;

    /**
     * Summary plan headers keyed by bias analysis id; headers with no metric members get the
     * defaults written in, which changes the caller's map.
     */
    private Map<Long, SumPlanHeader> reportHeaderMap;
    /**
     * Report number to zero-based sheet row indexes to hide, already shifted past the header rows;
     * only plan reports add entries.
     */
    private Map<String,Set<Integer>> hideRowMap;

    /**
     * Starts as an empty string so afterCreateRow can call contains on it before any row 1 has
     * been seen.
     */
    private String reportNumber;

    public ExecBiasPlanFormsExportImpl(Set<Long> pkIds, Long systemId, MetricHeader metricHeader, Map<Long, SumPlanHeader> reportHeaderMap) {
        this.pkIds = pkIds;
        this.metricHeader = metricHeader;
        this.systemId = systemId;
        this.reportHeaderMap = reportHeaderMap;

        this.reportNumber = "";
    }

    @Override
    protected void getOriginalData() {
        List<PlanReportExportModel> planReportExportModels = new ArrayList<>(pkIds.size());
        hideRowMap = new HashMap<>(pkIds.size());

        // Fetched once before the loop because both the plan branch and the summary branch may
        // need these defaults.
        List<Long> defaultMetricMemberIds = execBiasAnalysisBizService.defaultMetricMemberIds(systemId);
        if (this.metricHeader == null) {
            this.metricHeader = new MetricHeader();
            this.metricHeader.setMetricMemberIds(defaultMetricMemberIds);
        }

        // Selects "id", "sourcebilltype" and "sourcebill.id" so each bias record gives its source
        // bill type and id.
        String prop = String.join(",", "id", "sourcebilltype", String.join(".", "sourcebill", "id"));
        DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_execbiasanalys", prop, new QFilter[]{new QFilter("id", "in", pkIds)});
        // Fails the export at once when none of the ids match a stored record.
        FpmAssertUtil.isNotEmpty(queryResult, "exec bias result is null");

        // Indexed by id so each pk id in the loop finds its record directly.
        Map<Long, DynamicObject> execBiasMap = queryResult.stream().collect(Collectors.toMap(k -> k.getLong("id"), Function.identity()));

        // Loaded once and shared by every report in the loop.
        FundPlanSystem system = this.dimRepo.loadSystem(this.systemId);

        for (Long pkId : pkIds) {
            DynamicObject execBiasAnaly = execBiasMap.get(pkId);
            String sourceBillTypeVal = execBiasAnaly.getString("sourcebilltype");
            // A REPORT value takes the plan report branch; any other value is handled as a summary
            // plan report.
            SourceBillType sourceBillType = SourceBillType.getStatusByVal(sourceBillTypeVal);
            Long reportId = execBiasAnaly.getLong(String.join(".", "sourcebill", "id"));

            if (sourceBillType == SourceBillType.REPORT) {
                FpmOperateResult<Report> reportFpmOperateResult = this.execBiasAnalysisBizService.loadReport(reportId, system, this.metricHeader);
                if (!reportFpmOperateResult.isSuccess()) {
                    List<String> messageList = reportFpmOperateResult.getMessageList();
                    // Non-null messages are joined with "、" into the text of the thrown exception.
                    String errMsg = messageList.stream().filter(Objects::nonNull).collect(Collectors.joining("、"));
                    throw new KDBizException(String.format(ResManager.loadKDString("查询计划编制报表数据异常: %1$s","ExecBiasPlanFormsExportImpl_0","tmc-fpm-business",new Object[0]), errMsg));
                }

                Report report = reportFpmOperateResult.getData();
                IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportPlanExecutorOfExport(system, report);
                ReportModel reportModel = reportExecutor.executeAction();
                if (EmptyUtil.isNoEmpty(reportModel)) {
                    // Null calc models are dropped before the list is checked and stored.
                    List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList().stream().filter(Objects::nonNull).collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(reportCalcModelList)) {
                        ExecBiasPlanFormsExportImpl.PlanReportExportModel model = new ExecBiasPlanFormsExportImpl.PlanReportExportModel(reportCalcModelList, report);
                        planReportExportModels.add(model);
                    }

                    // Each hidden row index is shifted by HEADER_OFFSET_NUM to its sheet row, so
                    // calc row 3 becomes sheet row 3 + HEADER_OFFSET_NUM. The rows of all calc
                    // models of the report share one set, and a later report with the same number
                    // replaces the entry.
                    Set<Integer> hideRows = reportCalcModelList.stream()
                            .map(ReportCalcModel::getRowDimValList)
                            .flatMap(Collection::stream)
                            .filter(ReportCalcVal::isHide)
                            .map(item -> item.getRow() + ReportPlanHeaderHelper.HEADER_OFFSET_NUM)
                            .collect(Collectors.toSet());
                    hideRowMap.put(report.getNumber(),hideRows);

                }
                this.report = report;
                this.system = system;
            } else {
                // Defaults are filled in only when a header exists but has no metric members;
                // without a header, loadSumReport receives null.
                if (EmptyUtil.isNoEmpty(reportHeaderMap.get(pkId)) && EmptyUtil.isEmpty(reportHeaderMap.get(pkId).getMetricMemberIds())) {
                    SumPlanHeader sumPlanHeader = reportHeaderMap.get(pkId);
                    sumPlanHeader.setMetricMemberIds(defaultMetricMemberIds);
                    reportHeaderMap.put(pkId,sumPlanHeader);
                }

                FpmOperateResult<SumPlanRecord> reportFpmOperateResult = this.execBiasAnalysisBizService.loadSumReport(reportId, system, this.reportHeaderMap.get(pkId));
                if (!reportFpmOperateResult.isSuccess()) {
                    List<String> messageList = reportFpmOperateResult.getMessageList();
                    String errMsg = messageList.stream().filter(Objects::nonNull).collect(Collectors.joining("、"));
                    throw new KDBizException(String.format(ResManager.loadKDString("查询汇总编制报表数据异常: %1$s","ExecBiasPlanFormsExportImpl_1","tmc-fpm-business",new Object[0]), errMsg));
                }
                SumPlanRecord record = reportFpmOperateResult.getData();
                //取第一张汇总编制报表
                SumPlanReport sumPlanReport = record.getSumPlanReportList().get(0);

                IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getExecBiasAnalysisSumPlanReportExecutor(system, sumPlanReport, null);
                ReportModel reportModel = reportExecutor.executeAction();
                if (EmptyUtil.isNoEmpty(reportModel)) {
                    List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList().stream().filter(Objects::nonNull).collect(Collectors.toList());
                    if (EmptyUtil.isNoEmpty(reportCalcModelList)) {
                        // The record is kept with the summary report because the header helper
                        // receives it when the sheet is built.
                        ExecBiasPlanFormsExportImpl.PlanReportExportModel model = new ExecBiasPlanFormsExportImpl.PlanReportExportModel(reportCalcModelList, sumPlanReport, record);
                        planReportExportModels.add(model);
                    }
                }
                // Unlike the plan branch, no hidden rows are recorded for summary reports.
                this.report = sumPlanReport;
                this.system = system;
            }
        }
        this.planReportExportModels = planReportExportModels;
    }

    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        // With nothing loaded, no sheets are added and the file is named as an empty report plus
        // the yyyyMMdd date.
        if (EmptyUtil.isEmpty(planReportExportModels)) {
            return String.format(ResManager.loadKDString("空报表_%1$s.xlsx", "ExecBiasPlanFormsExportImpl_2", "tmc-fpm-business", new Object[0]), DateUtils.formatString(new Date(), "yyyyMMdd"));
        }

        // The name joins the first period of the last loaded report, the system name and the
        // yyyyMMdd date.
        String excelName = String.format("%s_%s_%s.xlsx", this.report.getPeriodMemberList().get(0).getName(),this.system.getName(), DateUtils.formatString(new Date(), "yyyyMMdd"));

        for (PlanReportExportModel planReportExportModel : this.planReportExportModels) {
            Report report = planReportExportModel.getReport();
            SumPlanRecord record = planReportExportModel.getRecord();
            List<ReportCalcModel> reportCalcModels = planReportExportModel.getReportCalcModels();

            for (int i = 0; i < reportCalcModels.size(); i++) {
                String pageDimStr = reportCalcModels.get(i).getPageDimValList().stream().map(ReportCalcVal::getDisplayVal).collect(Collectors.joining("_"));
                // Sheet names are the 1-based position, ")", company, report name and the page
                // values joined by "_". The second model of report R for company C with page
                // values A and B gives "2)C_R_A_B". Positions restart for each report, so two
                // reports with the same company, name and pages share a key and the later sheet
                // replaces the earlier one.
                String sheetName = String.format("%s)%s_%s_%s", i + 1, report.getCompanyMemberList().get(0).getName(), report.getName(), pageDimStr);

                //补充单元格公式
                ReportCalcModel reportCalcModel = reportCalcModels.get(i);
                new DAGFormulaManager(reportCalcModel, null);

                // record is null for plan reports, since only the summary constructor of
                // PlanReportExportModel sets it.
                ExecBiasPlanHeaderHelper.addExcelReportHeader(report, record, this.system, reportCalcModel);

                Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(reportCalcModel);

                sheetMap.put(sheetName, book.getSheet());
            }
        }
        return excelName;
    }


    @Override
    protected void afterCreateRow(String sheetName, XSSFRow row, List<Cell> cells) {
        super.afterCreateRow(sheetName, row, cells);
        // Nothing to hide when no plan report recorded hidden rows or getOriginalData has not run.
        if(MapUtils.isEmpty(hideRowMap)){
            return;
        }

        // 第二行最后一个单元格的值记为当前报表编号
        if (row.getRowNum() == 1) {
            Cell reportNumberCell = cells.get(cells.size() - 1);
            if (Objects.nonNull(reportNumberCell) && Objects.nonNull(reportNumberCell.getValue())) {
                String number = reportNumberCell.getValue().toString();
                // reportNumber carries over to later rows, so the rows after row 1 are checked
                // against the report found there.
                if (!StringUtils.equals(number, reportNumber)) {
                    reportNumber = number;
                }
            }
        }

        // An entry applies when its number appears in the sheet name or the current reportNumber.
        // The first applicable set that holds this row index hides it and ends the search.
        for (Map.Entry<String, Set<Integer>> entry : hideRowMap.entrySet()) {
            String number = entry.getKey();
            if(! ( sheetName.contains(number) || reportNumber.contains(number) )){
                continue;
            }

            Set<Integer> hideRows = entry.getValue();
            if(hideRows.contains(row.getRowNum())){
                // A zero-height row stays in the workbook but is not shown.
                row.setZeroHeight(true);
                break;
            }
        }

    }

    /**
     * Pairs the kept calc models with their source report; record is set only for summary plan
     * reports and is null for plan reports.
     */
    private static class PlanReportExportModel {
        private List<ReportCalcModel> reportCalcModels;
        private Report report;
        private SumPlanRecord record;

        public PlanReportExportModel(List<ReportCalcModel> reportCalcModels, Report report) {
            this.reportCalcModels = reportCalcModels;
            this.report = report;
        }

        public PlanReportExportModel(List<ReportCalcModel> reportCalcModels, Report report, SumPlanRecord record) {
            this.reportCalcModels = reportCalcModels;
            this.report = report;
            this.record = record;
        }

        public List<ReportCalcModel> getReportCalcModels() {
            return reportCalcModels;
        }

        public Report getReport() {
            return report;
        }

        public SumPlanRecord getRecord() {
            return record;
        }
    }
}
