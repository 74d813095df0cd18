/*
 * Builds an analysis report from a parent view's template and the query header. The system step
 * fills a missing org scope from the user's authorised orgs. The template step drops metric
 * dimensions from rows and columns, copies the header's member scopes onto each template
 * dimension, expands org or subject scopes to their sub-levels and moves the searched dimension
 * onto the last row level. The report step queries data through either a multi-dimensional (Shrek)
 * or a relational data service, keeps only the newest versions when required, rebuilds the index
 * tree and runs the shared rebuild. During rebuild a parent org's data can be replaced by its
 * children's total, and afterReBuild trims records and org scopes back to the header's orgs when
 * sub-levels were expanded for display.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.AnalyseReportQueryParam;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateShowConfig;
import kd.tmc.fpm.business.domain.service.InnerCancelProcessServiceImpl;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 联查分析表数据服务处理
 */
public class LinkSearchAnalyseReportDataBuildServiceImpl extends AbstractAnalysisReportDataBuildService {

    private Long virtualPeriodTypeId;

    // 是否需要去除按期间汇总的汇总数据
    private Boolean isForceRemoveSummaryOfPeriod = false;

    // 维度实例
    private Map<Long, Dimension> dimensionMap;

    // 维度成员实例
    protected Map<Object, DimMember> dimMemberMap;

    // 组织维度实例
    private Dimension orgDimension;

    /**
     * Set to true by handleDimBySearchType when a non-searched org dimension on a row or column
     * has its scope widened to all sub-levels; afterReBuild reads it to drop the extra sub-level
     * records again.
     */
    private Boolean orgNeedCleanSubLevelData = false;

    /**
     * All lookups used later are indexed once here from the shared system.
     */
    public LinkSearchAnalyseReportDataBuildServiceImpl(AnalyseReportQueryParam param) {
        super(param.getAnalysisHeader(), param.getSystem());
        this.summaryDimIdList = param.getSummaryDimIdList();
        // Keyed by dimension id over every dimension of the system; a repeated id makes
        // Collectors.toMap throw IllegalStateException.
        this.dimensionMap = system.getDimList()
                .stream()
                .collect(Collectors.toMap(Dimension::getId, Function.identity()));

        // Covers members of main dimensions only, keyed by member id; when two members share an id
        // the first one is kept.
        this.dimMemberMap = system.getMainDimList()
                .stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, o -> o, (a, b) -> a));
        // The system must contain a main org dimension, otherwise Optional.get throws
        // NoSuchElementException here.
        this.orgDimension = system.getMainDimList().stream()
                .filter(dimension -> dimension.getDimType().isOrgDim())
                .findFirst()
                .get();
    }

    @Override
    public void buildSystem() {
        createReportCurrency();
        // createReportCurrency runs first; handleHeader only changes the header when it carries no
        // org.
        handleHeader();
    }

    private void handleHeader() {
        // A header that already names orgs is left as chosen; the default scope below is built
        // only when the org list is null or empty.
        if(CollectionUtils.isEmpty(header.getOrg())){
            // Org ids the current user may see for the "fpm" app and the "fpm_synthesisquery"
            // entity; a HashSet is made so the membership test below is constant time.
            List<Long> orgIds = ModelHelper.getOrgAuthScopeWithCheckManager("fpm", "fpm_synthesisquery");
            Set<Long> orgSet = new HashSet<>(orgIds);
            // Keeps only enabled members of the org dimension whose ids are in the authorised set,
            // so disabled or foreign ids never reach the header.
            Set<Long> memberScope = this.orgDimension.getAllDimMemberList()
                    .stream()
                    .filter(DimMember::isEnable)
                    .map(DimMember::getId)
                    .filter(orgSet::contains)
                    .collect(Collectors.toSet());
            // Reduces the scope to its top members so each subtree is listed once. Example: scope
            // {A, B, C} where B is a child of A and C a child of B gives A for each of the three,
            // so the header receives [A].
            List<Long> parents = new ArrayList<>(memberScope.size());
            for (Long memberId : memberScope) {
                DimMember dimMember = this.dimMemberMap.get(memberId);
                Long topIdFormMemberScope = getTopIdFormMemberScope(memberScope, dimMember);
                // A list is used with a contains check so each top id is added once; order follows
                // the HashSet iteration.
                if(!parents.contains(topIdFormMemberScope)){
                    parents.add(topIdFormMemberScope);
                }
            }
            header.setOrg(parents);
        }
    }

    /**
     * Walks every ancestor up to the root and remembers the highest one that is in the scope; a
     * gap does not stop the walk. Example: A in scope, X (child of A) not in scope, Y (child of X)
     * in scope gives A for Y. A member with no ancestor in scope returns its own id.
     */
    private Long getTopIdFormMemberScope(Set<Long> memberScope, DimMember dimMember) {
        DimMember parent = dimMember.getParent();
        DimMember currentExist = dimMember;
        while (parent != null){
            if(memberScope.contains(parent.getId())){
                currentExist = parent;
            }
            parent = parent.getParent();
        }
        return currentExist.getId();
    }

    @Override
    public void buildTemplate() {
        // 创建一个模版类，模版类来源于分析表来源模板
        ReportTemplate parentViewTemplate = header.getParentViewTemplate();
        // Checks that the header supplies a parent view template before anything is read from it.
        FpmAssertUtil.isNotNull(parentViewTemplate, "parentViewTemplate is empty");
        // analysisTemplate refers to the object returned by the header, so the removals and
        // settings below act on it. Metric dimensions leave the row and column lists; the metric
        // scope is set later through getMetricTplDim in handleTemplateDim.
        analysisTemplate = parentViewTemplate;
        // 模板行列指标删除，不在内部显示
        analysisTemplate.getColDimList().removeIf(i -> i.getDimType().isMetric());
        analysisTemplate.getRowDimList().removeIf(i -> i.getDimType().isMetric());
        //金额单位保持与源单一致
        analysisTemplate.setAmountUnit(header.getAmountUnit());

        // 来源视图为执行表分析且不含明细编报类型时，汇总必显示
        AnalysisReportType parentAnalyseReportType = header.getParentAnalyseReportType();
        // A null parent report type counts as not an execute analysis.
        boolean parentViewIsExecute = Objects.nonNull(parentAnalyseReportType)
                && parentAnalyseReportType.isExecuteAnalysis();
        if (parentViewIsExecute && !header.isContainDetailReportType()) {
            // A fresh config replaces whatever config the template had, with only the summary flag
            // set; this happens only for an execute-analysis parent without a detail report type.
            TemplateShowConfig templateShowConfig = new TemplateShowConfig();
            templateShowConfig.setSummaryShow(true);
            analysisTemplate.setConfig(templateShowConfig);
        }

        // 处理模板维度的成员范围和位置
        handleTemplateDim();
    }

    /**
     * Collects period members of the system's report types and returns those the header selected,
     * ordered by long number. An empty report type list raises a KDBizException before any lookup.
     */
    @Override
    public List<PeriodMember> getPeriodMemberList() {
        if (CollectionUtils.isEmpty(system.getReportTypeList())) {
            throw new KDBizException(ResManager.loadKDString("体系中未查询到编报类型",
                    "SynthesisReportDataBuildServiceImpl_1", "tmc-fpm-business", new Object[0]));
        }
        Long reportTypeID = header.getReportTypeId();
        List<ReportPeriodType> reportTypeList = system.getReportTypeList();

        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> periodList = periodDim.getMemberList(PeriodMember.class);
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        // For every report type and every member returned by getMemberList of the period
        // dimension, picks the descendants of that period type and report period id; the same
        // member can be added more than once if several passes return it.
        for (ReportPeriodType reportPeriodType : reportTypeList) {
            PeriodType periodType = reportPeriodType.getPeriodType();
            //月周特殊处理，获取周期属于月周类型的所有月周，再获取月周中属于合周类型的所有月周
            //月周会被跨年的年周成员拿去做父级，需在月周所在年上在额外获取一次年周的成员
            for(PeriodMember periodMember : periodList){
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
                // For month-week report types the year-week members under the same report period
                // id are collected too, per the note above.
                if(PeriodType.MONTH_WEEK == periodType){
                    reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodType.getReportPeriodId()));
                }
            }
        }
        // Only ids listed in the header survive; sorting by long number keeps the period columns
        // in coding order.
        List<Long> periodId = header.getPeriodId();
        return reportPeriodMemList.stream()
                .filter(p -> periodId.contains(p.getId()))
                .sorted(Comparator.comparing(DimMember::getLongNumber))
                .collect(Collectors.toList());
    }

    private void handleTemplateDim() {
        // 处理范围 ---通过表头的范围给予到模版
        List<TemplateDim> allTemplateDim = analysisTemplate.getAllTemplateDim()
                .stream()
                .filter(i -> !i.isViDim())
                .collect(Collectors.toList());

        // 先获取每个位置的最高层级
        Map<DimLocation, Integer> dimLocationMaxLevelMap = allTemplateDim.stream()
                .collect(Collectors.groupingBy(TemplateDim::getLocation,
                        Collectors.mapping(TemplateDim::getLevel,
                                Collectors.reducing(0, (a, b) -> a.compareTo(b) > 0 ? a : b))));

        // The per-location maxima used by handleDimBySearchType are computed once before the loop,
        // with 0 as the floor. Example: row levels 1 and 2 give ROW max 2, so every dimension
        // moved to the row gets level 3 and rebuildLevel later spreads the ties. The loop runs
        // over a new list, so moving dimensions between page, row and column lists inside it does
        // not disturb the iteration.
        for (TemplateDim templateDim : allTemplateDim) {

            // Header scopes overwrite the template's scopes by dimension type; types not listed
            // here keep the scope they already had.
            switch (templateDim.getDimType()) {
                case CURRENCY:
                    templateDim.setMemberScope(header.getCurrency());
                    break;
                case PERIOD:
                    templateDim.setMemberScope(header.getPeriodId());
                    // isForceRemoveSummaryOfPeriod starts false, and nothing in this class's other
                    // methods sets it, so the period keeps its include-sum setting unless the flag
                    // was raised.
                    if(isForceRemoveSummaryOfPeriod){
                        templateDim.setIncludeSum(false);
                    }
                    break;
                case SUBJECTS:
                    templateDim.setMemberScope(header.getSubjects());
                    break;
                case SETTLEMENT_TYPE:
                    templateDim.setMemberScope(header.getSettlementMethod());
                    break;
                case COMPANY:
                    templateDim.setMemberScope(header.getCompany());
                    break;
                case ORG:
                    templateDim.setMemberScope(header.getOrg());
                    break;
                case CUSTOM:
                    // Custom dimensions are matched to the header's custom map by dimension
                    // number; an absent number gives an empty scope.
                    Dimension dimension = dimensionMap.get(templateDim.getDimensionId());
                    templateDim.setMemberScope(header.getCustomDimension()
                            .getOrDefault(dimension.getNumber(), Collections.emptyList()));
                    break;
            }

            // Runs after the header scope is assigned, so the sub-level expansion there replaces
            // the header scope for org and subject dimensions.
            handleDimBySearchType(templateDim, dimLocationMaxLevelMap);

            addAllMemberIfNeed(templateDim);

            // 按照期间维度排序
            if (templateDim.getDimType().isPeriodDim()) {
                // Rebuilds the period scope in the dimension's long-number order. Only ids that
                // belong to this period dimension survive, and each member appears once even if
                // the scope repeated it.
                Dimension periodDim = system.getMainDimensionByDimensionId(templateDim.getDimensionId());

                List<Long> sortedMember = periodDim.getAllDimMemberList()
                        .stream()
                        .filter(p -> templateDim.getMemberScope().contains(p.getId()))
                        .sorted(Comparator.comparing(DimMember::getLongNumber))
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
                templateDim.setMemberScope(sortedMember);
            }
        }

        // Levels are renumbered after dimensions were moved into the row list, where several may
        // share the same level.
        rebuildLevel(analysisTemplate.getRowDimList());
        rebuildLevel(analysisTemplate.getColDimList());


        //所有指标，后面父报做iamount通过inner指标来查询明细时，取到需要的指标是从模板中取的
        TemplateDim metricTplDim = analysisTemplate.getMetricTplDim();
        // The header's metric ids become the metric scope even though the metric dimensions were
        // taken out of the row and column lists.
        metricTplDim.setMemberScope((header.getMetricIds()));
    }

    /**
     * Renumbers the given dimensions into consecutive levels. The lowest level defaults to 0 for
     * an empty list. The sort is stable, so tied levels keep their list order. Example: levels [2,
     * 2, 4] give min 2, start 1, result 1, 2, 3; levels [0, 3] give start 0, result 0, 1.
     */
    private void rebuildLevel(List<TemplateDim> dimList) {
        //按原层级排序后重新编号，保证层级连续
        Integer minLevel = dimList
                .stream()
                .map(TemplateDim::getLevel)
                .min(Comparator.comparing(i -> i))
                .orElse(0);

        List<TemplateDim> sortDimList = dimList.stream()
                .sorted(Comparator.comparingInt(TemplateDim::getLevel))
                .collect(Collectors.toList());

        int level = Math.min(minLevel, 1);
        for (TemplateDim templateDim : sortDimList) {
            templateDim.setLevel(level);
            level++;
        }
    }

    private void handleDimBySearchType(TemplateDim templateDim, Map<DimLocation, Integer> dimLocationMaxLevelMap) {
        // The header's dimension type is compared with the dimension number, not with the
        // dimension type enum.
        String searchDimType = header.getDimType();
        DimensionType dimType = templateDim.getDimType();
        DimLocation location = templateDim.getLocation();

        // A template dimension whose id is missing from dimensionMap gets a null here.
        Dimension dimension = dimensionMap.get(templateDim.getDimensionId());
        // 如果当前选择的维度和选择的维度类型不同
        if (!StringUtils.equals(dimension.getNumber(), searchDimType)) {
            // 处理行
            if (location.inRow()) {
                // 行数据不需要汇总数据
                templateDim.setIncludeSum(false);
            }
            // 组织维度需要展开选中成员及其所有下级
            if (dimType.isOrgDim()) {
                // An org dimension on the page that is not the searched one gets its header orgs
                // plus all their descendants, without setting the clean-up flag.
                if (location.inPage()) {
                    this.updateMemberScopeAllSubLevelMember(header.getOrg(), dimension, templateDim);
                }
                // On a row or column the same expansion is shown, and the flag makes afterReBuild
                // later keep only records of the header's own orgs.
                if (location.inRow() || location.inCol()) {
                    this.updateMemberScopeAllSubLevelMember(header.getOrg(), dimension, templateDim);
                    // 标记需要清理下级数据
                    this.orgNeedCleanSubLevelData = true;
                }
            }
            return;
        }
        // 当前维度就是查询的维度
        List<Long> searchIdList = null;

        // searchIdList stays null for other types, but it is only used in the org or subject
        // branch below.
        if (dimType.isOrgDim()) {
            searchIdList = header.getOrg();
        } else if (dimType.isSubjectDim()) {
            searchIdList = header.getSubjects();
        }
        // 判断当前维度是否是组织或科目维度
        boolean orgOrSubject = dimType.isOrgDim() || dimType.isSubjectDim();
        // 如果是组织或科目需要处理，不然直接走后续流程
        if (orgOrSubject) {
            // 如果是行维度，那么直接下钻到底
            if (location.inRow()) {
                // A searched org or subject dimension already on the row keeps its position and
                // level; only its scope grows to the selected members and all their descendants.
                this.updateMemberScopeAllSubLevelMember(searchIdList, dimension, templateDim);
                return;
            }
            // 如果是页面，移到行的最后一层
            if (location.inPage()) {
                // A searched page dimension goes below the deepest existing row level, gets the
                // expanded scope, and is removed from the page list by dimension id before being
                // appended to the row list.
                Integer maxLevel = dimLocationMaxLevelMap.get(DimLocation.ROW);
                templateDim.setLocation(DimLocation.ROW);
                templateDim.setLevel(maxLevel + 1);
                this.updateMemberScopeAllSubLevelMember(searchIdList, dimension, templateDim);
                // 从页面移除
                analysisTemplate.getPageDimList().removeIf(i -> Objects.equals(i.getDimensionId(), templateDim.getDimensionId()));
                // 加入行
                analysisTemplate.getRowDimList().add(templateDim);
            }

            // 如果是列，移到行的最后一层
            if (location.inCol()) {
                // The column case mirrors the page case: the dimension moves to the last row level
                // and leaves the column list.
                Integer maxLevel = dimLocationMaxLevelMap.get(DimLocation.ROW);
                templateDim.setLocation(DimLocation.ROW);
                templateDim.setLevel(maxLevel + 1);
                this.updateMemberScopeAllSubLevelMember(searchIdList, dimension, templateDim);
                // 从列移除
                analysisTemplate.getColDimList().removeIf(i -> Objects.equals(i.getDimensionId(), templateDim.getDimensionId()));
                // 加入行
                analysisTemplate.getRowDimList().add(templateDim);
            }
            return;
        }

        // 币种不用汇总，用会计币啥的分析明显不合理
        if (dimType.isCurrencyDim()) {
            // For a searched non-org, non-subject dimension, currency never gets a sum row.
            templateDim.setIncludeSum(false);
        }

        // 不是行或列，那就是page
        if (!location.inRow() && !location.inCol()) {
            // A searched dimension on a row or column only gets the currency rule above. On the
            // page it moves to the last row level with a sum row switched on, except currency,
            // which stays off.
            if(location.inPage()){
                // 处理页面，将页面的维度全部下放到行
                Integer maxLevel = dimLocationMaxLevelMap.get(DimLocation.ROW);
                templateDim.setLocation(DimLocation.ROW);
                templateDim.setLevel(maxLevel + 1);

                templateDim.setIncludeSum(true);
                if (dimType.isCurrencyDim()) {
                    templateDim.setIncludeSum(false);
                }

                // 从页面移除
                analysisTemplate.getPageDimList().removeIf(i -> Objects.equals(i.getDimensionId(), templateDim.getDimensionId()));
                // 加入行
                analysisTemplate.getRowDimList().add(templateDim);
            }
            return;
        }
    }

    public void updateMemberScopeAllSubLevelMember(List<Long> searchIdList, Dimension dimension, TemplateDim templateDim) {
        // A null or empty selection leaves the template scope exactly as it was.
        if (EmptyUtil.isEmpty(searchIdList)) {
            return;
        }
        Set<Long> searchSet = new HashSet<>(searchIdList);

        List<DimMember> orgMemberList = dimension.getAllDimMemberList();

        // Selected members are taken in the dimension's order; selected ids not found in this
        // dimension are dropped.
        List<DimMember> orgMemList = orgMemberList.stream()
                .filter(item -> searchSet.contains(item.getId()))
                .collect(Collectors.toList());
        // Each selected member contributes the members returned by getAllChildMember; they are
        // appended after the selected ones.
        List<DimMember> allChildMemberList = orgMemList.stream()
                .map(DimMember::getAllChildMember)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        orgMemList.addAll(allChildMemberList);

        // distinct keeps the first occurrence, so if a selected member is also the child of
        // another selected member its id appears once. Example: selected [A, B] with B under A
        // gives [A, B, …] without a second B.
        List<Long> memberScope = orgMemList.stream().map(DimMember::getId).distinct().collect(Collectors.toList());
        templateDim.setMemberScope(memberScope);
    }

    @Override
    public void buildAnalysisReport() {
        logger.info("初始化分析表");
        // The report instance must exist before the query, because the data services and
        // processors receive analysisReport in their constructors.
        analysisReport = getAnalysisReportInstance();
        queryReportDataList();
        // The statistics dimension is set only when a main dimension's number equals the header's
        // dimension type; otherwise it stays unset.
        if (EmptyUtil.isNoEmpty(header.getDimType())) {
            Optional<Dimension> first = this.system.getMainDimList().stream().filter(dimension -> Objects.equals(dimension.getNumber(), header.getDimType())).findFirst();
            first.ifPresent(dimension -> analysisReport.setStatisticsDim(dimension.getId()));
        }
        logger.info("初始化汇率");
        // Exchange rates are initialised after the data query.
        initExchangeRate();
    }

    private void queryReportDataList() {
        // isFromMultiDim picks the multi-dimensional (Shrek) service, otherwise the relational
        // one; both receive the same system, report and queried dimension ids.
        AbstractAnalysisReportDataService analysisReportDataService = isFromMultiDim()
                ? new ShrekAnalysisReportDataService(system, analysisReport, queryAllDimensionIds)
                : new ReportSearchRelationAnalysisReportDataService(system, analysisReport, queryAllDimensionIds);
        // Period and common member strategies, the InnerCancelProcessServiceImpl virtual-member
        // processor and the synthesis condition processor are registered on either service.
        analysisReportDataService
                .dynamicCalculate()
                .addDimensionMemberStrategy(new AnalysisPeriodMemberStrategy(analysisReport))
                .addDimensionMemberStrategy(new CommonDimMemberStrategy())
                .addVirtualDimMemberProcessService(new InnerCancelProcessServiceImpl(header, analysisReport, system))
                .addQueryConditionProcessor(getProcessor());

        if(isFromMultiDim()){
            // The Shrek path gets a second, link-search specific condition processor after the
            // synthesis one.
            analysisReportDataService.addQueryConditionProcessor(new LinkSearchShrekQueryConditionProcessor(header));
        }
        // Condition info is filled only after every processor has been registered, so all of them
        // take part.
        analysisReportDataService.fillDimensionConditionInfo();

        queryAndSetReportData(analysisReportDataService);
    }

    private void queryAndSetReportData(AbstractAnalysisReportDataService analysisReportDataService) {

        List<ReportData> result = new ArrayList<>(512);
        List<ReportData> reportDataList;

        reportDataList = analysisReportDataService.queryReportDataList();
        // The queried list is stored on the report first; retainMaxVersionData takes no argument,
        // and afterQueryProcess receives the list read back from the report, so it sees any
        // version filtering.
        analysisReport.setReportDataList(reportDataList);

        if (needRemoveNotMaxVersionData()) {
            retainMaxVersionData();
        }

        analysisReportDataService.afterQueryProcess(analysisReport.getReportDataList());

        // The index tree is rebuilt from the filtered data before doRebuildData(true) uses it.
        analysisReport.rebuildTree(system);

        doRebuildData(true);

        // The final records are copied into a new list that starts with room for 512 entries and
        // replaces the report's list.
        result.addAll(analysisReport.getReportDataList());

        analysisReport.setReportDataList(result);
    }

    private QueryConditionProcessor<?> getProcessor() {
        // The relational processor also receives analysisTemplate, so buildTemplate must have set
        // it before this runs.
        return isFromMultiDim()
                ? new SynthesisShrekQueryConditionProcessor(header)
                : new SynthesisRelationQueryConditionProcessor(header, analysisTemplate);
    }

    @Override
    public void rebuildData() {
        // Applies the same newest-version rule as the first query before the fixed data is
        // rebuilt.
        if (needRemoveNotMaxVersionData()) {
            retainMaxVersionData();
        }
        //固定数据： 父级联查子级分析表
        rebuildFixData();
    }

    @Override
    public void afterReBuild() {
        // Nothing happens unless a non-searched org dimension on a row or column was expanded to
        // sub-levels.
        if (orgNeedCleanSubLevelData) {
            List<ReportData> reportDataList = analysisReport.getReportDataList();
            List<Long> searchIdList = header.getOrg();
            // With no header orgs the records and scopes are left unchanged.
            if (EmptyUtil.isEmpty(searchIdList)) {
                return;
            }
            Set<Long> searchSet = new HashSet<>(searchIdList);
            // Keeps only records whose org value is one of the header's orgs, so records of
            // sub-level orgs added only for display are dropped.
            reportDataList = reportDataList.stream()
                    .filter(i -> searchSet.contains((Long) i.getDimValByDimType(DimensionType.ORG)))
                    .collect(Collectors.toList());
            analysisReport.setReportDataList(reportDataList);

            // Every org dimension of the report's template is narrowed to the header's orgs,
            // keeping its current scope order.
            List<TemplateDim> allTemplateDim = analysisReport.getTemplate().getAllTemplateDim();
            allTemplateDim.stream()
                    .filter(i -> i.getDimType().isOrgDim())
                    .forEach(i -> {
                        List<Long> containOrgIds = i.getMemberScope()
                                .stream()
                                .filter(searchSet::contains)
                                .collect(Collectors.toList());
                        i.setMemberScope(containOrgIds);
                    });

        }
    }

    /**
     * 重新构建固定数据
     */
    private void rebuildFixData() {
        // 父级联查子级需要找出子级最新期间，并对数据是否存在进行校验
        analysisReport.rebuildTree(system);
        // The tree is rebuilt first so the leaf lookup below sees the current data, and
        // doRebuildData(false) runs after the parent records may have been replaced.
        handleRollReportData();
        doRebuildData(false);
    }

    private void handleRollReportData() {
        DimensionIndexTree indexTree = analysisReport.getIndexTree(system);
        List<ReportData> reportDataList = analysisReport.getReportDataList();

        // The period map holds only report periods present in the data; duplicate ids keep the
        // first member.
        Set<Long> reportPeriodIds = reportDataList.stream().map(ReportData::getReportPeriodId).collect(Collectors.toSet());
        Dimension periodDimension = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Map<Long, PeriodMember> periodMemberMap = periodDimension.getAllDimMemberList().stream().filter(dimMember1 -> reportPeriodIds.contains(dimMember1.getId())).map(PeriodMember.class::cast).collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        List<TreeNode> leafList = indexTree.getLeafList();

        // Maps each org member with a parent id to the set of its direct children's ids.
        Map<Long, Set<Long>> orgParentChildrenMap = orgDimension.getAllDimMemberList()
                .stream().filter(dimMember1 -> EmptyUtil.isNoEmpty(dimMember1.getParentId()))
                .collect(Collectors.groupingBy(DimMember::getParentId,
                        Collectors.mapping(DimMember::getId, Collectors.toSet())));

        // Each leaf whose org member has children may have its data replaced by the total of its
        // children's data.
        for (TreeNode treeNode : leafList) {
            DimensionInfoBean dimInfoBean = treeNode.getDimInfoBean();
            Object memberId = dimInfoBean.getMemberByDimensionId(orgDimension.getId());
            // Leaves without an org value, with an org not found in dimMemberMap, without children
            // or without data are skipped.
            if (EmptyUtil.isEmpty(memberId)) {
                continue;
            }
            DimMember dimMember = dimMemberMap.get(memberId);
            if (Objects.isNull(dimMember) || !orgParentChildrenMap.containsKey(memberId)) {
                continue;
            }
            Set<Long> childrenId = orgParentChildrenMap.get(memberId);
            if (EmptyUtil.isEmpty(childrenId)) {
                continue;
            }
            List<Object> currentNodeDataList = treeNode.getDataList();
            if (EmptyUtil.isEmpty(currentNodeDataList)) {
                continue;
            }
            // The parent's own record is the first item of the leaf's data list.
            ReportData sumOrgRd = (ReportData) currentNodeDataList.get(0);

            ReportData sumOrgRdFromChildren = null;
            // One copy of the leaf's dimension info is reused; each child overwrites the org value
            // before the lookup, so all other dimension values stay those of the parent leaf.
            DimensionInfoBean copy = dimInfoBean.copy();
            for (Long childId : childrenId) {
                copy.replaceValueIfContains(orgDimension.getId(), childId);
                TreeNode orgLeafNode = indexTree.find(copy);
                if (Objects.isNull(orgLeafNode)) {
                    continue;
                }
                List<Object> dataList = orgLeafNode.getDataList();
                if (EmptyUtil.isEmpty(dataList)) {
                    continue;
                }
                // Items that are not ReportData are ignored; every ReportData of every child leaf
                // is added into one total.
                for (Object data : dataList) {
                    if (!(data instanceof ReportData)) {
                        continue;
                    }
                    ReportData rd = (ReportData) data;
                    // The total is created from the first child record whose dimension values
                    // contain the child id; a record without that id is skipped and the next one
                    // may create it.
                    sumOrgRdFromChildren = createIfNeed(sumOrgRdFromChildren, rd, childId, memberId);
                    if (sumOrgRdFromChildren == null) {
                        continue;
                    }
                    addAmount2ReportCurrency(sumOrgRdFromChildren, rd);
                }
            }
            // When no child had data the parent's record is kept.
            if (null == sumOrgRdFromChildren) {
                continue;
            }
            // 上级有数据，但是子级期间最新，需要覆盖上级
            Long reportPeriodIdParent = sumOrgRd.getReportPeriodId();
            // The total carries the report period of the child record it was created from.
            Long reportPeriodIdChildren = sumOrgRdFromChildren.getReportPeriodId();

            PeriodMember periodMemberParent = periodMemberMap.get(reportPeriodIdParent);
            PeriodMember periodMemberChildren = periodMemberMap.get(reportPeriodIdChildren);

            // The children replace the parent only if their period starts strictly later. Example:
            // parent 120 in an earlier period, children 100 and 50 in a later one gives a single
            // record of 150 on the parent's node; equal or earlier start keeps the 120.
            if (periodMemberChildren.getStartDate().compareTo(periodMemberParent.getStartDate()) > 0) {
                currentNodeDataList.clear();
                currentNodeDataList.add(sumOrgRdFromChildren);
            }
        }

    }

    /**
     * Returns an existing total unchanged. Otherwise it copies rd, puts parentId where orgId stood
     * in the dimension values and clears the amounts. It returns null when orgId is not among
     * those values, so the caller skips that record.
     */
    private ReportData createIfNeed(ReportData sumRd, ReportData rd, Long orgId, Object parentId) {
        if (sumRd != null) {
            return sumRd;
        }
        sumRd = new ReportData(rd);
        int index = rd.getDimValList().indexOf(orgId);
        if (index == -1) {
            return null;
        }
        sumRd.getDimValList().set(index, parentId);
        sumRd.clearAmt();
        return sumRd;
    }

    private void addAmount2ReportCurrency(ReportData sumRd, ReportData childRd) {

        // Adds the six amounts of the child into the total as they are; no amount unit or exchange
        // rate conversion happens here.
        sumRd.addPlanAmt(childRd.getPlanAmt());
        sumRd.addLockAmt(childRd.getLockAmt());
        sumRd.addActAmt(childRd.getActAmt());
        sumRd.addReportPlanAmt(childRd.getReportPlanAmt());
        sumRd.addOriginalPlanAmt(childRd.getOriginalPlanAmt());
        sumRd.addPlanReferenceAmt(childRd.getPlanReferenceAmt());

    }

    private void rebuildDetailData() {
        // 重新构建明细数据
        List<ReportData> reportDataList = analysisReport.getReportDataList();
        List<Long> pageDimensionIdList = analysisTemplate.getAllTemplateDim()
                .stream().filter(templateDim1 -> templateDim1.getLocation() == DimLocation.PAGE)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toList());
        Map<EvalDimensionCombination, List<ReportData>> combinationListMap = reportDataList.stream().collect(Collectors.groupingBy(rd ->
                EvalDimensionCombination.getEvalDimensionCombinationWithDetailDim(rd, td -> !pageDimensionIdList.contains(td.getDimensionId()))));
        List<ReportData> mergeResult = new ArrayList<>(123);
        for (Map.Entry<EvalDimensionCombination, List<ReportData>> entry : combinationListMap.entrySet()) {

            List<ReportData> dataList = entry.getValue();
            if (dataList.size() <= 1) { // 代表无重复数据,无须合并
                mergeResult.add(dataList.get(0));
            } else {
                // 合并数据
                ReportData mergeData = new ReportData(dataList.get(0));
                mergeData.clearAmt();
                for (ReportData reportData : dataList) {
                    if (!Objects.equals(mergeData.getReportPeriodId(), reportData.getReportPeriodId())) {
                        break;
                    }
                    mergeData.addPlanAmt(reportData.getPlanAmt());
                    mergeData.addReportPlanAmt(reportData.getReportPlanAmt());
                    mergeData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
                    mergeData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
                    mergeData.addLockAmt(reportData.getLockAmt());
                    mergeData.addActAmt(reportData.getActAmt());
                }
                mergeResult.add(mergeData);
            }
        }

        // 收集需要排除的汇总期间成员
        Set<Long> needRemovePeriodMemberIds = new HashSet<>();
        List<ReportData> sortedList = mergeResult.stream()
                .sorted(this.getReportDataComparator())
                .collect(Collectors.toList());
        sortedList.forEach(item -> collectNeedRemoveId(item, needRemovePeriodMemberIds));

        AmountUnit templateAmountUnit = analysisTemplate.getAmountUnit();
        AmountUnitEnum templateAmountUnitEnum = AmountUnit.convert(templateAmountUnit);

        TemplateDim totalDim = null;
        TemplateDim expandDim = null;
        for (TemplateDim templateDim : analysisTemplate.getAllTemplateDim()) {
            if (templateDim.isTotalRow()) {
                totalDim = templateDim;
            }
            if (templateDim.isExpand()) {
                expandDim = templateDim;
            }
        }

        // 排除掉汇总期间的数据
        sortedList.removeIf(reportData -> needRemovePeriodMemberIds.contains(reportData.getDimValByDimType(DimensionType.PERIOD)));
        // 设置分析行
        boolean isDetailPeriod = analysisReport.getReportPeriodType().getDetailPeriodType() != null;
        int rowOffset = analysisTemplate.getDataStartRow(isDetailPeriod);
        rowOffset = (analysisTemplate.getTemplateUse() == TemplateUseType.STATISTIC && totalDim != null && expandDim != null) ? --rowOffset : rowOffset;
        for (int i = 0; i < sortedList.size(); i++) {
            ReportData reportData = sortedList.get(i);
            reportData.setRow(i + rowOffset);
            // 转换金额单位
            AmountUnitEnum reportDataAmountUnit = AmountUnit.convert(reportData.getAmountUnit());
            // 计划分录金额转换
            reportData.setPlanAmt(AmountCurrencyRateHelper.convertAmt(reportData.getPlanAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            // 计划引用分录金额转换
            reportData.setPlanReferenceAmt(AmountCurrencyRateHelper.convertAmt(reportData.getPlanReferenceAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            // 实际分录金额转换
            reportData.setActAmt(AmountCurrencyRateHelper.convertAmt(reportData.getActAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            // 编报分录金额转换
            reportData.setReportPlanAmt(AmountCurrencyRateHelper.convertAmt(reportData.getReportPlanAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            // 锁定分录金额转换
            reportData.setLockAmt(AmountCurrencyRateHelper.convertAmt(reportData.getLockAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            // 原始分录金额转换
            reportData.setOriginalPlanAmt(AmountCurrencyRateHelper.convertAmt(reportData.getOriginalPlanAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            // 明细维度值是金额转换
            for(int j=0;j< reportData.getDimList().size();j++){
                TemplateDim templateDim = reportData.getDimList().get(j);
                if(templateDim.isDetailDim() && templateDim.getDetailDataType() == DetailDataType.AMOUNT){
                    // 明细值是金额类型的需要转换金额单位
                    Object val = reportData.getDimValList().get(j);
                    if(val instanceof BigDecimal){
                        BigDecimal newAmount = AmountCurrencyRateHelper.convertAmt((BigDecimal) val, reportDataAmountUnit, templateAmountUnitEnum);
                        reportData.getDimValList().set(j, newAmount.toString());
                    }else if(val instanceof String){
                        String amountStr = (String) val;
                        if(StringUtils.isNotEmpty(amountStr)){
                            BigDecimal newAmount = AmountCurrencyRateHelper.convertAmt(new BigDecimal(amountStr), reportDataAmountUnit, templateAmountUnitEnum);
                            reportData.getDimValList().set(j, newAmount.toString());
                        }
                    }
                }
            }
        }
        analysisReport.setReportDataList(sortedList);
    }

    private Comparator<ReportData> getReportDataComparator() {

        // 1. 获取当前排序的维度
        TemplateDim sortDim = analysisTemplate.getAllTemplateDim()
                .stream()
                .filter(TemplateDim::isDefaultSortItem)
                .findFirst()
                .orElse(null);

        // 2. 没有默认排序维度时，按组织维度排序
        if (Objects.isNull(sortDim)) {
            logger.warn("默认排序被关闭");
            List<TemplateDim> orgDim = analysisTemplate.getAllTemplateDim()
                    .stream()
                    .filter(item -> item.getDimType().isOrgDim())
                    .collect(Collectors.toList());
            sortDim = orgDim.get(0);
        }

        TemplateDim finalSortDim = sortDim;
        Map<Long, DimMember> dimMemberMap = system.getDimList()
                .stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));


        List<TemplateDim> sortMainDimList = analysisTemplate.getAllTemplateDim()
                .stream()
                // 仅保留默认排序的维度
                .filter(item -> item.getDimType().isDefaultCompareMainDimension())
                .filter(item -> !item.getDimensionId().equals(finalSortDim.getDimensionId()))
                .sorted(Comparator.comparingInt(i -> i.getDimType().getAnalyseDimOrder()))
                .collect(Collectors.toList());

        return (o1, o2) -> {

            if (finalSortDim.isDetailDim()) {
                Object o1Value = o1.getDimValByDimType(finalSortDim.getDimType(), finalSortDim.getDetailDimType());
                Object o2Value = o2.getDimValByDimType(finalSortDim.getDimType(), finalSortDim.getDetailDimType());
                if (o1Value != null && o2Value != null) {
                    int stringResult = o1Value.toString()
                            .compareTo(o2Value.toString());
                    if (!NumberUtils.equalsZero(stringResult)) {
                        return stringResult;
                    }

                    return defaultSortResult(dimMemberMap, sortMainDimList, o1, o2);
                }
                return 1;
            }
            int firstCompare = sortByDimType(dimMemberMap, finalSortDim, o1, o2);
            if (!NumberUtils.equalsZero(firstCompare)) {
                return firstCompare;
            }
            return defaultSortResult(dimMemberMap, sortMainDimList, o1, o2);
        };
    }

    private int sortByDimType(Map<Long, DimMember> dimMemberMap, TemplateDim finalSortDim, ReportData o1, ReportData o2) {
        Object o1Value = o1.getDimValByDimensionId(finalSortDim.getDimensionId());
        Object o2Value = o2.getDimValByDimensionId(finalSortDim.getDimensionId());

        if (Objects.isNull(o1Value) && Objects.nonNull(o2Value)) {
            return -1;
        } else if (Objects.nonNull(o1Value) && Objects.isNull(o2Value)) {
            return 1;
        } else if (Objects.isNull(o1Value)) {
            return 0;
        }

        DimMember dimMember1 = dimMemberMap.get(o1Value);
        DimMember dimMember2 = dimMemberMap.get(o2Value);

        int result = dimMember1.getSortCode()
                .compareTo(dimMember2.getSortCode());
        if (!NumberUtils.equalsZero(result)) {
            return result;
        }
        return 0;
    }

    private int defaultSortResult(Map<Long, DimMember> dimMemberMap, List<TemplateDim> sortMainDimList, ReportData o1, ReportData o2) {

        for (TemplateDim templateDim : sortMainDimList) {
            int result = this.sortByDimType(dimMemberMap, templateDim, o1, o2);
            if (!NumberUtils.equalsZero(result))
                return result;

        }
        return 0;
    }

    private void collectNeedRemoveId(ReportData reportData, Set<Long> needRemovePeriodMemberIds) {
        DimMember periodMember = dimMemberMap.get(reportData.getDimValByDimType(DimensionType.PERIOD));
        if (periodMember.getParent() != null) {
            needRemovePeriodMemberIds.add(periodMember.getParent().getId());
        }
    }

    /**
     * 编报分析表实例
     *
     * @return 分析表实例
     */
    @Override
    protected AnalysisReport getAnalysisReportInstance() {
        // Builds the empty report for the header's report type, period and org members, and
        // registers sum dimensions for page-level currency, org and period.
        AnalysisReport analysisReport = new AnalysisReport();
        Long reportPeriodID = header.getReportTypeId();
        // The report type is looked up by the header's report type id.
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportPeriodID);

        analysisReport.setAnalysisReportType(header.getAnalysisReportType());
        analysisReport.setSystemId(system.getId());
        analysisReport.setTemplate(analysisTemplate);
        // Without a detail report type in the header, the detail period type of the looked-up
        // report type is cleared so the report has no detail periods.
        if (!header.isContainDetailReportType()) {
            reportPeriodType.setDetailPeriodType(null);
        }
        analysisReport.setReportPeriodType(reportPeriodType);
        // Period members are the header's selected periods, filtered and sorted by
        // getPeriodMemberList.
        analysisReport.setPeriodMemberList(this.getPeriodMemberList());
        analysisReport.setCompanyMemberList(this.getOrgMemberList());
        analysisReport.setName(this.analysisTemplate.getName());
        analysisReport.setInitFlag(false);
        // Starts with an empty list, which the data query replaces.
        analysisReport.setReportDataList(new ArrayList<>(128));

        // 处理汇总维度
        Optional<TemplateDim> pageCurrencyExist = analysisTemplate.getAllTemplateDim()
                .stream()
                .filter(td -> td.getDimType().isCurrencyDim() && td.getLocation() == DimLocation.PAGE)
                .findFirst();
        // Same page test as for currency: the first org or period template dimension located on
        // the page.
        Optional<TemplateDim> pageOrgExist = analysisTemplate.getAllTemplateDim()
                .stream()
                .filter(td -> td.getDimType().isOrgDim() && td.getLocation() == DimLocation.PAGE)
                .findFirst();
        Optional<TemplateDim> pagePeriodExist = analysisTemplate.getAllTemplateDim()
                .stream()
                .filter(td -> td.getDimType().isPeriodDim() && td.getLocation() == DimLocation.PAGE)
                .findFirst();

        // Each page dimension found adds the id of the main dimension of its type as a sum
        // dimension.
        if (pageCurrencyExist.isPresent()) {
            analysisReport.addSumDimensionId(system.getMainDimensionByDimType(DimensionType.CURRENCY).getId());
        }
        if (pageOrgExist.isPresent()) {
            analysisReport.addSumDimensionId(system.getMainDimensionByDimType(DimensionType.ORG).getId());
        }
        if (pagePeriodExist.isPresent()) {
            analysisReport.addSumDimensionId(system.getMainDimensionByDimType(DimensionType.PERIOD).getId());
        }

        return analysisReport;
    }

    /**
     * 初始化分析表汇率表信息
     */
    @Override
    public void initExchangeTableInfo() {
        QFilter exQFilter = new QFilter("id", "=", this.system.getId());
        // Reads the ratetype of the system's record in fpm_bodysysmanage, filtered by the system
        // id, to pick the exchange rate table.
        DynamicObject exchangeRate = QueryServiceHelper.queryOne("fpm_bodysysmanage", "ratetype", new QFilter[]{exQFilter});
        // The rate table is taken from that record, and the rate date set next is the moment this
        // method runs.
        this.analysisReport.setExchangeRateTableId(exchangeRate.getLong("ratetype"));
        // 汇率日期默认取当前日期
        this.analysisReport.setExchangeRateDate(new Date());
    }

    private void createVirtualPeriod() {
        List<DimMember> periodMembers = header.getPeriodId().stream()
                .map(dimMemberMap::get)
                .collect(Collectors.toList());
        Map<PeriodType, List<PeriodMember>> periodTypeListMap = periodMembers
                .stream()
                .filter(Objects::nonNull)
                .map(PeriodMember.class::cast)
                .collect(Collectors.groupingBy(PeriodMember::getPeriodType));
        if (periodTypeListMap.size() > 1) {
            this.isForceRemoveSummaryOfPeriod = true;
        }
        List<ReportPeriodType> reportPeriodTypeList = this.system.getReportTypeList().stream()
                .filter(reportPeriodType -> this.header.getReportTypeIdList().contains(reportPeriodType.getReportPeriodId()))
                .collect(Collectors.toList());

        // 构建一个虚拟的混合编报类型，用于替换选中的编报类型
        ReportPeriodType mixPeriodType = new ReportPeriodType();
        mixPeriodType.setName(reportPeriodTypeList.stream().map(ReportPeriodType::getName).collect(Collectors.joining("_")));
        mixPeriodType.setNumber(reportPeriodTypeList.stream().map(ReportPeriodType::getNumber).collect(Collectors.joining("_")));
        // 设置明细期间，取第一个非空的明细编报期间
        Optional<ReportPeriodType> findDetailPeriodType = reportPeriodTypeList.stream().filter(reportPeriodType -> reportPeriodType.getDetailPeriodType() != null).findFirst();
        findDetailPeriodType.ifPresent(reportPeriodType -> mixPeriodType.setDetailPeriodType(reportPeriodType.getDetailPeriodType()));

        virtualPeriodTypeId = DB.genGlobalLongId();
        mixPeriodType.setReportPeriodId(virtualPeriodTypeId);
        mixPeriodType.setDetailPeriodType(PeriodType.MIX_DETAIL);
        mixPeriodType.setPeriodType(PeriodType.MIX);

        // 用虚拟编报类型替换体系中的编报类型
        this.system.getReportTypeList().clear();
        this.system.getReportTypeList().add(mixPeriodType);
        this.header.setReportTypeId(virtualPeriodTypeId);

        Dimension periodDimension = this.system.getMainDimensionByDimType(DimensionType.PERIOD);


        // 这里将期间成员转换为虚拟期间
        Map<Long, ReportPeriodType> reportPeriodTypeMap = reportPeriodTypeList.stream().collect(Collectors.toMap(ReportPeriodType::getReportPeriodId, v -> v));
        // 过滤掉类型和范围不相符的期间
        List<DimMember> allDimMemberList = periodDimension.getAllDimMemberList();
        List<PeriodMember> filterMembers = new ArrayList<>(allDimMemberList.size());
        for(DimMember dimMember: allDimMemberList){
            PeriodMember periodMember = (PeriodMember) dimMember;
            if(!reportPeriodTypeMap.containsKey(periodMember.getPeriodTypeId())){
                continue;
            }
            PeriodType periodType = periodMember.getPeriodType();
            if(periodType == reportPeriodTypeMap.get(periodMember.getPeriodTypeId()).getPeriodType()){
                filterMembers.add(periodMember);
            }else if(Arrays.asList(PeriodType.MONTH_WEEK, PeriodType.YEAR_WEEK).contains(periodType)
                    && reportPeriodTypeMap.get(periodMember.getPeriodTypeId()).getPeriodType() == PeriodType.MONTH_WEEK){
                filterMembers.add(periodMember);
            }
        }

        for (PeriodMember dimMember : filterMembers) {
            dimMember.setPeriodTypeId(virtualPeriodTypeId);
            // 去掉父级
            dimMember.setParent(null);
            dimMember.setParentId(null);
            dimMember.setPeriodType(PeriodType.MIX);
            if (this.header.isContainDetailReportType()) {
                if (dimMember.getChildren().size() == 0) {
                    PeriodMember copy = dimMember.copy();
                    copy.setParent(dimMember);
                    copy.setId(DB.genGlobalLongId());
                    copy.setParentId(dimMember.getId());
                    copy.setPeriodType(PeriodType.MIX_DETAIL);
                    dimMember.getChildren().add(copy);
                    dimMember.setLeaf(false);
                } else {
                    for (DimMember child : dimMember.getChildren()) {
                        PeriodMember periodChild = (PeriodMember) child;
                        periodChild.setPeriodType(PeriodType.MIX_DETAIL);
                        periodChild.setPeriodTypeId(virtualPeriodTypeId);
                    }
                }
            }
        }
    }

}
