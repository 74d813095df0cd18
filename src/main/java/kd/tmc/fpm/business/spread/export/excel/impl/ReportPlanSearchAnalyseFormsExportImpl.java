/*
 * Exports the linked search-analysis view of plan data to an Excel workbook. The constructor
 * deep-copies the header before anything changes it. getOriginalData loads the system and the
 * report with the header marked as link search analyse, restores the org and currency from the
 * copy, sets the exchange-rate table and date from the view's custom parameters, and then builds
 * the report model. exportParamsPrepare runs after it, names the workbook from the view caption,
 * and adds one sheet for each calculation model.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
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
import kd.tmc.fpm.business.spread.export.utils.ReportPlanSearchHeaderHelper;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

public class ReportPlanSearchAnalyseFormsExportImpl extends AbsReportFormsExportExcel {

    private DimensionRepository dimensionRepository;
    private IAnalysisReportBizService bizService;
    private AnalysisHeader headerInfo;

    /**
     * Snapshot taken at construction, so that the org and currency can be set back to their
     * starting values after the report is loaded.
     */
    private AnalysisHeader copyHeaderInfo;

    private ReportModel reportModel;
    private FundPlanSystem system;

    private FormShowParameter viewParameter;


    public ReportPlanSearchAnalyseFormsExportImpl(AnalysisHeader headerInfo, FormShowParameter viewParameter) {
        this.headerInfo = headerInfo;
        this.dimensionRepository = new DimensionRepository();
        this.bizService = new AnalysisReportBizService();
        // The copy must be taken here, before getOriginalData changes the shared header object.
        this.copyHeaderInfo = FpmSerializeUtil.deepCopy(headerInfo, AnalysisHeader.class);
        this.viewParameter = viewParameter;
    }

    @Override
    protected void getOriginalData() {
        this.system = dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        // This changes the header object passed in by the caller, not a private copy.
        headerInfo.setAnalysisReportType(AnalysisReportType.LINK_SEARCH_ANALYSE);
        FpmOperateResult<Report> reportFpmOperateResult = bizService.loadReport(this.headerInfo, this.system);
        Report report = reportFpmOperateResult.getData();
        // A report without an exchange-rate table id is treated as having no data for any chosen
        // period, and the export stops with a business error.
        if (report.getExchangeRateTableId() == null) {
            throw new KDBizException(ResManager.loadKDString("所选编报期间均无编报数据，无数据导出",
                    "SynthesisReportFormsExportImpl_0", "tmc-fpm-business", new Object[]{}));
        }
        // 恢复原始组织、币别，并设置汇率表、汇率日期
        headerInfo.setOrg(copyHeaderInfo.getOrg());
        headerInfo.setCurrency(copyHeaderInfo.getCurrency());
        // The table id is read from the "exratetable" custom parameter as a Long, and the date
        // from "exchangeratedate" is parsed as yyyy-MM-dd; the header helper later reads these
        // values.
        headerInfo.setExchangeRateTableId((Long) viewParameter.getCustomParam("exratetable"));
        headerInfo.setExchangeRateDate(DateUtils.stringToDate((String) viewParameter.getCustomParam("exchangeratedate"), "yyyy-MM-dd"));

        // The executor gets the loaded report and system; the adjusted header is used only later,
        // for the sheet headers.
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportPlanSearchAnalyseExecutor(system, report);
        reportModel = reportExecutor.executeAction();
    }

    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        // 没有计算模型时返回空报表名称
        List<ReportCalcModel> reportCalcModels = reportModel.getReportCalcModelList();
        // With no models, only a dated placeholder name is returned and the sheet map is left
        // empty.
        if (EmptyUtil.isEmpty(reportCalcModels)) {
            return String.format(ResManager.loadKDString("空报表_%1$s.xlsx",
                    "SynthesisReportFormsExportImpl_1", "tmc-fpm-business", new Object[]{}),
                    DateUtils.formatString(new Date(), "yyyyMMdd"));
        }
        // The view's caption becomes the workbook name, followed by the current date as yyyyMMdd.
        String caption = viewParameter.getCaption();
        // 生成Excel名称
        String excelName = String.format("%s_%s.xlsx", caption, DateUtils.formatString(new Date(), "yyyyMMdd"));
        int sheetIndex = 0;
        for (ReportCalcModel reportCalcModel : reportCalcModels) {
            // A single sheet keeps the empty name; with several models each sheet is named by its
            // position, so every model keeps its own entry in the map.
            String sheetName = reportCalcModels.size() > 1 ? String.valueOf(++sheetIndex) : "";
            // The manager instance is discarded; it is built on each model before the header and
            // sheet are generated.
            new DAGFormulaManager(reportCalcModel, null);
            // The header is built from the restored header info and the view parameters, so it
            // shows the original org and currency and the chosen exchange-rate settings.
            ReportPlanSearchHeaderHelper.addExcelReportHeader(headerInfo, system, reportCalcModel, viewParameter);
            Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(reportCalcModel);
            // With one model the key is the empty string; with three models the keys are "1", "2"
            // and "3".
            sheetMap.put(sheetName, book.getSheet());
        }
        return excelName;
    }
}
