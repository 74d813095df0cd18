/*
 * Builds the Excel export of a synthesis analysis report. getOriginalData loads the fund plan
 * system and the report for the header, stops with a business error when the report has no
 * exchange rate table, and runs the synthesis executor to fill a ReportModel. exportParamsPrepare
 * then turns each ReportCalcModel of that model into one sheet in the caller's map and returns the
 * workbook file name. Both methods share the headerInfo, system and reportModel fields, so
 * getOriginalData has to run first; otherwise reportModel is still null when exportParamsPrepare
 * reads it.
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
import kd.tmc.fpm.business.spread.export.utils.SynthesisReportHeaderHelper;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

public class SynthesisReportFormsExportImpl extends AbsReportFormsExportExcel {

    private DimensionRepository  dimensionRepository;
    private IAnalysisReportBizService  bizService;
    /**
     * Shared with the caller and changed in place by getOriginalData: report type, org, currency
     * and exchange rate data.
     */
    private AnalysisHeader headerInfo;
    /**
     * Deep copy taken in the constructor, before any of those changes, and used later to put back
     * the org and currency.
     */
    private AnalysisHeader copyHeaderInfo;
    private ReportModel reportModel;
    private FundPlanSystem system;

    public SynthesisReportFormsExportImpl(AnalysisHeader headerInfo) {
        this.headerInfo = headerInfo;
        this.dimensionRepository = new DimensionRepository();
        this.bizService = new AnalysisReportBizService();
        this.copyHeaderInfo = FpmSerializeUtil.deepCopy(headerInfo, AnalysisHeader.class);
    }

    @Override
    protected void getOriginalData() {
        system = dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        // The type is set on the header before the header is passed to loadReport, and the header
        // keeps this type afterwards.
        headerInfo.setAnalysisReportType(AnalysisReportType.SYNTHESIS);
        FpmOperateResult<Report> reportFpmOperateResult = bizService.loadReport(headerInfo, system);
        Report report = reportFpmOperateResult.getData();
        // A missing exchange rate table id counts as no reporting data in any selected period, so
        // the export stops with a localized KDBizException and no file is produced.
        if (report.getExchangeRateTableId() == null) {
            throw new KDBizException(ResManager.loadKDString("所选编报期间均无编报数据，无数据导出",
                    "SynthesisReportFormsExportImpl_0", "tmc-fpm-business", new Object[0]));
        }
        ReportModel reportModel = new ReportModel();
        // 重新获取上下文
        headerInfo.setOrg(copyHeaderInfo.getOrg());
        headerInfo.setCurrency(copyHeaderInfo.getCurrency());
        headerInfo.setExchangeRateTableId(report.getExchangeRateTableId());
        headerInfo.setExchangeRateDate(report.getExchangeRateDate());
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getSynthesisAnalysisReportExecutor(system, report);
        // The executor fills the new model in place, and the field is assigned only after that
        // call; if executeAction throws, the field keeps its earlier value.
        reportExecutor.executeAction(reportModel);
        this.reportModel = reportModel;
    }

    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        List<ReportCalcModel> reportCalcModels = reportModel.getReportCalcModelList();
        // With no calc models, no sheet is added to sheetMap and only a localized empty-report
        // name followed by today's yyyyMMdd date and .xlsx is returned.
        if (EmptyUtil.isEmpty(reportCalcModels)) {
            return String.format(ResManager.loadKDString("空报表_%1$s.xlsx", "SynthesisReportFormsExportImpl_1",
                                                         "tmc-fpm-business", new Object[0]),
                                 DateUtils.formatString(new Date(), "yyyyMMdd"));
        }
        String tebleType = ResManager.loadKDString("综合统计查询",
                "SynthesisReportFormsExportImpl_2", "tmc-fpm-business", new Object[0]);
        // The name is the localized query title, an underscore, today's date as yyyyMMdd, and the
        // .xlsx suffix.
        String excelName = String.format("%s_%s.xlsx", tebleType, DateUtils.formatString(new Date(), "yyyyMMdd"));
        for (int i = 0; i < reportCalcModels.size(); i++) {
            // A single sheet keeps the empty name; with several models each sheet is put under its
            // own numbered name, so sheetMap keeps one sheet per model.
            String sheetName = reportCalcModels.size() > 1 ? String.valueOf(i + 1) : "";
            ReportCalcModel reportCalcModel = reportCalcModels.get(i);
            // 填充公式
            new DAGFormulaManager(reportCalcModel, null);
            SynthesisReportHeaderHelper.addExcelReportHeader(headerInfo, this.system, reportCalcModel);
            // 根据Spread模型生成Sheet
            Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(reportCalcModel);
            // From each generated Book only the sheet returned by getSheet is kept.
            sheetMap.put(sheetName, book.getSheet());
        }
        return excelName;
    }

}
