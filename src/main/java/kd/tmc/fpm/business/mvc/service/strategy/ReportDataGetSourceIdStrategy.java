/*
 * Collects the upstream source-bill IDs behind a set of fund-plan report data cells. The
 * constructor copies the query context and, depending on template use and type, loads the plan
 * system and the summary parameter config that later steps read. getSourceIds then dispatches on
 * template use. Planning reports either look up the cells by ID, or query the current report and
 * its sub reports according to each subject's input type. Summary and analysis reports resolve the
 * lower organisations and their audited planning reports and query those. Apart from the direct ID
 * lookup, results are matched back to each input cell by its dimension values other than
 * organisation and subject, and the source IDs are merged without repeats.
 */
package kd.tmc.fpm.business.mvc.service.strategy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 *  根据报表数据，获取其上游单据ID
 */
public class ReportDataGetSourceIdStrategy {

    //----------通过上下文，提供相关数据----------------------------------------
    private TemplateUseType templateUseType;
    /**
     * Only assigned for planning use; for summary and analysis it keeps its default false and no
     * path reads it.
     */
    private boolean mainTable;
    private TemplateType templateType;
    /**
     * Input cells whose sources are wanted. Every query path reads the first element's dimension
     * list as the layout for all elements, so the list must be non-empty and all cells must share
     * one dimension order.
     */
    private List<ReportData> reportDataList;
    /**
     * Left null for a non-main detail planning template, whose path never touches it; every other
     * path dereferences it.
     */
    private FundPlanSystem fundPlanSystem;
    /**
     * Report the cells belong to; also the key for loading the summary parameter config.
     */
    private Long reportId;
    private Long reportOrgId;     // 汇总单位ID
    private Long reportPeriodId;  // 汇总期间ID

    //----------内部查询使用----------------------------------------------------
    private IReportRepository iReportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
    private IDimensionRepository iDimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private IReportDataQueryService iReportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
    private ISumPlanRepository iSumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    private ISummaryConfigService iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);
    /**
     * Set only for summary and analysis use, where it is mandatory; read when resolving the lower
     * organisations to pull data from.
     */
    private SumPlanParamConfig sumPlanParamConfig;


    /**
     * Must run before getSourceIds, because it decides which context exists: the plan system for
     * the paths that read it, and for summary or analysis the organisation, period and summary
     * parameter config.
     */
    public ReportDataGetSourceIdStrategy(SourceIdQueryParam queryParam) {
        this.templateUseType = queryParam.getTemplateUseType();
        this.templateType = queryParam.getTemplateType();
        this.reportDataList = queryParam.getReportDataList();
        this.reportId = queryParam.getReportId();
        if (queryParam.getTemplateUseType() == TemplateUseType.PLANING) {
            this.mainTable = queryParam.isMainTable();
        }
        // The plan system is loaded for every query path that reads it; only a non-main detail
        // planning template, which looks up report data IDs directly, does without it.
        if (this.templateType == TemplateType.FIXED || !(this.templateUseType == TemplateUseType.PLANING
                && !this.mainTable && Objects.nonNull(this.templateType) && this.templateType.isDetail())) {
            this.fundPlanSystem = iDimensionRepository.loadSystem(queryParam.getSystemId());
        }
        if (queryParam.getTemplateUseType() == TemplateUseType.ANALYSIS || queryParam.getTemplateUseType() == TemplateUseType.SUMMARY) {
            this.reportOrgId = queryParam.getReportOrgId();
            this.reportPeriodId = queryParam.getReportPeriodId();
        }

        if (queryParam.getTemplateUseType() == TemplateUseType.ANALYSIS ||
                queryParam.getTemplateUseType() == TemplateUseType.SUMMARY) {
            // A missing config fails construction here with the localized message, instead of
            // later as a null dereference during the organisation walk.
            this.sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(reportId);
            FpmAssertUtil.isNotNull(sumPlanParamConfig, ResManager.loadKDString("请先维护汇总参数配置。",
                    "AnalysisReportBizService_0", "tmc-fpm-business", new Object[0]));
        }
    }


    /**
     * 按模板用途（编制、汇总、分析）获取上游单据ID
     */
    public List<Long> getSourceIds() {
        List<Long> sourceIdList;
        // Switching on a null template use throws NullPointerException, so the context must carry
        // one; any use other than the three handled yields an empty list.
        switch (templateUseType) {
            case PLANING:
                sourceIdList = getSourceIdForReportPlan();
                break;
            case SUMMARY:
            case ANALYSIS:
                sourceIdList = getSourceIdForSumPlan();
                break;
            default:
                sourceIdList = new ArrayList<>(0);
                break;
        }
        return sourceIdList;
    }

    /**
     * Flattens every result's source list, skipping null lists, and drops repeats while keeping
     * first-seen order; e.g. lists [1,2] and [2,3] give [1,2,3].
     */
    private List<Long> getSourceIds(List<ReportDataQueryResult> leafReportDataList) {
        if (CollectionUtils.isEmpty(leafReportDataList)) {
            return new ArrayList<>(0);
        }
        List<Long> sourceIdList = leafReportDataList.stream().map(ReportDataQueryResult::getSourceIdList)
                .filter(Objects::nonNull).flatMap(Collection::stream).distinct().collect(Collectors.toList());
        return sourceIdList;
    }


    /**
     * 根据报表数据ID，在当前报表中精确查找报表数据
     */
    private List<ReportDataQueryResult> getReportDataByReportDataIds() {
        // The ID filter is paired with the current report ID as the only report scope.
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setIdList(reportDataList.stream().map(ReportData::getId).collect(Collectors.toList()));
        List<Long> reportIds = new ArrayList<>(1);
        reportIds.add(reportId);
        queryObject.setReportIdS(reportIds);
        return iReportDataQueryService.queryReportData(queryObject);
    }


    /**
     * 根据传递的报告ID列表、以及科目维度参数，查询报表数据
     *
     * @param reportIds 待查询的报告ID
     * @param subjectDimValSupplier 科目维度的成员范围，为空时使用报表数据中的科目成员
     */
    private List<ReportDataQueryResult> getReportDataForReportPlan(List<Long> reportIds,
                                                                   Supplier<List<Object>> subjectDimValSupplier) {
        List<Dimension> dimIdList = new ArrayList<>(10);
        List<List<Object>> dimValList = new ArrayList<>(10);
        // Only these seven dimension types become filters; any other main dimension, and any
        // dimension the cells do not carry, is left unconstrained.
        for (Dimension dimension : fundPlanSystem.getMainDimList()) {
            if (dimension.getDimType() != DimensionType.SUBJECTS
                    && dimension.getDimType() != DimensionType.PERIOD
                    && dimension.getDimType() != DimensionType.ORG
                    && dimension.getDimType() != DimensionType.CURRENCY
                    && dimension.getDimType() != DimensionType.COMPANY
                    && dimension.getDimType() != DimensionType.SETTLEMENT_TYPE
                    && dimension.getDimType() != DimensionType.CUSTOM) {
                continue;
            }
            // The index is found in the first cell only and reused for every cell, so all cells
            // must share that dimension order.
            OptionalInt dimIdxOpt = IntStream.range(0, reportDataList.get(0).getDimList().size())
                    .filter(i -> Objects.equals(reportDataList.get(0).getDimList().get(i).getDimensionId(), dimension.getId())).findAny();
            if (!dimIdxOpt.isPresent()) {
                continue;
            }
            // Distinct values across all cells; e.g. cells in periods P1, P1 and P2 give the scope
            // {P1, P2}.
            Set<Object> paramDimValList = reportDataList.stream().map(reportData -> reportData.getDimValList().get(dimIdxOpt.getAsInt())).collect(Collectors.toSet());
            List<Object> memberScopeList;
            // The supplier replaces the subject scope only; with a null supplier, subjects fall
            // back to the cells' own values like the other dimensions.
            if (Objects.nonNull(subjectDimValSupplier) && dimension.getDimType() == DimensionType.SUBJECTS) {
                memberScopeList = subjectDimValSupplier.get();
            } else {
                memberScopeList = new ArrayList<>(paramDimValList);
            }
            dimIdList.add(dimension);
            dimValList.add(memberScopeList);
        }
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setDimIdList(dimIdList);
        queryObject.setDimValList(dimValList);
        queryObject.setReportIdS(reportIds);
        return iReportDataQueryService.queryReportData(queryObject);
    }


    /**
     * 查询编制报表数据对应的上游单据：
     * 1.非主表的明细模板，直接按报表数据ID查询。
     * 2.否则按科目的输入方式区分：
     * - 2.1 明细输入的科目，查询子报表中对应数据的上游单据
     * - 2.2 手工输入的科目，查询当前报表中对应数据的上游单据
     */
    private List<Long> getSourceIdForReportPlan() {
        // Non-main detail templates take the direct ID lookup, which needs no plan system.
        if (!mainTable && Objects.nonNull(templateType) && templateType.isDetail()) {
            return getSourceIds(getReportDataByReportDataIds());
        }
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        reportNeedPropDTO.setNeedTemplate(true);
        Set<Long> reportIdSet = new HashSet<>(2, 1);
        reportIdSet.add(reportId);
        // The template must be loaded with the report because its account settings decide the
        // split below; the single report is taken as the first result.
        List<Report> simpleReportList = iReportRepository.loadSimpleReport(reportIdSet, reportNeedPropDTO);
        Report report = simpleReportList.get(0);
        // The plan system must have a subjects dimension and the cells must carry it, otherwise
        // get() and getAsInt() throw NoSuchElementException.
        Dimension subjectDimension = fundPlanSystem.getMainDimList().stream()
                .filter(dimension -> dimension.getDimType() == DimensionType.SUBJECTS).findAny().get();
        int subjectDimIdx = IntStream.range(0, reportDataList.get(0).getDimList().size())
                .filter(i -> Objects.equals(subjectDimension.getId(), reportDataList.get(0).getDimList().get(i).getDimensionId())).findAny().getAsInt();
        // Subject values are cast to Long, so the subjects dimension must hold Long member IDs.
        Set<Long> selectedSubjectMemberIds = reportDataList.stream().map(reportData -> reportData.getDimValList().get(subjectDimIdx))
                .map(o -> (Long) o).collect(Collectors.toSet());
        // Children are gathered in a separate list and added after the loop, because adding to
        // selectedSubjectMemberIds while iterating over it would break the iteration. Expansion
        // only happens when the report's init flag is set: e.g. selecting non-leaf A with children
        // B and C gives {A, B, C}; without the flag the scope stays {A}.
        List<Long> leafSubjectIdList = new ArrayList<>(0);
        selectedSubjectMemberIds.forEach(memberId ->
                subjectDimension.getAllDimMemberList().stream()
                        .filter(member -> Objects.equals(member.getId(), memberId))
                        .filter(member -> !member.isLeaf() && report.getInitFlag())
                        .map(DimMember::getAllChildMember)
                        .flatMap(Collection::stream)
                        .map(DimMember::getId)
                        .filter(id -> !selectedSubjectMemberIds.contains(id))
                        .forEach(leafSubjectIdList::add)
        );
        selectedSubjectMemberIds.addAll(leafSubjectIdList);
        // 参数中科目成员id中所有可明细输入的科目
        List<Long> detailInputSubjectMemberList = report.getTemplate().getAccountSettings().stream()
                .filter(setting -> setting.getInputType() == ReportInputType.DETAIL_INPUT)
                .map(TemplateAccountSetting::getAccountMemId)
                .filter(selectedSubjectMemberIds::contains)
                .collect(Collectors.toList());
        // Same filter for manual input; a selected subject whose setting has any other input type,
        // or that has no account setting, lands in neither list and contributes no sources.
        List<Long> manualInputSubjectMemberList = report.getTemplate().getAccountSettings().stream()
                .filter(setting -> setting.getInputType() == ReportInputType.MANUAL_INPUT)
                .map(TemplateAccountSetting::getAccountMemId)
                .filter(selectedSubjectMemberIds::contains)
                .collect(Collectors.toList());

        List<Long> reportIds = Collections.singletonList(reportId);
        Set<Long> sourceIdSet = new HashSet<>(16);

        // Detail-input subjects are searched in the sub reports of the current report, and
        // manual-input ones in the current report itself; e.g. with B as detail and C as manual, B
        // goes to the sub reports and C to this report, and both results merge into one set.
        if (CollectionUtils.isNotEmpty(detailInputSubjectMemberList)) {
            List<Long> subReportIds = iReportRepository.querySubReportId(reportIds);
            List<ReportDataQueryResult> subReportDataList = getReportDataForReportPlan(subReportIds, () -> new ArrayList<>(detailInputSubjectMemberList));
            sourceIdSet.addAll(findSourceIdsByPerReportDataDimCombination(subReportDataList));
        }
        if (CollectionUtils.isNotEmpty(manualInputSubjectMemberList)) {
            List<ReportDataQueryResult> mainReportDataList = getReportDataForReportPlan(reportIds, () -> new ArrayList<>(manualInputSubjectMemberList));
            sourceIdSet.addAll(findSourceIdsByPerReportDataDimCombination(mainReportDataList));
        }

        // The set removes repeats; the returned order follows the hash set, not the input.
        return new ArrayList<>(sourceIdSet);
    }

    /**
     * 按汇总或分析报表数据的维度范围，查询下级已审核编制报表的数据，
     * 并取其上游单据ID。
     */
    private List<Long> getSourceIdForSumPlan() {
        List<Dimension> dimIdList = new ArrayList<>(10);
        List<List<Object>> dimValList = new ArrayList<>(10);
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        for (Dimension dimension : fundPlanSystem.getMainDimList()) {
            // Same seven-type filter as the planning query; other main dimensions and dimensions
            // the cells lack stay unconstrained.
            if (dimension.getDimType() != DimensionType.SUBJECTS
                    && dimension.getDimType() != DimensionType.PERIOD
                    && dimension.getDimType() != DimensionType.ORG
                    && dimension.getDimType() != DimensionType.CURRENCY
                    && dimension.getDimType() != DimensionType.COMPANY
                    && dimension.getDimType() != DimensionType.SETTLEMENT_TYPE
                    && dimension.getDimType() != DimensionType.CUSTOM) {
                continue;
            }
            OptionalInt dimIdxOpt = IntStream.range(0, reportDataList.get(0).getDimList().size())
                    .filter(i -> Objects.equals(reportDataList.get(0).getDimList().get(i).getDimensionId(), dimension.getId())).findAny();
            if (!dimIdxOpt.isPresent()) {
                continue;
            }
            // Values are cast to Long here as well, so every filtered dimension must hold Long IDs
            // on this path.
            Set<Long> paramDimValSet = reportDataList.stream().map(reportData -> reportData.getDimValList().get(dimIdxOpt.getAsInt())).map(o -> (Long) o).collect(Collectors.toSet());
            List<Object> memberScopeList = new ArrayList<>(paramDimValSet);
            // Non-leaf subjects are widened with all their child members whatever the init flag
            // is; e.g. selecting A with children B and C scopes {A, B, C}.
            if (dimension.getDimType() == DimensionType.SUBJECTS) {
                dimension.getAllDimMemberList().stream()
                        .filter(member -> paramDimValSet.contains(member.getId()))
                        .filter(member -> !member.isLeaf())
                        .map(DimMember::getAllChildMember)
                        .flatMap(Collection::stream)
                        .map(DimMember::getId)
                        .forEach(memberScopeList::add);
            }
            // The organisation scope is replaced, not widened: the cells' summary organisations
            // give way to the lower organisations resolved below, which also decide which reports
            // are read.
            if (dimension.getDimType() == DimensionType.ORG) {
                List<Long> leafReportOrgList = getLeafReportOrgList4SumPlan(paramDimValSet);
                queryObject.setReportOrgIds(leafReportOrgList);
                memberScopeList = new ArrayList<>(leafReportOrgList);
            }

            dimIdList.add(dimension);
            dimValList.add(memberScopeList);
        }

        // 根据汇总或分析的维度参数信息，查询单据数据
        queryObject.setReportIdS(getLeafAuditedReportPlanIds4SumPlan(queryObject.getReportOrgIds()));
        if (EmptyUtil.isEmpty(queryObject.getReportIdS())) {
            return new ArrayList<>(0);
        }
        queryObject.setDimIdList(dimIdList);
        queryObject.setDimValList(dimValList);
        // Only planning reports of the summary period are read.
        queryObject.setReportPlanType(ReportPlanType.REPORTPLAN);
        queryObject.setReportPeriodId(reportPeriodId);
        List<ReportDataQueryResult> lowerLevelReportDataQueryResult = iReportDataQueryService.queryReportData(queryObject);

        return new ArrayList<>(findSourceIdsByPerReportDataDimCombination(lowerLevelReportDataQueryResult));
    }


    /**
     * Keys each query result by its non-virtual dimension values, then looks up the index for each
     * input cell with a key built from all of the cell's dimensions except organisation and
     * subject. Those two are left out because the results come from other organisations or sub
     * reports and from widened subjects, so their values differ from the cell's own.
     */
    private Set<Long> findSourceIdsByPerReportDataDimCombination(List<ReportDataQueryResult> queryResults) {
        List<WarpBean<String, ReportDataQueryResult>> warpBeanList = queryResults.stream().map(item -> {
            DimensionInfoBean dimensionInfoBean1 = DimensionInfoHelper.getDimensionInfoBean(item.getDimList(),
                    item.getDimValList(),
                    rd -> !rd.getDimType().isVirtualDim());
            // Each wrapper gets its own random UUID as key, together with the result's dimension
            // info.
            return new WarpBean<>(UUID.randomUUID().toString(), dimensionInfoBean1, item);
        }).collect(Collectors.toList());
        QueryIndexInfo<String, ReportDataQueryResult> queryIndexInfo = QueryIndexInfoMapGenerator
                .build(warpBeanList, fundPlanSystem, rd -> true);
        Long orgDimId = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG).getId();
        Long subjectDimId = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS).getId();
        // Excludes the organisation and subject dimensions from each cell's lookup key; both IDs
        // come from the plan system, which must define both dimensions.
        Predicate<TemplateDim> predicate = templateDim -> !templateDim.getDimensionId().equals(orgDimId)
                && !templateDim.getDimensionId().equals(subjectDimId);
        Set<Long> sourceIdSet = new HashSet<>(16);
        for (ReportData reportData : reportDataList) {
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData.getDimList(),
                    reportData.getDimValList(), predicate);
            List<ReportDataQueryResult> currDimCombinationQueryResults = queryIndexInfo.findList(dimensionInfoBean);
            // Null source lists are skipped; IDs reached through several cells are kept once
            // because they go into a set.
            currDimCombinationQueryResults.stream().map(ReportDataQueryResult::getSourceIdList).filter(Objects::nonNull).forEach(sourceIdSet::addAll);
        }
        return sourceIdSet;
    }


    /**
     * Resolves which lower organisations under the summary organisation feed this summary, by
     * walking the parameter config tree upward from each candidate.
     */
    private List<Long> getLeafReportOrgList4SumPlan(Set<Long> paramDimValSet) {
        // 1. 获取当前汇总组织在汇总参数配置下的所有下级配置
        List<SumPlanParamConfigInfo> allChildConfigInfoList = sumPlanParamConfig.getConfigInfoList().stream()
                .filter(item -> item.getOrgMemberId().equals(reportOrgId))
                .map(SumPlanParamConfigInfo::getAllChildren)
                .flatMap(Collection::stream).collect(Collectors.toList());
        // Duplicate organisation entries keep the first config.
        Map<Long, SumPlanParamConfigInfo> allChildConfigInfoMap = allChildConfigInfoList.stream()
                .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
        // 2. 获取下级汇总审核节点组织，并找出其中汇总单据已审核的组织
        Set<Long> allChildSumReportOrgSet = allChildConfigInfoList.stream().filter(SumPlanParamConfigInfo::isSumAuditNode).map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toSet());
        // Summary records are loaded for the summary period; only the audited ones count below.
        List<SumPlanRecord> allChildSumReportList = iSumPlanRepository.loadSumPlanRecord(allChildSumReportOrgSet, reportPeriodId);
        Set<Long> allChildAuditSumReportOrgSet = allChildSumReportList.stream()
                .filter(simpleSumPlanRecord -> BillStatus.AUDITED == simpleSumPlanRecord.getStatus())
                .map(SumPlanRecord::getReportOrg).collect(Collectors.toSet());
        // 3. 对参数范围内的非汇总审核节点组织逐级向上查找父组织：
        // - 直接到达当前汇总组织，则作为取数组织;
        // - 先遇到汇总审核节点，则仅当其汇总单据已审核时作为取数组织;
        List<Long> leafReportOrgList = new ArrayList<>(allChildConfigInfoList.size() - allChildSumReportOrgSet.size());
        for (SumPlanParamConfigInfo childConfigInfo : allChildConfigInfoList) {
            // A child stays a candidate if the cells include the summary organisation itself,
            // which admits every child, or this specific child.
            if (!paramDimValSet.contains(reportOrgId) && !paramDimValSet.contains(childConfigInfo.getOrgMemberId())) {
                continue;
            }
            // Audit nodes are never returned themselves; the organisations below them are reached
            // through the walk.
            if (childConfigInfo.isSumAuditNode()) {
                continue;
            }
            // The deque holds at most one parent at a time, so the walk is a plain upward chain.
            // Example with summary S: A directly under S is added; B under audit node N is added
            // only if N's summary is audited; C under non-audit D under S climbs to D, then to S,
            // and is added.
            Deque<Long> stack = new ArrayDeque<>(1);
            Long parentOrgId = childConfigInfo.getParentId();
            stack.push(parentOrgId);
            while (!stack.isEmpty()) {
                Long currParentOrgId = stack.pop();
                if (Objects.equals(reportOrgId, currParentOrgId)) {
                    leafReportOrgList.add(childConfigInfo.getOrgMemberId());
                    break;
                }
                if (allChildSumReportOrgSet.contains(currParentOrgId)) {
                    if (allChildAuditSumReportOrgSet.contains(currParentOrgId)) {
                        leafReportOrgList.add(childConfigInfo.getOrgMemberId());
                    }
                    break;
                }
                // A parent outside the child config map yields 0 as the next ID; the walk stops
                // when EmptyUtil judges the next ID empty, leaving the child out.
                Long nextParentOrgId = allChildConfigInfoMap.containsKey(currParentOrgId) ? allChildConfigInfoMap.get(currParentOrgId).getParentId().longValue()  : 0;
                if (EmptyUtil.isEmpty(nextParentOrgId)) {
                    break;
                }
                stack.push(nextParentOrgId);
            }
        }
        return leafReportOrgList;
    }


    /**
     * Finds the audited planning reports of the given organisations in this system and summary
     * period: every audited main report, plus each audited sub report whose main report is also
     * audited.
     */
    private List<Long> getLeafAuditedReportPlanIds4SumPlan(List<Long> leafReportOrgList) {
        // Dotted property paths, used both as selected fields and as keys when reading rows.
        String isMainTableProp = String.join(".", "templatebak", "ismaintable");
        String templateBakIdProp = String.join(".", "templatebak", "templateid");
        String reportOrgIdProp = String.join(".", "reportorg", "id");
        String parentTemplateIdProp = String.join(".", "parenttemplate", "id");
        String reportPeriodIdProp = String.join(".", "reportperiod", "id");
        List<String> props = Arrays.asList(reportOrgIdProp, reportPeriodIdProp, templateBakIdProp, parentTemplateIdProp, isMainTableProp, "id");
        QFilter qFilter = new QFilter("bodysys", "=", fundPlanSystem.getId())
                .and("reportperiod", "=", reportPeriodId)
                .and("reportorg", "in", leafReportOrgList)
                .and("reportplantype", "=", ReportPlanType.REPORTPLAN.getNumber())
                .and("billstatus", "=", BillState.AUDITED.getNumber());
        DynamicObjectCollection reportDyColl = QueryServiceHelper.query("fpm_report", String.join(",", props), qFilter.toArray());
        if (EmptyUtil.isEmpty(reportDyColl)) {
            return new ArrayList<>(0);
        }
        List<Long> auditReportPlanIds = new ArrayList<>(reportDyColl.size());
        Map<Long, DynamicObject> auditedMainReportMap = new HashMap<>(8);
        // Main reports come first in the result; their rows are mapped by ID so the second pass
        // can skip them and test sub reports against them.
        reportDyColl.stream().filter(reportDy -> reportDy.getBoolean(isMainTableProp))
                .forEach(reportDy -> {
                    // This local reportId shadows the field inside the lambda.
                    Long reportId = reportDy.getLong("id");
                    auditedMainReportMap.put(reportId, reportDy);
                    auditReportPlanIds.add(reportId);
                });

        for (DynamicObject reportDy : reportDyColl) {
            Long reportId = reportDy.getLong("id");
            if (auditedMainReportMap.containsKey(reportId)) {
                continue;
            }
            Long subReportOrgId = reportDy.getLong(reportOrgIdProp);
            Long parentTemplateId = reportDy.getLong(parentTemplateIdProp);
            Long subReportPeriodId = reportDy.getLong(reportPeriodIdProp);
            // A sub report belongs to an audited main report when both share organisation and
            // period and the sub report's parent template equals the main report's template-backup
            // template ID; e.g. a sub report for org O with parent template T is kept only if an
            // audited main report for O has template T.
            boolean existSubReportAssocAuditedMainTable = auditedMainReportMap.values().stream().anyMatch(mainReportDy -> {
                Long templateBakId = mainReportDy.getLong(templateBakIdProp);
                Long mainReportOrgId = mainReportDy.getLong(reportOrgIdProp);
                Long mainReportPeriodId = mainReportDy.getLong(reportPeriodIdProp);
                return Objects.equals(mainReportOrgId, subReportOrgId)
                        && Objects.equals(mainReportPeriodId, subReportPeriodId)
                        && Objects.equals(parentTemplateId, templateBakId);
            });
            if (existSubReportAssocAuditedMainTable) {
                auditReportPlanIds.add(reportId);
            }
        }
        return auditReportPlanIds;
    }
}
