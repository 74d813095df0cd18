/*
 * Builds fund-plan reports from templates and a plan system, then fills, totals and recalculates
 * their data rows. Report generation clones the system and each template, then narrows the clone's
 * period, org and summary-org dimension scopes, so later row work sees only the chosen members.
 * Data work runs over a report's dimension index tree. Formula building links summary, formula and
 * opening-balance rows to other rows by id. Roll-ups move sub-table or detail-period amounts into
 * parent rows, and empty-row generation creates a zero row for each unfilled dimension
 * combination. Most of these steps change the passed report objects in place and set the dirty
 * flag on the rows they touch.
 */
package kd.tmc.fpm.business.domain.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.formula.IReportFormulaManager;
import kd.tmc.fpm.business.domain.formula.ReportFormulaManager;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.formula.SubjectFindReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.IServiceDataProvider;
import kd.tmc.fpm.business.domain.service.provider.ReportDataVersionParam;
import kd.tmc.fpm.business.domain.service.provider.ReportDataVersionProvider;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateServiceFactory;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.CollectionBuildUtil;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds no per-call state: besides the logger, the only field is the repository, which is used
 * only when loading sub-reports for empty-row generation.
 */
public class ReportService implements IReportService {
    private static final Log LOGGER = LogFactory.getLog(ReportService.class);

    /**
     * Used only by loadDetailInputSubject2SubReportMap, to find a main report's sub-report ids and
     * load those reports with their templates.
     */
    private IReportRepository iReportRepository = new ReportRepository();

    /**
     * Produces one Report for each template of each generation info; each report's cloned template
     * has its period and org dimension scopes narrowed. Period members are built once per period
     * member id and template id, then reused. Summary templates also get their org scope rebuilt
     * around the reporting org. Example: two infos with three templates each yield six reports, in
     * info order.
     */
    @Override
    public FpmOperateResult<List<Report>> generateReport(FundPlanSystem system, List<ReportGenerateInfo> genInfoList) {
        FpmOperateResult<List<Report>> result = new FpmOperateResult<>();
        // Working on a clone keeps the scope changes made below off the caller's system object.
        system = system.clone();
        List<Report> reportList = new ArrayList<>(genInfoList.size());
        // key: periodMemberId + "#" + reportTemplateId, value: PeriodMember list
        final Map<String, List<PeriodMember>> periodListMap = new HashMap<>(16);
        final Map<String, List<OrgMember>> orgListMap = new HashMap<>(16);
        // Collects main-table templates from all infos, keyed by copy id; the first one wins. Sub
        // templates look up their parent here by parentTemplateId when the summary org scope is
        // built.
        Map<Long, ReportTemplate> templateMap = genInfoList.stream().map(ReportGenerateInfo::getTemplateList)
                .flatMap(Collection::stream)
                .filter(ReportTemplate::isMainTable)
                .collect(Collectors.toMap(ReportTemplate::getCopyId, Function.identity(), (k1, k2) -> k1));
        for (ReportGenerateInfo genInfo : genInfoList) {
            List<ReportTemplate> templateList = genInfo.getTemplateList();
            for (ReportTemplate reportTemplate : templateList) {
                // Each report gets its own serialized copy, so the setMemberScope calls below
                // change only this report's template and never another report built from the same
                // source template.
                reportTemplate = reportTemplate.serializeClone();
                Long reportPeriodId = genInfo.getReportPeriodId();
                ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportPeriodId);
                // Example: period member 42 and template 7 give the key "42#7"; a second info with
                // the same pair reuses the list already built.
                String periodKey = String.join("#", genInfo.getPeriodMemberId() + "", reportTemplate.getId() + "");
                List<PeriodMember> reportPeriodMemList = periodListMap.get(periodKey);
                if (reportPeriodMemList == null) {
                    reportPeriodMemList = buildPeriodMemberInfo(system, reportTemplate, reportPeriodType, genInfo.getPeriodMemberId());
                    periodListMap.put(periodKey, reportPeriodMemList);
                } else {
                    // On a cache hit buildPeriodMemberInfo is skipped, so the fresh clone's period
                    // dimension still needs the cached member ids as its scope. findFirst().get()
                    // throws when the template has no period dimension.
                    TemplateDim templateDim = reportTemplate.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();
                    templateDim.setMemberScope(reportPeriodMemList.stream().map(DimMember::getId).collect(Collectors.toList()));
                }
                List<OrgMember> orgMembers = orgListMap.get(reportTemplate.getId() + "");
                if (orgMembers == null) {
                    orgMembers = buildOrgMemberInfo(system, reportTemplate);
                    orgListMap.put(periodKey, orgMembers);
                }
                Long reportOrgId = genInfo.getReportOrgId();
                // Keeps only entries whose id equals the reporting org, so the company list
                // carries that org and not the whole org tree.
                orgMembers = orgMembers.stream().filter(item -> reportOrgId.equals(item.getId())).collect(Collectors.toList());
                Long parentTemplateId = genInfo.getParentTemplateId();

                Report report = new Report();
                report.setSystemId(system.getId());
                report.setTemplate(reportTemplate);
                report.setReportPeriodType(reportPeriodType);
                report.setPeriodMemberList(reportPeriodMemList);
                report.setCompanyMemberList(orgMembers);
                report.setCloseDate(genInfo.getCloseDate());
                report.setExchangeRateDate(genInfo.getExchangeRateDate());
                report.setExchangeRateTableId(genInfo.getExchangeRateTableId());
                report.setName(reportTemplate.getName());
                report.setStartDate(genInfo.getStartDate());

                // 设置计划类型
                TemplateUseType templateUse = reportTemplate.getTemplateUse();
                // Templates with any other use leave the plan type unset on the report.
                if (templateUse == TemplateUseType.SUMMARY) {
                    report.setReportPlanType(ReportPlanType.SUMPLAN);
                } else if (templateUse == TemplateUseType.PLANING) {
                    report.setReportPlanType(ReportPlanType.REPORTPLAN);
                }
                if (!reportTemplate.isMainTable()) {
                    report.setParentTemplateId(parentTemplateId);
                }
                List<TemplateReportType> reportTypeList = reportTemplate.getReportTypeList();
                // Looks for the template's report-type setting that matches this period type. When
                // found, its reference period type is attached, along with the reference member
                // derived from the first reporting period, for comparison figures.
                Optional<TemplateReportType> first = reportTypeList.stream().filter(item -> item.getReportTypeId().equals(reportPeriodId)).findFirst();
                if (first.isPresent()) {
                    TemplateReportType templateReportType = first.get();
                    Long referenceReportTypeId = templateReportType.getReferenceReportTypeId();
                    ReportPeriodType referencePeriodType = system.getPeriodTypeByPeriodTypeId(referenceReportTypeId);
                    report.setReferencePeriodType(referencePeriodType);
                    if (referencePeriodType != null && reportPeriodMemList != null) {
                        PeriodMember periodMember = buildReferencePeriodMemberInfo(system, referencePeriodType, reportPeriodMemList.get(0));
                        report.setReferencePeriodMember(periodMember);
                    }
                }
                // Summary templates rebuild their org scope around the reporting org. A sub
                // template takes the scope rule from its parent main template; a main template
                // takes it from itself.
                if (templateUse == TemplateUseType.SUMMARY) {
                    if (!reportTemplate.isMainTable()) {
                        buildSumOrgMemberInfo(system, reportTemplate, templateMap.get(parentTemplateId), reportOrgId);
                    } else {
                        buildSumOrgMemberInfo(system, reportTemplate, reportTemplate, reportOrgId);
                    }
                }
                reportList.add(report);
            }

        }
        result.setData(reportList);
        return result;
    }

    /**
     * Preview without a summary org, so the org scope keeps whatever the template already holds.
     */
    @Override
    public FpmOperateResult<Report> generateTemplatePreviewReport(FundPlanSystem system, ReportTemplate reportTemplate, Long periodTypeId) {
        return generateTemplatePreviewReport(system, reportTemplate, periodTypeId, null);
    }

    /**
     * Builds a single preview report with no org list and no data. The period scope starts from
     * the current date because no period member id is passed. A summary org id, when given,
     * rebuilds the org scope.
     */
    @Override
    public FpmOperateResult<Report> generateTemplatePreviewReport(FundPlanSystem system, ReportTemplate reportTemplate, Long periodTypeId, Long sumOrgMemberId) {
        // The untouched system is kept for TemplateInfoHelper at the end, while the period and org
        // work uses the clone.
        FundPlanSystem realSystem = system;
        system = system.clone();
        reportTemplate = reportTemplate.serializeClone();
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(periodTypeId);
        // A null list means the template has no period layout; an empty one means no enabled
        // period starts on or after now. Both end in the error below.
        List<PeriodMember> reportPeriodMemList = buildPeriodMemberInfo(system, reportTemplate, reportPeriodType, null);
        // 系统中无期间维度成员
        if (reportPeriodMemList == null || reportPeriodMemList.size() == 0) {
            return FpmOperateResult.error(ResManager.loadKDString("模板预览失败，请先维护期间维度成员。", "ReportService_0", "tmc-fpm-business"));
        }
        Report report = new Report();
        report.setSystemId(system.getId());
        report.setTemplate(reportTemplate);
        report.setReportPeriodType(reportPeriodType);
        report.setPeriodMemberList(reportPeriodMemList);

        List<TemplateReportType> reportTypeList = reportTemplate.getReportTypeList();
        Optional<TemplateReportType> first = reportTypeList.stream().filter(item -> item.getReportTypeId().equals(periodTypeId)).findFirst();
        if (first.isPresent()) {
            TemplateReportType templateReportType = first.get();
            Long referenceReportTypeId = templateReportType.getReferenceReportTypeId();
            ReportPeriodType referencePeriodType = system.getPeriodTypeByPeriodTypeId(referenceReportTypeId);
            report.setReferencePeriodType(referencePeriodType);
            if (referencePeriodType != null) {
                PeriodMember periodMember = buildReferencePeriodMemberInfo(system, referencePeriodType, reportPeriodMemList.get(0));
                report.setReferencePeriodMember(periodMember);
            }
        }
        // EmptyUtil.isNoEmpty skips the org-scope step when no summary org is given.
        if (EmptyUtil.isNoEmpty(sumOrgMemberId)) {
            buildSumOrgMemberInfo(system, reportTemplate, reportTemplate, sumOrgMemberId);
        }
        // Runs after the period and org scopes are set, against the cloned template held by the
        // report.
        TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(reportTemplate, realSystem);

        return FpmOperateResult.success(report);
    }

    /**
     * Blocks unaudit of a report whose data rows already have execute-plan records, which the
     * message names as pre-occupied or actually occupied amounts.
     */
    @Override
    public FpmOperateResult checkReport(Report report, FundPlanSystem system, String opKey) {
        ReportTemplate template = report.getTemplate();
        // 判断是否需要判断预占或实占记录
        if ((TemplateType.DETAIL == template.getTemplateType() && "submit".equals(opKey))
                || !"unaudit".equals(opKey)) {
            // Only the "unaudit" key gets past this test; any other key, including "submit" on a
            // detail template, returns success here.
            return FpmOperateResult.success();
        }
        // A null data list is treated as an empty one instead of failing.
        List<Long> reportDataIds = Optional.ofNullable(report.getReportDataList()).orElseGet(Collections::emptyList)
                .stream().map(ReportData::getId).collect(Collectors.toList());

        //fpm_executeplan.执行状态不为失败,判断是否存在与预算相关的执行记录
        boolean exists = TmcDataServiceHelper.exists("fpm_executeplan",
                new QFilter[]{
                        new QFilter("bodysys", "=", report.getSystemId())
                                .and("reportdataid", "in", reportDataIds),
                        new QFilter("executeoperatorstatus", "!=", PlanExecuteStatus.FAILURE.getValue()),
                        new QFilter("deleteflag", "=", "0")});
        // Counts only records in this report's system, for these data ids, whose execute status is
        // not FAILURE and whose delete flag is "0".
        if (exists) {
            return FpmOperateResult.error(ResManager.loadKDString("报表已存在预占或实占记录，不允许反审核。", "ReportService_2", "tmc-fpm-business"));
        }
        return FpmOperateResult.success();
    }

    /**
     * Adds the sub-report's amounts into the matching parent rows.
     */
    @Override
    public FpmOperateResult sumSubData(ReportDataSource parentReport, ReportDataSource subReport, FundPlanSystem system) {
        return addOrSubSubData(parentReport, subReport, system, true);
    }

    /**
     * Zeros the parent rows that match the sub-report instead of adding to them; see the isAdd
     * false branch of addOrSubSubData.
     */
    @Override
    public FpmOperateResult subSubData(ReportDataSource parentReport, ReportDataSource subReport, FundPlanSystem system) {
        return addOrSubSubData(parentReport, subReport, system, false);
    }

    /**
     * Recalculates the whole report through the default calculate service; any result of
     * calculateReport is discarded here.
     */
    @Override
    public void calculateReport(Report report, FundPlanSystem system) {
        ReportCalculateDTO calculateDTO = new ReportCalculateDTO();
        calculateDTO.setReport(report);
        calculateDTO.setSystem(system);
        ReportCalculateService calculateService = ReportCalculateServiceFactory.getService();
        calculateService.calculateReport(calculateDTO);
    }

    /**
     * Same as calculateReport, but uses the scope service, limits the work to scopeData and
     * returns that service's result list.
     */
    @Override
    public List<ReportData> calculateReportScope(Report report, FundPlanSystem system, List<ReportData> scopeData) {
        ReportCalculateDTO calculateDTO = new ReportCalculateDTO();
        calculateDTO.setReport(report);
        calculateDTO.setSystem(system);
        calculateDTO.setScopeData(scopeData);
        ReportCalculateService calculateService = ReportCalculateServiceFactory.getScopeService();
        return calculateService.calculateReport(calculateDTO);
    }


    /**
     * Computes formulas for the given rows and returns the rows the formula manager updated.
     */
    @Override
    public FpmOperateResult<List<ReportData>> calcFormulaData(ReportDataSource report, FundPlanSystem system, List<ReportData> reportDataList) {
        return calcFormulaData(report, system, reportDataList, Boolean.FALSE);
    }

    /**
     * Visit-all variant: builds the formula map over the whole report, but with no row list
     * passed, the returned data is always an empty list.
     */
    @Override
    public FpmOperateResult<List<ReportData>> calcFormulaData(ReportDataSource report, FundPlanSystem system) {
        return calcFormulaData(report, system, null, Boolean.TRUE);
    }

    /**
     * @param report       报表
     * @param system       方案系统
     * @param reportDataList      此方法只计算此集合的公式数据,并更新到集合
     * @param isVisitAll 为true 则访问所有数据 并更新到集合
     */
    private FpmOperateResult<List<ReportData>> calcFormulaData(ReportDataSource report, FundPlanSystem system, List<ReportData> reportDataList, boolean isVisitAll) {
        // Builds a map from each row id to the formula that fills that row, then hands the map to
        // ReportFormulaManager. Three kinds of row get a formula. Summary-subject rows sum their
        // child-subject rows. Formula-subject rows use the template formula with subject ids
        // replaced by row ids. Opening-balance rows copy the previous period's row. The span tags
        // only mark timing steps.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("reportservice_calcFormulaData_method") ) {
            span.addTag("reportservice_calcFormulaData_method_step1");
            ReportTemplate template = report.getTemplate();
            // Detail templates have no formula rows, so nothing is computed.
            if (template.getTemplateType() == TemplateType.DETAIL) {
                return FpmOperateResult.success(Collections.emptyList());
            }
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            List<DimMember> memberList = subjectDim.getAllDimMemberList();
            // Maps each associated account id to the id of the account member that points at it,
            // for members that have a period direction. Example: member 20 with associated account
            // 10 gives 10 -> 20; on duplicates the first mapping wins. The cast assumes every
            // subject member is an AccountMember.
            Map<Long, Long> beginEndPeriodMap = memberList.stream()
                    .map(AccountMember.class::cast)
                    .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()) && Objects.nonNull(accountMember.getAssociateAccount()))
                    .collect(Collectors.toMap(accountMember -> accountMember.getAssociateAccount().getId(), DimMember::getId, (k1, k2)->k1));
            List<PeriodMember> sortedPeriodList = report.getCurrentAllPeriodMembers().stream().sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
            // Example: periods sorted by start date P1, P2, P3 give P1 -> 0, P2 -> P1, P3 -> P2; 0
            // stands for the period with no predecessor. Duplicate period ids make toMap throw.
            Map<Long, Long> previousPeriodMap = IntStream.range(0, sortedPeriodList.size())
                                                         .boxed()
                                                         .collect(Collectors.toMap(
                                                                 i -> sortedPeriodList.get(i).getId(),
                                                                 i -> i > 0 ? sortedPeriodList.get(i - 1).getId() : 0L));
            // Stays empty in visit-all mode, so every non-auxiliary row is examined.
            Set<Long> reportIdSet = new HashSet<>();
            if (reportDataList != null) {
                reportIdSet = reportDataList.stream().map(ReportData::getId)
                                            .collect(Collectors.toSet());
            }
            // key: 数据id, value: 公式
            Map<Long, Formula> formulaMap = new HashMap<>(16);
            List<ReportData> allReportDataList = report.getReportDataList();
            DimensionIndexTree indexTree = report.getIndexTree(system);
            span.addTag("reportservice_calcFormulaData_method_step2");
            for (ReportData reportData : allReportDataList) {
                span.addTag("reportservice_calcFormulaData_method_for_step1");
                // Rows whose id is in the passed list get no formula built in this loop; auxiliary
                // rows never get one.
                if (!reportIdSet.contains(reportData.getId())) {
                    if (reportData.isAuxiliaryInfo()) {
                        continue;
                    }
                    Object accountId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
                    // 找到当前汇总科目
                    List<TemplateAccountSetting> summaryAcctSettings = template.getAccountSettings().stream().filter(Objects::nonNull).filter(item -> ReportInputType.SUMMARY == item.getInputType()).collect(Collectors.toList());
                    // Rebuilt for each row. toMap without a merge function throws
                    // IllegalStateException when two summary settings share a subject.
                    Map<Long, TemplateAccountSetting> accountSettingMap = summaryAcctSettings.stream().collect(Collectors.toMap(item -> item.getAccountMemId(), account -> account));

                    TemplateAccountSetting templateAccountSetting = accountSettingMap.get(accountId);
                    // 找到对应的子科目
                    if (Objects.nonNull(templateAccountSetting)) {
                        span.addTag("reportservice_calcFormulaData_method_for_step2");
                        // Each child of the summary setting is found by swapping the subject in
                        // this row's coordinates. Children with no row become null entries, which
                        // getFormula skips.
                        List<ReportData> coords = seekCoordOfAcctChild(indexTree, reportData, templateAccountSetting, allReportDataList);
                        if (!EmptyUtil.isEmpty(coords)) {
                            Formula formula = getFormula(reportData, coords);
                            formulaMap.put(reportData.getId(), formula);
                        }
                    }
                    span.addTag("reportservice_calcFormulaData_method_for_step3");
                    // 科目设置公式项（科目公式和子科目指标公式）
                    Map<Long, TemplateAccountSetting> acctFormulaItemSettingMaps = template.getAccountSettings().stream().filter(Objects::nonNull).filter(item -> ReportInputType.FORMULA == item.getInputType()).collect(Collectors.toMap(item -> item.getAccountMemId(), account -> account));
                    // A subject can appear in both the summary and the formula settings; the
                    // formula entry is put second and replaces the summary formula in formulaMap.
                    Set<Long> acctIdOfFormulaItems = acctFormulaItemSettingMaps.keySet();
                    if (acctIdOfFormulaItems.contains(accountId)) {
                        // generateAcctFormula is reached only for a subject that is in the map, so
                        // its get returns a setting.
                        String formulaStr = generateAcctFormula((Long) accountId, acctFormulaItemSettingMaps);

                        if (StringUtils.isNotEmpty(formulaStr)) {
                            //转换成可识别的excel函数公式
                            String excelFunc = convertToExcelFunc(indexTree, formulaStr, reportData, allReportDataList);
                            // An empty result means at least one referenced subject had no row at
                            // these coordinates, and no formula is recorded for this row.
                            if (StringUtils.isNotEmpty(excelFunc)) {
                                Formula formula = getFormula(excelFunc, reportData);
                                formulaMap.put(reportData.getId(), formula);
                            }
                        }
                    }
                    // 本期期初
                    if (!accountSettingMap.containsKey(accountId) && !acctIdOfFormulaItems.contains(accountId) && beginEndPeriodMap.containsKey(accountId)) {
                        // 找到上一期数据
                        ReportData lastPeriodReportData = findLastPeriodReportData(indexTree, reportData, allReportDataList, beginEndPeriodMap, previousPeriodMap);
                        // Reached only for subjects that are in neither settings map but are keys
                        // of beginEndPeriodMap. The formula makes this row equal to the previous
                        // period's row for the mapped account. Example: row (subject 10, period
                        // P2) gets value = row (subject 20, period P1).
                        if (Objects.nonNull(lastPeriodReportData)) {
                            Formula formula = getFormula(lastPeriodReportData.getId().toString(), reportData);
                            formulaMap.put(reportData.getId(), formula);
                        }
                    }
                }
            }
            span.addTag("reportservice_calcFormulaData_method_for_step4");
            // Built even when no row list was passed; in that case only the empty list below is
            // returned.
            IReportFormulaManager reportFormulaManager = new ReportFormulaManager(report, formulaMap, isVisitAll);
            if (!CollectionUtils.isEmpty(reportDataList)) {
                span.addTag("reportservice_calcFormulaData_method_for_step5");
                List<ReportData> updatedReportDataS = reportFormulaManager.updateData(reportDataList);
                return FpmOperateResult.success(updatedReportDataS);
            }
            return FpmOperateResult.success(Collections.emptyList());

        }

    }

    /**
     * Handles every parent DETAIL_INPUT setting that points at the sub template. For each, it
     * lists all sub-template coordinates for that subject, finds the sub rows at each coordinate,
     * and maps them to the parent row with the same shared dimension values. With isAdd, the
     * parent row is zeroed on its first touch per setting and then receives the sum of the sub
     * rows' four plan amounts; without it, the parent row is only zeroed. Missing parent rows are
     * created only in add mode.
     */
    private FpmOperateResult addOrSubSubData(ReportDataSource parentReport, ReportDataSource subReport, FundPlanSystem system, boolean isAdd) {

        try (IFpmTraceSpan tracer = IFpmTracer.getInstance().createSpan(String.format("%s-%s", ReportService.class.getSimpleName(), "addOrSubSubData")) ) {
            ReportTemplate subTemplate = subReport.getTemplate();
            tracer.addTag("Related operations of approval report - preparation of sub-table data collection data takes time");
            DimensionIndexTree parentTree = parentReport.getIndexTree(system);
            DimensionIndexTree subTree = subReport.getIndexTree(system);
            ReportTemplate parentTemplate = parentReport.getTemplate();
            List<TemplateAccountSetting> accountSettings = parentTemplate.getAccountSettings();

            // Only settings filled in through this sub template drive the roll-up; an empty list
            // goes straight to the formula step.
            List<TemplateAccountSetting> parentAccList = accountSettings.stream()
                    .filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType() && Objects.equals(item.getChildTemplateId(), subTemplate.getId()))
                    .collect(Collectors.toList());
            LOGGER.info(String.format("子表模板id：【%s】", subTemplate.getId()));

            //下级模版明细期间
            PeriodType detailPeriodType = subReport.getReportPeriodType().getDetailPeriodType();
            // A non-null detail period type means the data sits on child periods of the reporting
            // period, so period coordinates must be listed at child level.
            boolean subHasDetailPeriod = detailPeriodType != null;

            //本级模版明细期间
            PeriodType parentDetailPeriodType = parentReport.getReportPeriodType().getDetailPeriodType();
            boolean parentHasDetailPeriod = parentDetailPeriodType != null;

            List<PeriodMember> subPeriodMemberList = subReport.getPeriodMemberList();
            Set<Long> subPeriodMemberScope = new HashSet<>(4);
            // Treated as the reporting period; the other entries are handled as extra rolling
            // periods.
            PeriodMember subPeriodMember = subPeriodMemberList.get(0);
            for (TemplateAccountSetting templateAccountSetting : parentAccList) {
                tracer.addTag(String.format("Operation related to approval report - obtaining Cartesian product of dimension combination (account setting: %s) takes time", templateAccountSetting.getId()));
                // 子表维度id及成员id
                List<Long> sonDimessionIds = new ArrayList<>(5);
                List<List<Long>> sonDimessionMemberIds = new ArrayList<>(5);

                List<DimMember> allDimMemberList = system.getMainDimensionByDimType(DimensionType.PERIOD).getAllDimMemberList();

                // Detail dimensions are left out of the coordinates built here.
                List<TemplateDim> templateDimList = subReport.getTemplate().getAllTemplateDim().stream().filter(Objects::nonNull).filter(o -> !o.isDetailDim()).collect(Collectors.toList());
                for (TemplateDim templateDim : templateDimList) {
                    sonDimessionIds.add(templateDim.getDimensionId());

                    // The subject coordinate is pinned to this setting's subject, so each pass of
                    // the outer loop reads sub rows of one subject only.
                    if (templateDim.getDimType() == DimensionType.SUBJECTS) {
                        List<Long> accountMemIdLst = new ArrayList<Long>() {{
                            add(templateAccountSetting.getAccountMemId());
                        }};
                        sonDimessionMemberIds.add(accountMemIdLst);

                    } else if (templateDim.getDimType() == DimensionType.PERIOD) {
                        // Example without rollContainDetail: periods [Apr, May, Jun], where Apr
                        // has children d1..d30, give d1..d30 plus May and Jun. With
                        // rollContainDetail, the children of all three periods are used and no
                        // parent period ids are added.
                        if (subHasDetailPeriod) {
                            boolean rollContainDetail = Report.class.isInstance(subReport) && ((Report) subReport).isRollContainsDetail();
                            if (rollContainDetail) {
                                subPeriodMemberScope = subPeriodMemberList.stream().map(DimMember::getId)
                                        .collect(Collectors.toSet());
                            } else {
                                subPeriodMemberScope.add(subPeriodMember.getId());
                            }

                            // An effectively-final copy is needed for the lambda below, because
                            // subPeriodMemberScope is reassigned above.
                            Set<Long> subPeriodMemberFinalScope = subPeriodMemberScope;
                            List<Long> detailPeriodMembers = allDimMemberList.stream().filter(Objects::nonNull).filter(b -> subPeriodMemberFinalScope.contains(b.getId()))
                                    .map(DimMember::getChildren).flatMap(Collection::stream)
                                    .map(DimMember::getId)
                                    .collect(Collectors.toList());
                            List<Long> periodMemberScopes = new ArrayList<>(10);
                            periodMemberScopes.addAll(detailPeriodMembers);
                            if (!rollContainDetail) {
                                periodMemberScopes.addAll(subPeriodMemberList.stream()
                                        .filter(periodMember -> periodMember != subPeriodMember)
                                        .map(DimMember::getId)
                                        .collect(Collectors.toList()));
                            }
                            sonDimessionMemberIds.add(periodMemberScopes);
                        } else {
                            sonDimessionMemberIds.add(templateDim.getMemberScope());
                        }
                    } else {
                        sonDimessionMemberIds.add(templateDim.getMemberScope());
                    }
                }
                // Cartesian product of the per-dimension lists. Example: subject [S], period [d1,
                // d2] and org [O1, O2] give four combinations, each needing one sub-tree lookup.
                List<List<Long>> sonMemberIdDescarteGroups = CollectionBuildUtil.descartes(sonDimessionMemberIds);
                //表示已经清空了的父表数据
                Set<ReportData> dealClearParentReportData = new HashSet<>(10);
                tracer.addTag("Related operations of audit report - data collection takes time");
                for (List<Long> sonMemberIdDescarteGroup : sonMemberIdDescarteGroups) {
                    List<Object> members = new ArrayList<>(sonMemberIdDescarteGroup);
                    DimensionInfoBean sonDimssion = new DimensionInfoBean();
                    sonDimssion.setDimensionIdList(sonDimessionIds);
                    sonDimssion.setMemberIdList(members);

                    // The sub-tree node for this combination; only the ReportData entries in its
                    // data list are used.
                    TreeNode subTreeNode = subTree.find(sonDimssion);
                    List<ReportData> subReportDatas = null;
                    Optional<List<Object>> subDataListOp = Optional.ofNullable(subTreeNode.getDataList());
                    if (subDataListOp.isPresent())
                        subReportDatas = subTreeNode.getDataList().stream().filter(o -> o instanceof ReportData).map(o -> (ReportData) o).collect(Collectors.toList());
                    // Only the first sub row supplies the dimension list used to find the parent;
                    // all sub rows at the node are summed later.
                    if (subReportDatas != null && EmptyUtil.isNoEmpty(subReportDatas)) {
                        ReportData subReportData = subReportDatas.get(0);
                        if (subReportData == null) {
                            continue;
                        }
                        List<TemplateDim> currDimList = subReportData.getDimList();
                        List<Object> currDimValList = subReportData.getDimValList();
                        // 若当前数据不包含期间维度，跳过
                        boolean hasPeriod = currDimList.stream().anyMatch(item -> item.getDimType() == DimensionType.PERIOD);
                        // Rows without a period dimension cannot be placed on a parent period and
                        // are ignored.
                        if (!hasPeriod) {
                            continue;
                        }
                        List<TemplateDim> currMainDimList = new ArrayList<>(5);
                        List<Object> currMainDimValList = new ArrayList<>(5);
                        // Keeps the sub row's dimensions that also exist in the parent template,
                        // dropping DETAILDIM, with their values in the same order; these form the
                        // parent lookup key.
                        for (int i = 0; i < currDimList.size(); i++) {
                            TemplateDim templateDim = currDimList.get(i);
                            List<TemplateDim> allTemplateDim = parentTemplate.getAllTemplateDim();
                            if (allTemplateDim.stream().anyMatch(item -> item.getDimensionId().equals(templateDim.getDimensionId())) && (DimensionType.DETAILDIM != templateDim.getDimType())) {
                                currMainDimList.add(templateDim);
                                currMainDimValList.add(currDimValList.get(i));
                            }
                        }

                        List<Long> currDimIdList = currMainDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());

                        DimensionInfoBean parentDimssion = new DimensionInfoBean();
                        parentDimssion.setDimensionIdList(currDimIdList);
                        parentDimssion.setMemberIdList(currMainDimValList);

                        TreeNode parentTreeNode = parentTree.find(parentDimssion);

                        // A null parent node stops the whole roll-up with a business exception
                        // instead of skipping this combination.
                        if (parentTreeNode == null) {
                            throw new KDBizException(ResManager.loadKDString("未在维度树中找到对应维度组合的节点，请检查。", "ReportService_3", "tmc-fpm-business"));
                        }
                        ReportData parentReportData = null;
                        Optional<List<Object>> dataListOp = Optional.ofNullable(parentTreeNode.getDataList());
                        if (dataListOp.isPresent())
                            parentReportData = dataListOp.get().stream().filter(o -> o instanceof ReportData).map(o -> (ReportData) o).findFirst().orElseGet(() -> null);
                        // Add mode either creates the missing parent row or zeroes an existing one
                        // on first touch, then adds the sub amounts.
                        if (isAdd) {

                            //父表无对应数据，创建新数据
                            if (EmptyUtil.isEmpty(parentReportData)) {
                                // The period scope for a new row follows the parent report's
                                // period layout. By default it is the reporting period ids. When
                                // the parent has detail periods, it is the descendants of all
                                // periods if rolling contains detail; otherwise it is the first
                                // period's descendants plus the other rolling periods.
                                List<PeriodMember> periodMemberList = parentReport.getPeriodMemberList();
                                List<Long> periDimValList = periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
                                if (parentHasDetailPeriod) {
                                    if (Report.class.isInstance(parentReport) && ((Report) parentReport).isRollContainsDetail()) {
                                        periDimValList = periodMemberList.stream().map(
                                                DimMember::getAllChildMember).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
                                    } else {
                                        PeriodMember parentPeriodMember = periodMemberList.get(0);
                                        periDimValList = parentPeriodMember.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toList());
                                        periDimValList.addAll(periodMemberList.stream()
                                                .filter(periodMember -> periodMember != parentPeriodMember)
                                                .map(DimMember::getId)
                                                .collect(Collectors.toList()));
                                    }
                                }

                                List<TemplateDim> allTemplateDim = parentTemplate.getAllTemplateDim();

                                List<Long> allTemplateDimList = allTemplateDim.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
                                // A parent row is created only when the sub row supplies a value
                                // for every parent template dimension.
                                if (!currDimIdList.containsAll(allTemplateDimList)) {
                                    continue;
                                }
                                List<TemplateDim> parentCurrMainDimList = new ArrayList<>(5);
                                List<Object> parentCurrMainDimValList = new ArrayList<>(5);
                                boolean continueFlag = true;
                                // Values are taken in parent template dimension order, and each
                                // must lie in that dimension's member scope; the period is checked
                                // against periDimValList. Example: an org value outside the parent
                                // org scope stops creation, and no row is added.
                                for (TemplateDim templateDim : allTemplateDim) {
                                    continueFlag = true;
                                    Optional<TemplateDim> subTemplateDimOp = currMainDimList.stream().filter(dim -> dim.getDimensionId().equals(templateDim.getDimensionId())).findFirst();
                                    if (!subTemplateDimOp.isPresent()) {
                                        break;
                                    }
                                    int index = currMainDimList.indexOf(subTemplateDimOp.get());
                                    Object value = currMainDimValList.get(index);
                                    List<Long> memberScope = templateDim.getMemberScope();
                                    if (DimensionType.PERIOD == templateDim.getDimType()) {
                                        memberScope = periDimValList;
                                    }
                                    if (!memberScope.contains(value)) {
                                        continueFlag = false;
                                        break;
                                    }
                                    parentCurrMainDimList.add(subTemplateDimOp.get());
                                    parentCurrMainDimValList.add(value);
                                }

                                // The new row is now in the parent report's list and on the tree
                                // node, and it counts as touched, so it is not zeroed again.
                                if (continueFlag) {
                                    parentReportData = getNewReportData(parentReport, parentCurrMainDimList, parentCurrMainDimValList);
                                    parentTreeNode.addData(parentReportData);
                                    dealClearParentReportData.add(parentReportData);
                                }

                            } else {
                                // add returns true only on the first touch of this parent row
                                // within the current account setting, so earlier parent amounts
                                // are wiped once and the later sums start from zero.
                                if (dealClearParentReportData.add(parentReportData)) {
                                    if (parentReportData == null) {
                                        parentReportData = new ReportData();
                                    }
                                    parentReportData.setPlanAmt(BigDecimal.ZERO);
                                    parentReportData.setReportPlanAmt(BigDecimal.ZERO);
                                    parentReportData.setOriginalPlanAmt(BigDecimal.ZERO);
                                    parentReportData.setPlanReferenceAmt(BigDecimal.ZERO);
                                }
                            }
                            // Null when creation was refused above; nothing is summed then.
                            if (Objects.nonNull(parentReportData)) {
                                parentReportData.setMainTable(parentTemplate.isMainTable());
                                parentReportData.setAmountUnit(parentTemplate.getAmountUnit());

                                BigDecimal planAmt = parentReportData.getPlanAmt() == null ? BigDecimal.ZERO : parentReportData.getPlanAmt();
                                BigDecimal actReferenceAmt = parentReportData.getPlanReferenceAmt() == null ? BigDecimal.ZERO : parentReportData.getPlanReferenceAmt();
                                BigDecimal reportPlanAmt = parentReportData.getReportPlanAmt() == null ? BigDecimal.ZERO : parentReportData.getReportPlanAmt();
                                BigDecimal originalPlanAmt = parentReportData.getOriginalPlanAmt() == null ? BigDecimal.ZERO : parentReportData.getOriginalPlanAmt();


                                BigDecimal subActAmount = BigDecimal.ZERO;
                                BigDecimal subReferenceAmount = BigDecimal.ZERO;
                                BigDecimal subReportPlanAmt = BigDecimal.ZERO;
                                BigDecimal subOriginalPlanAmt = BigDecimal.ZERO;
                                // Sums all sub rows at the node. Example: with the parent just
                                // zeroed, sub rows of 30 and 20 give 50; a later combination that
                                // reaches the same parent row in this setting adds to that 50. A
                                // null amount on a sub row makes BigDecimal.add throw.
                                for (ReportData subReportDataItem : subReportDatas) {
                                    subActAmount = subActAmount.add(subReportDataItem.getPlanAmt());
                                    subReferenceAmount = subReferenceAmount.add(subReportDataItem.getPlanReferenceAmt());
                                    subReportPlanAmt = subReportPlanAmt.add(subReportDataItem.getReportPlanAmt());
                                    subOriginalPlanAmt = subOriginalPlanAmt.add(subReportDataItem.getOriginalPlanAmt());

                                }
                                planAmt = planAmt.add(subActAmount);
                                actReferenceAmt = actReferenceAmt.add(subReferenceAmount);
                                reportPlanAmt = reportPlanAmt.add(subReportPlanAmt);
                                originalPlanAmt = originalPlanAmt.add(subOriginalPlanAmt);

                                parentReportData.setPlanAmt(planAmt);
                                parentReportData.setPlanReferenceAmt(actReferenceAmt);
                                parentReportData.setReportPlanAmt(reportPlanAmt);
                                parentReportData.setOriginalPlanAmt(originalPlanAmt);

                                parentReportData.setDirty(Boolean.TRUE);
                            }

                        } else {
                            // Subtract mode resets the four amounts of an existing parent row to
                            // zero rather than taking the sub amounts away; no rows are created.
                            if (parentReportData != null && EmptyUtil.isNoEmpty(parentReportData)) {
                                parentReportData.setPlanAmt(BigDecimal.ZERO);
                                parentReportData.setReportPlanAmt(BigDecimal.ZERO);
                                parentReportData.setOriginalPlanAmt(BigDecimal.ZERO);
                                parentReportData.setPlanReferenceAmt(BigDecimal.ZERO);
                                parentReportData.setDirty(Boolean.TRUE);
                            }
                        }
                    }
                }
            }

            tracer.addTag("Related operations of approval report - recalculation of parent table formula items takes time");
            // Only initialised parent Reports get their formulas rebuilt; the call uses visit-all
            // mode, and its result is not used.
            if (parentReport instanceof Report && ((Report) parentReport).getInitFlag()) {
                calcFormulaData((Report) parentReport, system);
            }

            return FpmOperateResult.success();

        }
    }

    /**
     * Creates a parent row for a Report or a PlanChangeReport, appends it to the parent's data
     * list and returns it without an id. A PlanChangeReport gets a ReportChangeData linked to its
     * report id.
     */
    private ReportData getNewReportData(ReportDataSource parentReport, List<TemplateDim> parentCurrMainDimList, List<Object> parentCurrMainDimValList) {
        PlanChangeReport planChangeReport = parentReport instanceof PlanChangeReport ? (PlanChangeReport) parentReport : null;
        Report report = parentReport instanceof Report ? (Report) parentReport : null;
        // Any other ReportDataSource type is rejected with a business exception.
        if (Objects.isNull(planChangeReport) && Objects.isNull(report)) {
            throw new KDBizException("");
        }
        ReportData parentRD = Objects.nonNull(planChangeReport) ? new ReportChangeData() : new ReportData();
        parentReport.getReportDataList().add(parentRD);
        parentRD.setVersion(1);
        parentRD.setLinkedReportId(Objects.isNull(planChangeReport) ? report.getId() : planChangeReport.getReportId());
        parentRD.setDimList(parentCurrMainDimList);
        parentRD.setDimValList(parentCurrMainDimValList);
        // The first period member is taken as the row's reporting period; an empty period list
        // makes get(0) throw.
        parentRD.setReportPeriodId(parentReport.getPeriodMemberList().get(0).getId());
        parentRD.setAmountUnit(parentReport.getTemplate().getAmountUnit());
        return parentRD;
    }


    /**
     * 构建期间维度成员结构
     */
    private List<PeriodMember> buildPeriodMemberInfo(FundPlanSystem system, ReportTemplate reportTemplate, ReportPeriodType reportPeriodType, Long periodMemberId) {
        // Collects members of the report's period type below each period member returned for the
        // dimension and picks the start point. It keeps up to rollNum members (one when not
        // rolling) in start-date order and writes their ids into the template's period dimension
        // scope. Returns null when the template has no layout for the period dimension.
        if (reportPeriodType == null) {
            throw new KDBizException(ResManager.loadKDString("体系中未查询到编报类型。", "ReportService_4", "tmc-fpm-business"));
        }
        PeriodType periodType = reportPeriodType.getPeriodType();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> periodList = periodDim.getMemberList(PeriodMember.class);
        Date currentTime = new Date();
        // 查找对应的报表期间维度成员
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        // Month-week reporting also collects year-week members, so both kinds of week are
        // candidates.
        for (PeriodMember periodMember : periodList) {
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
            if (PeriodType.MONTH_WEEK == periodType) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodType.getReportPeriodId()));
            }
        }

        // 找到期间维度成员的起始日期
        Optional<PeriodMember> first = reportPeriodMemList.stream().filter(o -> o.getId().equals(periodMemberId)).findFirst();

        // 保留起始日期不早于指定期间（未指定时不早于当前时间）的有效成员，按起始日期正序
        reportPeriodMemList = reportPeriodMemList.stream().filter(o -> {
            // Without a member id (null or 0), enabled members starting at or after now are kept.
            // With an id, enabled members starting no earlier than that member are kept; an id not
            // among the candidates keeps nothing. Example: rollNum 3, members Jan to Jun and the
            // member id of Mar give Mar, Apr, May.
            if (periodMemberId == null || periodMemberId == 0) {
                // 起始日期早于当前时间的过滤掉
                if (!o.isEnable()) {
                    return false;
                }
                return currentTime.compareTo(o.getStartDate()) <= 0;
            } else {
                if (first.isPresent()) {
                    PeriodMember firstPeriod = first.get();
                    if (o.getStartDate().compareTo(firstPeriod.getStartDate()) >= 0 && o.isEnable()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        }).sorted(Comparator.comparing(PeriodMember::getStartDate))
                // 判断报表类型的滚动方式，是否滚动
                .limit(reportPeriodType.isRoll() ? reportPeriodType.getRollNum() : 1)
                .collect(Collectors.toList());

        // Returned before the template is touched, so an empty result leaves the period scope as
        // it was.
        if (CollectionUtils.isEmpty(reportPeriodMemList)) {
            // 待选期间维度成员为空 直接返回
            return reportPeriodMemList;
        }

        // 设置模板中期间维度的成员范围
        TemplateLayout.LayoutInfo periodLayoutInfo = reportTemplate.getTemplateLayoutInfoByDimId(periodDim.getId());
        // Preview generation treats this null as having no period members.
        if (periodLayoutInfo == null) {
            return null;
        }
        List<TemplateDim> templateDimList;
        // The period must sit on rows or columns; placing it on the page throws.
        if (periodLayoutInfo.getDimLocation() == DimLocation.ROW) {
            templateDimList = reportTemplate.getRowDimList();
        } else if (periodLayoutInfo.getDimLocation() == DimLocation.COL) {
            templateDimList = reportTemplate.getColDimList();
        } else {
            throw new KDBizException(ResManager.loadKDString("期间不能设置为页面维。", "ReportService_5", "tmc-fpm-business"));
        }

        TemplateDim periodTemplateDim = null;
        if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
            periodTemplateDim = templateDimList.stream().filter(item -> periodLayoutInfo.getDimensionId().equals(item.getDimensionId())).findFirst().get();
        } else {
            // For non-detail templates the layout level is one-based, so level 1 selects the first
            // dimension in the row or column list.
            periodTemplateDim = templateDimList.get(periodLayoutInfo.getLevel() - 1);
        }
        List<Long> periodMemberIdList = reportPeriodMemList.stream().map(DimMember::getId).collect(Collectors.toList());
        // Changes the cloned template so later empty-row generation, which reads member scopes,
        // sees exactly these periods.
        periodTemplateDim.setMemberScope(periodMemberIdList);
        return reportPeriodMemList;

    }

    /**
     * 构建对比期间
     */
    private PeriodMember buildReferencePeriodMemberInfo(FundPlanSystem system, ReportPeriodType reportPeriodType, PeriodMember reportPeriod) {
        // Finds the comparison period for the given reporting period among members of the
        // reference period type, or returns null when none qualifies.
        if (reportPeriodType == null) {
            throw new KDBizException(ResManager.loadKDString("体系中未查询到编报类型", "ReportService_6", "tmc-fpm-business"));
        }
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> periodList = periodDim.getMemberList(PeriodMember.class);
        PeriodType referenceType = reportPeriodType.getPeriodType();
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        // Month-week references also gather year-week members, as buildPeriodMemberInfo does.
        for (PeriodMember periodMember : periodList) {
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(referenceType, reportPeriodType.getReportPeriodId()));
            if (PeriodType.MONTH_WEEK == referenceType) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodType.getReportPeriodId()));
            }

        }

        PeriodType reportType = reportPeriod.getPeriodType();
        // Year-week reporting counts as month-week, so it compares equal to a month-week reference
        // type.
        if (reportType == PeriodType.YEAR_WEEK) {
            reportType = PeriodType.MONTH_WEEK;
        }

        // 若对比期间的参照期间与编报期间所属的期间类型相同，则参照期间取小于编报期间期间维度成员中起始日期最大且有效的期间维度成员
        if (reportType == referenceType) {
            // Same period type: the latest enabled member that starts strictly before the
            // reporting period. Example: reporting May with a monthly reference and Jan to Apr
            // enabled gives Apr.
            Optional<PeriodMember> first = reportPeriodMemList.stream().filter(o -> {
                if (o.getStartDate().compareTo(reportPeriod.getStartDate()) < 0 && o.isEnable()) {
                    return true;
                } else {
                    return false;
                }
            }).sorted(Comparator.comparing(PeriodMember::getStartDate).reversed()).limit(1).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
        } else {
            // 若对比期间的参照期间与编报期间所属的期间类型不同，则选取包含编报期间起始日期、与参照期间为同一种类型的有效期间。
            Optional<PeriodMember> first = reportPeriodMemList.stream().filter(o -> {
                // Different type: the latest-starting enabled member whose start and end both
                // bracket the reporting start, inclusive. Example: reporting week W inside month M
                // with a monthly reference gives M.
                if (o.getStartDate().compareTo(reportPeriod.getStartDate()) <= 0 && o.getEndDate().compareTo(reportPeriod.getStartDate()) >= 0 && o.isEnable()) {
                    return true;
                } else {
                    return false;
                }
            }).sorted(Comparator.comparing(PeriodMember::getStartDate).reversed()).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
        }

        return null;
    }

    /**
     * 构建组织维度成员
     */
    private List<OrgMember> buildOrgMemberInfo(FundPlanSystem system, ReportTemplate reportTemplate) {

        // The scope holds every member returned for the org dimension plus all their descendants;
        // the scope is written only when the org dimension is on the page.
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);

        List<OrgMember> orgMemberList = orgDim.getMemberList(OrgMember.class);

        // 添加成员及其所有下级成员
        List<OrgMember> reportOrgMemberList = new ArrayList<>(10);
        reportOrgMemberList.addAll(orgMemberList);
        // The cast assumes every descendant is an OrgMember.
        for (OrgMember orgMember : orgMemberList) {
            List<DimMember> allChildMember = orgMember.getAllChildMember();
            List<OrgMember> allOrgChildMember = allChildMember.stream().map(item -> (OrgMember) item).collect(Collectors.toList());
            reportOrgMemberList.addAll(allOrgChildMember);
        }
        List<TemplateDim> pageDimList = reportTemplate.getPageDimList();
        Optional<TemplateDim> first = pageDimList.stream().filter(item -> item.getDimensionId().equals(orgDim.getId())).findFirst();
        if (first.isPresent()) {
            TemplateDim orgTemplateDim = first.get();
            List<Long> periodMemberIdList = reportOrgMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
            orgTemplateDim.setMemberScope(periodMemberIdList);
        }
        return reportOrgMemberList;
    }

    /**
     * 构建汇总组织成员
     */
    private void buildSumOrgMemberInfo(FundPlanSystem system, ReportTemplate reportTemplate, ReportTemplate socTpl, Long sumOrgMemberId) {
        // Writes an org scope derived from the sum org into reportTemplate's org dimension, using
        // the scope type of socTpl's org dimension. Example: sum org A with children B and C gives
        // [A, B, C] for DIRECT_SUB_LEVEL and [A] for SUM_NODE_THIS_LEVEL.
        List<Long> memberScope = new ArrayList<>(16);
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        OrgMember sumOrgMember = orgDim.getDimMemberByDimId(OrgMember.class, sumOrgMemberId);
        // get() throws when socTpl has no org dimension; the same holds for reportTemplate below.
        TemplateDim orgTplDim = socTpl.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.ORG).findFirst().get();
        TemplateDimMemScopeType scopeType = orgTplDim.getScopeType();
        if (TemplateDimMemScopeType.DIRECT_SUB_LEVEL == scopeType) {
            List<DimMember> childrenS = sumOrgMember.getChildren();
            memberScope.add(sumOrgMember.getId());
            memberScope.addAll(childrenS.stream().map(DimMember::getId).collect(Collectors.toList()));
        } else if (TemplateDimMemScopeType.SUM_NODE_THIS_LEVEL == scopeType) {
            memberScope.add(sumOrgMember.getId());
        } else {
            // Any other scope type reuses socTpl's existing org scope.
            memberScope = orgTplDim.getMemberScope();
        }
        TemplateDim templateDim = reportTemplate.getAllTemplateDim()
                .stream()
                .filter(item -> item.getDimType() == DimensionType.ORG)
                .findFirst()
                .get();
        templateDim.setMemberScope(memberScope);
    }

    /**
     * 获取子科目坐标（科目汇总计算时采用）
     */
    private List<ReportData> seekCoordOfAcctChild(DimensionIndexTree indexTree, ReportData reportData, TemplateAccountSetting acctSetting, List<ReportData> reportDataList) {
        // Returns null for a setting without children, which the caller treats as no formula;
        // otherwise it returns one entry per child, any of which may be null.
        List<TemplateAccountSetting> childrenS = acctSetting.getChildren();
        if (childrenS == null || childrenS.size() == 0) return null;
        List<ReportData> coords = new ArrayList<>(childrenS.size());
        // 获取当前reportData的科目子科目的坐标
        for (TemplateAccountSetting childAcctSetting : childrenS) {
            Long childAcctMemId = childAcctSetting.getAccountMemId();
            ReportData childAcctReportData = findAcctReportData(indexTree, reportData, childAcctMemId, reportDataList);
            coords.add(childAcctReportData);
        }
        return coords;
    }

    /**
     * 依据给定的科目id和当前数据的坐标，构造新的坐标，返回给定科目的数据
     */
    private ReportData findAcctReportData(DimensionIndexTree indexTree, ReportData reportData, Long childAcctMemId, List<ReportData> reportDataList) {
        // Builds this row's coordinates with the subject replaced by childAcctMemId and looks up
        // that cell in the index tree, leaving detail dimensions out of the key. Example: values
        // [P1, S10, O3] with child subject 11 look up [P1, S11, O3].
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        List<Object> targetDimValList = new ArrayList<>(dimValList);
        // The row must have a subject dimension; get() throws when it has none.
        int accountIndex = dimList.indexOf(dimList.stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get());
        targetDimValList.remove(accountIndex);
        targetDimValList.add(accountIndex, childAcctMemId);
        List<Long> dimensionIdList = new ArrayList<>(dimList.size());
        List<Object> memberIdList = new ArrayList<>(dimList.size());
        int index = 0;
        // index follows dimList, so values stay aligned even when a detail dimension is skipped.
        for (TemplateDim templateDim : dimList) {
            if (templateDim.isDetailDim()) {
                index++;
                continue;
            }
            dimensionIdList.add(templateDim.getDimensionId());
            memberIdList.add(targetDimValList.get(index));
            index++;
        }
        DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
        dimensionInfoBean.setDimensionIdList(dimensionIdList);
        dimensionInfoBean.setMemberIdList(memberIdList);
        ReportData result = null;
        try {
            TreeNode treeNode = indexTree.find(dimensionInfoBean);

            if (treeNode != null) {
                List<Object> dataList = treeNode.getDataList();
                if (CollectionUtils.isNotEmpty(dataList)) {
                    // Only the first entry at the node is returned; the cast assumes it is a
                    // ReportData.
                    result = (ReportData) dataList.get(0);
                }
            } else {
                LOGGER.warn("ReportService findAcctReportData tree node is null, reportData:{},dimId:{},targetDimValList:{}", reportData.getId(), dimensionInfoBean.getDimensionIdList(), targetDimValList);
            }
        } catch (Exception e) {
            LOGGER.warn("reportData:{},dimId:{},targetDimValList:{}", reportData.getId(), dimensionInfoBean.getDimensionIdList(), targetDimValList, e);
            // On a lookup exception, falls back to a linear search for a row with the same number
            // of values that contains all target values, in any order. This search keeps the
            // detail-dimension values in the target.
            Optional<ReportData> first = reportDataList.stream().filter(item -> item.getDimValList().size() == targetDimValList.size() && new HashSet<>(item.getDimValList()).containsAll(targetDimValList)).findFirst();
            result = first.orElse(null);
        }
        return result;
    }

    /**
     * 找到上一期的数据
     *
     * @param beginEndPeriodMap 期末科目id到期初科目id的映射
     * @param previousPeriodMap 期间id到上一期间id的映射
     */
    private ReportData findLastPeriodReportData(DimensionIndexTree indexTree, ReportData reportData, List<ReportData> reportDataList, Map<Long, Long> beginEndPeriodMap, Map<Long, Long> previousPeriodMap) {
        // Works like findAcctReportData, but replaces both the subject (through beginEndPeriodMap)
        // and the period (through previousPeriodMap), and keys the lookup on all dimensions,
        // detail ones included.
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        List<Object> targetDimValList = new ArrayList<>(dimValList);
        // 修改科目为期初科目
        int accountIndex = dimList.indexOf(dimList.stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get());
        // The removed value is assumed to be a Long subject id.
        Long removeId = (Long) targetDimValList.remove(accountIndex);
        targetDimValList.add(accountIndex, beginEndPeriodMap.get(removeId));

        // 修改期间为上一期间
        int periodIndex = dimList.indexOf(dimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get());
        Long removePeriodId = (Long) targetDimValList.remove(periodIndex);
        // Returns null when the period is not in the report's period map or when its predecessor
        // entry counts as empty to EmptyUtil.
        if (!previousPeriodMap.containsKey(removePeriodId) || EmptyUtil.isEmpty(previousPeriodMap.get(removePeriodId))) {
            return null;
        }
        targetDimValList.add(periodIndex, previousPeriodMap.get(removePeriodId));


        DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
        dimensionInfoBean.setDimensionIdList(dimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList()));
        dimensionInfoBean.setMemberIdList(targetDimValList);
        ReportData result = null;
        try {
            TreeNode treeNode = indexTree.find(dimensionInfoBean);

            if (treeNode != null) {
                List<Object> dataList = treeNode.getDataList();
                if (CollectionUtils.isNotEmpty(dataList)) {
                    result = (ReportData) dataList.get(0);
                }
            } else {
                LOGGER.warn("ReportService findLastPeriodReportData tree node is null, reportData:{},dimId:{},targetDimValList:{}", reportData.getId(), dimensionInfoBean.getDimensionIdList(), targetDimValList);
            }
        } catch (Exception e) {
            LOGGER.warn("reportData:{},dimId:{},targetDimValList:{}", reportData.getId(), dimensionInfoBean.getDimensionIdList(), targetDimValList, e);
            Optional<ReportData> first = reportDataList.stream().filter(item -> item.getDimValList().size() == targetDimValList.size() && new HashSet<>(item.getDimValList()).containsAll(targetDimValList)).findFirst();
            result = first.orElse(null);
        }
        return result;
    }

    /**
     * Builds "row = child1 + child2 + ..." over row ids. Example: row 5 with children 11, null and
     * 13 gives 5 = 11 + 13; if every child is null, the operator deque stays empty.
     */
    private Formula getFormula(ReportData leftCalcVal, List<ReportData> dataValList) {
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(leftCalcVal.getId().toString());
        formula.setLeftVal(leftOperationVal);
        Deque<IFormulaOperator> operator = new LinkedList<>();
        for (ReportData reportCalcVal : dataValList) {
            if (reportCalcVal == null) {
                continue;
            }
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(reportCalcVal.getId().toString());
            operator.add(rightVal);
            FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
            operator.add(addSymbol);
        }
        // Each value is followed by a plus, so the trailing plus is dropped.
        if (CollectionUtils.isNotEmpty(operator)) {
            // 删除最后一个运算符
            operator.removeLast();
        }
        formula.setOperator(operator);
        return formula;
    }

    /**
     * Turns a formula string that already holds row ids into a Formula for this row. "SUM(" and
     * closing parentheses are stripped, the text is split on + and -, and values and operators are
     * interleaved in the operator deque.
     */
    private Formula getFormula(String excelFormula, ReportData leftCalcVal) {
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(leftCalcVal.getId().toString());
        formula.setLeftVal(leftOperationVal);
        Deque<IFormulaOperator> operator = new LinkedList<>();


        // SUM([371884411189172224]+[371884411189166080]+[371884411189164032]+[371884411189161984])
        excelFormula = excelFormula.replaceAll("SUM\\(", "");
        excelFormula = excelFormula.replaceAll("\\)", "");
        // excelFormula = [371884411189172224]+[371884411189166080]+[371884411189164032]+[371884411189161984]
        String regEx = "\\+|\\-";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(excelFormula);
        // 进行分割
        String[] excelPostArr = p.split(excelFormula);

        // 获得运算符+、-
        List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);
        // The matcher walks the same text as the split, so the n-th symbol found is the operator
        // between value n and value n+1.
        if (excelPostArr.length > 0) {
            for (int count = 0; count < excelPostArr.length; count++) {
                if (m.find()) {
                    symbolArr.add(m.group());
                }
            }
        }
        // 获得数字或key
        for (int i = 0; i < excelPostArr.length; i++) {
            // Example: "11-12+13" gives values 11, 12 and 13 and symbols - and +, so the deque
            // holds 11 - 12 + 13. A value still in [digits] form is skipped, together with the
            // symbol that follows it.
            String excelPost = excelPostArr[i];
            // 验证内容是否有效
            if (excelPost.matches("^(\\[)[0-9]+(\\])$")) {
                LOGGER.warn("ReportService getFormula warn, 当前公式科目ID未替换为有效数据，科目ID:{}", excelPost);
                continue;
            }
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);
            operator.add(rightVal);

            // The last value has no following symbol, since there is one symbol fewer than there
            // are values.
            if (i < symbolArr.size()) {
                FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                operator.add(addSymbol);
            }

        }
        formula.setOperator(operator);
        return formula;
    }

    /**
     * 将普通数学公式的科目转换为excel函数形式到表中的id再到数据的id
     */
    private String convertToExcelFunc(DimensionIndexTree indexTree, String formula, ReportData reportData, List<ReportData> reportDataList) {
        // Replaces each [subjectId] item with the id of the row that has that subject at this
        // row's other coordinates. Parentheses are removed only for splitting. Example:
        // "[501]+[502]" with rows 9001 and 9002 becomes "9001+9002".
        String[] formulaItemArr = formula.replaceAll("\\(", "").replaceAll("\\)", "").split("[\\+|\\-]");
        for (String formulaItem : formulaItemArr) {
            if (formulaItem.matches("^(\\[)[0-9]+(\\])$")) {
                Long subjectId = Long.valueOf(formulaItem.replace("[", "").replace("]",""));
                ReportData findReportData = findAcctReportData(indexTree, reportData, subjectId, reportDataList);
                // 找不到子科目数据
                if (Objects.isNull(findReportData) || Objects.isNull(findReportData.getId())) {
                    // A single missing row makes the whole formula empty, so no partial formula is
                    // recorded.
                    formula = "";
                    return formula;
                }
                // String.replace changes every occurrence of the item, so a subject used twice is
                // substituted in both places at once.
                formula = formula.replace(formulaItem, findReportData.getId().toString());
            }
        }
        return formula;
    }

    /**
     * Returns the subject's formula text. Callers pass only a subject that is in the map, so get
     * finds a setting there.
     */
    private String generateAcctFormula(Long acctId, Map<Long, TemplateAccountSetting> accountSettingMap) {
        String formula = "";
        if (acctId == null || accountSettingMap.size() == 0) return formula;
        formula = accountSettingMap.get(acctId).getFormula();
        return formula;
    }

    /**
     * Rolls detail-period data up to parent periods, then, for rolling report types, stamps each
     * row's version from ReportDataVersionProvider.
     */
    @Override
    public void reBuildReportData(Report report, FundPlanSystem system) {
        try (IFpmTraceSpan tracer = IFpmTracer.getInstance().createSpan(String.format("%s-%s", ReportService.class.getSimpleName(), "reBuildReportData"))) {
            tracer.addTag("sumToParentPeriod");
            // false is passed as isFinalState; the three-argument overload takes the flag from its
            // caller.
            report.sumToParentPeriod(system, false);
            ReportPeriodType reportPeriodType = report.getReportPeriodType();
            if (reportPeriodType.isRoll()) {
                tracer.addTag("Duration of rolling processing");
                handleReportVersion(report);
            }
        }
    }

    /**
     * Each row takes the version of the first of its dimension values that has an entry in the
     * version map; rows with no match keep their version. Example: values [P2, S10] with the map
     * {P2: 3} get version 3.
     */
    private void handleReportVersion(Report report) {
        ReportDataVersionParam dataVersionParam = new ReportDataVersionParam();
        dataVersionParam.setReport(report);
        IServiceDataProvider<ReportDataVersionParam, Map<Long, Integer>> dataProvider = new ReportDataVersionProvider();
        Map<Long, Integer> versionMap = dataProvider.getData(dataVersionParam);
        for (ReportData reportData : report.getReportDataList()) {
            List<Object> dimValList = reportData.getDimValList();
            for (Object dimVal : dimValList) {
                if (dimVal == null) {
                    continue;
                }
                Integer version = versionMap.get(dimVal);
                if (version != null) {
                    reportData.setVersion(version);
                    break;
                }
            }
        }
    }

    /**
     * Same steps as the two-argument overload, without trace spans, passing isFinalState through.
     */
    @Override
    public void reBuildReportData(Report report, FundPlanSystem system, boolean isFinalState) {
        report.sumToParentPeriod(system, isFinalState);
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        if (reportPeriodType.isRoll()) {
            ReportDataVersionParam dataVersionParam = new ReportDataVersionParam();
            dataVersionParam.setReport(report);
            IServiceDataProvider<ReportDataVersionParam, Map<Long, Integer>> dataProvider = new ReportDataVersionProvider();
            Map<Long, Integer> versionMap = dataProvider.getData(dataVersionParam);
            for (ReportData reportData : report.getReportDataList()) {
                List<Object> dimValList = reportData.getDimValList();
                for (Object dimVal : dimValList) {
                    if (dimVal == null) {
                        continue;
                    }
                    Integer version = versionMap.get(dimVal);
                    if (version != null) {
                        reportData.setVersion(version);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sums the four plan metric types (plan reference, plan, report plan, original plan) into the
     * parent. No prebuilt index is passed, so the summary loads the related parent rows itself.
     */
    @Override
    public void sumToParent(ReportDataSource parentReport, ReportDataSource report, FundPlanSystem system) {
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        List<MetricMember> needSumMetricMembers = metricDim.getAllDimMemberList().stream()
                .map(item -> (MetricMember) item)
                .filter(item -> item.getTemplateMetricType() == TemplateMetricType.PLANREFERENCEAMT
                        || item.getTemplateMetricType() == TemplateMetricType.PLANAMT
                        || item.getTemplateMetricType() == TemplateMetricType.REPORTPLANAMT
                        || item.getTemplateMetricType() == TemplateMetricType.ORIGINALPLANAMT
                )
                .collect(Collectors.toList());


        summarySubData2Main(parentReport, report, system, null, needSumMetricMembers);
    }


    /**
     * When the parent has data, indexes its non-auxiliary rows up front so summarySubData2Main
     * uses them instead of reloading. An empty list passes null, and the reload runs at the first
     * qualifying sub row.
     */
    @Override
    public void sumToParent(ReportDataSource parentReport, ReportDataSource report, FundPlanSystem system, List<MetricMember> needSumMetricMembers) {
        QueryIndexInfo<Long, ReportData> reportDataQueryIndexInfo = null;
        if (CollectionUtils.isNotEmpty(parentReport.getReportDataList())) {
            reportDataQueryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(parentReport.getReportDataList(), system, rd -> !rd.isAuxiliaryInfo());
        }
        summarySubData2Main(parentReport, report, system, reportDataQueryIndexInfo, needSumMetricMembers);
    }

    /**
     * Replaces the parent-period rows of a detail-period report with sums of their child-period
     * rows, reusing the old row ids. For rolling report types, it then stamps versions by counting
     * earlier reports.
     */
    @Override
    public void reBuildReportData(Report report) {
        List<ReportData> reportDataList = report.getReportDataList();
        PeriodType detailPeriodType = report.getReportPeriodType().getDetailPeriodType();
        boolean hasDetailPeriod = detailPeriodType != null;
        List<PeriodMember> periodMemberList = report.getPeriodMemberList();
        PeriodMember reportPeriod = periodMemberList.get(0);
        // Without rolling detail only the first period is rebuilt; this variable also limits the
        // version loop below.
        if (!report.isRollContainsDetail()) {
            periodMemberList = Collections.singletonList(reportPeriod);
        }
        // Every descendant of the chosen periods, keyed by id; toMap throws when a member appears
        // under two of them.
        Map<Long, DimMember> detailPeriodMap = periodMemberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity()));
        if (hasDetailPeriod) {
            List<ReportData> newReportList = new ArrayList<>();
            Map<String, Long> mainDataRDId = new HashMap<>(16);
            for (PeriodMember periodMember : periodMemberList) {
                List<TemplateDim> dimList = report.getTemplate().getAllTemplateDim();
                TemplateDim periodDim = dimList.stream().filter(dim -> dim.getDimType() == DimensionType.PERIOD).findFirst().get();
                List<Long> dimIdList = new ArrayList<>(1);
                dimIdList.add(periodDim.getDimensionId());
                List<Object> dimValList = new ArrayList<>(1);
                dimValList.add(periodMember.getId());
                // 获取所有的当前期间层级的数据
                List<ReportData> mainPeriodDataList = report.getReportDataByDimInfo(dimIdList, dimValList, reportDataList);
                // The JSON of a row's value list keys its old id, so a rebuilt row with equal
                // values in the same order reclaims that id.
                mainPeriodDataList.forEach(item -> mainDataRDId.put(JSON.toJSONString(item.getDimValList()), item.getId()));
                // 从当前数据删除
                reportDataList.removeAll(mainPeriodDataList);
            }
            // 将明细期间数据复制到上级期间
            reportDataList.forEach(item -> {
                // Each remaining row on a descendant period is deep-copied with its period value
                // changed to that member's parent id; rows on other periods are left as they are.
                List<TemplateDim> itemDimList = item.getDimList();
                Optional<TemplateDim> first = itemDimList.stream().filter(dim -> dim.getDimType() == DimensionType.PERIOD).findFirst();
                if (first.isPresent()) {
                    TemplateDim itemPeriodDim = first.get();
                    int itemPeriodIndex = itemDimList.indexOf(itemPeriodDim);
                    List<Object> itemDimValList = item.getDimValList();
                    Object itemPeriodId = itemDimValList.get(itemPeriodIndex);
                    DimMember dimMember = detailPeriodMap.get(itemPeriodId);
                    if (Objects.isNull(dimMember)) {
                        // 不在明细期间范围内，直接跳过
                        return;
                    }
                    Long parentId = dimMember.getParentId();

                    // The copy loses its id, so it never collides with the detail row it came
                    // from.
                    ReportData copiedData = FpmSerializeUtil.deserialize(FpmSerializeUtil.serialize(item), ReportData.class);
                    List<Object> newDimValList = copiedData.getDimValList();
                    // 新数据id需要重新生成
                    copiedData.setId(null);
                    newDimValList.remove(itemPeriodIndex);
                    newDimValList.add(itemPeriodIndex, parentId);
                    newReportList.add(copiedData);
                }
            });
            // Groups the copies by their values ordered by dimension id, so rows that list
            // dimensions in different orders still share a group; null values become empty
            // strings. Example key: "O3#P1#S10".
            Map<String, List<ReportData>> dimValMap = newReportList.stream().collect(Collectors.groupingBy(item -> {
                List<TemplateDim> itemDimList = item.getDimList();
                List<TemplateDim> sortedDimList = itemDimList.stream().sorted(Comparator.comparingLong(TemplateDim::getDimensionId)).collect(Collectors.toList());
                List<Object> itemDimValList = item.getDimValList();
                List<String> sortedValList = new ArrayList<>(itemDimValList.size());
                for (TemplateDim sortedDim : sortedDimList) {
                    int sortedIndex = itemDimList.indexOf(sortedDim);
                    Object val = itemDimValList.get(sortedIndex);
                    if (val == null) {
                        val = "";
                    }
                    sortedValList.add(val.toString());
                }
                return String.join("#", sortedValList);
            }));
            Iterator<Map.Entry<String, List<ReportData>>> iterator = dimValMap.entrySet().iterator();
            // 以上一级作为基点生成一份记录
            List<ReportData> finalNewDataList = new ArrayList<>(0);
            while (iterator.hasNext()) {
                Map.Entry<String, List<ReportData>> next = iterator.next();
                List<ReportData> currReportDataList = next.getValue();
                // 序列化复制对象，修改部分字段
                ReportData needCopeData = currReportDataList.get(0);
                // Null amounts are skipped in the sums. Example: child rows of 30 and 20 in one
                // group give 50 for the rebuilt parent row.
                BigDecimal planAmt = currReportDataList.stream().filter(item -> item.getPlanAmt() != null).map(ReportData::getPlanAmt).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal actAmt = currReportDataList.stream().filter(item -> item.getActAmt() != null).map(ReportData::getActAmt).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal lockAmt = currReportDataList.stream().filter(item -> item.getLockAmt() != null).map(ReportData::getLockAmt).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal originalPlanAmt = currReportDataList.stream().filter(item -> item.getOriginalPlanAmt() != null).map(ReportData::getOriginalPlanAmt).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal reportAmt = currReportDataList.stream().filter(item -> item.getReportPlanAmt() != null).map(ReportData::getReportPlanAmt).reduce(BigDecimal.ZERO, BigDecimal::add);

                ReportData reportData = FpmSerializeUtil.deserialize(FpmSerializeUtil.serialize(needCopeData), ReportData.class);
                // Null when no old parent row had the same values; such a row has no id after this
                // step.
                Long orgId = mainDataRDId.get(JSON.toJSONString(reportData.getDimValList()));
                reportData.setId(orgId);
                // Row and column positions are reset to 0 on each rebuilt row.
                reportData.setRow(0);
                reportData.setCol(0);
                reportData.setPlanAmt(planAmt);
                reportData.setLockAmt(lockAmt);
                reportData.setActAmt(actAmt);
                reportData.setOriginalPlanAmt(originalPlanAmt);
                reportData.setReportPlanAmt(reportAmt);
                finalNewDataList.add(reportData);
            }
            reportDataList.addAll(finalNewDataList);
        }

        // 滚动报表处理数据版本
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        if (reportPeriodType.isRoll()) {
            //先构造期间——版本的map
            Map<Long, Integer> versionMap = new HashMap<>();
            for (PeriodMember periodMember : periodMemberList) {
                // Counts existing reports with the same template copy and first company that
                // include this period and whose reporting period starts before this report's first
                // period; the version is that count plus one. Example: two earlier reports that
                // contain April give version 3 to April and its descendants.
                List<QFilter> qFilterList = new ArrayList<>(4);
                qFilterList.add(new QFilter("templatebak.templateid", "=", report.getTemplate().getCopyId()));
                qFilterList.add(new QFilter("reportorg.id", "=", report.getCompanyMemberList().get(0).getId()));
                qFilterList.add(new QFilter("periodlist.fbasedataid", "=", periodMember.getId()));
                qFilterList.add(new QFilter("reportperiod.startdate", "<", periodMemberList.get(0).getStartDate()));
                int count = TmcDataServiceHelper.count("fpm_report", qFilterList.toArray(new QFilter[0]));
                List<Long> periodIdList = periodMember.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toList());
                periodIdList.add(periodMember.getId());
                for (Long periodId : periodIdList) {
                    versionMap.put(periodId, count + 1);
                }
            }
            // Only rows whose period value is in the map get a version; each row's first period
            // dimension is the one read.
            for (int i = 0; i < reportDataList.size(); i++) {
                ReportData reportData = reportDataList.get(i);
                List<TemplateDim> dimList = reportData.getDimList();
                Optional<TemplateDim> periodDim = dimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst();
                if (periodDim.isPresent()) {
                    TemplateDim templateDim = periodDim.get();
                    int index = dimList.indexOf(templateDim);
                    List<Object> dimValList = reportData.getDimValList();
                    Object periodId = dimValList.get(index);
                    Integer version = versionMap.get(periodId);
                    if (version != null) {
                        reportData.setVersion(version);
                    }
                }
            }
        }

    }

    /**
     * Adds sub-report rows into matching main-report rows per metric type, creating missing main
     * rows. It then reruns the affected main formulas and marks the rows on the returned tree
     * nodes dirty. Both sources must be Report instances. Sub rows count only when their currency
     * is in the main template's currency scope and their subject lies under one of the main
     * report's detail-input subjects for this sub template.
     */
    private void summarySubData2Main(ReportDataSource parentReport, ReportDataSource subReport, FundPlanSystem system, QueryIndexInfo<Long, ReportData> reportDataQueryIndexInfo, List<MetricMember> needSumMetricMembers) {
        // An empty or null metric list means all base metric members.
        if (CollectionUtils.isEmpty(needSumMetricMembers)) {
            needSumMetricMembers = MetricValueUtils.listAllBaseMetricMember(system);
        }
        List<TemplateMetricType> templateMetricTypes = needSumMetricMembers.stream().map(MetricMember::getTemplateMetricType).collect(Collectors.toList());
        LOGGER.info("开始主子表汇总....");
        Report mainReport = (Report) parentReport;
        Report childReport = (Report) subReport;

        // 获取主表明细填报科目及其下级所有子科目
        Map<Long, Set<Long>> underAllSubjectOfMainReport = getChildReportUnderAllSubjectOfMainReport(mainReport.getTemplate(), childReport.getTemplate());
        LOGGER.info("主表明细填报科目及其下级所有子科目:{}", underAllSubjectOfMainReport);
        //需要汇总的科目
        Set<Long> needSummarySubjectIds = underAllSubjectOfMainReport.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

        // Lazy, because building the index reloads main rows from the database and clears their
        // amounts. It runs at most once: either when the first qualifying sub row is met or when
        // the sub table is an empty detail table.
        Supplier<QueryIndexInfo<Long, ReportData>> reportDataQueryIndexInfoSupplier =
                () -> getMainReportDataQueryIndexInfo(mainReport, childReport, system, needSummarySubjectIds);

        // The reload also zeroes the summed subjects in the reloaded main rows, so an empty detail
        // table leaves those amounts cleared.
        if (subReport.getTemplate().getTemplateType().isDetail() && EmptyUtil.isEmpty(subReport.getReportDataList())) {
            // 明细表没有数据的情况下 返回之前，重建主表索引Tree
            reportDataQueryIndexInfoSupplier.get();
            return;
        }
        boolean detail = subReport.getTemplate().getTemplateType().isDetail();
        List<ReportData> subReportDataList = subReport.getReportDataList();

        Map<Long, Set<Long>> summaryMap = new HashMap<>(subReportDataList.size());
        List<ReportData> summaryMainReportDataList = new ArrayList<>(subReportDataList.size());
        Set<Long> summaryMainReportDataIds = new HashSet<>(subReportDataList.size());

        // The main template's first currency dimension supplies the allowed currencies; get()
        // throws when the template has none.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Long subjectDimId = subjectDim.getId();
        // 主表模板的币别成员范围
        Set<Long> currencyMemberIds = new HashSet<>(mainReport.getTemplate().getAllTemplateDim().stream()
                .filter(td -> td.getDimType().isCurrencyDim())
                .findFirst().get().getMemberScope());
        boolean hasNewData = false;
        for (ReportData subReportData : subReportDataList) {
            if (subReportData.isAuxiliaryInfo()) {
                // 辅助金额单独处理
                continue;
            }
            Object currencyMemberId = subReportData.getDimValByDimType(DimensionType.CURRENCY, null);
            if (!currencyMemberIds.contains(currencyMemberId)) {
                continue;
            }
            Object subjectMemberId = subReportData.getDimValByDimensionId(subjectDimId);
            if (!needSummarySubjectIds.contains(subjectMemberId)) {
                // 非需要汇总的科目跳过
                continue;
            }
            // Built once, on first need; an index passed in is reused as is.
            reportDataQueryIndexInfo = Optional.ofNullable(reportDataQueryIndexInfo).orElseGet(reportDataQueryIndexInfoSupplier);
            if (reportDataQueryIndexInfo == null) {
                return;
            }
            // The lookup uses every dimension except the metric one.
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBeanByFilter(subReportData, td -> td.getDimType() != DimensionType.METRIC);
            ReportData mainReportData = reportDataQueryIndexInfo.findOne(dimensionInfoBean);
            boolean isFirstSum = EmptyUtil.isEmpty(mainReportData);
            mainReportData = createNewReportDataIfNeed(mainReportData, subReportData, mainReport);
            // Only rows on the detail-input subjects themselves are queued for the formula pass,
            // and each only once.
            if (underAllSubjectOfMainReport.containsKey((Long) subjectMemberId) && summaryMainReportDataIds.add(mainReportData.getId())) {
                summaryMainReportDataList.add(mainReportData);
            }

            if (isFirstSum) {
                hasNewData = true;
            }

            // A new main row from a summary sub table is taken as built from that sub row and gets
            // no further addition; detail sub tables still sum into it.
            if (isFirstSum && !detail) {
                continue;
            }

            // Example: two detail rows of 10 and 15 on the same main cell: the first clears the
            // main row and adds 10, the second adds 15, giving 25; a repeated sub id adds nothing.
            if (detail) {
                // 明细子表汇总需要先更新索引
                updateIndexIfNeed(mainReportData, reportDataQueryIndexInfo, isFirstSum);
                // 明细数据汇总存在重复汇总的问题，此处将记录一下汇总的数据id 避免重复计算
                doSumDetailReportData2Main(mainReportData, subReportData, summaryMap, templateMetricTypes);

            } else {
                setAmountIfChange(mainReportData, subReportData, templateMetricTypes);
            }
        }

        // New main rows were added only to the row list and the query index, not to the report's
        // index tree, so the tree is cleared.
        if (hasNewData) {
            //存在新增汇总数据,则需要重建索引
            LOGGER.info("主表创建了新数据，重建indexTree");
            mainReport.clearIndexTree();
        }

        if (EmptyUtil.isEmpty(summaryMainReportDataIds)) {
            return;
        }
        // Recomputes formulas starting from the tree nodes of the queued main rows; every row on a
        // returned node is marked dirty below.
        ReportTreeNodeFormulaManager formulaManager = mainReport.getFormulaManager(system, hasNewData);
        List<TreeNode> treeNodeList = formulaManager.updateData(mainReport.getTreeNodeList(summaryMainReportDataList));
        if (EmptyUtil.isEmpty(treeNodeList)) {
            return;
        }
        //数据发生变化,需设置脏标记
        treeNodeList.stream().map(TreeNode::getDataList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(ReportData.class::cast)
                .forEach(rd -> rd.setDirty(true));
        LOGGER.info("主子表汇总结束。。。");

    }

    /**
     * 获取支持主子表汇总的主报表数据索引信息
     *
     * @param mainReport         主报表
     * @param subReport          子报表
     * @param system             体系
     * @param needSummarySubjectIds 需要汇总的科目id集合
     * @return 主报表主子表汇总的数据索引
     */
    private QueryIndexInfo<Long, ReportData> getMainReportDataQueryIndexInfo(Report mainReport, Report subReport, FundPlanSystem system, Set<Long> needSummarySubjectIds) {

        // 建立主表的索引
        mainReport.buildIndexTree(system);
        // 子表的所有数据
        List<ReportData> subReportDataList = subReport.getReportDataList().stream().filter(rd -> !rd.isAuxiliaryInfo()).collect(Collectors.toList());
        // Builds the main index tree first, then finds the affected subjects from the needed
        // subjects through the main report's formulas; only main rows on those subjects are
        // loaded.
        SubjectFindReportTreeNodeFormulaManager subjectManager = new SubjectFindReportTreeNodeFormulaManager(mainReport, system);
        // 获取受影响的科目id
        List<Long> effectSubjectId = subjectManager.findEffectData(needSummarySubjectIds);
        // 此处构建主表关联子表数据时使用的维度构建一个DimensionBean
        List<IDimensionMemberStrategy> dimensionMemberStrategyList = DimensionInfoHelper.getDimensionMemberStrategyList(mainReport);
        // The appended strategy returns the affected subject list for the subject dimension and
        // null for every other dimension.
        dimensionMemberStrategyList.add((dimension, templateDim) -> dimension.getDimType().isSubjectDim() ? new ArrayList<>(effectSubjectId) : null);
        List<DimensionInfoBean> effectDimBean = DimensionInfoHelper.getDimensionInfoBeanListFromTemplate(system, mainReport.getTemplate(), dimensionMemberStrategyList);
        // 此时查询主表中的相关的数据
        List<ReportData> reportDataList = getRelateReportData(effectDimBean, mainReport, system, needSummarySubjectIds);

        // When no related rows are found, an empty index sized for the sub rows is returned and
        // the main report's row list is left as it was.
        if (EmptyUtil.isEmpty(reportDataList)) {
            return QueryIndexInfo.buildEmptyIndexInfo(subReportDataList.size());
        }
        // Amounts on the summed subjects are cleared so the summing rebuilds them from zero; other
        // subjects keep their values.
        reportDataList.removeIf(ReportData::isAuxiliaryInfo);
        reportDataList.stream().filter(rd -> needSummarySubjectIds.contains(rd.getDimValByDimType(DimensionType.SUBJECTS)))
                .forEach(ReportData::clearAmt);
        // The loaded rows replace the main report's row list and are mounted, so all later steps
        // work on the reloaded rows.
        mainReport.setReportDataList(reportDataList);
        mainReport.mountReportData(reportDataList);
        return QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataList, system, rd -> !rd.isAuxiliaryInfo());
    }

    /**
     * 获取主报表的相关数据。只查询有关系的数据
     *
     * @param effectDimBeanList    受影响的维度数据
     * @param mainReport         主报表
     * @param system             体系
     * @param needSummarySubjectIds 需要汇总的科目id集合
     * @return 主表的相关数据
     */
    private List<ReportData> getRelateReportData(List<DimensionInfoBean> effectDimBeanList, Report mainReport, FundPlanSystem system,
                                                 Set<Long> needSummarySubjectIds) {
        // Merges the dimension beans into one value set per dimension, then queries the main
        // report's rows whose values fall in those sets. Example: beans (S1, O7) and (S2, O7) give
        // subject {S1, S2} and org {O7}.
        Map<Long, Dimension> dimMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        List<Dimension> tplDimIdList = new ArrayList<>(16);
        List<List<Object>> dimValList = new ArrayList<>(16);
        Map<Long, Set<Object>> dimValuesMap = new HashMap<>(16);
        for (DimensionInfoBean dimensionInfoBean : effectDimBeanList) {
            Map<Long, Object> dimValueMap = dimensionInfoBean.getDimValueMap();
            // The dimension order comes from the first bean, limited to dimensions the system
            // knows.
            if (tplDimIdList.isEmpty()) {
                tplDimIdList.addAll(dimensionInfoBean.getDimensionIdList().stream().map(dimMap::get).filter(Objects::nonNull).collect(Collectors.toList()));
            }

            for (Dimension dimension : tplDimIdList) {
                Set<Object> values = dimValuesMap.computeIfAbsent(dimension.getId(), k -> new HashSet<>(16));
                values.add(dimValueMap.get(dimension.getId()));
            }
        }


        ReportDataQueryService queryService = new ReportDataQueryService();
        ReportDataQueryObject queryObject = new ReportDataQueryObject();

        // With no beans, the query falls back to the subject dimension with the needed subjects.
        if (EmptyUtil.isEmpty(tplDimIdList)) {
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            tplDimIdList.add(subjectDim);
            Set<Object> objects = dimValuesMap.computeIfAbsent(subjectDim.getId(), k -> new HashSet<>(4));
            objects.addAll(needSummarySubjectIds);
        }
        queryObject.setDimIdList(tplDimIdList);
        Set<Long> allPeriodMemberIds = mainReport.getAllPeriodMemberIds();
        // The needed subjects and all report period ids are always added, so those rows are
        // queried even when no bean names them.
        for (Dimension dimension : tplDimIdList) {
            Set<Object> values = dimValuesMap.get(dimension.getId());
            if (dimension.getDimType() == DimensionType.SUBJECTS) {
                values.addAll(needSummarySubjectIds);
            }
            if (dimension.getDimType() == DimensionType.PERIOD) {
                values.addAll(allPeriodMemberIds);
            }
            dimValList.add(new ArrayList(values));
        }
        queryObject.setDimValList(dimValList);
        LOGGER.info("主子表汇总，主表关联数据维度查询条件：{},{}", tplDimIdList.stream().map(Dimension::getName).collect(Collectors.toList()), dimValList);
        // The query is limited to the main report's own id.
        queryObject.setReportIdS(Collections.singletonList(mainReport.getId()));
        queryObject.setNeedDimIfValueIsNotEmpty(true);
        List<ReportDataQueryResult> reportDataQueryResults = queryService.queryReportData(queryObject);
        return ReportHelper.convert(reportDataQueryResults);
    }

    /**
     * 将子表数据的金额累加到主表数据
     *
     * @param mainReportData     主表数据
     * @param subReportData      子表数据
     * @param metricTypeList     基本指标类型列表
     */
    private void setAmountIfChange(ReportData mainReportData, ReportData subReportData, List<TemplateMetricType> metricTypeList) {
        // Adds the sub row's generic value and each listed metric amount into the main row and
        // marks it dirty; metric types without a case here are ignored. Example: main plan 100
        // plus sub plan 40, with PLANAMT listed, gives 140.
        BigDecimal value = CommonUtils.getValueIfNull(mainReportData.getBigDecimalValue()).add(CommonUtils.getValueIfNull(subReportData.getBigDecimalValue()));
        mainReportData.setBigDecimalValueOrDefault(value);
        mainReportData.setDirty(Boolean.TRUE);
        for (TemplateMetricType metricType : metricTypeList) {
            switch (metricType) {
                case PLANAMT:
                    mainReportData.addPlanAmt(subReportData.getPlanAmt());
                    break;
                case LOCKAMT:
                    mainReportData.addLockAmt(subReportData.getLockAmt());
                    break;
                case ACTMAT:
                    mainReportData.addActAmt(subReportData.getActAmt());
                    break;
                case REPORTPLANAMT:
                    mainReportData.addReportPlanAmt(subReportData.getReportPlanAmt());
                    break;
                case ORIGINALPLANAMT:
                    mainReportData.addOriginalPlanAmt(subReportData.getOriginalPlanAmt());
                    break;
                case PLANREFERENCEAMT:
                    mainReportData.addPlanReferenceAmt(subReportData.getPlanReferenceAmt());
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Registers a newly created main row in the query index, so the next detail row with the same
     * coordinates finds it instead of creating another.
     */
    private void updateIndexIfNeed(ReportData mainReportData, QueryIndexInfo<Long, ReportData> reportDataQueryIndexInfo, boolean isFirstSum) {
        if (!isFirstSum) {
            return;
        }
        reportDataQueryIndexInfo.updateIndex(new WarpBean<>(mainReportData.getId(), DimensionInfoHelper.getDimensionInfoBean(mainReportData), mainReportData));
    }

    /**
     * summaryMap records, per main row id, which sub row ids have already been added during this
     * summary call. Sub rows with a null id are always added.
     */
    private void doSumDetailReportData2Main(ReportData mainReportData, ReportData subReportData, Map<Long, Set<Long>> summaryMap, List<TemplateMetricType> metricTypeLists) {
        Set<Long> subDataIds = summaryMap.computeIfAbsent(mainReportData.getId(), k -> new HashSet<>(8));
        if (EmptyUtil.isEmpty(subDataIds)) {
            // 首次汇总到该主表数据时，先清空金额，再将数据累加到主表
            mainReportData.clearAmt();
        }
        // 排除重复累加的数据
        if (Objects.isNull(subReportData.getId()) || subDataIds.add(subReportData.getId())) {
            // 改变现实金额
            setAmountIfChange(mainReportData, subReportData, metricTypeLists);
        }

    }

    /**
     * Returns the found row, or else a new main row copied from the sub row, given a fresh global
     * id and added to the main report's list.
     */
    private ReportData createNewReportDataIfNeed(ReportData mainReportData, ReportData subReportData, Report mainReport) {
        if (EmptyUtil.isNoEmpty(mainReportData)) {
            return mainReportData;
        }
        LOGGER.info("子表数据：{}在主表不存在对应维度组合的数据，创建一条汇总数据", subReportData.getId());
        mainReportData = new ReportData(subReportData);
        mainReportData.setReportId(mainReport.getId());
        mainReportData.setMainTable(true);
        mainReportData.setId(DB.genGlobalLongId());
        mainReportData.setDirty(true);
        mainReport.getReportDataList().add(mainReportData);
        return mainReportData;
    }

    /**
     * 获取主表中对应该子表的明细填报科目及其下级科目
     *
     * @param mainTemplate  主报表模板
     * @param childTemplate 子报表模板
     * @return key为主表明细填报科目，value为该科目及其在子表中所有下级科目的id
     */
    private Map<Long, Set<Long>> getChildReportUnderAllSubjectOfMainReport(ReportTemplate mainTemplate, ReportTemplate childTemplate) {
        // Keys are the main subjects filled in through this child template; each set starts with
        // its key subject.
        List<TemplateAccountSetting> mainSubjectSettingList = mainTemplate.getAccountSettings();
        long childTemplateId = childTemplate.getId();
        Map<Long, Set<Long>> detailSubjectDownLevelSubjectIdMap = new HashMap<>(8);
        // 获取主表填报的明细科目
        for (TemplateAccountSetting mainSubjectSetting : mainSubjectSettingList) {
            ReportInputType inputType = mainSubjectSetting.getInputType();
            if (inputType != ReportInputType.DETAIL_INPUT) {
                continue;
            }
            Long detailTemplateId = mainSubjectSetting.getChildTemplateId();
            if (!Objects.equals(detailTemplateId, childTemplateId)) {
                continue;
            }
            Set<Long> detailInputSubjectIds = detailSubjectDownLevelSubjectIdMap.computeIfAbsent(mainSubjectSetting.getAccountMemId(), k -> new HashSet<>(16));
            detailInputSubjectIds.add(mainSubjectSetting.getAccountMemId());
        }
        TemplateType templateType = childTemplate.getTemplateType();
        if (templateType == TemplateType.DETAIL) {
            // 明细填报时候只需要主表的明细科目设置即可
            return detailSubjectDownLevelSubjectIdMap;
        }
        // 子表是汇总填报下，寻找主表下明细填报科目的所有下级科目设置
        List<TemplateAccountSetting> accountSettings = childTemplate.getAccountSettings();
        // For a summary child, each child-template setting on a key subject adds all of its
        // descendant subjects. Example: key 100, whose child setting has child 101, which in turn
        // has 102, gives 100 -> {100, 101, 102}.
        for (TemplateAccountSetting accountSetting : accountSettings) {
            Long subjectMemberId = accountSetting.getAccountMemId();
            if (!detailSubjectDownLevelSubjectIdMap.containsKey(subjectMemberId)) {
                continue;
            }
            Set<Long> detailInputSubjectIds = detailSubjectDownLevelSubjectIdMap.get(subjectMemberId);
            addDownLevelChildSubjectIds(detailInputSubjectIds, accountSetting);
        }
        return detailSubjectDownLevelSubjectIdMap;
    }

    /**
     * Depth-first walk that adds each descendant's subject; it stops at an empty setting or at
     * null children.
     */
    private void addDownLevelChildSubjectIds(Set<Long> detailInputSubjectIds, TemplateAccountSetting accountSetting) {
        if (EmptyUtil.isEmpty(accountSetting)) {
            return;
        }
        List<TemplateAccountSetting> children = accountSetting.getChildren();
        if (Objects.isNull(children)) {
            return;
        }
        for (TemplateAccountSetting child : children) {
            detailInputSubjectIds.add(child.getAccountMemId());
            addDownLevelChildSubjectIds(detailInputSubjectIds, child);
        }

    }

    /**
     * Skips reports whose initFlag is set.
     */
    @Override
    public void genEmptyReportData(Report report, FundPlanSystem system) {
        genEmptyReportData(report, system, true);
    }

    /**
     * Creates a zero row for every combination of template member scopes that has no data yet,
     * then gives every id-less row in the report a new global id and marks it dirty. For main
     * tables, detail-input subjects are expanded by the extra visible main dimensions of their
     * sub-report. Detail templates are skipped.
     */
    @Override
    public void genEmptyReportData(Report report, FundPlanSystem system, boolean validateInitFlag) {
        if (report.getTemplate().getTemplateType().isDetail()) {
            return;
        }

        // With validateInitFlag false, rows are generated even for an initialised report.
        if (validateInitFlag && report.getInitFlag()) {
            return;
        }
        DimensionInfoBean findBean = new DimensionInfoBean();
        List<Long> dimensionIdList = new ArrayList<>(16);
        List<Object> memberIdList = new ArrayList<>(16);
        findBean.setDimensionIdList(dimensionIdList);
        findBean.setMemberIdList(memberIdList);
        List<List<Long>> dimMemList = new ArrayList<>(16);
        // Scopes are collected in template dimension order, and dimensionIdList follows the same
        // order, so each product entry lines up with its dimension.
        for (TemplateDim item : report.getTemplate().getAllTemplateDim()) {
            if (item.getDimType() == DimensionType.PERIOD) {
                // Example without rolling detail: periods [Apr, May], where Apr has days d1..d30,
                // give d1..d30 plus May. With rolling detail, the descendants of both periods are
                // used and no parent ids are added.
                if (report.getReportPeriodType().getDetailPeriodType() != null) {
                    List<PeriodMember> periodMemberList = report.getPeriodMemberList();
                    List<PeriodMember> memberList = periodMemberList;
                    List<Long> rollPeriodMembers = Collections.emptyList();
                    if (!report.isRollContainsDetail()) {
                        PeriodMember periodMember = periodMemberList.get(0);
                        memberList = Collections.singletonList(periodMember);
                        rollPeriodMembers = periodMemberList.subList(1, periodMemberList.size())
                                .stream().map(DimMember::getId).collect(Collectors.toList());
                    }
                    List<Long> memberScope = memberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
                    memberScope.addAll(rollPeriodMembers);
                    dimMemList.add(memberScope);
                } else {
                    dimMemList.add(item.getMemberScope());
                }
            } else {
                dimMemList.add(item.getMemberScope());
            }

            dimensionIdList.add(item.getDimensionId());
        }
        // Example: three dimensions with 2, 3 and 4 members give 24 combinations, each needing one
        // index lookup.
        List<List<Long>> descartes = CollectionBuildUtil.descartes(dimMemList);
        List<TemplateDim> allTemplateDim = new ArrayList<>(report.getTemplate().getAllTemplateDim());
        Map<Long, TemplateDim> templateDimMap = allTemplateDim.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        // 目标维度顺序，按照dimensionBean中的维度Id顺序，保证数据顺序
        List<TemplateDim> targetTplDimList = new ArrayList<>(allTemplateDim.size());
        // targetTplDimList follows findBean's dimension id order; duplicate dimension ids would
        // make toMap throw.
        for (Long dimId : findBean.getDimensionIdList()) {
            targetTplDimList.add(templateDimMap.remove(dimId));
        }
        List<ReportData> newReportDataList = new ArrayList<>(1024);
        //主表时需要收集明细录入科目数据
        Map<Long, Report> detailInputSubject2SubReportMap = this.loadDetailInputSubject2SubReportMap(report);
        DimensionIndexTree indexTree = report.getIndexTree(system);
        // Rows that already lack an id are counted, so the batch below covers them as well as the
        // new rows.
        long count = report.getReportDataList().stream().filter(data -> data.getId() == null).count();
        for (List<Long> memberIds : descartes) {
            // findBean is reused and changed on each pass, so the row builders copy its lists
            // instead of keeping references to them.
            memberIdList.clear();
            memberIdList.addAll(memberIds);
            TreeNode treeNode = indexTree.find(findBean);
            // A missing node creates nothing. An empty node gets fresh rows. A filled node may get
            // extended or additional rows for the sub-report's dimensions.
            if (treeNode != null && CollectionUtils.isEmpty(treeNode.getDataList())) {
                //创建空数据
                List<ReportData> emptyReportDataList = createFixedReportEmptyReportDataList(report, targetTplDimList, findBean, detailInputSubject2SubReportMap);
                emptyReportDataList.forEach(data -> {
                    treeNode.addData(data);
                    newReportDataList.add(data);
                });
            } else if (treeNode != null && isFillMainReportFullDimEmptyReportData(report, findBean, detailInputSubject2SubReportMap)) {
                //补充报表全维度空数据
                List<ReportData> currDimReportDataList = treeNode.getDataList().stream().map(o -> (ReportData) o).filter(rd -> !rd.isAuxiliaryInfo()).collect(Collectors.toList());
                List<ReportData> emptyReportDataList = fillMainReportFullDimReportDataList(report, currDimReportDataList, targetTplDimList, findBean, detailInputSubject2SubReportMap);
                emptyReportDataList.forEach(data -> {
                    treeNode.addData(data);
                    newReportDataList.add(data);
                });
            }
        }
        // New rows join the report list before ids are assigned, so the loop below reaches them.
        report.getReportDataList().addAll(newReportDataList);
        count += newReportDataList.size();
        Deque<Long> idQueue = new LinkedList<>();
        // One batch call provides every id. Example: 3 earlier id-less rows and 5 new ones request
        // 8 ids.
        if (count > 0L) {
            long[] idArr = DB.genGlobalLongIds((int) count);
            for (long id : idArr) {
                idQueue.offer(id);
            }
        }
        // Ids are handed out in list order; rows that already have an id are left unchanged.
        for (ReportData reportData : report.getReportDataList()) {
            if (reportData.getId() == null) {
                reportData.setId(idQueue.poll());
                // 空数据也需要落库
                reportData.setDirty(true);
            }
        }
    }

    /**
     * 加载主表明细填报科目对应的子报表,key为主表明细填报科目,value为该科目对应子模板的子报表
     */
    private Map<Long, Report> loadDetailInputSubject2SubReportMap(Report mainReport) {
        // Returns an empty map for non-main reports, when there are no detail-input settings, or
        // when the report has no sub-reports.
        if (mainReport == null || mainReport.getTemplate() == null || !mainReport.getTemplate().isMainTable()) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        // 获取主表填报的明细科目
        List<TemplateAccountSetting> accountSettings = mainReport.getTemplate().getAccountSettings();
        List<TemplateAccountSetting> detailInputAccountSettings = accountSettings.stream()
                .filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(detailInputAccountSettings)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        List<Long> subReportIds = iReportRepository.querySubReportId(mainReport.getId());
        if (EmptyUtil.isEmpty(subReportIds)) {
            return Maps.newHashMapWithExpectedSize(0);
        }

        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        reportNeedPropDTO.setNeedTemplate(true);
        // 获取主表填报明细科目对应的子报表
        List<Report> subReportList = iReportRepository.loadSimpleReport(new HashSet<>(subReportIds), reportNeedPropDTO);
        // Sub-reports keyed by their template id; the first one wins when several share a
        // template.
        Map<Long, Report> subReportMap = subReportList.stream()
                .collect(Collectors.toMap(key -> key.getTemplate().getId(), Function.identity(), (k1, k2) -> k1));

        // Settings whose child template has no loaded sub-report are left out, and
        // duplicate subjects make toMap throw.
        return detailInputAccountSettings.stream()
                .filter(val -> subReportMap.containsKey(val.getChildTemplateId()))
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, val -> subReportMap.get(val.getChildTemplateId())));
    }


    /**
     * 是否需要填充主表全维度空数据
     * 以下情况不填充：
     * 1. 当前表不是主表
     * 2. 不存在明细填报科目对应的子报表
     * 3. 当前维度组合不含明细填报科目
     * 4. 子报表没有当前维度组合之外的可见主维度
     */
    private boolean isFillMainReportFullDimEmptyReportData(Report report, DimensionInfoBean targetDimInfoBean, Map<Long, Report> detailInputSubject2SubReportMap) {
        boolean withoutFill = !report.getTemplate().isMainTable();
        withoutFill = withoutFill || detailInputSubject2SubReportMap.isEmpty();
        withoutFill = withoutFill || targetDimInfoBean.getMemberIdList().stream().noneMatch(detailInputSubject2SubReportMap::containsKey);
        if (withoutFill) {
            return false;
        }

        // The first detail-input subject found picks the sub-report; only subjects with a loaded
        // sub-report are in the map.
        Report subReport = targetDimInfoBean.getMemberIdList().stream()
                .filter(detailInputSubject2SubReportMap::containsKey)
                .map(detailInputSubject2SubReportMap::get)
                .findAny().get();
        // findAny cannot come back empty here, because the checks above ensure that at least one
        // member id is a key of the map.
        ReportTemplate subReportTemplate = subReport.getTemplate();
        List<TemplateDim> subReportAllMainTemplateDimList = subReportTemplate.getAllTemplateDim().stream().filter(td -> td.isVisible() && td.getDimType().isMainDimensionType()).collect(Collectors.toList());
        Set<Long> targetMainDimIdSet = new HashSet<>(targetDimInfoBean.getDimensionIdList());
        // Example: combination dimensions [period, subject, org] and sub-template visible main
        // dimensions [subject, org, bank] leave [bank], so filling is needed.
        List<TemplateDim> diffTemplateDimList = subReportAllMainTemplateDimList.stream().filter(td -> !targetMainDimIdSet.contains(td.getDimensionId())).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(diffTemplateDimList)) {
            return false;
        }

        return true;
    }

    /**
     * 创建当前维度组合的空数据。
     * 主表中的明细填报科目，需要按子报表多出的可见主维度补全维度后创建多条空数据
     *
     * @param detailInputSubject2SubReportMap 详见 loadDetailInputSubject2SubReportMap 方法返回的数据
     */
    private List<ReportData> createFixedReportEmptyReportDataList(Report report, List<TemplateDim> targetTplDimList, DimensionInfoBean targetDimInfoBean, Map<Long, Report> detailInputSubject2SubReportMap) {
        // Returns one row for a plain combination. For a detail-input subject, returns one row per
        // member combination of the sub-report's extra visible main dimensions.
        boolean createSingleData = !report.getTemplate().isMainTable();
        //不是主表数据，或者主表当前全部维度信息非明细录入科目-组合，则直接创建数据
        createSingleData = createSingleData || detailInputSubject2SubReportMap.isEmpty();
        createSingleData = createSingleData || targetDimInfoBean.getMemberIdList().stream().noneMatch(detailInputSubject2SubReportMap::containsKey);
        if (createSingleData) {
            List<ReportData> emptyReportDataList = new ArrayList<>(1);
            ReportData reportData = buildEmptyReportData(report, new ArrayList<>(targetTplDimList), new ArrayList<>(targetDimInfoBean.getMemberIdList()));
            emptyReportDataList.add(reportData);
            return emptyReportDataList;
        }

        // Picks the sub-report the same way isFillMainReportFullDimEmptyReportData does.
        Report subReport = targetDimInfoBean.getMemberIdList().stream()
                .filter(detailInputSubject2SubReportMap::containsKey)
                .map(detailInputSubject2SubReportMap::get)
                .findAny().get();
        ReportTemplate subReportTemplate = subReport.getTemplate();
        List<TemplateDim> subReportAllMainTemplateDimList = subReportTemplate.getAllTemplateDim().stream().filter(td -> td.isVisible() && td.getDimType().isMainDimensionType()).collect(Collectors.toList());
        Set<Long> targetMainDimIdSet = new HashSet<>(targetDimInfoBean.getDimensionIdList());
        List<TemplateDim> diffTemplateDimList = subReportAllMainTemplateDimList.stream().filter(td -> !targetMainDimIdSet.contains(td.getDimensionId())).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(diffTemplateDimList)) {
            List<ReportData> emptyReportDataList = new ArrayList<>(1);
            ReportData reportData = buildEmptyReportData(report, new ArrayList<>(targetTplDimList), new ArrayList<>(targetDimInfoBean.getMemberIdList()));
            emptyReportDataList.add(reportData);
            return emptyReportDataList;
        }

        // Extra dimensions are appended after the target ones, and their values after the target
        // values, so the two lists stay aligned.
        List<List<Long>> diffDimMemList = new ArrayList<>(diffTemplateDimList.size());
        List<TemplateDim> targetFullTplDimList = new ArrayList<>(targetTplDimList);
        for (TemplateDim item : diffTemplateDimList) {
            diffDimMemList.add(item.getMemberScope());
            targetFullTplDimList.add(item);
        }
        // Example: an extra dimension with scope {b1, b2} gives two rows, with values [...target,
        // b1] and [...target, b2].
        List<List<Long>> descartes = CollectionBuildUtil.descartes(diffDimMemList);
        List<ReportData> emptyReportDataList = new ArrayList<>(descartes.size());
        for (List<Long> memberIds : descartes) {
            List<Object> targetFullDimValList = new ArrayList<>(targetDimInfoBean.getMemberIdList());
            targetFullDimValList.addAll(memberIds);
            ReportData reportData = buildEmptyReportData(report, new ArrayList<>(targetFullTplDimList), targetFullDimValList);
            emptyReportDataList.add(reportData);
        }

        return emptyReportDataList;
    }

    /**
     * 当前维度组合已有数据时，按子报表多出的可见主维度补全已有数据的维度，缺少的组合创建空数据
     */
    private List<ReportData> fillMainReportFullDimReportDataList(Report report, List<ReportData> currDimReportDataList, List<TemplateDim> targetTplDimList, DimensionInfoBean targetDimInfoBean, Map<Long, Report> detailInputSubject2SubReportMap) {
        // Selects the extra dimensions the same way createFixedReportEmptyReportDataList does; the
        // caller has already checked that some exist.
        Report subReport = targetDimInfoBean.getMemberIdList().stream()
                .filter(detailInputSubject2SubReportMap::containsKey)
                .map(detailInputSubject2SubReportMap::get)
                .findAny().get();
        ReportTemplate subReportTemplate = subReport.getTemplate();
        List<TemplateDim> subReportAllMainTemplateDimList = subReportTemplate.getAllTemplateDim().stream().filter(td -> td.isVisible() && td.getDimType().isMainDimensionType()).collect(Collectors.toList());
        Set<Long> targetMainDimIdSet = new HashSet<>(targetDimInfoBean.getDimensionIdList());
        List<TemplateDim> diffTemplateDimList = subReportAllMainTemplateDimList.stream().filter(td -> !targetMainDimIdSet.contains(td.getDimensionId())).collect(Collectors.toList());


        List<List<Long>> diffDimMemList = new ArrayList<>(diffTemplateDimList.size());
        List<TemplateDim> targetFullTplDimList = new ArrayList<>(targetTplDimList);
        for (TemplateDim item : diffTemplateDimList) {
            diffDimMemList.add(item.getMemberScope());
            targetFullTplDimList.add(item);
        }
        // One pass per member combination of the extra dimensions; each pass either skips, extends
        // one existing row or adds one new row.
        List<List<Long>> descartes = CollectionBuildUtil.descartes(diffDimMemList);
        List<ReportData> emptyReportDataList = new ArrayList<>(descartes.size());
        // 遍历多维组合的结果，已存在则跳过，可补全维度的已有数据则补全，否则创建新的数据
        for (List<Long> memberIds : descartes) {
            // 查找是否已经有了全维度信息的结果
            Optional<ReportData> existFullDimReportData = currDimReportDataList.stream().filter(rd -> memberIds.stream().allMatch(memberId -> rd.getDimValList().contains(memberId))).findAny();
            // A row that already contains all of this combination's extra values counts as
            // existing, whatever its other values are.
            if (existFullDimReportData.isPresent()) {
                continue;
            }
            // 此时验证已经有的其他维度相同的数据，添加新的维度信息
            Optional<ReportData> existNeedUpdateDimReportDataOpt = currDimReportDataList.stream().filter(rd -> {
                // Equal DimensionInfoBean hash codes are taken to mean a row with exactly the
                // target dimensions. That row is extended in place with the extra dimensions and
                // values and marked dirty.
                DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(rd);
                return dimensionInfoBean.hashCode() == targetDimInfoBean.hashCode();
            }).findAny();
            if (existNeedUpdateDimReportDataOpt.isPresent()) {
                ReportData needUpdateDimReportData = existNeedUpdateDimReportDataOpt.get();
                needUpdateDimReportData.getDimList().addAll(diffTemplateDimList);
                needUpdateDimReportData.getDimValList().addAll(memberIds);
                needUpdateDimReportData.setDirty(Boolean.TRUE);
                continue;
            }
            // Otherwise a new zero row with the target plus extra dimensions is returned, for the
            // caller to add to the node and the report.
            List<Object> targetFullDimValList = new ArrayList<>(targetDimInfoBean.getMemberIdList());
            targetFullDimValList.addAll(memberIds);
            ReportData reportData = buildEmptyReportData(report, new ArrayList<>(targetFullTplDimList), targetFullDimValList);
            emptyReportDataList.add(reportData);
        }

        return emptyReportDataList;
    }

    /**
     * A fresh zero row with version 1, marked dirty and linked to the report and its first period.
     * It has no id until genEmptyReportData assigns one.
     */
    private ReportData buildEmptyReportData(Report report, List<TemplateDim> dimList, List<Object> dimValList) {
        ReportData reportData = new ReportData();
        reportData.setVersion(1);
        reportData.setLinkedReportId(report.getId());
        reportData.setDimList(dimList);
        reportData.setDimValList(dimValList);
        reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
        reportData.setMainTable(report.getTemplate().isMainTable());
        reportData.setAmountUnit(report.getTemplate().getAmountUnit());
        reportData.setBigDecimalValueOrDefault(BigDecimal.ZERO);
        reportData.setPlanAmt(BigDecimal.ZERO);
        reportData.setActAmt(BigDecimal.ZERO);
        reportData.setLockAmt(BigDecimal.ZERO);
        reportData.setOffsetAmt(BigDecimal.ZERO);
        reportData.setReportPlanAmt(BigDecimal.ZERO);
        reportData.setOriginalPlanAmt(BigDecimal.ZERO);
        reportData.setDirty(Boolean.TRUE);
        return reportData;
    }
}
