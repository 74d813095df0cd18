/*
 * Gathers, for a list of source report data, the other items in the same reports that are tied to
 * them through subject formulas, period chaining and opening/closing account links, and then
 * recalculates those items. buildManager loads the reports and builds a ControlContext when none
 * is given. For each non-detail report it expands the sources' dimension values into
 * EvalDimensionCombination sets, runs one combination query, and filters the results back per
 * report into relateReportDataList. reportMap, sourceReportDataIds and relateReportDataList are
 * shared state that every later getter and recalculation method reads, so buildManager must run
 * first. calculateRollData only has an effect if it is set before buildManager, which means
 * calling the no-argument constructor, then setCalculateRollData, then buildManager.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IDimensionCombinationQueryService;
import kd.tmc.fpm.business.dataproc.query.impl.DimensionCombinationQueryServiceImpl;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportDataScopePeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.formula.SubjectFindReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexTreeGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategy;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategyFactory;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionVal;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateServiceFactory;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

import org.apache.commons.collections.MapUtils;

/**
 * Each instance is bound to one set of source data; calling buildManager again replaces every
 * field except calculateRollData.
 */
public class RelateReportDataManager implements IRelateReportDataManager {
    // 关联管理的起始数据
    private List<ReportData> sourceReportDataList;

    /**
     * Ids of the source items. They keep sources out of the queried results, pick the tree nodes
     * that recalculation starts from, and are stripped from getRelateReportDataList; duplicate ids
     * collapse into one entry.
     */
    private Set<Long> sourceReportDataIds;

    // 收集关联的报表
    private Map<Long, Report> reportMap;
    // 按报表分组的关联数据
    private Map<Long, List<ReportData>> reportDataGroupByReport;

    // 收集关联数据结果
    private List<ReportData> relateReportDataList;

    // 上下文
    private ControlContext controlContext;

    // 仓储与查询服务
    private IReportRepository reportRepository;
    /**
     * Used only by createControlContext, to load systems that the context does not hold yet.
     */
    private IDimensionRepository dimensionRepository;
    /**
     * Runs the single query in queryRelationReportData that fetches candidate data for every
     * collected combination.
     */
    private IDimensionCombinationQueryService dimensionCombinationQueryService;

    // 树节点范围计算服务
    private ReportCalculateService treeNodeScopeService;

    // 是否计算roll数据
    private Boolean calculateRollData = false;

    // 日志
    private static final Log logger = LogFactory.getLog(RelateReportDataManager.class);

    /**
     * Leaves every field except calculateRollData unset, so buildManager must be called before any
     * other method, since they all read reportMap, controlContext or the data lists.
     */
    public RelateReportDataManager() {
    }

    /**
     * A null context makes init build one from the systems of the loaded reports.
     */
    public RelateReportDataManager(List<ReportData> sourceReportDataList) {
        this(sourceReportDataList, null);
    }

    /**
     * Builds immediately, so calculateRollData is still false during the period scope check; use
     * the no-argument constructor when roll periods must be included.
     */
    public RelateReportDataManager(List<ReportData> sourceReportDataList, ControlContext controlContext) {
        buildManager(sourceReportDataList, controlContext);
    }

    /**
     * Throws KDBizException when the list is null or empty. Fields are set first because
     * loadReport reads reportDataGroupByReport, and init reads the context, repositories and
     * source ids; init then fills reportMap and relateReportDataList.
     */
    public final void buildManager(List<ReportData> sourceReportDataList,
                                   ControlContext controlContext) {
        if (EmptyUtil.isEmpty(sourceReportDataList)) {
            // 必须传入有效的数据
            throw new KDBizException("sourceReportDataList is empty");
        }
        this.sourceReportDataList = sourceReportDataList;
        this.sourceReportDataIds = sourceReportDataList.stream()
                .map(ReportData::getId)
                .collect(Collectors.toSet());
        this.reportRepository = new ReportRepository();
        this.controlContext = controlContext;
        this.dimensionRepository = new DimensionRepository();
        this.dimensionCombinationQueryService = new DimensionCombinationQueryServiceImpl();
        // The grouping keys decide which reports are loaded, and each group later supplies that
        // report's source items.
        this.reportDataGroupByReport = sourceReportDataList.stream().collect(Collectors.groupingBy(ReportData::getReportId));
        // Placeholder only; queryRelationReportData replaces it with the filtered query results
        // plus the sources.
        this.relateReportDataList = new ArrayList<>(16);
        this.treeNodeScopeService = ReportCalculateServiceFactory.getTreeNodeScopeService();
        // 通过传入数据初始化对应的范围信息

        List<Report> reports = loadReport();
        // 初始化并查询关联数据
        init(reports);
    }

    // 加载报表
    private List<Report> loadReport() {
        logger.info("sourceIds:{}", sourceReportDataIds);
        Set<Long> reportIds = reportDataGroupByReport.keySet();
        // The flags request the template, report period type, period members and company members,
        // which init, checkReportDataPeriodScopeType and processCurrencyMemberScopeIfNeed read
        // later.
        List<Report> reports = reportRepository.loadSimpleReport(reportIds, r -> {
            r.setNeedTemplate(true);
            r.setNeedReportPeriodType(true);
            r.setNeedPeriodMember(true);
            r.setNeedCompanyMember(true);
        });
        return reports;
    }

    private void init(List<Report> reports) {
        // On a repeated report id the first report is kept.
        reportMap = reports.stream()
                .collect(Collectors.toMap(Report::getId, Function.identity(), (a, b) -> a));
        // Must come after reportMap is filled, because createControlContext collects the system
        // ids from it.
        if (Objects.isNull(controlContext)) {
            this.controlContext = createControlContext();
        }
        // 系统需要查询的维度
        Map<Long, Set<Long>> systemWaitSearchDimMap = new HashMap<>(reports.size());
        // Combinations are kept per report so that the result filter can check each fetched item
        // only against its own report's combinations.
        Map<Long, Set<EvalDimensionCombination>> reportDimensionCombinationMap = new HashMap<>(reports.size());
        for (Report report : reports) {
            // The system must be present in the context, since its subject and period dimensions
            // are read below.
            FundPlanSystem system = controlContext.getSystem(report.getSystemId());
            ReportTemplate template = report.getTemplate();
            // Detail-template reports get no combinations, so none of their data is queried as
            // related. Their sources still enter relateReportDataList at the end of a non-empty
            // query.
            if (template.getTemplateType() == TemplateType.DETAIL) {
                continue;
            }
            Long reportId = report.getId();
            List<ReportData> reportDataList = reportDataGroupByReport.getOrDefault(reportId, Collections.emptyList());
            if (EmptyUtil.isEmpty(reportDataList)) {
                continue;
            }
            // 处理折算数据的币种范围
            processCurrencyMemberScopeIfNeed(report);

            List<DimensionInfoBean> sourceDimensionInfo = reportDataList.stream()
                    .map(item -> DimensionInfoHelper.getDimensionInfoBean(item, report.getTemplate()))
                    .collect(Collectors.toList());
            // 获取报表影响科目
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            // Each source's subject member is read as a Long through its string form. distinct
            // keeps one entry per subject, e.g. sources on subjects 7, 7 and 9 give [7, 9].
            List<Long> subjectIds = sourceDimensionInfo.stream()
                    .map(dimensionInfoBean -> dimensionInfoBean.getMemberByDimensionId(subjectDim.getId()))
                    .map(item ->Long.parseLong(item.toString()))
                    .distinct()
                    .collect(Collectors.toList());
            SubjectFindReportTreeNodeFormulaManager subjectManager = new SubjectFindReportTreeNodeFormulaManager(report, system);
            // 查找科目影响
            List<Long> effectSubjectIds = subjectManager.findEffectData(subjectIds);

            // Dimension ids are merged per system across all of its reports;
            // getFillEmptyDimValueIfNeed pads combinations that lack any of them.
            Set<Long> waitSearchDimSet = systemWaitSearchDimMap.computeIfAbsent(system.getId(), k -> new HashSet<>(16));
            waitSearchDimSet.addAll(sourceDimensionInfo.stream()
                    .map(DimensionInfoBean::getDimensionIdList)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet()));

            // 确定报表数据的期间范围类型
            ReportDataScopePeriodType reportDataScopePeriodType = checkReportDataPeriodScopeType(system, report, reportDataList);

            // The same set is filled by fillDimensionValueInfo below.
            Set<EvalDimensionCombination> evalDimensionCombinationSet = reportDimensionCombinationMap.computeIfAbsent(reportId, k -> new HashSet<>(128));
            // 确定维度信息得出所有相关维度信息
            List<DimensionInfoBean> dimensionInfoBeanList = buildDimensionInfoBeansBySubjectDAG(report, sourceDimensionInfo, effectSubjectIds, reportDataScopePeriodType);
            // 转换维度信息
            fillDimensionValueInfo(dimensionInfoBeanList, evalDimensionCombinationSet, system);
        }
        // Runs once, after the loop, for all reports and systems, so there is a single query.
        queryRelationReportData(reportDimensionCombinationMap, systemWaitSearchDimMap);
    }

    /**
     * Picks which periods the related combinations span. Source period values are matched to the
     * system's period members, and isRoll means the report covers more than one period member.
     * With no detail period type the result is LARGE_PERIOD, or LARGE_PERIOD_AND_ROLL_LARGE_PERIOD
     * when calculateRollData and isRoll are both true. Otherwise, matched periods that have
     * children give LARGE_AND_DETAIL_PERIOD, childless ones with a parent give DETAIL_PERIOD, and
     * anything else stays LARGE_PERIOD.
     */
    private ReportDataScopePeriodType checkReportDataPeriodScopeType(FundPlanSystem system, Report report, List<ReportData> reportDataList) {
        Set<Object> periodSet = reportDataList.stream()
                .map(i -> i.getDimValByDimType(DimensionType.PERIOD))
                .collect(Collectors.toSet());
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> allDimMemberList = periodDim.getAllDimMemberList(PeriodMember.class);
        List<PeriodMember> filterPeriodList = allDimMemberList
                .stream()
                .filter(i -> periodSet.contains(i.getId()))
                .collect(Collectors.toList());
        boolean isRoll = report.getPeriodMemberList().size() > 1;
        ReportDataScopePeriodType result = ReportDataScopePeriodType.LARGE_PERIOD;

        if (EmptyUtil.isEmpty(report.getReportPeriodType().getDetailPeriodType())) {
            if (calculateRollData && isRoll) {
                return ReportDataScopePeriodType.LARGE_PERIOD_AND_ROLL_LARGE_PERIOD;
            }
            return result;
        }
        // all no detail
        boolean noneContainDetail = filterPeriodList.stream()
                .noneMatch(i -> EmptyUtil.isNoEmpty(i.getChildren()));
        // Example: a source on a month member that has a parent and no children gives
        // DETAIL_PERIOD; a source on that parent, which has children, gives
        // LARGE_AND_DETAIL_PERIOD.
        if (noneContainDetail) {
            boolean isSubPeriod = filterPeriodList.stream()
                    .anyMatch(i -> EmptyUtil.isNoEmpty(i.getParentId()) || EmptyUtil.isNoEmpty(i.getParent()));
            if (isSubPeriod) {
                result = ReportDataScopePeriodType.DETAIL_PERIOD;
            }
        } else {
            result = ReportDataScopePeriodType.LARGE_AND_DETAIL_PERIOD;
        }
        // Non-roll reports never widen to roll scopes, even when calculateRollData is set.
        if (!isRoll) {
            return result;
        }
        // Without calculateRollData a roll report keeps the non-roll result, and LARGE_PERIOD
        // stays LARGE_PERIOD in both branches below.
        if (calculateRollData) {
            // When roll periods exclude detail, both detail results widen to
            // LARGE_DETAIL_AND_ROLL_LARGE_PERIOD.
            if (!report.isRollContainsDetail()) {
                switch (result) {
                    case DETAIL_PERIOD:
                    case LARGE_AND_DETAIL_PERIOD:
                        result = ReportDataScopePeriodType.LARGE_DETAIL_AND_ROLL_LARGE_PERIOD;
                        break;
                    default:
                        break;
                }
                return result;
            }
            // When roll periods include detail, DETAIL_PERIOD and LARGE_AND_DETAIL_PERIOD each map
            // to their matching roll-detail scope.
            switch (result) {
                case DETAIL_PERIOD:
                    result = ReportDataScopePeriodType.DETAIL_AND_ROLL_DETAIL_PERIOD;
                    break;
                case LARGE_AND_DETAIL_PERIOD:
                    result = ReportDataScopePeriodType.LARGE_DETAIL_AND_ROLL_LARGE_DETAIL_PERIOD;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Expands each source dimension combination into one copy per affected subject. When any
     * affected subject is a manual-input opening/closing subject, the copies are also carried into
     * later periods of the chosen scope through buildDimensionBeanIfHadBeginEndSubject; otherwise
     * only the substituted copies are returned.
     */
    private List<DimensionInfoBean> buildDimensionInfoBeansBySubjectDAG(Report report, List<DimensionInfoBean> sourceDimensionInfo,
                                                                        List<Long> effectSubjectIds, ReportDataScopePeriodType reportDataScopePeriodType) {
        ReportTemplate template = report.getTemplate();
        FundPlanSystem system = controlContext.getSystem(report.getSystemId());
        // 从系统上下文中获取引用科目和期间维度
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // 获取期初期末对应关系，存入map
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        // Maps an account's associate account id to the account's own id, for subject members that
        // have both a period direction and an associate account; on a repeated key the first
        // account wins. Every subject member must be an AccountMember, or the cast throws
        // ClassCastException.
        Map<Long, Long> beginEndPeriodMap = memberList.stream()
                .map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()) && Objects.nonNull(accountMember.getAssociateAccount()))
                .collect(Collectors.toMap(accountMember -> accountMember.getAssociateAccount().getId(), DimMember::getId, (k1, k2) -> k1));
        // Stays empty for any scope type not listed, which leaves nextPeriodMap empty and so
        // disables period chaining.
        List<PeriodMember> reportPeriodScope = new ArrayList<>(1);
        switch (reportDataScopePeriodType) {
            case DETAIL_PERIOD:
                reportPeriodScope = report.getCurrentReportPeriodDetail();
                break;
            case LARGE_AND_DETAIL_PERIOD:
                // The current report period followed by its detail periods.
                List<PeriodMember> periodMembers = Lists.newArrayList(report.getCurrentReportPeriod());
                periodMembers.addAll(report.getCurrentReportPeriodDetail());
                reportPeriodScope = periodMembers;
                break;
            case LARGE_PERIOD:
                reportPeriodScope = Collections.singletonList(report.getCurrentReportPeriod());
                break;
            case LARGE_PERIOD_AND_ROLL_LARGE_PERIOD:
                // 如果需要计算roll, 则roll数据也计算，获取全部汇总期间
                reportPeriodScope = report.getPeriodMemberList();
                break;
            case DETAIL_AND_ROLL_DETAIL_PERIOD:
                reportPeriodScope = ReportHelper.getReportPeriodAndRollPeriod(report);
                break;
            case LARGE_DETAIL_AND_ROLL_LARGE_PERIOD:
            case LARGE_DETAIL_AND_ROLL_LARGE_DETAIL_PERIOD:
                reportPeriodScope = ReportHelper.getAllPeriodMember(report);
                break;
            default:
                break;
        }
        // Sorted by descending start date, so within a level each period's predecessor in the list
        // is the next later period.
        List<PeriodMember> sortedPeriodList = reportPeriodScope.stream()
                .sorted(Comparator.comparing(PeriodMember::getStartDate).reversed())
                .collect(Collectors.toList());
        // 按期间层级分组，每个层级内部按开始日期倒序
        Map<Integer, List<PeriodMember>> levelMap = sortedPeriodList.stream().collect(Collectors.groupingBy(DimMember::getLevel));

        // 构造易于取值的结构：期间id -> 同层级的下一期间id
        Map<Long, Long> nextPeriodMap = new HashMap<>(levelMap.size());
        // For every level, maps each period id to the id just before it in the descending list,
        // which is the next later period; the latest period of a level maps to 0. Example: a level
        // holding March, February and January gives January to February, February to March and
        // March to 0. Period ids must be unique in the scope, since toMap without a merge function
        // throws IllegalStateException on a repeat.
        for (Map.Entry<Integer, List<PeriodMember>> period: levelMap.entrySet()) {
            List<PeriodMember> sameLevelSortedPeriodList = period.getValue();
            Map<Long, Long> sameLevelPreviousPeriodMap = IntStream.range(0, sameLevelSortedPeriodList.size())
                    .boxed()
                    .collect(Collectors.toMap(
                            i -> sameLevelSortedPeriodList.get(i).getId(),
                            i -> {
                                return i > 0 ? sameLevelSortedPeriodList.get(i - 1).getId() : 0;
                            }));
            if (MapUtils.isNotEmpty(sameLevelPreviousPeriodMap)) {
                nextPeriodMap.putAll(sameLevelPreviousPeriodMap);
            }
        }

        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        // Opening/closing subjects to chain: template account settings that are manual input and
        // whose account id is some account's associate account, that is, a key of
        // beginEndPeriodMap.
        Set<Long> beginMemberIds = accountSettings.stream()
                .filter(Objects::nonNull)
                .filter(item -> beginEndPeriodMap.containsKey(item.getAccountMemId()))
                .filter(item -> item.getInputType() == ReportInputType.MANUAL_INPUT)
                .map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toSet());

        // 期初期末的所有节点
        List<DimensionInfoBean> beginEndInfoBean = new ArrayList<>(beginMemberIds.size());
        // The capacity is sources times affected subjects, which is exactly what the loop
        // produces, e.g. 2 sources and 3 subjects give 6 copies.
        List<DimensionInfoBean> dimensionInfoBeans = new ArrayList<>(sourceDimensionInfo.size() * effectSubjectIds.size());
        // 替换科目维度的值
        for (DimensionInfoBean dimInfoBean : sourceDimensionInfo) {
            for (Long effectSubjectId : effectSubjectIds) {
                DimensionInfoBean currentBean = dimInfoBean.copy();
                // Only the subject value is replaced; every other dimension keeps the source's
                // member.
                currentBean.replaceValueIfContains(subjectDim.getId(), effectSubjectId);
                dimensionInfoBeans.add(currentBean);
                if (!beginMemberIds.contains(effectSubjectId)) {
                    continue;
                }
                // The same instance goes into both lists, so copies made later from either list
                // start from the substituted subject.
                beginEndInfoBean.add(currentBean);
            }
        }
        // With no opening/closing subject, no period chaining is needed.
        if (CollectionUtils.isEmpty(beginEndInfoBean)) {
            return dimensionInfoBeans;
        }
        List<DimensionInfoBean> allFormulaBean = buildDimensionBeanIfHadBeginEndSubject(subjectDim, periodDim,
                beginEndPeriodMap, nextPeriodMap, beginEndInfoBean, dimensionInfoBeans);
        return allFormulaBean;
    }

    /**
     * First, every substituted combination gets a copy for each successor id found by walking
     * nextPeriodMap from its own period, and then the originals are appended. Then each
     * opening/closing combination gets two copies per successor id: one keeping its subject, and
     * one with the subject swapped for the account whose associate it is, taken from
     * beginEndPeriodMap.
     */
    private List<DimensionInfoBean> buildDimensionBeanIfHadBeginEndSubject(Dimension subjectDim, Dimension periodDim, Map<Long, Long> beginEndPeriodMap,
                                                                           Map<Long, Long> nextPeriodMap, List<DimensionInfoBean> beginEndInfoBean,
                                                                           List<DimensionInfoBean> dimensionInfoBeans) {
        // 递推后续的期间
        int periodSize = nextPeriodMap.size();
        // Only a capacity hint: the sizes of both lists times the number of periods in the scope.
        int initSize = ((dimensionInfoBeans.size() + beginEndInfoBean.size()) * periodSize);
        List<DimensionInfoBean> allFormulaBean = new ArrayList<>(initSize);
        // 如果存在期初科目，递推所有期间
        for (DimensionInfoBean formulaDimBean : dimensionInfoBeans) {
            // 获取期间
            Object periodMemId = formulaDimBean.getMemberByDimensionId(periodDim.getId());
            // Combinations without a period member cannot be chained and are skipped here.
            if (Objects.isNull(periodMemId)) {
                continue;
            }
            // Period member values must be Long, or the cast throws ClassCastException.
            Long periodId = (Long) periodMemId;
            Long nextPeriodId;
            // Walks forward along the chain until the current id is no longer a key of
            // nextPeriodMap.
            while (nextPeriodMap.containsKey(periodId)) {
                nextPeriodId = nextPeriodMap.get(periodId);
                if (Objects.isNull(nextPeriodId)) {
                    break;
                }
                DimensionInfoBean nextPeriodBean = formulaDimBean.copy();
                nextPeriodBean.replaceValueIfContains(periodDim.getId(), nextPeriodId);
                allFormulaBean.add(nextPeriodBean);
                periodId = nextPeriodId;
            }
        }
        // The originals are kept alongside the forward copies.
        allFormulaBean.addAll(dimensionInfoBeans);
        for (DimensionInfoBean dimensionInfoBean : beginEndInfoBean) {
            Object subjectMemId = dimensionInfoBean.getMemberByDimensionId(subjectDim.getId());
            Object periodMemId = dimensionInfoBean.getMemberByDimensionId(periodDim.getId());
            if (Objects.isNull(periodMemId)) {
                continue;
            }
            Long periodId = (Long) periodMemId;
            Long nextPeriodId;
            while (nextPeriodMap.containsKey(periodId)) {
                nextPeriodId = nextPeriodMap.get(periodId);
                if (Objects.isNull(nextPeriodId)) {
                    break;
                }
                DimensionInfoBean startPeriodDimensionBean = dimensionInfoBean.copy();
                // 原科目替换为后续期间
                startPeriodDimensionBean.replaceValueIfContains(periodDim.getId(), nextPeriodId);
                allFormulaBean.add(startPeriodDimensionBean);

                DimensionInfoBean endPeriodDimensionBean = dimensionInfoBean.copy();
                // 后续期间下的期初期末关联科目
                endPeriodDimensionBean.replaceValueIfContains(periodDim.getId(), nextPeriodId);
                // The subject here came from beginMemberIds, whose ids are all keys of
                // beginEndPeriodMap, so the lookup finds an account id.
                endPeriodDimensionBean.replaceValueIfContains(subjectDim.getId(), beginEndPeriodMap.get((Long) subjectMemId));
                allFormulaBean.add(endPeriodDimensionBean);
                periodId = nextPeriodId;
            }
        }
        return allFormulaBean;
    }

    /**
     * 为缺少待查询维度的维度组合补充成员为0的维度值
     */
    private Set<EvalDimensionCombination> getFillEmptyDimValueIfNeed(Map<Long, Set<EvalDimensionCombination>> reportDimensionCombinationMap,
                                                                          Map<Long, Set<Long>> systemWaitSearchDimMap) {
        Set<EvalDimensionCombination> fillEmptyDimValue = new HashSet<>(64);
        Map<Long, Map<Long, Dimension>> systemDimensionMap = new HashMap<>(32);
        // Returns only the padded copies; the original combinations are untouched, and
        // queryRelationReportData queries both.
        for (Map.Entry<Long, Set<EvalDimensionCombination>> entry: reportDimensionCombinationMap.entrySet()) {
            // 取出报表
            Long reportId = entry.getKey();
            Report report = reportMap.get(reportId);
            FundPlanSystem system = controlContext.getSystem(report.getSystemId());
            Set<Long> waitSearchDimSet = systemWaitSearchDimMap.getOrDefault(system.getId(), Collections.emptySet());
            // The dimension lookup map is built once per system and reused for that system's other
            // reports; a repeated dimension id keeps the first entry.
            Map<Long, Dimension> dimensionMap = systemDimensionMap.computeIfAbsent(system.getId(), k ->
                    system.getMainDimList()
                            .stream()
                            .collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a)));
            Set<EvalDimensionCombination> evalDimensionCombinations = entry.getValue();
            for (EvalDimensionCombination evalDimensionCombination : evalDimensionCombinations) {
                List<EvalDimensionVal> evalDimensionValList = evalDimensionCombination.getEvalDimensionValList();
                // size比较
                if (evalDimensionValList.size() == waitSearchDimSet.size()) {
                    break;
                }
                EvalDimensionCombination copy = evalDimensionCombination.copy(null);
                Set<Long> dimensionIds = evalDimensionValList.stream().map(EvalDimensionVal::getDimensionId).collect(Collectors.toSet());
                // Each wait-search dimension missing from the combination is added with member 0L.
                // The id must be a main dimension of the system, since its type is read from
                // dimensionMap.
                waitSearchDimSet.stream()
                        .filter(id -> !dimensionIds.contains(id))
                        .map(id -> new EvalDimensionVal(id, dimensionMap.get(id).getDimType(), 0L))
                        .forEach(copy::addEvalDimensionVal);
                // Called only after every padded value has been added.
                copy.freeze();
                fillEmptyDimValue.add(copy);
            }
        }
        return fillEmptyDimValue;
    }

    /**
     * Only summary templates that have a currency dimension are changed. The currency ids listed
     * for the report's first company member, in the system's sum-plan configurations for this
     * report period, are merged into that dimension's member scope. Example: scope [1, 2] and
     * configured ids {2, 5} give {1, 2, 5}, stored as a new list in HashSet order, so the original
     * order is not kept.
     */
    private void processCurrencyMemberScopeIfNeed(Report report) {

        ReportTemplate template = report.getTemplate();
        if (template.getTemplateUse() != TemplateUseType.SUMMARY) {
            // 非汇总模板，无需处理折算币种
            return;
        }
        Optional<TemplateDim> first = template.getAllTemplateDim()
                .stream()
                .filter(td -> td.getDimType() == DimensionType.CURRENCY)
                .findFirst();
        if (!first.isPresent()) {
            return;
        }
        // 获取币种模板维度
        TemplateDim currencyTemplateDim = first.get();
        // The report must have at least one company member; only the first one is matched against
        // the configurations.
        OrgMember reportOrg = report.getCompanyMemberList().get(0);
        Long sumOrgId = reportOrg.getId();
        ISumPlanRepository sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
        // 加载体系下当前报表期间的汇总参数配置
        List<SumPlanParamConfig> sumPlanParamConfigList = sumPlanRepository.loadSumConfigBySystem(
                report.getSystemId(),
                Collections.singletonList(report.getReportPeriodType().getReportPeriodId()),
                false);
        if (EmptyUtil.isEmpty(sumPlanParamConfigList)) {
            return;
        }
        // Only the first configuration's number is logged.
        logger.info("汇总编制表:{},汇总参数：{}", report.getId(), sumPlanParamConfigList.get(0).getNumber());
        // Nulls are dropped at every level, as are empty ids, so a configuration without a
        // currency map case adds nothing.
        Set<Long> currencyIds = sumPlanParamConfigList.stream().map(
                        SumPlanParamConfig::getConfigInfoList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                // 可能存在不同的机构
                .filter(info -> Objects.equals(sumOrgId, info.getOrgMemberId()))
                .map(SumPlanParamConfigInfo::getCurrencyMapCase)
                .filter(Objects::nonNull)
                .map(SumPlanParamConfigInfo.CurrencyMapCase::getCurrencyMapCaseInfoList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(SumPlanParamConfigInfo.CurrencyMapCaseInfo::getSubOrgReportCurrencyId)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        // With no configured currency the scope stays as it was.
        if (EmptyUtil.isEmpty(currencyIds)) {
            return;
        }
        logger.info("币种折算映射方案的币种：{}", currencyIds);
        // 合并模板原有的币种范围
        List<Long> memberScope =  currencyTemplateDim.getMemberScope();
        currencyIds.addAll(memberScope);
        currencyTemplateDim.setMemberScope(new ArrayList<>(currencyIds));
    }

    /**
     * Queries every original and padded combination in one call, restricted to the reports that
     * have combinations. A fetched item is kept only if it belongs to such a report, is not a
     * source, and its values on that report's filter dimensions form one of the report's original
     * combinations. Items found only through padded combinations therefore survive only when their
     * projection matches an original one.
     */
    private void queryRelationReportData(Map<Long, Set<EvalDimensionCombination>> reportDimensionCombinationMap,
                                         Map<Long, Set<Long>> systemWaitSearchDimMap) {
        // 补充空维度值的维度组合
        Set<EvalDimensionCombination> evalDimensionCombinations = getFillEmptyDimValueIfNeed(reportDimensionCombinationMap, systemWaitSearchDimMap);
        Set<EvalDimensionCombination> combinations = reportDimensionCombinationMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        combinations.addAll(evalDimensionCombinations);
        logger.info("准备按维度组合查询所有关联的公式项和汇总项数据");
        // 按维度组合查询
        List<ReportData> findRelationReportDataList = dimensionCombinationQueryService.queryReportDataByDimensionCombination(
                combinations,
                t -> t.setReportIdS(new ArrayList<>(reportDimensionCombinationMap.keySet())));
        // An empty query result leaves the list empty, without the sources.
        if (EmptyUtil.isEmpty(findRelationReportDataList)) {
            this.relateReportDataList = Lists.newArrayListWithCapacity(0);
            return;
        }
        // 每个报表用于筛选的维度
        Map<Long, Set<Long>> reportDimMap = reportDimensionCombinationMap.entrySet()
                .stream()
                .filter(entry -> EmptyUtil.isNoEmpty(entry.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, entry ->
                        // 每个报表筛选的维度应该都一样
                        entry.getValue().iterator().next().getEvalDimensionValList()
                                .stream().map(EvalDimensionVal::getDimensionId).collect(Collectors.toSet())));
        // 筛选符合维度组合的数据
        Predicate<ReportData> predicate = rd -> {
            Long reportId = rd.getReportId();
            Set<EvalDimensionCombination> evalDimensionCombinationSet = reportDimensionCombinationMap.get(reportId);
            if (EmptyUtil.isEmpty(evalDimensionCombinationSet)) {
                // Items of reports with no combinations, such as detail reports, are dropped.
                return false;
            }
            // 不能取传递数据
            if (sourceReportDataIds.contains(rd.getId())) {
                return false;
            }
            EvalDimensionCombination combinationByReportData = EvalDimensionCombination.getEvalDimensionCombinationByReportData(rd,
                    // 只按本报表待筛选的维度构造组合
                    t -> reportDimMap.getOrDefault(reportId, Collections.emptySet()).contains(t.getDimensionId()));
            // Relies on EvalDimensionCombination equality, so the combination built from the item
            // must hold exactly the report's filter dimensions.
            return evalDimensionCombinationSet.contains(combinationByReportData);
        };
        this.relateReportDataList = findRelationReportDataList.stream().filter(predicate).collect(Collectors.toList());
        // Sources are appended last, so relateReportDataList holds both kinds; getters that want
        // only related items filter the sources out by id.
        this.relateReportDataList.addAll(sourceReportDataList);
    }

    /**
     * Turns each dimension info bean into an EvalDimensionCombination for the system, keeping only
     * dimensions that are main dimensions of the system. Each member id is taken at the same index
     * as its dimension id. A bean whose dimensions are all non-main still adds a combination with
     * no values.
     */
    private void fillDimensionValueInfo(List<DimensionInfoBean> dimensionInfoBeanList, Set<EvalDimensionCombination> combinations, FundPlanSystem system) {
        List<Dimension> mainDimList = system.getMainDimList();
        // Main dimension ids must be unique, since toMap without a merge function throws on a
        // repeat.
        Map<Long, Dimension> dimensionMap = mainDimList.stream()
                .collect(Collectors.toMap(Dimension::getId, Function.identity()));
        for (DimensionInfoBean dimensionInfoBean : dimensionInfoBeanList) {
            if (Objects.isNull(dimensionInfoBean)) {
                continue;
            }
            EvalDimensionCombination combination = new EvalDimensionCombination(system.getId());
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
            if (EmptyUtil.isEmpty(dimensionIdList)) {
                continue;
            }
            for (int i = 0; i < dimensionIdList.size(); i++) {
                Long dimensionId = dimensionIdList.get(i);
                if (dimensionMap.containsKey(dimensionId)) {
                    Dimension dimension = dimensionMap.get(dimensionId);
                    if (Objects.isNull(dimension)) {
                        continue;
                    }
                    combination.addEvalDimensionVal(new EvalDimensionVal(
                            dimensionId,
                            dimension.getDimType(),
                            memberIdList.get(i)));
                }
            }
            combinations.add(combination);
        }
    }


    /**
     * Looks up the node of the report's index tree that matches the item's dimension values; the
     * item's report must be in reportMap.
     */
    private TreeNode getTreeNode(ReportData reportData) {
        Long reportId = reportData.getReportId();
        Report report = reportMap.get(reportId);
        DimensionIndexTree indexTree = report.getIndexTree(controlContext.getSystem(report.getSystemId()));
        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData, report.getTemplate());
        return indexTree.find(dimensionInfoBean);
    }

    /**
     * 初始化上下文
     */
    private ControlContext createControlContext() {
        // Assigns the field as well as returning it, so the assignment in init stores the same
        // object.
        this.controlContext = new ControlContext();
        // Collects each distinct system of the loaded reports and loads those that the new context
        // does not hold yet.
        List<Long> systemIdList = reportMap.values().stream()
                .map(Report::getSystemId)
                .distinct()
                .collect(Collectors.toList());
        for (Long systemId : systemIdList) {
            FundPlanSystem system = controlContext.getSystem(systemId);
            if (Objects.nonNull(system)) {
                continue;
            }
            this.controlContext.addSystem(this.dimensionRepository.loadSystem(systemId));
        }
        return this.controlContext;
    }

    @Override
    public Set<Long> getAllReportDataIds() {
        Set<Long> reportDataIds = new HashSet<>(sourceReportDataIds);
        reportDataIds.addAll(relateReportDataList.stream()
                .map(ReportData::getId).collect(Collectors.toSet()));
        return reportDataIds;
    }

    @Override
    public List<ReportData> reCalculateRelateDataByDAG() {
        // 获取计算后的所有数据
        List<ReportData> reportDataList = new ArrayList<>(sourceReportDataList);
        reportDataList.addAll(
                relateReportDataList.stream()
                        .filter(rd -> !sourceReportDataIds.contains(rd.getId()))
                        .collect(Collectors.toList()));
        return reCalculateRelateDataByDAGAndCompletionIndex(reportDataList);
    }

    /**
     * 利用DAG拓扑顺序计算数据
     */
    @Override
    public List<ReportData> reCalculateRelateDataByDAG(List<ReportData> reportDataList) {
        // 按报表分组
        Map<Long, List<ReportData>> reportDataMap = reportDataList.stream()
                .collect(Collectors.groupingBy(ReportData::getReportId));
        // 与关联数据取交集，防止越界引用
        Set<Long> reportDataIds = relateReportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());

        // Results are limited to ids in relateReportDataList, which also holds the sources.
        List<ReportData> updatedRelateReportDataList = new ArrayList<>(relateReportDataList.size());

        // Every report of the given items must be in reportMap.
        for (Map.Entry<Long, List<ReportData>> entry: reportDataMap.entrySet()) {
            Long reportId = entry.getKey();
            List<ReportData> dataList = entry.getValue();
            Report report = reportMap.get(reportId);
            if (report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
                // 明细类型的数据不进行计算
                continue;
            }
            // The returned tree is not kept. The call comes before clearTreeNodeData and
            // mountReportData, which then reset and fill the report's data.
            report.getIndexTree(controlContext.getSystem(report.getSystemId()));
            // 清空树，重置数据
            report.clearTreeNodeData(dataList);
            // 挂载所有数据
            report.mountReportData(dataList);
            // 取源数据对应的树节点
            List<TreeNode> treeNodeList = dataList.stream()
                    .filter(rd -> sourceReportDataIds.contains(rd.getId()))
                    .map(this::getTreeNode)
                    .collect(Collectors.toList());
            // updateData starts from the source nodes and returns the nodes it updated. Only items
            // of this report that sit on those nodes and are known related items are returned.
            ReportTreeNodeFormulaManager formulaManager =
                    report.getFormulaManager(
                            controlContext.getSystem(report.getSystemId()));
            // 更新所有数据， 按DAG更新
            List<TreeNode> treeNodes = formulaManager.updateData(treeNodeList);

            Set<Long> updatedReportDataIds = treeNodes.stream().map(TreeNode::getDataList).filter(Objects::nonNull)
                    .flatMap(Collection::stream).filter(Objects::nonNull)
                    .map(ReportData.class::cast).map(ReportData::getId).collect(Collectors.toSet());
            updatedRelateReportDataList.addAll(dataList.stream().filter(rd -> updatedReportDataIds.contains(rd.getId()))
                  .filter(rd -> reportDataIds.contains(rd.getId()))
                    .collect(Collectors.toList()));
        }
        return updatedRelateReportDataList;
    }

    @Override
    public List<ReportData> reCalculateRelateDataByDAGAndCompletionIndex(List<ReportData> reportDataList) {
        // 按报表分组
        Map<Long, List<ReportData>> reportDataMap = reportDataList.stream()
                .collect(Collectors.groupingBy(ReportData::getReportId));
        // Same grouping as reportDataMap; a report's entry here is what gets mounted on its tree.
        Map<Long, List<ReportData>> relateReportDataMap = reportDataList.stream()
                .collect(Collectors.groupingBy(ReportData::getReportId));
        // 只返回传入的数据
        Set<Long> reportDataIds = reportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());

        List<ReportData> updatedRelateReportDataList = new ArrayList<>(reportDataList.size());

        for (Map.Entry<Long, List<ReportData>> entry: reportDataMap.entrySet()) {
            Long reportId = entry.getKey();
            List<ReportData> dataList = entry.getValue();
            Report report = reportMap.get(reportId);
            if (report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
                // 明细类型的数据不进行计算
                continue;
            }
            List<ReportData> relateReportDataList = relateReportDataMap.get(reportId);
            FundPlanSystem system = controlContext.getSystem(report.getSystemId());
            // 构造包含科目的树，科目需要关联全部科目
            IndexTreeGenerateStrategy strategy = IndexTreeGenerateStrategyFactory.createCompleteSubjectStrategy(report, system);
            DimensionIndexTreeGenerator generator = new DimensionIndexTreeGenerator(strategy);
            DimensionIndexTree indexTree = generator.build();
            ReportHelper.mountReportData(indexTree, relateReportDataList);
            // 只以源数据为范围进行计算
            List<ReportData> filterData = dataList.stream()
                    .filter(rd -> sourceReportDataIds.contains(rd.getId()))
                    .collect(Collectors.toList());
            ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
            reportCalculateDTO.setReport(report);
            reportCalculateDTO.setSystem(system);
            // Only source items form the calculation scope; the other mounted items are present in
            // the tree but not in the scope.
            reportCalculateDTO.setScopeData(filterData);
            reportCalculateDTO.setCustomIndexTree(indexTree);
            List<ReportData> updateResult = treeNodeScopeService.calculateReport(reportCalculateDTO);

            Set<Long> updatedReportDataIds = updateResult.stream().map(ReportData::getId).collect(Collectors.toSet());
            // The returned objects are the given instances, matched to the calculation result by
            // id.
            updatedRelateReportDataList.addAll(dataList.stream()
                    .filter(rd -> updatedReportDataIds.contains(rd.getId()))
                    .filter(rd -> reportDataIds.contains(rd.getId()))
                    .collect(Collectors.toList()));
        }
        return updatedRelateReportDataList;
    }

    @Override
    public List<ReportData> getRelateReportDataList() {
        return relateReportDataList.stream()
                .filter(rd -> !sourceReportDataIds.contains(rd.getId()))
                .collect(Collectors.toList());
    }

    @Override
    public List<ReportData> getRelateReportDataListBySource(List<ReportData> reportDataList) {

        if (!checkSourceReportDataList(reportDataList)) {
            return Collections.emptyList();
        }
        Long reportId = reportDataList.get(0).getReportId();
        Report report = reportMap.get(reportId);
        // Subject values must be Long for the cast; items without a subject are ignored.
        Set<Long> subjectIds = reportDataList.stream()
                .map(item -> item.getDimValByDimType(DimensionType.SUBJECTS))
                .filter(Objects::nonNull)
                .map(item -> (Long) item)
                .collect(Collectors.toSet());
        FundPlanSystem system = controlContext.getSystem(report.getSystemId());
        SubjectFindReportTreeNodeFormulaManager subjectManager = new SubjectFindReportTreeNodeFormulaManager(report, system);
        List<Long> effectSubjects = subjectManager.findEffectData(subjectIds);
        return findRelateReportData(effectSubjects, reportDataList, report);
    }

    @Override
    public List<ReportData> getRelateReportDataListBySourceIfExclude(List<ReportData> reportDataList, List<Long> excludeSubjectIdList) {
        if (!checkSourceReportDataList(reportDataList)) {
            return new ArrayList<>(1);
        }
        Long reportId = reportDataList.get(0).getReportId();
        Report report = reportMap.get(reportId);
        Set<Long> subjectIds = reportDataList.stream()
                .map(item -> item.getDimValByDimType(DimensionType.SUBJECTS))
                .filter(Objects::nonNull)
                .map(item -> (Long) item)
                .collect(Collectors.toSet());
        FundPlanSystem system = controlContext.getSystem(report.getSystemId());
        SubjectFindReportTreeNodeFormulaManager subjectManager = new SubjectFindReportTreeNodeFormulaManager(report, system);
        List<Long> effectSubjects = subjectManager.findEffectData(subjectIds);
        // Requires findEffectData to return a mutable list, since removeIf changes it.
        effectSubjects.removeIf(excludeSubjectIdList::contains);
        if (EmptyUtil.isEmpty(effectSubjects)) {
            return new ArrayList<>(1);
        }
        return findRelateReportData(effectSubjects, reportDataList, report);
    }

    /**
     * Returns false for empty input or a detail report. Fails the assertions when the items span
     * more than one report or when their report was not loaded by buildManager.
     */
    private boolean checkSourceReportDataList(List<ReportData> reportDataList) {
        if (EmptyUtil.isEmpty(reportDataList)) {
            return false;
        }
        Map<Long, List<ReportData>> reportReportDataMap = reportDataList.stream().collect(Collectors.groupingBy(ReportData::getReportId));
        FpmAssertUtil.isTrue(reportReportDataMap.size() == 1, "input ReportDataList should in the same report");
        Long reportId = reportDataList.get(0).getReportId();
        Report report = reportMap.get(reportId);
        // 断言 输入的报表必须存在，且不是明细表
        FpmAssertUtil.isNotNull(report, String.format("input reportDataList of Report:%s is not init", reportId));
        if (report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
            return false;
        }
        return true;
    }

    /**
     * Searches only the data already held in relateReportDataList, which includes the sources, and
     * does not query the repository. It builds a report-data index tree, mounts this report's
     * items, then keeps leaf data whose subject is affected, whose id is not in the input and
     * whose report matches.
     */
    private List<ReportData> findRelateReportData(List<Long> effectSubjects, List<ReportData> reportDataList, Report report) {

        Long reportId = report.getId();
        FundPlanSystem system = controlContext.getSystem(report.getSystemId());
        Set<Long> reportDatIds = reportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        IndexTreeGenerateStrategy strategy = IndexTreeGenerateStrategyFactory.createReportDataStrategy(report, system);
        DimensionIndexTreeGenerator generator = new DimensionIndexTreeGenerator(strategy);
        DimensionIndexTree indexTree = generator.build();
        List<ReportData> currentData = this.relateReportDataList
                .stream()
                .filter(rd -> Objects.equals(rd.getReportId(), reportId))
                .collect(Collectors.toList());
        // Items without a matching node are not mounted and cannot be returned.
        mountData(indexTree, currentData);
        List<ReportData> relateReportDataListFormSource = new ArrayList<>(reportDataList.size());
        for (TreeNode treeNode : indexTree.getLeafList()) {
            DimensionInfoBean dimInfoBean = treeNode.getDimInfoBean();
            Object memberByDimensionId = dimInfoBean.getMemberByDimensionId(subjectDim.getId());
            if (Objects.isNull(memberByDimensionId)) {
                continue;
            }
            // 先筛选符合条件的科目
            if (!effectSubjects.contains((Long) memberByDimensionId)) {
                // effectSubjects is a List, so each membership test scans it.
                continue;
            }
            List<Object> dataList = treeNode.getDataList();
            if (EmptyUtil.isEmpty(dataList)) {
                continue;
            }
            // 排除原数据
            List<ReportData> reportData = dataList.stream()
                    .map(ReportData.class ::cast)
                    .filter(rd -> !reportDatIds.contains(rd.getId()))
                    .filter(item -> item.getReportId().equals(reportId))
                    .collect(Collectors.toList());
            relateReportDataListFormSource.addAll(reportData);
        }
        return relateReportDataListFormSource;
    }

    @Override
    public List<ReportData> getRelateReportDataListBySourceCanDiff(List<ReportData> reportDataList) {
        Map<Long, List<ReportData>> reportDataMap = reportDataList
                .stream()
                .collect(Collectors.groupingBy(ReportData::getReportId));
        List<ReportData> relateReportDataList = new ArrayList<>(128);
        for (Map.Entry<Long, List<ReportData>> entry: reportDataMap.entrySet()) {
            List<ReportData> sourceReportDateList = entry.getValue();
            relateReportDataList.addAll(getRelateReportDataListBySource(sourceReportDateList));
        }
        return new ArrayList<>(relateReportDataList.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a)).values());
    }

    @Override
    public List<Report> getRelateReports(List<ReportData> reportDataList) {
        List<ReportData> relateReportData = getRelateReportDataListBySourceCanDiff(reportDataList);
        // 将两部分数据合并传递出去
        reportDataList.addAll(relateReportData);
        Map<Long, List<ReportData>> relateReportDataMap = reportDataList.stream()
                .collect(Collectors.groupingBy(ReportData::getReportId));
        List<Report> result = new ArrayList<>(reportMap.size());
        reportMap.forEach((reportId, report) -> {
            report.setReportDataList(relateReportDataMap.getOrDefault(reportId, Lists.newArrayList()));
            result.add(report);
        });
        return result;
    }

    @Override
    public List<Report> getRelateReports() {
        return new ArrayList<>(reportMap.values());
    }

    @Override
    public List<ReportData> getAllReportData() {
        // 合并关联数据
        List<ReportData> reportData = new ArrayList<>(relateReportDataList);
        reportData.addAll(sourceReportDataList);
        return CommonUtils.getDistinctList(reportData, ReportData::getId);
    }

    @Override
    public List<ReportData> getSourceReportData() {
        return Collections.unmodifiableList(sourceReportDataList);
    }

    @Override
    public Set<Long> getSourceReportDataIds() {
        // A read-only view of the source id set.
        return Collections.unmodifiableSet(sourceReportDataIds);
    }

    /**
     * Builds a dimension info bean from the item's template dimensions except DETAILDIM, taking
     * values at the same index from getDimValList, and adds the item to the matching tree node.
     * Items with no matching node are silently not mounted.
     */
    private void mountData(DimensionIndexTree indexTree, List<ReportData> reportDataList) {
        for (ReportData reportData : reportDataList) {
            List<Long> dimIdList = new ArrayList<>(reportData.getDimList().size());
            List<Object> dimMemIdList = new ArrayList<>(reportData.getDimList().size());
            List<Object> prepareDatas = reportData.getDimValList();
            for (int inx = 0; inx < reportData.getDimList().size(); inx++) {
                TemplateDim templateDim = reportData.getDimList().get(inx);
                if (templateDim.getDimType() != DimensionType.DETAILDIM) {
                    dimIdList.add(templateDim.getDimensionId());
                    dimMemIdList.add(prepareDatas.get(inx));
                }
            }
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
            dimensionInfoBean.setDimensionIdList(dimIdList);
            dimensionInfoBean.setMemberIdList(dimMemIdList);
            TreeNode node = indexTree.find(dimensionInfoBean);
            if (node != null) {
                node.addData(reportData);
            }
        }
    }

    /**
     * Either the context passed to buildManager or the one that init built.
     */
    public ControlContext getControlContext() {
        return controlContext;
    }

    /**
     * Read only by checkReportDataPeriodScopeType during buildManager, so it must be set before
     * that call. A null value throws NullPointerException when it is unboxed in the roll checks.
     */
    public void setCalculateRollData(Boolean calculateRollData) {
        this.calculateRollData = calculateRollData;
    }
}
