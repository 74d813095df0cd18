/*
 * Loads one or more summary-plan reports and writes each of their calc models to its own Excel
 * sheet. getOriginalData loads every report id twice, builds calc models for the summary report
 * through an export executor, and adds models for each attached analysis template when a header
 * map exists for that report. It stores them per report id, together with the first company
 * member's name. exportParamsPrepare reads those maps and the shared system and last report set
 * there, so it must run after getOriginalData. It names the workbook after the report loaded last
 * and each sheet after an org, a template and a page value or counter.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportBizService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.IAnalysisReportManageService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.AnalysisReportManagerService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.business.spread.export.utils.SumPlanAnalysisReportHeaderHelper;
import kd.tmc.fpm.business.spread.export.utils.SumPlanHeaderHelper;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.commons.collections4.MapUtils;

public class SumPlanFormsExportImpl extends AbsReportFormsExportExcel {

    /**
     * Shared by all instances; the shown code never writes to it.
     */
    private static Log logger = LogFactory.getLog(SumPlanFormsExportImpl.class);

    private ISumPlanBizService sumPlanBizService = new SumPlanBizServiceImpl();
    private IAnalysisReportBizService analysisReportBizService;
    private IDimensionRepository dimRepo = new DimensionRepository();
    private ITemplateRepository templateRepository = new TemplateRepository();
    private IAnalysisReportManageService analysisReportManageService = new AnalysisReportManagerService();

    /**
     * Report ids to export; iteration order of this set decides the order of loading and the
     * report left in the report field.
     */
    private Set<Long> reportIds;
    private Report report;
    /**
     * Loaded lazily from the first report's system id; every later report reuses it without
     * checking its own system id.
     */
    private FundPlanSystem system;

    /**
     * Keyed by report id, then by attached template id; an empty or missing inner map skips that
     * report's analysis templates, and the same map supplies headers when analysis sheets are
     * written.
     */
    private Map<Long, Map<Long, AnalysisHeader>> headerMap;
    private Map<Long, SumPlanHeader> reportHeaderMap;
    /**
     * Filled in getOriginalData; a report whose models were all empty maps to an empty list.
     */
    private Map<Long, List<SumPlanReportExportModel>> sumPlanReportExportMap;
    private Map<Long, List<Long>> pageDimMemberIdMap;
    private Map<Long, String> reportOrgMap;


    /**
     * Only stores its arguments; nothing is loaded until getOriginalData runs.
     */
    public SumPlanFormsExportImpl(Set<Long> reportIds, Map<Long, SumPlanHeader> reportHeaderMap, Map<Long, Map<Long, AnalysisHeader>> headerMap, Map<Long, List<Long>> pageDimMemberIdMap) {
        this.reportIds = reportIds;
        analysisReportBizService = new AnalysisReportBizService();
        this.headerMap = headerMap;
        this.reportHeaderMap = reportHeaderMap;
        this.pageDimMemberIdMap = pageDimMemberIdMap;
    }

    @Override
    protected void getOriginalData() {
        //报表编号--报表数据计算模型列表
        Map<Long, List<SumPlanReportExportModel>> sumPlanReportExportMap = new HashMap<>(reportIds.size());
        Map<Long, String> reportOrgNameMap = new HashMap<>(reportIds.size());

        for (Long reportId : reportIds) {
            List<SumPlanReportExportModel> sumPlanReportExportModels = new ArrayList<>(reportIds.size());
            // This first load gives the system id and the attached template ids; the second load
            // below, with the header, gives the report data.
            SumPlanRecord sumPlanRecord = sumPlanBizService.load(reportId);
            if (system == null) {
                system = this.dimRepo.loadSystem(sumPlanRecord.getSystemId());
            }
            // A failed load stops the whole export: the non-null messages are joined with "、" into
            // a KDBizException, so no partial result is stored.
            FpmOperateResult<SumPlanRecord> reportFpmOperateResult = sumPlanBizService.load(reportId, system, reportHeaderMap.get(reportId));
            if (!reportFpmOperateResult.isSuccess()) {
                List<String> messageList = reportFpmOperateResult.getMessageList();
                String errMsg = messageList.stream().filter(Objects::nonNull).collect(Collectors.joining("、"));
                throw new KDBizException(String.format(ResManager.loadKDString("查询汇总编制报表数据异常: %1$s", "SumPlanFormsExportImpl_0", "tmc-fpm-business", new Object[0]), errMsg));
            }
            // Only the first summary report of the record is exported.
            SumPlanReport sumPlanReport = reportFpmOperateResult.getData().getSumPlanReportList().get(0);

            // The executor fills the new ReportModel in place through executeAction; the third
            // argument is passed as null.
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getSumPlanReportExecutorOfExport(system, sumPlanReport,null);

            ReportModel reportModel = new ReportModel();
            reportExecutor.executeAction(reportModel);
            if (EmptyUtil.isNoEmpty(reportModel)) {
                // Null calc models are dropped, and the summary model is added only when at least
                // one remains.
                List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList().stream().filter(Objects::nonNull).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(reportCalcModelList)) {
                    SumPlanReportExportModel model = new SumPlanReportExportModel(reportCalcModelList, sumPlanReport);
                    sumPlanReportExportModels.add(model);
                }
            }
            // Taken from the first company member; used later as the org part of sheet names that
            // have no page values.
            reportOrgNameMap.put(reportId,sumPlanReport.getCompanyMemberList().get(0).getName());
            List<Long> attachtplIdList = sumPlanRecord.getAttachtplIdList();
            Map<Long, AnalysisHeader> headerInfo = headerMap.get(reportId);
            if (MapUtils.isNotEmpty(headerInfo)) {
                for (Long templateId : attachtplIdList) {
                    AnalysisHeader header = headerInfo.get(templateId);
                    ReportTemplate analysisTemplate = this.templateRepository.loadTemplateBak(templateId);
                    //固定模板沿用汇总报表模板的报表类型，并清空其辅助字段
                    if(analysisTemplate.getTemplateType()==TemplateType.FIXED){
                        ReportTemplate reportTemplate = sumPlanReport.getTemplate();
                        List<TemplateReportType> reportTypeList = reportTemplate.getReportTypeList();
                        for (TemplateReportType templateReportType : reportTypeList) {
                            templateReportType.setAuxiliaryFieldList(Collections.emptyList());
                        }
                        analysisTemplate.setReportTypeList(reportTemplate.getReportTypeList());
                    }
                    // header is null here when headerInfo has no entry for this template id; item1
                    // gives the calc models and item2 the report whose template drives naming and
                    // headers.
                    FpmOperateResult<Tuple<ReportModel, Report>> reportModelFpmOperateResult = this.analysisReportManageService.loadAnalysisReportModelForExport(analysisTemplate, header);
                    Tuple<ReportModel, Report> resultData = reportModelFpmOperateResult.getData();
                    reportModel = resultData.item1;
                    if (EmptyUtil.isNoEmpty(reportModel)) {
                        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList().stream().filter(Objects::nonNull).collect(Collectors.toList());
                        if (EmptyUtil.isNoEmpty(reportCalcModelList)) {
                            SumPlanReportExportModel model = new SumPlanReportExportModel(reportCalcModelList, resultData.item2);
                            sumPlanReportExportModels.add(model);
                        }
                    }
                }
            }
            // Overwritten on each pass, so after the loop it holds the report loaded last, which
            // names the workbook.
            this.report=sumPlanReport;
            sumPlanReportExportMap.put(reportId, sumPlanReportExportModels);
        }
        this.sumPlanReportExportMap = sumPlanReportExportMap;
        this.reportOrgMap=reportOrgNameMap;
    }

    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        // If every report ended with an empty model list, no sheet is written and the name is the
        // empty-report pattern with today's date as yyyyMMdd.
        Optional<List<SumPlanReportExportModel>> sumPlanReportExportOptional = sumPlanReportExportMap.values().stream().filter(EmptyUtil::isNoEmpty).findFirst();
        if (!sumPlanReportExportOptional.isPresent()) {
            return String.format(ResManager.loadKDString("空报表_%1$s.xlsx", "SumPlanFormsExportImpl_1", "tmc-fpm-business", new Object[0]), DateUtils.formatString(new Date(), "yyyyMMdd"));
        }
        // Uses the first company and first period member of the report loaded last, e.g.
        // "OrgA_P1.xlsx".
        String excelName = String.format("%s_%s.xlsx", this.report.getCompanyMemberList().get(0).getName(), this.report.getPeriodMemberList().get(0).getName());

        // j numbers every sheet across all reports and their models, so no two sheet names are
        // equal; k counts only sheets without page dimension values and restarts for each report.
        int j = 1;
        for (Map.Entry<Long, List<SumPlanReportExportModel>> entry : sumPlanReportExportMap.entrySet()) {
            Long reportId = entry.getKey();
            List<SumPlanReportExportModel> sumPlanReportExportModels = entry.getValue();
            int k = 1;
            for (SumPlanReportExportModel sumPlanReportExportModel : sumPlanReportExportModels) {
                Report report = sumPlanReportExportModel.getReport();
                List<ReportCalcModel> reportCalcModels = sumPlanReportExportModel.getReportCalcModels();
                ReportTemplate template = report.getTemplate();
                for (ReportCalcModel calcModel : reportCalcModels) {
                    // Page dimension display values joined with "_"; a model without page
                    // dimensions yields an empty string.
                    String s = calcModel.getPageDimValList().stream().map(ReportCalcVal::getDisplayVal).collect(Collectors.joining("_"));
                    String sheetName;
                    if (EmptyUtil.isEmpty(s)) {
                        // Without page values the sheet gets the report's org name and the
                        // per-report counter k, e.g. the third sheet overall and second such sheet
                        // of report OrgA with template T is "3)OrgA_T_2".
                        sheetName = String.format("%s)%s_%s_%s",j++,reportOrgMap.get(reportId),template.getName(),k++);
                    }else {
                        // With page values "CNY" and "M1" joined by "_", the name is
                        // "1)OrgA_T_CNY_M1".
                        sheetName = String.format("%s)%s_%s_%s",j++,report.getCompanyMemberList().get(0).getName(),template.getName(),s);
                    }
                    // The instance is discarded, so any effect on calcModel comes from the
                    // constructor alone; it runs before the header is added and the sheet
                    // generated.
                    new DAGFormulaManager(calcModel, null);
                    // 填充表头信息
                    if (template.getTemplateUse() == TemplateUseType.SUMMARY) {
                        SumPlanHeaderHelper.addExcelReportHeader(report, system, calcModel);
                    } else if (template.getTemplateUse() == TemplateUseType.ANALYSIS) {
                        // Analysis headers come from the same map used while loading, looked up by
                        // report id and this template's id.
                        Map<Long, AnalysisHeader> headerInfo = headerMap.get(reportId);
                        AnalysisHeader analysisHeader = headerInfo.get(template.getId());
                        SumPlanAnalysisReportHeaderHelper.addExcelReportHeader(report, calcModel, system,analysisHeader);
                    }
                    Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(calcModel);
                    // Sheet names stay distinct because j is never reset, so no entry overwrites
                    // another.
                    sheetMap.put(sheetName, book.getSheet());
                }
            }
        }
        return excelName;
    }

    //封装汇总编制报表数据
    private static class SumPlanReportExportModel {
        private List<ReportCalcModel> reportCalcModels;
        private Report report;

        public SumPlanReportExportModel(List<ReportCalcModel> reportCalcModels, Report report) {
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
}
