/*
 * Exports the subordinate reports of one summary report to Excel. getOriginalData loads the fund
 * plan system from the header's body system id and loads the sub-report through the page cache. It
 * refuses a report without an exchange rate table, copies the cached report period and currency
 * range into the header, and builds the report model. exportParamsPrepare then names the workbook
 * from a label, the summary org and the period, and writes one sheet per calc model after adding
 * its header. Both methods read the cached "reportperiod" value, so it must be present before
 * either runs.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportBizService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactory;
import kd.tmc.fpm.business.spread.export.utils.SumSubReportHeaderHelper;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

public class SumSubReportFormsExportImpl extends AbsReportFormsExportExcel {

    private IDimensionRepository iDimensionRepository;
    private IAnalysisReportBizService bizService;
    private AnalysisHeader headerInfo;
    private ReportModel reportModel;
    private FundPlanSystem system;
    private IFpmPageCacheService cacheService;

    /**
     * The repository comes from FpmServiceFactory; no data is loaded until getOriginalData.
     */
    public SumSubReportFormsExportImpl(AnalysisHeader headerInfo, IFpmPageCacheService cacheService) {
        this.headerInfo = headerInfo;
        this.iDimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
        this.bizService = new AnalysisReportBizService();
        this.cacheService = cacheService;
    }

    @Override
    protected void getOriginalData() {
        system = iDimensionRepository.loadSystem(headerInfo.getBodySystemId());
        FpmOperateResult<Report> reportFpmOperateResult = bizService.loadSumPlanSubReport(headerInfo, system, cacheService);
        Report report = reportFpmOperateResult.getData();
        // A report without an exchange rate table id is treated as having no data in the chosen
        // periods, and the export stops.
        if (report.getExchangeRateTableId() == null) {
            throw new KDBizException(ResManager.loadKDString("所选编报期间均无编报数据，无数据导出", "SynthesisReportFormsExportImpl_0", "tmc-fpm-business", new Object[0]));
        }
        // The header's period list is replaced by the single cached report period; a missing cache
        // value makes Long.valueOf throw NumberFormatException.
        headerInfo.setPeriodId(Collections.singletonList(Long.valueOf(cacheService.get("reportperiod"))));
        String currencyRangeJson = cacheService.get("currencyrange");
        // The cached currency range is a JSON array parsed by fastjson and written into the header
        // before the model is built.
        List<Long> currencyRange = (List<Long>) JSON.parseObject(currencyRangeJson, List.class);
        headerInfo.setCurrency(currencyRange);
        reportModel = ReportDataManagerFactory.createAnalysisSumPlanSubReportModel(system, report);
    }

    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        List<ReportCalcModel> reportCalcModels = reportModel.getReportCalcModelList();
        String labelType = ResManager.loadKDString("联查下级", "SumSubReportFormsExportImpl_0", "tmc-fpm-business", new Object[0]);
        // Org and period names are looked up in the system's main ORG and PERIOD dimensions; the
        // result is e.g. "label_OrgA_P1.xlsx".
        String sumReportOrgName = system.getMainDimensionByDimType(DimensionType.ORG).getDimMemberById(headerInfo.getSumReportOrg()).getName();
        String reportPeriodName = system.getMainDimensionByDimType(DimensionType.PERIOD).getDimMemberById(Long.valueOf(cacheService.get("reportperiod"))).getName();
        String excelName = String.format("%s_%s_%s.xlsx",labelType, sumReportOrgName, reportPeriodName);
        // With no calc models the workbook name is still returned, and no sheet is added.
        if (EmptyUtil.isEmpty(reportCalcModels)){
            return excelName;
        }
        int sheetIndex = 0;
        for (ReportCalcModel reportCalcModel : reportCalcModels) {
            // A single sheet keeps the empty key; with several models each sheet uses its own
            // 1-based position as the key, so every model keeps its own entry in sheetMap.
            String sheetName = reportCalcModels.size() > 1 ? String.valueOf(++sheetIndex) : "";
            // 填充表头信息
            SumSubReportHeaderHelper.addExcelReportHeader(headerInfo, system, reportCalcModel);
            Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(reportCalcModel);
            sheetMap.put(sheetName, book.getSheet());
        }
        return excelName;
    }

}
