/*
 * Collects, for each main dimension of a fund plan system, the member scope that an analysis
 * report's template allows, then runs a query and post-processes the rows it returns. Callers
 * register dimension-member strategies, virtual-member processors and query-condition processors
 * through chainable add methods, then call getReportDataList. That method fills the parallel
 * dimensionList and dimValList, leaves the query to a subclass override, and passes the result to
 * each virtual processor in turn. Subclasses can widen the scopes with addEmptyMemberIfNeed and
 * addCustomMemberIfNeed, and call beforeSearch so that each condition processor can edit the query
 * object first.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataService;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;
import kd.tmc.fpm.business.domain.service.IVirtualDimMemberProcessService;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;
import kd.tmc.fpm.common.utils.NumberUtils;

public abstract class AbstractAnalysisReportDataService implements AnalysisReportDataService {

    protected static final Log logger = LogFactory.getLog(AbstractAnalysisReportDataService.class);

    /**
     * 维度顺序
     */
    protected List<Dimension> dimensionList;

    /**
     * Parallel to dimensionList: entry i is the member scope of dimensionList[i]. Both lists grow
     * together in dimensionInfoAddConsumer, and each entry is its own ArrayList, which is why
     * later steps can append to it or replace it.
     */
    protected List<List<Object>> dimValList;
    /**
     * 查询穷举身份的维度id
     */
    protected Set<Long> queryAllDimensionIds;

    protected FundPlanSystem fundPlanSystem;

    protected AnalysisReport analysisReport;

    /**
     * Tried in registration order for each dimension, and the first strategy that returns a
     * non-null scope decides that dimension.
     */
    private List<IDimensionMemberStrategy> dimensionMemberStrategyList;

    private List<IVirtualDimMemberProcessService> virtualDimMemberProcessServiceList;

    /**
     * Sorted in place by natural order every time beforeSearch runs, so registration order does
     * not decide the call order.
     */
    private List<QueryConditionProcessor<?>> queryConditionProcessorList;

    /**
     * Starts false, and only dynamicCalculate() sets it, to true; nothing here resets it.
     */
    protected boolean dynamicCalculate;

    /**
     * 构建AnalysisReportDataService，需要指定方案、分析报告
     *
     * @param fundPlanSystem   资金方案
     * @param analysisReport   分析报告
     * @param queryAllDimensionIds 需要穷举的维度
     */
    public AbstractAnalysisReportDataService(FundPlanSystem fundPlanSystem,
                                             AnalysisReport analysisReport,
                                             Set<Long> queryAllDimensionIds) {
        this.fundPlanSystem = fundPlanSystem;
        this.analysisReport = analysisReport;
        this.dimensionList = new ArrayList<>(16);
        this.dimValList = new ArrayList<>(16);
        this.dimensionMemberStrategyList = new ArrayList<>(16);
        this.virtualDimMemberProcessServiceList = new ArrayList<>(16);
        // Stored as given, not copied. addCustomMemberIfNeed calls contains on it directly, so
        // that method needs it non-null, while addEmptyMemberIfNeed returns early when it is
        // empty.
        this.queryAllDimensionIds = queryAllDimensionIds;
        this.queryConditionProcessorList = new ArrayList<>(8);
    }

    /**
     * Duplicates are found with contains, that is by equals, so registering the same strategy
     * twice has no effect; the service itself is returned for chaining.
     */
    public AbstractAnalysisReportDataService addDimensionMemberStrategy(IDimensionMemberStrategy dimensionMemberStrategy) {
        if (!dimensionMemberStrategyList.contains(dimensionMemberStrategy)) {
            dimensionMemberStrategyList.add(dimensionMemberStrategy);
        }
        return this;
    }

    public AbstractAnalysisReportDataService addVirtualDimMemberProcessService(IVirtualDimMemberProcessService virtualDimMemberProcessService) {
        if (!virtualDimMemberProcessServiceList.contains(virtualDimMemberProcessService)) {
            virtualDimMemberProcessServiceList.add(virtualDimMemberProcessService);
        }
        return this;
    }

    /**
     * Takes a raw QueryConditionProcessor, so any element type is accepted; duplicates are skipped
     * the same way as for strategies.
     */
    public AbstractAnalysisReportDataService addQueryConditionProcessor(QueryConditionProcessor queryConditionProcessor) {
        if (!queryConditionProcessorList.contains(queryConditionProcessor)) {
            queryConditionProcessorList.add(queryConditionProcessor);
        }
        return this;
    }

    public AbstractAnalysisReportDataService dynamicCalculate() {
        this.dynamicCalculate = true;
        return this;
    }

    /**
     * 根据条件查询分析报告，用于查看分析报告
     *
     * @return 分析结果
     */
    @Override
    public List<ReportData> getReportDataList() {
        // With no strategy no scope could be found, so the method returns an immutable empty list
        // at once, without filling scopes, querying or running the virtual processors.
        if (EmptyUtil.isEmpty(dimensionMemberStrategyList)) {
            return Collections.emptyList();
        }
        fillDimensionConditionInfo();
        // The no-argument query returns null here, so unless a subclass overrides it,
        // getReportDataList returns null too.
        List<ReportData> reportDataList = queryReportDataList();
        afterQueryProcess(reportDataList);
        return reportDataList;
    }

    /**
     * 查询之后进行处理
     *
     * @param reportDataList data
     */
    protected void afterQueryProcess(List<ReportData> reportDataList) {
        // A null result skips the virtual processors, while an empty list is still passed to them.
        if (reportDataList == null) {
            return;
        }
        doProcessIfNeed(reportDataList);
    }

    protected void doProcessIfNeed(List<ReportData> reportData) {
        if (EmptyUtil.isEmpty(virtualDimMemberProcessServiceList)) {
            return;
        }
        for (IVirtualDimMemberProcessService virtualDimMemberProcessService :
                virtualDimMemberProcessServiceList) {
            // Every processor gets the same list and may change it in place, so later processors
            // see the changes made by earlier ones.
            virtualDimMemberProcessService.processVirtualDimMember(reportData);
        }
    }

    protected void beforeSearch(Object queryObject) {
        if (EmptyUtil.isEmpty(queryConditionProcessorList)) {
            return;
        }
        // Collections.sort needs the processors to be mutually comparable, and it reorders the
        // shared field itself rather than a copy.
        Collections.sort(queryConditionProcessorList);
        for (QueryConditionProcessor queryConditionProcessor : queryConditionProcessorList) {
            queryConditionProcessor.beforeSearch(queryObject);
        }
    }

    /**
     * Merges into the existing dimensionList and dimValList instead of clearing them, so a second
     * call adds the same scopes again on top of the first.
     */
    public void fillDimensionConditionInfo() {
        List<Dimension> dimList = fundPlanSystem.getMainDimList();
        ReportTemplate template = analysisReport.getTemplate();
        // Collectors.toMap throws IllegalStateException if two template dimensions share a
        // dimension id. The metric dimension is added with putIfAbsent, so it never replaces an
        // entry that getAllTemplateDim already supplied.
        Map<Long, TemplateDim> templateDimMap = template.getAllTemplateDim()
                .stream()
                .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        TemplateDim metricTplDim = template.getMetricTplDim();
        if (EmptyUtil.isNoEmpty(metricTplDim)) {
            templateDimMap.putIfAbsent(metricTplDim.getDimensionId(), metricTplDim);
        }
        // Built from dimensionList as it is before the loop; dimensions appended during this loop
        // are not added to the map.
        Map<Long, Integer> dimensionIdIndexMap = new HashMap<>(16);
        for (int i = 0; i < dimensionList.size(); i++) {
            dimensionIdIndexMap.putIfAbsent(dimensionList.get(i).getId(), i);
        }
        for (Dimension dimension : dimList) {
            TemplateDim templateDim = templateDimMap.get(dimension.getId());
            // Dimensions the template does not use, and virtual ones, get no scope and are
            // therefore left out of the query dimensions.
            if (Objects.isNull(templateDim) || templateDim.getDimType().isVirtualDim()) {
                continue;
            }
            for (IDimensionMemberStrategy dimensionMemberStrategy : dimensionMemberStrategyList) {
                List<?> memberScope = dimensionMemberStrategy.getMemberScope(dimension, templateDim);
                // A null scope means this strategy does not handle the dimension. An empty
                // non-null list still ends the search, and dimensionInfoAddConsumer then adds
                // nothing for it.
                if (memberScope == null) {
                    continue;
                }
                dimensionInfoAddConsumer(dimensionIdIndexMap, dimension, memberScope);
                break;
            }
        }
    }

    protected List<ReportData> queryReportDataList() {
        return null;
    }

    /**
     * 子类实现该方法，根据条件查询数据
     *
     * @param reportTypeId 填报类型 id
     * @param orgId        主体维度 id
     * @param dimensionList 生效维度
     * @param dimValList   各维度的成员范围
     * @return 报表数据
     */
    protected List<ReportData> queryReportDataList(Long reportTypeId,
                                                   Long orgId,
                                                   List<Dimension> dimensionList,
                                                   List<List<Object>> dimValList) {
        return null;
    }
    /**
     * 查询给定的穷举维度及各维度的成员范围对应的数据
     *
     * @param reportTypeId 填报类型 id
     * @param orgId        主体维度 id
     * @param dimensionList       维度
     * @param dimValList  维度对应的成员范围，成员范围与dimensionList中维度存在对应关系，且顺序保持一致
     * @return ReportData
     */
    protected List<ReportData> queryAllDimReportDataList(Long reportTypeId,
                                                         Long orgId,
                                                         List<Dimension> dimensionList,
                                                         List<List<Object>> dimValList) {
        return null;
    }

    /**
     * Appends a new dimension with a copy of its scope, or merges the scope into the list already
     * held at the mapped index; an empty scope or dimension changes nothing.
     */
    private void dimensionInfoAddConsumer(Map<Long, Integer> dimensionIdIndexMap,
                                          Dimension dimension,
                                          List<?> memberScope) {
        if (EmptyUtil.isEmpty(dimension) || EmptyUtil.isEmpty(memberScope)) {
            return;
        }
        Long dimensionId = dimension.getId();
        Integer index = dimensionIdIndexMap.getOrDefault(dimensionId, -1);
        if (index == -1) {
            dimensionList.add(dimension);
            dimValList.add(new ArrayList<>(memberScope));
            return;
        }
        List<Object> list = dimValList.get(index);
        // Removing before adding moves the given members to the end without doubling them:
        // existing [1, 2, 3] merged with [2, 4] becomes [1, 3, 2, 4].
        list.removeAll(memberScope);
        list.addAll(memberScope);
    }
    /**
     * Appends 0L as the empty member to the scope of each non-system dimension listed in
     * queryAllDimensionIds. It must run after the scopes are filled, and each call appends another
     * 0L.
     */
    protected void addEmptyMemberIfNeed() {
        // 如果不穷举任何维度，则直接返回
        if (EmptyUtil.isEmpty(queryAllDimensionIds)) {
            return;
        }
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (!dimension.getDimType().isSystemDim() && queryAllDimensionIds.contains(dimension.getId())) {
                dimValList.get(i).add(0L);
            }
        }
    }
    /**
     * Gives every custom dimension the union of all custom scopes. For example, custom A [1, 2]
     * and custom B [3, 0], with only B in queryAllDimensionIds, gives A [1, 2, 3] and B [1, 2, 3,
     * 0]. Entries are cast to Long, so custom scopes must hold Long values.
     */
    protected void addCustomMemberIfNeed() {
        List<Object> allCusMemberId = new ArrayList<>();
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()) {
                List<Object> ids = dimValList.get(i);
                allCusMemberId.addAll(ids);
            }
        }
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()) {
                List<Object> cusMemberIds = new ArrayList<>(allCusMemberId);
                // 如果当前维度没有穷举身份，需要去掉空身份
                if (!queryAllDimensionIds.contains(dimension.getId())) {
                    // The removal changes only this dimension's copy of the union list.
                    cusMemberIds.removeIf(item -> NumberUtils.equalsZero((Long) item));
                }
                // Each custom dimension gets its own copy of the union list.
                dimValList.set(i, cusMemberIds);
            }
        }
    }

    /**
     * Returns the field itself, so a caller's changes affect this service's later steps.
     */
    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }
}
