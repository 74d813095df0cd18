/*
 * Exports one or more plan-compilation reports to an Excel workbook, with one sheet for each
 * calculation model (page) of each report. getOriginalData must run first: it loads each report by
 * id, builds its calculation models with the plan export executor, and records the hidden data
 * rows of each report, keyed by report number. exportParamsPrepare then names the workbook and
 * fills the sheet map, sorted by company name. afterCreateRow runs for each written row and
 * collapses hidden rows to zero height by finding the report number inside the sheet name.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.spread.export.utils.ReportPlanHeaderHelper;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.commons.collections4.MapUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;

/**
 * 计划编制报表导出EXCEL实现类
 */
public class ReportPlanFormsExportImpl extends AbsReportFormsExportExcel {

    private static Log logger = LogFactory.getLog(ReportPlanFormsExportImpl.class);

    private IReportBizService reportBizService = new ReportBizService();

    private IDimensionRepository dimRepo = new DimensionRepository();

    /**
     * Holds only reports whose executor produced at least one non-null calculation model, so an
     * empty list means nothing can be exported.
     */
    private List<PlanReportExportModel> planReportExportModels;

    private Set<Long> reportIds;

    /**
     * Overwritten for every loaded report, so after loading it is the last report in the iteration
     * order of reportIds; its first period member names the workbook.
     */
    private Report report;

    /**
     * Loaded once from the first report and reused for every later report, without checking their
     * own system ids.
     */
    private FundPlanSystem system;

    // 隐藏的行Map, key报表编码，value 隐藏的行索引
    private Map<String, Set<Integer>> hideRowMap;

    /**
     * The ids are not read until getOriginalData runs.
     */
    public ReportPlanFormsExportImpl(Set<Long> reportIds) {
        this.reportIds = reportIds;
    }

    @Override
    protected void getOriginalData() {
        List<PlanReportExportModel> planReportExportModels = new ArrayList<>(reportIds.size());
        // Rebuilt on each load, so hidden rows from an earlier call do not carry over.
        hideRowMap = new HashMap<>(reportIds.size());
        for (Long reportId : reportIds) {
            FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(reportId);
            // A failed load stops the whole export; the non-null messages are joined with "、" into
            // one business error, and no partial workbook is built.
            if (!reportFpmOperateResult.isSuccess()) {
                List<String> messageList = reportFpmOperateResult.getMessageList();
                String errMsg = messageList.stream().filter(Objects::nonNull).collect(Collectors.joining("、"));
                throw new KDBizException(String.format(ResManager.loadKDString("查询计划编制报表数据异常: %1$s",
                        "ReportPlanFormsExportImpl_0", "tmc-fpm-business", new Object[]{}), errMsg));
            }
            Report report = reportFpmOperateResult.getData();
            // Only the first report's system id is used.
            if (system == null) {
                system = dimRepo.loadSystem(report.getSystemId());
            }
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportPlanExecutorOfExport(system, report);
            ReportModel reportModel = reportExecutor.executeAction();
            // An empty model adds neither an export entry nor a hidden-row entry for this report.
            if (EmptyUtil.isNoEmpty(reportModel)) {
                List<ReportCalcModel> list = reportModel.getReportCalcModelList().stream().filter(Objects::nonNull).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(list)) {
                    PlanReportExportModel model = new PlanReportExportModel(list, report);
                    planReportExportModels.add(model);
                }
                // 处理隐藏行
                Set<Integer> hideRows = list.stream()
                        .map(ReportCalcModel::getRowDimValList)
                        .flatMap(Collection::stream)
                        .filter(ReportCalcVal::isHide)
                        .map(item -> item.getRow() + ReportPlanHeaderHelper.HEADER_OFFSET_NUM)
                        .collect(Collectors.toSet());
                // Data row indices are shifted by the header helper's offset because header rows
                // sit above the data in the sheet; a hidden data row 3 lands at 3 plus the offset.
                // A report with no models still gets an empty set, and a repeated report number
                // replaces the earlier set.
                hideRowMap.put(report.getNumber(), hideRows);
            }
            this.report = report;
        }
        this.planReportExportModels = planReportExportModels;
    }

    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        // Without models, only a dated placeholder name is returned and the sheet map is left
        // empty.
        if (EmptyUtil.isEmpty(planReportExportModels)) {
            return String.format(ResManager.loadKDString("空报表_%1$s.xlsx",
                    "ReportPlanFormsExportImpl_1", "tmc-fpm-business", new Object[]{}),
                    DateUtils.formatString(new Date(), "yyyyMMdd"));
        }
        // 生成Excel名称
        String excelName = String.format("%s_%s_%s.xlsx",
                report.getPeriodMemberList().get(0).getName(),
                system.getName(),
                DateUtils.formatString(new Date(), "yyyyMMdd"));

        // 按照单据指定公司名称进行排序
        List<PlanReportExportModel> sortedReportExportModelList = planReportExportModels.stream()
                .sorted(Comparator.comparing(o1 -> o1.getReport().getCompanyMemberList().get(0).getName()))
                .collect(Collectors.toList());

        // Sheets are added in the order of each report's first company member name.
        for (PlanReportExportModel planReportExportModel : sortedReportExportModelList) {
            Report currentReport = planReportExportModel.getReport();
            String orgName = currentReport.getCompanyMemberList().get(0).getName();
            for (int i = 0; i < planReportExportModel.getReportCalcModels().size(); i++) {
                ReportCalcModel currReportCalcModel = planReportExportModel.getReportCalcModels().get(i);
                // Page dimension display values are joined with "_"; for example, the second model
                // of report "R01" from company "A" with page values "X" and "Y" gives the sheet
                // name "2)A_R01_X_Y".
                String pageDimStr = currReportCalcModel.getPageDimValList().stream().map(ReportCalcVal::getDisplayVal)
                        .collect(Collectors.joining("_"));
                // 生成Sheet名称
                String sheetName = String.format("%s)%s_%s_%s", i + 1, orgName, currentReport.getNumber(), pageDimStr);
                // The manager instance is not kept; it is built on the model before the header and
                // sheet are generated.
                new DAGFormulaManager(currReportCalcModel, null);
                // Header rows are added to the model before generation; the hidden-row indices
                // were shifted by the same helper's offset so that they line up with them.
                ReportPlanHeaderHelper.addExcelReportHeader(currentReport, system, currReportCalcModel);
                Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(currReportCalcModel);
                // A repeated sheet name replaces the earlier sheet in the map.
                sheetMap.put(sheetName, book.getSheet());
            }
        }
        return excelName;
    }

    /**
     * Pairs a report with its non-null calculation models, one model for each page.
     */
    private static class PlanReportExportModel {
        // 报表的多页签
        private List<ReportCalcModel> reportCalcModels;

        private Report report;

        public PlanReportExportModel(List<ReportCalcModel> reportCalcModels, Report report) {
            this.reportCalcModels = reportCalcModels;
            this.report = report;
        }

        public List<ReportCalcModel> getReportCalcModels() {
            return reportCalcModels;
        }

        public Report getReport() {
            return report;
        }
    }

    @Override
    protected void afterCreateRow(String sheetName, XSSFRow row, List<Cell> cells) {
        super.afterCreateRow(sheetName, row, cells);
        // A null or empty map means nothing is hidden, including when no report produced a model.
        if (MapUtils.isEmpty(hideRowMap)) {
            return;
        }

        for (Map.Entry<String, Set<Integer>> entry : hideRowMap.entrySet()) {
            String number = entry.getKey();
            // Matching is by substring, so a report number that appears inside another sheet's
            // name also applies to that sheet.
            if (!sheetName.contains(number)) {
                continue;
            }

            Set<Integer> hideRows = entry.getValue();
            if (hideRows.contains(row.getRowNum())) {
                // The row keeps its cells and only gets zero height; the loop stops at the first
                // matching entry.
                row.setZeroHeight(true);
                break;
            }
        }
    }
}
