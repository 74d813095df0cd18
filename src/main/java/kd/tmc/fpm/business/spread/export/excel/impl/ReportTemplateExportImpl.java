/*
 * Builds an Excel import template from one or more fund-plan reports. getOriginalData loads each
 * report by id and runs the export template executor to fill a ReportModel. It keeps the report's
 * non-null calc models and records, per report number, the rows flagged hidden.
 * exportParamsPrepare turns each calc model into a spreadsheet Sheet under a numbered sheet name
 * and picks the file name. While rows are written, afterCreateRow hides the recorded rows, and
 * hook adds drop-down list validations for unlocked select-box cells; both depend on the fields
 * getOriginalData fills.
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
import kd.tmc.fpm.business.spread.export.excel.IExcelExportBasicOp;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * desc: 报表计划编制 - 导出模板
 */
public class ReportTemplateExportImpl extends AbsReportFormsExportExcel implements IExcelExportBasicOp {

    private IReportBizService reportBizService;
    private IDimensionRepository dimRepo;
    /**
     * One entry per loaded report that produced at least one non-null calc model, in the iteration
     * order of reportIds.
     */
    private List<PlanReportExportModel> planReportExportModels;
    /**
     * Each id is parsed with Long.valueOf, so a non-numeric id fails with NumberFormatException
     * before any report is loaded.
     */
    private Set<String> reportIds;
    /**
     * Holds the last report loaded in getOriginalData; exportParamsPrepare takes the file name's
     * period from it.
     */
    private Report report;
    private FundPlanSystem system;
    /**
     * Maps report number to the row indexes flagged hidden; these are compared directly with POI
     * row numbers in afterCreateRow.
     */
    private Map<String, Set<Integer>> hideRowMap;
    /**
     * Starts empty and is replaced whenever row 1 has a non-null value in column 2; otherwise the
     * previous value is kept across sheets.
     */
    private String reportNumber;

    public ReportTemplateExportImpl(Set<String> reportIds) {
        this.reportBizService = new ReportBizService();
        this.dimRepo = new DimensionRepository();
        this.reportIds = reportIds;
        this.reportNumber = "";
    }

    @Override
    protected void getOriginalData() {
        List<PlanReportExportModel> planReportExportModels = new ArrayList<>(reportIds.size());
        hideRowMap = new HashMap<>(reportIds.size());
        for (String reportId : reportIds) {
            // A single failed load aborts the whole export, with the result's non-null messages
            // joined by "、" into the exception text.
            FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(Long.valueOf(reportId));
            if (!reportFpmOperateResult.isSuccess() ) {
                List<String> messageList = reportFpmOperateResult.getMessageList();
                String errMsg = messageList
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.joining("、"));
                throw new KDBizException(String.format(ResManager.loadKDString("查询计划编制模板数据异常: %1$s", "ReportTemplateExportImpl_0", "tmc-fpm-business", new Object[0]), errMsg));
            }
            Report report = reportFpmOperateResult.getData();
            FundPlanSystem system = this.dimRepo.loadSystem(report.getSystemId());
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportTemplExecutorOfExport(system, report);
            ReportModel reportModel = new ReportModel();
            // The executor fills the ReportModel passed in, so the model is empty until this call
            // returns.
            reportExecutor.executeAction(reportModel);
            if (EmptyUtil.isNoEmpty(reportModel)) {
                List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList()
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                // A report whose calc models are all null is left out of the template, but its
                // (empty) hidden-row set is still recorded below.
                if (EmptyUtil.isNoEmpty(reportCalcModelList)) {
                    PlanReportExportModel model = new PlanReportExportModel(reportCalcModelList, report);
                    planReportExportModels.add(model);
                }
                // Hidden rows are merged across all calc models of the report, so a row flagged in
                // any page-dimension model is hidden on every sheet of that report; duplicates
                // collapse, e.g. row 5 flagged twice yields {5}.
                Set<Integer> hideRows = reportCalcModelList.stream().map(ReportCalcModel::getRowDimValList)
                        .flatMap(Collection::stream)
                        .filter(ReportCalcVal::isHide)
                        .map(ReportCalcVal::getRow)
                        .collect(Collectors.toSet());
                hideRowMap.put(report.getNumber(), hideRows);
            }
            // Overwritten on every pass, so after the loop these hold the last report id's report
            // and system.
            this.report = report;
            this.system = system;
        }

        this.planReportExportModels = planReportExportModels;
    }

    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        // With no usable report, the file name is just a date stamp formatted yyyyMMdd and no
        // sheets are added.
        if (EmptyUtil.isEmpty(this.planReportExportModels)) {
            return String.format(ResManager.loadKDString("空数据模板_%1$s.xlsx", "ReportTemplateExportImpl_1", "tmc-fpm-business", new Object[0]),
                    DateUtils.formatString(new Date(),"yyyyMMdd"));
        }
        int sheetIdx = 1;
        // Uses the first period member of the last loaded report and that report's system, even
        // when several reports are exported.
        String excelName = String.format(ResManager.loadKDString("%1$s_%2$s_导入模板.xlsx", "ReportTemplateExportImpl_2", "tmc-fpm-business", new Object[0])
                , this.report.getPeriodMemberList().get(0).getName(), system.getName());
        for (PlanReportExportModel planReportExportModel : planReportExportModels) {
            Report report = planReportExportModel.getReport();
            List<ReportCalcModel> reportCalcModels = planReportExportModel.getReportCalcModels();
            for (ReportCalcModel calcModel : reportCalcModels) {
                String pageDimStr = calcModel.getPageDimValList()
                        .stream()
                        .map(ReportCalcVal::getDisplayVal)
                        .collect(Collectors.joining("_"));
                // The counter runs across all reports, so names stay distinct even for equal
                // report names; e.g. index 3, report "R", page values "X" and "Y" give "3)R_X_Y".
                String sheetName = String.format("%s)%s", sheetIdx++, report.getName());
                if (StringUtils.isNotEmpty(pageDimStr)) {
                    sheetName += "_" + pageDimStr;
                }
                new DAGFormulaManager(calcModel, null);
                // Each calc model yields its own Book, and only its sheet is kept under the
                // computed name.
                Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(calcModel);
                sheetMap.put(sheetName, book.getSheet());
            }
        }
        return excelName;
    }

    /**
     * Pairs a report with its filtered, non-empty list of calc models for sheet generation.
     */
    private static class PlanReportExportModel {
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
    public XSSFSheet createSheet(XSSFWorkbook wb, String name) {
        return wb.createSheet(name);
    }

    @Override
    protected void hook(List<Cell> dataSource, XSSFSheet sheet, XSSFWorkbook xssfWB) {
        // Runs per written sheet with that sheet's cells; drop-down validation is the only extra
        // work added here.
        setSelectBox(dataSource, sheet, xssfWB);
    }

    @Override
    public void customStyles(XSSFCellStyle xssfCellStyle, Cell cell, XSSFWorkbook xssfWB) {
        super.customStyles(xssfCellStyle, cell, xssfWB);
        // Base styles are applied first, then date cells are shown as yyyy/MM/dd.
        if (cell.getCellType() == CellTypeEnum.DATE) {
            XSSFCreationHelper creationHelper = xssfWB.getCreationHelper();
            xssfCellStyle.setDataFormat(creationHelper.createDataFormat().getFormat("yyyy/MM/dd"));
        }
    }

    @Override
    protected void afterCreateRow(String sheetName, XSSFRow row, List<Cell> cells) {
        super.afterCreateRow(sheetName, row, cells);
        // With no loaded report model there are no hidden rows to match, so rows are left as
        // written.
        if (MapUtils.isEmpty(hideRowMap)) {
            return;
        }
        // 获取行中的指定列
        if (row.getRowNum() == 1) {
            // Row 1, column 2 carries the report number; it is kept in reportNumber so later rows
            // of the sheet can be matched against hideRowMap.
            Cell reportNumberCell = cells.stream().filter(item -> item.getCol() == 2).findFirst().orElse(null);
            if (Objects.nonNull(reportNumberCell) && Objects.nonNull(reportNumberCell.getValue())) {
                String number = reportNumberCell.getValue().toString();
                if (!StringUtils.equals(number, this.reportNumber)) {
                    this.reportNumber = number;
                }
            }
        }
        for (Map.Entry<String, Set<Integer>> entry : hideRowMap.entrySet()) {
            String number = entry.getKey();
            // A report's hidden rows apply when its number occurs as a substring of the sheet name
            // or of the report number read from row 1.
            if (!(sheetName.contains(number) || reportNumber.contains(number))) {
                continue;
            }
            Set<Integer> hideRows = entry.getValue();
            // Hiding sets zero height; once a matching report hides the row, the remaining entries
            // need not be checked.
            if (hideRows.contains(row.getRowNum())) {
                row.setZeroHeight(true);
                break;
            }
        }
    }

    /**
     * 设置下拉框
     */
    private void setSelectBox(List<Cell> dataSource, XSSFSheet sheet, XSSFWorkbook workbook) {
        // Only unlocked drop-down cells get a validation; locked ones keep their written value.
        List<Cell> selectBoxList = dataSource.stream()
                .filter(cell -> cell.getCellType() == CellTypeEnum.DOWNBOXWIDGET)
                .filter(cell -> !cell.isLock())
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(selectBoxList)) {
            return;
        }
        //设置最大行数和最小行数
        int maxRow = selectBoxList.stream()
                .max(Comparator.comparing(Cell::getRow))
                .map(Cell::getRow)
                .orElse(0);
        int minRow = selectBoxList.stream()
                .min(Comparator.comparing(Cell::getRow))
                .map(Cell::getRow)
                .orElse(0);
        //加载数据验证助手
        DataValidationHelper dataValidationHelper = sheet.getDataValidationHelper();

        String tips = ResManager.loadKDString("提示", "ReportTemplateExportImpl_3", "tmc-fpm-business", new Object[0]);
        String warnMsg1 = ResManager.loadKDString("不允许自己输入，请选择下拉框里的数据", "ReportTemplateExportImpl_4", "tmc-fpm-business", new Object[0]);
        String warnMsg2 = ResManager.loadKDString("请选择下拉框里的数据", "ReportTemplateExportImpl_5", "tmc-fpm-business", new Object[0]);
        //行合并，下拉框最小行的下拉框一样
        List<Cell> minSelectBoxList = selectBoxList.stream()
                .filter(cell -> cell.getRow() == minRow)
                .collect(Collectors.toList());
        int largeCelIdx = 0;
        for (Cell cell : minSelectBoxList) {
            // The widget value is cast to String[]; each element becomes one list entry.
            String[] selectData = (String[]) cell.getWidgetValue();
            int length = String.join(",", selectData).length();
            //当前列的单元格范围
            CellRangeAddressList addressList = new CellRangeAddressList(minRow, maxRow, cell.getCol(), cell.getCol());
            // Excel caps an explicit validation list at 255 characters, counted here with commas;
            // e.g. three 100-character values join to 302 characters, so they go to a hidden sheet
            // instead.
            if(length > 255){
                // excel工作表中创建隐藏区域，用于展示较长下拉框值
                String hiddenSheetName = "Hidden" + workbook.getSheetIndex(sheet) + "_" + largeCelIdx++;
                String rangeName =hiddenSheetName + "range";
                // An existing hidden sheet of that name is reused, and its named range is not
                // created again.
                if (workbook.getSheetIndex(hiddenSheetName) == -1) {
                    // 创建隐藏的工作表
                    XSSFSheet hiddenSheet = workbook.createSheet(hiddenSheetName);
                    // 写入数据到隐藏的工作表中
                    for (int i = 0; i < selectData.length; i++) {
                        XSSFRow row = hiddenSheet.createRow(i);
                        XSSFCell _cell = row.createCell(0);
                        _cell.setCellValue(selectData[i]);
                    }
                    // 设置隐藏的工作表
                    workbook.setSheetHidden(workbook.getSheetIndex(hiddenSheet), true);
                    // 创建命名范围
                    Name namedRange = workbook.createName();
                    namedRange.setNameName(rangeName);
                    // Points the name at column A of the hidden sheet, one row per value, e.g. 12
                    // values give Hidden0_1!$A$1:$A$12.
                    namedRange.setRefersToFormula(hiddenSheetName + "!$A$1:$A$" + selectData.length);
                }

                DataValidationHelper validationHelper = sheet.getDataValidationHelper();
                // The list constraint refers to the named range, so the 255-character limit on
                // inline lists does not apply.
                DataValidationConstraint constraint = validationHelper.createFormulaListConstraint(rangeName);
                DataValidation dataValidation = validationHelper.createValidation(constraint,addressList);

                //设置数据校验
                dataValidation.setSuppressDropDownArrow(true);
                //设置数据校验助手展示
                dataValidation.setShowErrorBox(true);
                //设置数据校验助手样式
                dataValidation.setErrorStyle(DataValidation.ErrorStyle.STOP);
                //设置数据校验助手提示
                dataValidation.createErrorBox(tips, warnMsg1);
                dataValidation.createPromptBox(tips, warnMsg2);
                dataValidation.setShowPromptBox(true);

                //添加数据校验
                sheet.addValidationData(dataValidation);
            }else{
                // Short lists are embedded directly in the validation as an explicit list of the
                // widget values.
                DataValidationConstraint constraint = dataValidationHelper.createExplicitListConstraint(selectData);

                DataValidation dataValidation = dataValidationHelper.createValidation(constraint, addressList);
                //设置数据校验
                dataValidation.setSuppressDropDownArrow(true);
                //设置数据校验助手展示
                dataValidation.setShowErrorBox(true);
                //设置数据校验助手样式
                dataValidation.setErrorStyle(DataValidation.ErrorStyle.STOP);
                //设置数据校验助手提示
                dataValidation.createErrorBox(tips, warnMsg1);
                dataValidation.createPromptBox(tips, warnMsg2);
                dataValidation.setShowPromptBox(true);

                //添加数据校验
                sheet.addValidationData(dataValidation);
            }

        }
    }

}
