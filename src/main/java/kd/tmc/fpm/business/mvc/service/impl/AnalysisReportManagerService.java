/*
 * Loads fund-plan analysis reports and turns them into data managers or report models for display
 * and export. Apart from the template lookup, each public loader first loads the fund plan system
 * from the header's body system id. It then either asks the analysis business service for a
 * report, or, on the summary-plan paths, rewrites the given template's dimension lists and member
 * scopes from the header before asking the summary-plan service. Both the template and the header
 * are changed in place: invisible, metric and empty-scope dimensions are dropped, scopes are
 * overwritten, and the header's selected period ids may be replaced by parent periods. A missing
 * exchange-rate table is returned as an error result, not thrown.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.IAnalysisReportService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportService;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.IAnalysisReportManageService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class AnalysisReportManagerService implements IAnalysisReportManageService {

    private static Log logger = LogFactory.getLog(AnalysisReportManagerService.class);

    private IAnalysisReportService analysisReportService = new AnalysisReportService();
    private DimensionRepository dimensionRepository = new DimensionRepository();
    private ITemplateRepository templateRepository;
    private IAnalysisReportBizService bizService = new AnalysisReportBizService();
    private ISumPlanBizService sumPlanBizService;

    /**
     * Each instance creates its own concrete template repository and summary-plan service here;
     * the other collaborators are created in their field initialisers.
     */
    public AnalysisReportManagerService(){
        templateRepository = new TemplateRepository();
        sumPlanBizService = new SumPlanBizServiceImpl();
    }

    /**
     * Loads the analysis report for the header and wraps it in a ReportDataManagerV2 bound to the
     * page cache. The header's multi-dimension flag is set from the global config key before the
     * business service is called.
     */
    @Override
    public FpmOperateResult<ReportDataManagerV2> loadAnalysisReport(AnalysisHeader headerInfo, IFpmPageCacheService cacheService) {
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        headerInfo.setFromMultiDim(FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilquery"));
        FpmOperateResult<Report> reportFpmOperateResult = bizService.loadReport(headerInfo, fundPlanSystem);
        Report report = reportFpmOperateResult.getData();

        // Copied before the emptiness check, so the header carries the report's exchange-rate
        // table and date even when an error is returned below.
        headerInfo.setExchangeRateTableId(report.getExchangeRateTableId());
        headerInfo.setExchangeRateDate(report.getExchangeRateDate());

        // A missing exchange-rate table and an empty data list give the same error message about
        // no submitted data in the selected periods.
        if (report.getExchangeRateTableId() == null || CollectionUtils.isEmpty(report.getReportDataList())) {
            return FpmOperateResult.error(ResManager.loadKDString("所选编报期间均无编报数据。", "AnalysisReportManagerService_0", "tmc-fpm-business", new Object[0]));
        }

        // The cast requires the business service to return an AnalysisReport for this header; any
        // other Report subtype fails here with a ClassCastException.
        ReportModel analysisReportModel = ReportDataManagerFactory.getAnalysisReportModel((AnalysisReport)report, fundPlanSystem);

        //generate main area data
        ReportDataManagerV2 managerV2 = new ReportDataManagerV2(cacheService);
        // Only the first calc model of the analysis model is used; this assumes the list is
        // not empty.
        managerV2.setCurrCalcModel(analysisReportModel.getReportCalcModelList().get(0));

        AnalysisReportType analysisReportType = headerInfo.getAnalysisReportType();
        // The report's template and the loaded system go into the manager's repository only when
        // the report type's needSaveTemplate() is true.
        if (analysisReportType.needSaveTemplate()) {
            managerV2.getRepository().saveReportTemplate(report.getTemplate());
            managerV2.getRepository().saveSystem(fundPlanSystem);
        }

        return FpmOperateResult.success(managerV2);
    }

    /**
     * 归总编报的分析表
     * @param reportTemplate 模板
     * @param headerInfo 参数
     * @return ReportModel
     */
    @Override
    public FpmOperateResult<ReportModel> loadSumPlanAnalysisReportModel(ReportTemplate reportTemplate, AnalysisHeader headerInfo){
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(headerInfo.getBodySystemId());

        // The template passed in is modified by this call (scopes rewritten, dimensions removed)
        // and becomes the template of the returned report.
        Report report = loadFixAnalysisReport(fundPlanSystem, reportTemplate, headerInfo);
        ReportModel reportModel = ReportDataManagerFactory.createAnalysisReportModel(fundPlanSystem, report);
        return FpmOperateResult.success(reportModel);
    }

    /**
     * Detail counterpart of the summary-plan loader: the template is rewritten by the detail
     * rules, which keep empty-scope dimensions and skip period filtering, before the model is
     * built.
     */
    @Override
    public FpmOperateResult<ReportModel> loadSumPlanDetailAnalysisReportModel(ReportTemplate reportTemplate, AnalysisHeader headerInfo) {
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        Report report = loadDetailAnalysisReport(fundPlanSystem, reportTemplate, headerInfo);
        ReportModel reportModel = ReportDataManagerFactory.createAnalysisReportModel(fundPlanSystem, report);
        return FpmOperateResult.success(reportModel);
    }


    /**
     * 加载导出用的分析表模型
     */
    @Override
    public FpmOperateResult<Tuple<ReportModel, Report>> loadAnalysisReportModelForExport(ReportTemplate reportTemplate, AnalysisHeader headerInfo) {
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(headerInfo.getBodySystemId());

        Report report;
        //if this template is detail template, goto detail system
        if(reportTemplate.getTemplateType() == TemplateType.DETAIL){
            report = loadDetailAnalysisReport(fundPlanSystem, reportTemplate, headerInfo);
        }
        //all dim in , goto summary system
        else{
            report = loadFixAnalysisReport(fundPlanSystem, reportTemplate, headerInfo);
        }

        // The model starts empty and is filled by the export executor chosen for this system,
        // report and header.
        ReportModel reportModel = new ReportModel();

        IReportDataProcessExecutor analysisReportExecutor = ReportDataProcessExecutorFactory.getAnalysisReportExecutorOfExport(fundPlanSystem, report, headerInfo);
        analysisReportExecutor.executeAction(reportModel);

        // Set after loading because the non-detail path may have marked the template SUMMARY when
        // page dimensions remained; the exported template is always ANALYSIS.
        report.getTemplate().setTemplateUse(TemplateUseType.ANALYSIS);
        return FpmOperateResult.success(new Tuple<>(reportModel, report));

    }

    /**
     * 加载归总方案的分析表
     */
    private Report loadFixAnalysisReport(FundPlanSystem fundPlanSystem, ReportTemplate reportTemplate, AnalysisHeader headerInfo){
        logger.info("分析表查询，{}", reportTemplate.getId());

        // Runs before the service call, so the summary-plan service receives the narrowed template
        // and the header with its possibly rewritten period ids.
        updateTemplateMemberScopeByHeader(fundPlanSystem, reportTemplate, headerInfo);

        FpmOperateResult<Report> result = sumPlanBizService.loadSumPlanAnalysisReport(fundPlanSystem, reportTemplate , headerInfo);
        // Checked after the scope update, so a template whose page dimensions were all removed as
        // invisible or empty is marked ANALYSIS rather than SUMMARY.
        if(CollectionUtils.isNotEmpty(reportTemplate.getPageDimList())){
            reportTemplate.setTemplateUse(TemplateUseType.SUMMARY);
        }else{
            reportTemplate.setTemplateUse(TemplateUseType.ANALYSIS);
        }

        Report report = result.getData();
        // The reference period is cleared on the returned report, and the rewritten template
        // replaces any template already set on it.
        report.setReferencePeriodMember(null);
        report.setTemplate(reportTemplate);
        return report;
    }

    /**
     * 加载归总方案的明细分析表
     */
    private Report loadDetailAnalysisReport(FundPlanSystem fundPlanSystem, ReportTemplate reportTemplate, AnalysisHeader headerInfo){
        logger.info("分析表查询，{}", reportTemplate.getId());

        // Unlike the summary path, invisible row dimensions and dimensions with empty scopes are
        // kept, and periods are not filtered.
        updateDetailTemplateMemberScopeByHeader(reportTemplate, headerInfo);

        FpmOperateResult<Report> result = sumPlanBizService.loadSumPlanDetailAnalysisReport(fundPlanSystem, reportTemplate , headerInfo);
        Report report = result.getData();
        report.setReferencePeriodMember(null);
        // Called only after the detail report is loaded, so the template the service received had
        // no subject-flow column added by this step.
        TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(reportTemplate, fundPlanSystem);
        report.setTemplate(reportTemplate);
        return report;
    }

    /**
     * Rewrites a detail template in place: invisible column and page dimensions are removed first,
     * then each non-VI dimension of a handled type takes its member scope from the header, and
     * finally metric column dimensions are dropped and the template gets ANALYSIS use and the
     * header's amount unit. Row dimensions are not filtered for visibility here.
     */
    private void updateDetailTemplateMemberScopeByHeader(ReportTemplate reportTemplate, AnalysisHeader headerInfo){
        reportTemplate.getColDimList().removeIf(item -> !item.isVisible());
        reportTemplate.getPageDimList().removeIf(item -> !item.isVisible());
        // Dimensions with isViDim() true are skipped, so their scopes stay as the template defined
        // them.
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim().stream().filter(tpl->!tpl.isViDim()).collect(Collectors.toList());
        for (TemplateDim templateDim : allTemplateDim) {
            DimensionType dimType = templateDim.getDimType();
            switch(dimType){
                case ORG:
                    // The org dimension switches to the DIRECT_SUB_LEVEL scope type with the
                    // header's orgs as its members.
                    templateDim.setScopeType(TemplateDimMemScopeType.DIRECT_SUB_LEVEL);
                    templateDim.setMemberScope(headerInfo.getOrg());
                    break;
                case PERIOD:
                    templateDim.setMemberScope(headerInfo.getPeriodId());
                    break;
                case COMPANY:
                    templateDim.setMemberScope(headerInfo.getCompany());
                    break;
                case CUSTOM:
                    // The map is keyed by dimension id as a string. With a non-empty map, a
                    // dimension missing from it gets an empty list, not null; with an empty or
                    // null map the template's own scope is kept.
                    if (!MapUtils.isEmpty(headerInfo.getCustomDimension())) {
                        Long dimensionId = templateDim.getDimensionId();
                        List<Long> memberIds = headerInfo.getCustomDimension().getOrDefault(dimensionId.toString(), new ArrayList<>(0));
                        templateDim.setMemberScope(memberIds);
                    }
                    break;
                case CURRENCY:
                    templateDim.setMemberScope(headerInfo.getCurrency());
                    break;
                case SETTLEMENT_TYPE:
                    templateDim.setMemberScope(headerInfo.getSettlementMethod());
                    break;
                case SUBJECTS:
                    templateDim.setMemberScope(headerInfo.getSubjects());
                    break;
                default:
                    break;
            }
        }
        // Metric dimensions are removed from the column list only; a metric dimension in rows or
        // pages stays.
        reportTemplate.getColDimList().removeIf(item ->item.getDimType() == DimensionType.METRIC );
        reportTemplate.setTemplateUse(TemplateUseType.ANALYSIS);
        reportTemplate.setAmountUnit(headerInfo.getAmountUnit());
    }

    /**
     * 更新分析表参数中维度的成员
     * @param fundPlanSystem 方案
     * @param reportTemplate 模板
     * @param headerInfo 参数
     */
    private void updateTemplateMemberScopeByHeader(FundPlanSystem fundPlanSystem, ReportTemplate reportTemplate, AnalysisHeader headerInfo){
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        // A dimension can be added twice (invisible and empty scope), which the removeAll calls
        // below tolerate.
        List<TemplateDim> needRemoveList = new ArrayList<>(4);
        for (TemplateDim templateDim : allTemplateDim) {
            DimensionType dimType = templateDim.getDimType();
            // Invisible dimensions are marked for removal but still get their scope overwritten by
            // the switch.
            if(!templateDim.isVisible()){
                needRemoveList.add(templateDim);
            }

            switch(dimType){
                case ORG:
                    templateDim.setScopeType(TemplateDimMemScopeType.DIRECT_SUB_LEVEL);
                    templateDim.setMemberScope(headerInfo.getOrg());
                    break;
                case PERIOD:
                    //如果选到年度级，而子级中也有月、季度等，则年度级的子级不予展示
                    filterPeriod(fundPlanSystem, headerInfo);
                    // Set after filterPeriod, so the scope is the header's already filtered period
                    // list.
                    templateDim.setMemberScope(headerInfo.getPeriodId());
                    break;
                case COMPANY:
                    templateDim.setMemberScope(headerInfo.getCompany());
                    break;
                case CUSTOM:
                    if (!MapUtils.isEmpty(headerInfo.getCustomDimension())) {
                        Long dimensionId = templateDim.getDimensionId();
                        // Uses get, so a custom dimension absent from a non-empty map gets a null
                        // scope and is then removed by the empty check below.
                        List<Long> memberIds = headerInfo.getCustomDimension().get(dimensionId.toString());
                        templateDim.setMemberScope(memberIds);
                    }
                    break;
                case CURRENCY:
                    templateDim.setMemberScope(headerInfo.getCurrency());
                    break;
                case SETTLEMENT_TYPE:
                    templateDim.setMemberScope(headerInfo.getSettlementMethod());
                    break;
                case SUBJECTS:
                    templateDim.setMemberScope(headerInfo.getSubjects());
                    break;
                default:
                    break;
            }
            // Catches null and empty scopes alike, including dimensions of unhandled types whose
            // template scope was already empty.
            if(CollectionUtils.isEmpty(templateDim.getMemberScope())){
                needRemoveList.add(templateDim);
                logger.warn("current templatedim id:{} name:{} member scope is null",templateDim.getDimensionId(),templateDim.getDimensionName());
            }
        }
        //移除度量维度
        reportTemplate.getColDimList().removeIf(item ->item.getDimType() == DimensionType.METRIC);

        //移除不可见或成员范围为空的维度
        reportTemplate.getColDimList().removeAll(needRemoveList);
        reportTemplate.getRowDimList().removeAll(needRemoveList);
        reportTemplate.getPageDimList().removeAll(needRemoveList);
        reportTemplate.setAmountUnit(headerInfo.getAmountUnit());
    }

    /**
     * Rewrites the header's selected period ids in place, looking only at members whose period
     * type equals the header's report type. If no selected member has children, the selection is
     * unchanged. Otherwise each parent's child members are removed, and each remaining leaf whose
     * parent is not selected is replaced by that parent, with all the parent's children removed.
     * Example: selecting Y1, which has children M1 to M12, together with M3 of an unselected
     * parent P, first removes M1 to M12, then adds P and removes P's children, leaving Y1 and P.
     */
    private void filterPeriod(FundPlanSystem fundPlanSystem, AnalysisHeader headerInfo) {
        Dimension periodDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        // Selected ids outside this map are never expanded or replaced, though they can still be
        // removed as children of a member that is.
        Map<Long, PeriodMember> periodMemberMap = periodDimension.getAllDimMemberList().stream().map(PeriodMember.class::cast).filter(periodMember -> headerInfo.getReportTypeId().equals(periodMember.getPeriodTypeId())).collect(Collectors.toMap(DimMember::getId, Function.identity()));
        List<Long> removeList = new ArrayList<>(10);
        List<Long> addList = new ArrayList<>(10);
        boolean isShowSuperiorPeriod = false;
        for (Long periodId : headerInfo.getPeriodId()) {
            PeriodMember currPeriodMember = periodMemberMap.get(periodId);
            //child not in
            if(periodMemberMap.containsKey(periodId) && !CollectionUtils.isEmpty(currPeriodMember.getChildren())){
                isShowSuperiorPeriod = true;
                removeList.addAll(currPeriodMember.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toList()));
            }
        }
        // The list is cleared so the second pass can reuse it for the children of added parents.
        headerInfo.getPeriodId().removeAll(removeList);
        removeList.clear();
        for (Long periodId : headerInfo.getPeriodId()) {
            PeriodMember currPeriodMember = periodMemberMap.get(periodId);
            //child not in,  and target parent is not in
            if(isShowSuperiorPeriod && currPeriodMember != null && currPeriodMember.getParentId() != null && CollectionUtils.isEmpty(currPeriodMember.getChildren()) && !headerInfo.getPeriodId().contains(currPeriodMember.getParentId())){
                addList.add(currPeriodMember.getParentId());
                removeList.addAll(currPeriodMember.getParent().getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toList()));
            }
        }
        // Additions happen before removals, so the final removeAll also applies to the newly added
        // parent ids.
        headerInfo.getPeriodId().addAll(addList);
        headerInfo.getPeriodId().removeAll(removeList);
    }


    /**
     * Reads through loadTemplateBak; when no template is found the result is still a success, with
     * null data.
     */
    @Override
    public FpmOperateResult<ReportTemplate> loadAnalysisTemplate(Long templateId) {
        ReportTemplate result = null;
        List<ReportTemplate> reportTemplates = templateRepository.loadTemplateBak(Collections.singletonList(templateId));
        if(EmptyUtil.isNoEmpty(reportTemplates)){
            result = reportTemplates.get(0);
        }
        return FpmOperateResult.success(result);
    }

    /**
     * Unlike loadAnalysisReport, only a missing exchange-rate table id is treated as an error; an
     * empty data list is not checked, and nothing is copied back into the header.
     */
    @Override
    public FpmOperateResult<ReportModel> loadSumPlanSubReportReport(AnalysisHeader headerInfo, IFpmPageCacheService cacheService) {
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        FpmOperateResult<Report> reportFpmOperateResult = bizService.loadSumPlanSubReport(headerInfo, fundPlanSystem, cacheService);
        Report report = reportFpmOperateResult.getData();
        if (report.getExchangeRateTableId() == null) {
            return FpmOperateResult.error(ResManager.loadKDString("所选编报期间均无编报数据。", "AnalysisReportManagerService_1", "tmc-fpm-business", new Object[0]));
        }
        ReportModel analysisDataManager = ReportDataManagerFactory.createAnalysisSumPlanSubReportModel(fundPlanSystem, report);
        return FpmOperateResult.success(analysisDataManager);
    }
}
