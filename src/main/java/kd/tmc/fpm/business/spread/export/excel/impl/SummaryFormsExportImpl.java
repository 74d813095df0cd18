/*
 * Exports a multi-report summary analysis to Excel. The constructor keeps the header and a deep
 * copy of it; getOriginalData loads the system and the report through the copy. It refuses a
 * report without an exchange rate table, writes the rate table and date into the original header,
 * and gets the report model from an export executor. exportParamsPrepare writes one sheet per calc
 * model, running the formula pass and adding the header before generating each sheet.
 * getOriginalData must run first, since reportModel and fundPlanSystem are set there.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportBizService;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.spread.export.utils.SummaryReportHeaderHelper;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

public class SummaryFormsExportImpl extends AbsReportFormsExportExcel {
    private DimensionRepository dimensionRepository;
    private IAnalysisReportBizService bizService;
    private AnalysisHeader headerInfo;
    private AnalysisHeader copyHeaderInfo;
    private ReportModel reportModel;
    private FundPlanSystem fundPlanSystem;

    public SummaryFormsExportImpl(AnalysisHeader headerInfo) {
        this.headerInfo = headerInfo;
        this.dimensionRepository = new DimensionRepository();
        this.bizService = new AnalysisReportBizService();
        // The copy reflects the header as passed in; the exchange-rate fields set later on
        // headerInfo do not reach it, so loadReport sees the caller's values.
        copyHeaderInfo = FpmSerializeUtil.deepCopy(headerInfo, AnalysisHeader.class);
    }

    @Override
    protected void getOriginalData() {
        fundPlanSystem = dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        FpmOperateResult<Report> reportFpmOperateResult = bizService.loadReport(AnalysisReportType.MULTI, copyHeaderInfo, fundPlanSystem);
        Report report =  reportFpmOperateResult.getData();
        // A missing exchange rate table id means the chosen periods have no data, and the export
        // stops with a KDBizException.
        if (report.getExchangeRateTableId() == null) {
            throw new KDBizException(ResManager.loadKDString("所选编报期间均无编报数据，无数据导出", "SummaryFormsExportImpl_0", "tmc-fpm-business", new Object[0]));
        }
        // The original header carries the report's rate table and date into the executor and later
        // into the sheet header helper.
        headerInfo.setExchangeRateTableId(report.getExchangeRateTableId());
        headerInfo.setExchangeRateDate(report.getExchangeRateDate());
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportMuiExecutorOfExport(fundPlanSystem, report, headerInfo);

        // Unlike the in-place executeAction(model) form, this executor returns the model it
        // builds.
        reportModel = reportExecutor.executeAction();
    }

    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        List<ReportCalcModel> reportCalcModels = reportModel.getReportCalcModelList();
        if (EmptyUtil.isEmpty(reportCalcModels)) {
            // An empty model list yields no sheets and an "empty report" name with today's date as
            // yyyyMMdd.
            return String.format(ResManager.loadKDString("空报表_%1$s.xlsx", "SummaryFormsExportImpl_1", "tmc-fpm-business", new Object[0]), DateUtils.formatString(new Date(), "yyyyMMdd"));
        }
        String tebleType = ResManager.loadKDString("资金计划汇总表", "SummaryFormsExportImpl_2", "tmc-fpm-business", new Object[0]);
        // The workbook name is the localized table label plus today's date, e.g.
        // "label_yyyyMMdd.xlsx".
        String excelName = String.format("%s_%s.xlsx",tebleType, DateUtils.formatString(new Date(), "yyyyMMdd"));
        for (int i = 0; i < reportCalcModels.size(); i++) {
            // A single sheet keeps the empty name; with several models each sheet is keyed by its
            // position, so every model keeps its own entry in sheetMap.
            String sheetName = reportCalcModels.size() > 1 ? String.valueOf(i + 1) : "";
            ReportCalcModel reportCalcModel = reportCalcModels.get(i);
            // Runs on each model before its header is added and its sheet generated, so the
            // generator sees the model after this pass.
            DAGFormulaManager.visitAll(reportCalcModel, null);
            // 填充表头信息
            SummaryReportHeaderHelper.addExcelSummaryReportHeader(reportCalcModel, fundPlanSystem, headerInfo);
            Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(reportCalcModel);
            sheetMap.put(sheetName, book.getSheet());
        }
        return excelName;
    }
}
