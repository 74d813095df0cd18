/*
 * Exports a plan execution analysis report to Excel. The constructor keeps the caller's header and
 * a deep copy, and getOriginalData loads the body system and the report using the copy. It then
 * writes the report's exchange rate table and date back into the original header and runs the
 * export executor to build the report model. exportParamsPrepare reads that model, so
 * getOriginalData has to run first, and builds one sheet per calc model from the updated header.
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
import kd.tmc.fpm.business.spread.export.utils.PlanExecReportHeaderHelper;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
* @description 计划执行分析导出文件
*/
public class PlanExecFormsExportImpl extends AbsReportFormsExportExcel {
    private DimensionRepository dimensionRepository;
    private IAnalysisReportBizService bizService;
    private AnalysisHeader headerInfo;
    /**
     * Deep copy handed to loadReport, so changes made to it while loading stay off headerInfo.
     */
    private AnalysisHeader copyHeaderInfo;
    private ReportModel reportModel;
    private FundPlanSystem fundPlanSystem;
    public PlanExecFormsExportImpl(AnalysisHeader headerInfo) {
        this.headerInfo = headerInfo;
        this.dimensionRepository = new DimensionRepository();
        this.bizService = new AnalysisReportBizService();
        this.copyHeaderInfo = FpmSerializeUtil.deepCopy(headerInfo, AnalysisHeader.class);
    }
    @Override
    protected void getOriginalData() {
        this.fundPlanSystem = dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        FpmOperateResult<Report> reportFpmOperateResult = bizService.loadReport(AnalysisReportType.PLANEXECANALYS, copyHeaderInfo, fundPlanSystem);
        Report report = reportFpmOperateResult.getData();
        // A report without an exchange rate table id means none of the chosen periods has data,
        // and the export stops with that message.
        if(report.getExchangeRateTableId() ==null){
            throw new KDBizException(ResManager.loadKDString("所选编报期间均无编报数据，无数据导出", "PlanExecFormsExportImpl_0", "tmc-fpm-business", new Object[0]));
        }
        // The original header takes the report's exchange rate values so the executor and the
        // sheet header both use them.
        headerInfo.setExchangeRateTableId(report.getExchangeRateTableId());
        headerInfo.setExchangeRateDate(report.getExchangeRateDate());
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportPlanExecExecutorOfExport(fundPlanSystem,report,headerInfo);
        reportModel = reportExecutor.executeAction();
    }

    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        List<ReportCalcModel> reportCalcModels = reportModel.getReportCalcModelList();
        // With no calc models, no sheets are added and the file is named as an empty report plus
        // the yyyyMMdd date.
        if (EmptyUtil.isEmpty(reportCalcModels)) {
            return String.format(ResManager.loadKDString("空报表_%1$s.xlsx", "PlanExecFormsExportImpl_1", "tmc-fpm-business", new Object[0]), DateUtils.formatString(new Date(), "yyyyMMdd"));
        }
        String tebleType = ResManager.loadKDString("计划执行分析表", "PlanExecFormsExportImpl_2", "tmc-fpm-business", new Object[0]);
        // The file name is the localized table name, "_" and the yyyyMMdd date.
        String excelName = String.format("%s_%s.xlsx",tebleType, DateUtils.formatString(new Date(), "yyyyMMdd"));

        for (int i = 0; i < reportCalcModels.size(); ++i) {
            // A single sheet keeps the empty name; with several models each sheet is named by its
            // position so every sheet stays in the map.
            String sheetName = reportCalcModels.size() > 1 ? String.valueOf(i + 1) : "";
            ReportCalcModel reportCalcModel = reportCalcModels.get(i);
            new DAGFormulaManager(reportCalcModel, null);
            // Uses headerInfo, which by now carries the exchange rate values set in
            // getOriginalData, not the copy used for loading.
            PlanExecReportHeaderHelper.addExcelReportHeader(headerInfo, fundPlanSystem, reportCalcModel);
            Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(reportCalcModel);
            sheetMap.put(sheetName, book.getSheet());
        }
        return excelName;
    }
}
