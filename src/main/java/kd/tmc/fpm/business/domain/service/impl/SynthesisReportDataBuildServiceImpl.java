/*
 * Builds the data for a combined execution analysis report that spans several report types,
 * organizations and periods. buildSystem replaces the system's report types with one virtual mixed
 * report type and re-tags the chosen period members under it. It also fills an empty header org
 * scope with the user's top-level authorized orgs. buildTemplate loads the template and sets each
 * dimension's member scope from the header. buildAnalysisReport then queries data per org and per
 * report type, and rebuildData either rolls child-org data into parent-org leaves (fixed
 * templates) or merges, sorts, numbers and converts detail rows; createVirtualPeriod must run
 * before getPeriodMemberList, and buildTemplate before buildAnalysisReport.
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

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.InnerCancelProcessServiceImpl;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 合并执行分析表数据构建服务
 */
public class SynthesisReportDataBuildServiceImpl extends AbstractAnalysisReportDataBuildService {
    /**
     * 模板仓储
     */
    private final ITemplateRepository templateRepository = new TemplateRepository();
    /**
     * Id generated by createVirtualPeriod for the mixed report type; getPeriodMemberList filters
     * period members by it, so it stays null until createVirtualPeriod has run.
     */
    private Long virtualPeriodTypeId;
    /**
     * Becomes true when the header's periods fall into more than one period type;
     * fillTemplateMemberScope then turns off the period dimension's summary.
     */
    private Boolean isForceRemoveSummaryOfPeriod = false;
    /**
     * Every dimension of the system keyed by id; fillTemplateMemberScope uses it to find a custom
     * dimension's number.
     */
    private Map<Long, Dimension> dimensionMap;
    /**
     * Members of all main dimensions keyed by member id, used to resolve parents, period members
     * and org members from raw dimension values.
     */
    protected Map<Object, DimMember> dimMemberMap;
    /**
     * First main dimension whose type is org; the roll-up logic and handleHeader read its member
     * tree.
     */
    private Dimension orgDimension;

    public SynthesisReportDataBuildServiceImpl(AnalysisHeader header, FundPlanSystem system) {
        super(header, system);
        // Collectors.toMap without a merge function, so two dimensions with the same id throw
        // IllegalStateException here.
        this.dimensionMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        // Flattens every member of every main dimension; on a repeated id the first member seen is
        // kept.
        this.dimMemberMap = this.system.getMainDimList().stream().map(Dimension::getAllDimMemberList).flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, o -> o, (a, b) -> a));
        // Optional.get, so a system without an org main dimension fails here with
        // NoSuchElementException.
        this.orgDimension = system.getMainDimList().stream().filter(dimension -> dimension.getDimType().isOrgDim()).findFirst().get();
    }

    @Override
    protected void buildSystem() {
        // Runs in this order: the report currency first, then the virtual mixed period type, which
        // rewrites the system's report types and the header's report type id, and finally the
        // header org scope.
        createReportCurrency();
        createVirtualPeriod();
        handleHeader();
    }

    /**
     * 头上未选择组织范围值，默认取当前用户所有组织；
     * 还需要判断组织是否已经包含在父级里面；
     */
    private void handleHeader() {
        // Only an empty org scope is filled; an org list the user chose is kept as it is.
        if(CollectionUtils.isEmpty(header.getOrg())) {
            // Org ids the current user is authorized for under app "fpm" and form
            // "fpm_synthesisquery".
            List<Long> orgIds = ModelHelper.getOrgAuthScopeWithCheckManager("fpm", "fpm_synthesisquery");
            Set<Long> orgSet = new HashSet<>(orgIds);
            // Keeps only enabled org members that are also authorized, so the scope is the
            // intersection of the org dimension and the user's rights.
            Set<Long> memberScope = orgDimension.getAllDimMemberList().stream()
                    .filter(DimMember::isEnable)
                    .map(DimMember::getId)
                    .filter(orgSet::contains)
                    .collect(Collectors.toSet());

            // Collapses each member to its highest ancestor that is also in scope, without
            // duplicates. Example: scope {A, B, C, D} with C under B under A and D unrelated gives
            // [A, D]. Their order follows HashSet iteration.
            List<Long> parents = new ArrayList<>(memberScope.size());
            for (Long memberId : memberScope) {
                DimMember dimMember = dimMemberMap.get(memberId);
                Long topIdFormMemberScope = getTopIdFormMemberScope(memberScope, dimMember);
                if (!parents.contains(topIdFormMemberScope)) {
                    parents.add(topIdFormMemberScope);
                }
            }
            header.setOrg(parents);
        }
    }

    /**
     * Walks the whole parent chain rather than stopping at the first match, so it returns the
     * topmost ancestor in scope even across gaps. Example: chain C→B→X→A with B and A in scope
     * returns A. With no ancestor in scope it returns the member's own id.
     */
    private Long getTopIdFormMemberScope(Set<Long> memberScope, DimMember dimMember) {
        DimMember parent = dimMember.getParent();
        DimMember currentExist = dimMember;
        while (parent != null) {
            if (memberScope.contains(parent.getId())) {
                currentExist = parent;
            }
            parent = parent.getParent();
        }
        return currentExist.getId();
    }

    @Override
    protected void buildAnalysisReport() {
        logger.info("初始化分析表");
        // getAnalysisReportInstance reads analysisTemplate and the virtual period type, so
        // buildTemplate and buildSystem must have run first.
        this.analysisReport = getAnalysisReportInstance();
        queryReportDataList();
        // The statistics dimension is matched by dimension number; if no main dimension has that
        // number, none is set.
        if (EmptyUtil.isNoEmpty(header.getDimType())) {
            //分析表配置统计维度
            Optional<Dimension> first = system.getMainDimList().stream().filter(dimension -> Objects.equals(dimension.getNumber(), header.getDimType())).findFirst();
            first.ifPresent(dimension -> analysisReport.setStatisticsDim(dimension.getId()));
        }
        logger.info("初始化汇率");
        // Exchange rates are set up after the report data has been queried.
        initExchangeRate();
    }

    private void queryReportDataList() {
        AbstractAnalysisReportDataService analysisReportDataService = getDataService();
        //初始化网格预设条件到DimensionList
        analysisReportDataService.fillDimensionConditionInfo();
        queryAndSetReportData(analysisReportDataService);
    }

    private void queryAndSetReportData(AbstractAnalysisReportDataService analysisReportDataService) {
        List<Dimension> dimensionList = analysisReportDataService.getDimensionList();
        List<List<Object>> dimValList = analysisReportDataService.getDimValList();
        //查询报表数据
        List<Object> periodMemberList = Collections.emptyList();
        List<Object> orgMemberList = Collections.emptyList();
        // Both indexes stay 0 if the matching dimension is absent, in which case the
        // dimValList.set calls below write to position 0.
        int orgDimIdx = 0,periodDimIdx = 0;
        // Finds the positions and value lists of the period and org dimensions, and stops early
        // once both lists are non-empty. An empty org list leaves the outer loop below with
        // nothing to run, so the result is empty.
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if(dimension.getDimType().isPeriodDim()) {
                periodMemberList = dimValList.get(i);
                periodDimIdx = i;
            }
            if(dimension.getDimType().isOrgDim()) {
                orgMemberList = dimValList.get(i);
                orgDimIdx = i;
            }
            if (CollectionUtils.isNotEmpty(orgMemberList) && CollectionUtils.isNotEmpty(periodMemberList)) {
                break;
            }
        }

        // Loads the chosen period members only to learn each one's report type, because each
        // report type is queried separately.
        QFilter qFilter = new QFilter("id", "in", periodMemberList);
        DynamicObject[] periods = BusinessDataServiceHelper.load("fpm_member", String.join(",", "id", "reporttype"), new QFilter[]{qFilter});
        String reportTypeIdProp = "reporttype.id";
        // Report type id to the primary keys of its period members. Example: periods P1 and P2 of
        // type M and P3 of type W give {M: [P1, P2], W: [P3]}.
        Map<Long, List<Object>> reportTypeMemberMap = Arrays.stream(periods).collect(Collectors.groupingBy(o -> o.getLong(reportTypeIdProp), Collectors.mapping(DataEntityBase::getPkValue, Collectors.toList())));
        List<ReportData> result = new ArrayList<>(1024);
        // dimValList is changed in place: the org position is narrowed to one org and the period
        // position to one report type's periods. After the loops it holds the last org and report
        // type.
        for (Object orgMemberId : orgMemberList) {
            dimValList.set(orgDimIdx, Collections.singletonList(orgMemberId));
            for (Map.Entry<Long, List<Object>> reportTypeMemberEntry : reportTypeMemberMap.entrySet()) {
                Long reportTypeId = reportTypeMemberEntry.getKey();
                List<Object> periodMembers = reportTypeMemberEntry.getValue();
                dimValList.set(periodDimIdx, periodMembers);

                List<ReportData> reportDataList;
                // The internal offset state picks the query: a plain query, or one over all
                // dimensions when offset applies.
                if (!InternalOffsetStateType.checkOffset(header.getInternalOffsetState())) {
                    reportDataList = analysisReportDataService.queryReportDataList(reportTypeId, (Long) orgMemberId, dimensionList, dimValList);
                } else {
                    reportDataList = analysisReportDataService.queryAllDimReportDataList(reportTypeId, (Long) orgMemberId, dimensionList, dimValList);
                }
                // Detail templates only gather raw rows here, minus those at row 0. Merging,
                // sorting and unit conversion happen later in rebuildDetailData.
                if(analysisReport.getTemplate().getTemplateType().isDetail()) {
                    // 过滤掉根节点
                    reportDataList.removeIf(reportData -> reportData.getRow() == 0);
                    result.addAll(reportDataList);
                    continue;
                }

                // For fixed templates each org and report-type slice is set on the report on its
                // own, so version filtering, post-query processing, the tree rebuild and the unit
                // conversion act on that slice only.
                this.analysisReport.setReportDataList(reportDataList);
                if (needRemoveNotMaxVersionData()) {
                    //保留最大版本的数据
                    retainMaxVersionData();
                }
                analysisReportDataService.afterQueryProcess(this.analysisReport.getReportDataList());
                this.analysisReport.rebuildTree(system);
                boolean convertUnit = true;
                this.doRebuildData(convertUnit);
                result.addAll(this.analysisReport.getReportDataList());
            }
        }
        // The report ends up holding the concatenation of all slices; in the fixed case each slice
        // has already been rebuilt.
        this.analysisReport.setReportDataList(result);
    }

    @Override
    protected void rebuildData() {
        // Keeps only the highest version rows when required, before either rebuild path runs.
        if (this.needRemoveNotMaxVersionData()) {
            this.retainMaxVersionData();
        }
        if(isDetail()) {
            rebuildDetailData();
        } else {
            rebuildFixData();
        }
    }

    @Override
    protected void afterReBuild() {
        // Puts the org template dimension's scope back to the header orgs, which may have been
        // filled by handleHeader. Optional.get throws if the template has no org dimension.
        if(CollectionUtils.isNotEmpty(header.getOrg())) {
            // 重新设置组织维度成员范围
            TemplateDim orgDim = analysisTemplate.getAllTemplateDim().stream().filter(dim -> dim.getDimType().isOrgDim()).findFirst().get();
            orgDim.setMemberScope(header.getOrg());
        }
    }

    /**
     * 重新生成树形结构,树完全生成完毕后找到父级组织出现在了他的子级组织的期间上,注意版本维度
     * */
    private void rebuildFixData() {
        // The tree must be rebuilt first because handleRollReportData reads its index tree. Units
        // were already converted per slice during the query, so this pass does not convert them
        // again.
        this.analysisReport.rebuildTree(system);
        handleRollReportData();
        this.doRebuildData(false);
    }

    /**
     * 找到父级组织出现在了他的子级组织的期间上,注意版本维度
     */
    private void handleRollReportData() {
        // Mutates the data lists of leaf nodes: a parent-org leaf gets a new record built from its
        // child orgs when the children's period starts later.
        DimensionIndexTree indexTree = analysisReport.getIndexTree(system);
        // outer:循环获取叶子节点--->inner:拿到叶子节点组织，期间，其他维度的组合--->找到当前层级组织的下级组织成员--->
        // --->将组织维度替换成下级组织成员--->查询此维度组合的叶子节点--->查询到的叶子节点的数据追加到新的对象上--->
        //--->如果新数据的期间晚于当前层级组织的期间--->替换当前叶子节点数据--->outer循环
        List<ReportData> reportDataList = analysisReport.getReportDataList();
        // Only period members that occur in the data are mapped, because the comparison below
        // needs their start dates.
        Set<Long> reportPeriodIds = reportDataList.stream().map(ReportData::getReportPeriodId).collect(Collectors.toSet());
        Dimension periodDimension = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Map<Long, PeriodMember> periodMemberMap = periodDimension.getAllDimMemberList().stream()
                .filter(dimMember -> reportPeriodIds.contains(dimMember.getId()))
                .map(PeriodMember.class::cast).collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        List<TreeNode> leafList = indexTree.getLeafList();


        // Parent org id to its child org ids. Members with an empty parent id are left out, so
        // top-level orgs appear only as keys.
        Map<Long, Set<Long>> orgParentChildrenMap = orgDimension.getAllDimMemberList().stream()
                .filter(dimMember -> EmptyUtil.isNoEmpty(dimMember.getParentId()))
                .collect(Collectors.groupingBy(DimMember::getParentId, Collectors.mapping(DimMember::getId, Collectors.toSet())));
        // Leaves without an org value, with an unknown org or with an org that has no children are
        // skipped.
        for (TreeNode treeNode : leafList) {
            DimensionInfoBean dimInfoBean = treeNode.getDimInfoBean();
            Object memberId = dimInfoBean.getMemberByDimensionId(orgDimension.getId());
            if(EmptyUtil.isEmpty(memberId)) {
                continue;
            }
            DimMember dimMember = dimMemberMap.get(memberId);
            if(Objects.isNull(dimMember) || !orgParentChildrenMap.containsKey(memberId)) {
                continue;
            }
            // 子级组织
            Set<Long> childrenId = orgParentChildrenMap.get(memberId);
            if(EmptyUtil.isEmpty(childrenId)) {
                continue;
            }
            List<Object> currentNodeDataList = treeNode.getDataList();
            if(EmptyUtil.isEmpty(currentNodeDataList)) {
                continue;
            }
            // Only the first data item of the parent leaf is compared; the others are dropped if
            // the leaf is replaced.
            ReportData sumOrgRd = (ReportData) currentNodeDataList.get(0);
            // 从子级组织节点汇总新数据
            ReportData sumOrgRdFromChildren = null;
            // One copy is reused for every child: only the org value is swapped, so each lookup
            // finds the child's leaf with all other dimensions unchanged.
            DimensionInfoBean copy = dimInfoBean.copy();
            for (Long childId : childrenId) {
                //替换成子级组织
                copy.replaceValueIfContains(orgDimension.getId(), childId);
                // 查找子级组织节点
                TreeNode orgLeafNode = indexTree.find(copy);
                if(Objects.isNull(orgLeafNode)) {
                    continue;
                }
                List<Object> dataList = orgLeafNode.getDataList();
                if(EmptyUtil.isEmpty(dataList)) {
                    continue;
                }
                for (Object data : dataList) {
                    if(!(data instanceof ReportData)) {
                        continue;
                    }
                    ReportData rd = (ReportData) data;
                    // The first child record seeds the sum. If its dimension values do not contain
                    // the child org id, createIfNeed returns null, that record is skipped and the
                    // next one tries again.
                    sumOrgRdFromChildren = createIfNeed(sumOrgRdFromChildren, rd, childId, memberId);
                    if(sumOrgRdFromChildren == null) {
                        continue;
                    }
                    // Adds the six amounts as stored; no currency or unit conversion is applied
                    // here.
                    addAmount2ReportCurrency(sumOrgRdFromChildren, rd);
                }
            }
            if(null == sumOrgRdFromChildren) {
                continue;
            }
            // The children's period is that of the child record that seeded the sum. The parent's
            // record is replaced only if that period starts strictly later. Example: parent period
            // starting Jan 1 and child period starting Feb 1 gives a replacement; equal starts
            // keep the parent.
            Long reportPeriodIdParent = sumOrgRd.getReportPeriodId();
            Long reportPeriodIdChildren = sumOrgRdFromChildren.getReportPeriodId();
            PeriodMember periodMemberParent = periodMemberMap.get(reportPeriodIdParent);
            PeriodMember periodMemberChildren = periodMemberMap.get(reportPeriodIdChildren);
            if(periodMemberChildren.getStartDate().compareTo(periodMemberParent.getStartDate()) > 0) {
                currentNodeDataList.clear();
                currentNodeDataList.add(sumOrgRdFromChildren);
            }
        }
    }

    /**
     * Returns an existing sum untouched. Otherwise it copies rd, puts parentId where the first
     * occurrence of the child org id was, and zeroes the amounts so the caller can add every
     * child's amounts, the seed's included.
     */
    private ReportData createIfNeed(ReportData sumRd, ReportData rd, Long orgId, Object parentId) {
        if (sumRd != null) {
            return sumRd;
        }
        sumRd = new ReportData(rd);
        int index = rd.getDimValList().indexOf(orgId);
        if(index == -1) {
            return null;
        }
        sumRd.getDimValList().set(index, parentId);
        sumRd.clearAmt();
        return sumRd;
    }

    /**
     * Adds plan, lock, actual, reported plan, original plan and plan reference amounts; keep this
     * in step with the amount fields merged in rebuildDetailData.
     */
    private void addAmount2ReportCurrency(ReportData sumRd, ReportData childRd) {
        sumRd.addPlanAmt(childRd.getPlanAmt());
        sumRd.addLockAmt(childRd.getLockAmt());
        sumRd.addActAmt(childRd.getActAmt());
        sumRd.addReportPlanAmt(childRd.getReportPlanAmt());
        sumRd.addOriginalPlanAmt(childRd.getOriginalPlanAmt());
        sumRd.addPlanReferenceAmt(childRd.getPlanReferenceAmt());
    }

    /**
     * 合并明细模板的数据重构
     */
    private void rebuildDetailData() {
        List<ReportData> reportDataList = this.analysisReport.getReportDataList();
        // Ids of dimensions placed on the page; they are left out of the merge key so that rows
        // differing only there are combined.
        List<Long> pageDimensionIdList = analysisTemplate.getAllTemplateDim().stream()
                .filter(templateDim -> templateDim.getLocation() == DimLocation.PAGE)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toList());
        // 按非页面维度的维度组合分组合并
        Map<EvalDimensionCombination, List<ReportData>> combinationListMap = reportDataList.stream()
                .collect(Collectors.groupingBy(rd ->
                        EvalDimensionCombination.getEvalDimensionCombinationWithDetailDim(rd,
                                // 不是页面维度
                               td -> !pageDimensionIdList.contains(td.getDimensionId())))
                );
        List<ReportData> mergeResult = new ArrayList<>(123);
        for (Map.Entry<EvalDimensionCombination,List<ReportData>> entry : combinationListMap.entrySet()) {
            List<ReportData> dataList = entry.getValue();
            // A group of one keeps its original row object, with no copy made; groupingBy never
            // yields an empty group.
            if(dataList.size() <= 1) {
                mergeResult.add(dataList.get(0));
                continue;
            }
            // The copy of the first row is cleared and the loop visits that first row too, so its
            // amounts are added back once. The loop stops at the first row whose report period
            // differs. Example: periods [P1, P1, P2, P1] sum only the first two.
            ReportData mergeData = new ReportData(dataList.get(0));
            mergeData.clearAmt();
            // 只合并与第一条数据编报期间相同的数据，遇到不同期间即停止
            for (ReportData reportData : dataList) {
                if(!Objects.equals(mergeData.getReportPeriodId(), reportData.getReportPeriodId())) {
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

        // Collects the parent period of every merged row; rows on one of those parent periods are
        // removed below. A period and its child cannot both show, only the child rows stay.
        Set<Long> needRemovePeriodMemberIds = new HashSet<>();
        List<ReportData> sortedList = mergeResult.stream()
                .sorted(getReportDataComparator()).collect(Collectors.toList());
        sortedList.forEach(item -> collectNeedRemoveId(item, needRemovePeriodMemberIds));

        AmountUnit templateAmountUnit = analysisTemplate.getAmountUnit();
        AmountUnitEnum templateAmountUnitEnum = AmountUnit.convert(templateAmountUnit);

        TemplateDim totalDim = null;
        TemplateDim expandDim = null;
        // If several template dimensions are marked total row or expand, the last one wins.
        for (TemplateDim templateDim : analysisTemplate.getAllTemplateDim()) {
            if (templateDim.isTotalRow()) {
                totalDim = templateDim;
            }
            if (templateDim.isExpand()) {
                expandDim = templateDim;
            }
        }

        sortedList.removeIf(reportData -> needRemovePeriodMemberIds.contains(reportData.getDimValByDimType(DimensionType.PERIOD)));
        boolean isDetailPeriod = analysisReport.getReportPeriodType().getDetailPeriodType() != null;
        // The first data row depends on whether the report period type still has a detail period
        // type, which getAnalysisReportInstance may have cleared.
        int rowOffset = analysisTemplate.getDataStartRow(isDetailPeriod);
        //统计用途模板同时存在合计维度和展开维度时，数据起始行前移一行
        rowOffset = (analysisTemplate.getTemplateUse() == TemplateUseType.STATISTIC && totalDim != null && expandDim != null) ? (rowOffset - 1) : rowOffset;
        // Rows are numbered consecutively from the offset. Example: offset 4 gives the third
        // sorted row the number 6.
        for (int i = 0; i < sortedList.size(); i++) {
            ReportData reportData = sortedList.get(i);
            reportData.setRow(i + rowOffset);
            // Each row is converted from its own amount unit to the template's unit, which
            // fillTemplateInfo set from the header.
            AmountUnitEnum reportDataAmountUnit = AmountUnit.convert(reportData.getAmountUnit());
            reportData.setPlanAmt(AmountCurrencyRateHelper.convertAmt(reportData.getPlanAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            reportData.setPlanReferenceAmt(AmountCurrencyRateHelper.convertAmt(reportData.getPlanReferenceAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            reportData.setActAmt(AmountCurrencyRateHelper.convertAmt(reportData.getActAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            reportData.setReportPlanAmt(AmountCurrencyRateHelper.convertAmt(reportData.getReportPlanAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            reportData.setLockAmt(AmountCurrencyRateHelper.convertAmt(reportData.getLockAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            reportData.setOriginalPlanAmt(AmountCurrencyRateHelper.convertAmt(reportData.getOriginalPlanAmt(), reportDataAmountUnit, templateAmountUnitEnum));
            // 额外维度金额转换
            for (int j = 0; j < reportData.getDimList().size(); j++) {
                TemplateDim templateDim = reportData.getDimList().get(j);
                if (!templateDim.isDetailDim()) {
                    continue;
                }
                if (templateDim.getDetailDataType() == DetailDataType.AMOUNT) {
                    Object val = reportData.getDimValList().get(j);
                    if (val instanceof BigDecimal) {
                        BigDecimal newAmount = AmountCurrencyRateHelper.convertAmt((BigDecimal) val, reportDataAmountUnit, templateAmountUnitEnum);
                        reportData.getDimValList().set(j, newAmount.toString());
                    } else if (val instanceof String) {
                        String amountStr = (String) val;
                        if (StringUtils.isNotEmpty(amountStr)) {
                            BigDecimal newAmount = AmountCurrencyRateHelper.convertAmt(new BigDecimal(amountStr), reportDataAmountUnit, templateAmountUnitEnum);
                            reportData.getDimValList().set(j, newAmount.toString());
                        }
                    }
                }
            }
        }
        this.analysisReport.setReportDataList(sortedList);
    }

    /**
     * 获取报表数据比较器
     *
     * @return {@link Comparator<ReportData>}
     */
    private Comparator<ReportData> getReportDataComparator() {

        // 1.获取模版维度中，入参：默认排序项=‘是’的维度，若无，则获取模版维度中的机构维度
        TemplateDim sortDim = analysisTemplate.getAllTemplateDim().stream()
                .filter(TemplateDim::isDefaultSortItem)
                .findFirst()
                .orElse(null);
        // 1.1如果找不到，则取模版维度中的机构维度
        if (Objects.isNull(sortDim)) {
            // Without a default sort item the first org template dimension is used; get(0) throws
            // if the template has none.
            logger.warn("默认排序被关闭");
            List<TemplateDim> orgDim = analysisTemplate.getAllTemplateDim().stream().filter(item -> item.getDimType().isOrgDim()).collect(Collectors.toList());
            sortDim = orgDim.get(0);
        }
        // A final copy is needed so the lambda below can capture the chosen dimension.
        TemplateDim finalSortDim = sortDim;

        // 2.按入参：排序项的维度成员排序示例序升序排列
        Map<Long, DimMember> dimMemberMap = system.getDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        // 3.排序示例相同排行循环模版的维度排列顺序进行比较，直到比较结果不等于0，或者所有的模版维度比较完成
        List<TemplateDim> sortMainDimList =
                analysisTemplate.getAllTemplateDim()
                .stream()
                .filter(item -> item.getDimType().isDefaultCompareMainDimension())
                .filter(item -> !item.getDimensionId().equals(finalSortDim.getDimensionId()))
                .sorted(Comparator.comparingInt(i -> i.getDimType().getAnalyseDimOrder()))
                .collect(Collectors.toList());

        // Compares by the sort dimension first; ties fall through the other main dimensions,
        // excluding the sort dimension, in analyse-dimension order until one differs.
        return (o1, o2) -> {
            // 1、按预设条件维度排序
            if(finalSortDim.isDetailDim()) {
                Object o1Value = o1.getDimValByDimType(finalSortDim.getDimType(), finalSortDim.getDetailDimType());
                Object o2Value = o2.getDimValByDimType(finalSortDim.getDimType(), finalSortDim.getDetailDimType());
                // Records without a detail value sort after those with one; two such records fall
                // back to the default order.
                if(o1Value == null || o2Value == null) {
                    if (o1Value != o2Value) {
                        return o1Value == null ? 1 : -1;
                    }
                    return defaultSortResult(dimMemberMap, sortMainDimList, o1, o2);
                }
                // Compares the text forms of the two values; only an exact tie goes on to the
                // main-dimension comparison.
                int stringResult = o1Value.toString().compareTo(o2Value.toString());
                if(!NumberUtils.equalsZero(stringResult)) {
                    return stringResult;
                }
                return defaultSortResult(dimMemberMap, sortMainDimList, o1, o2);
            }
            // A main sort dimension compares by the members' sort codes.
            int firstCompare = sortByDimType(dimMemberMap, finalSortDim, o1, o2);
            if(!NumberUtils.equalsZero(firstCompare)) {
                return firstCompare;
            }
            return defaultSortResult(dimMemberMap, sortMainDimList, o1, o2);
        };
    }

    /**
     * Unlike the detail branch, a missing value sorts first here. Both values must be member ids
     * present in the map, which shadows the field and covers every dimension of the system.
     */
    private int sortByDimType(Map<Long, DimMember> dimMemberMap, TemplateDim finalSortDim, ReportData o1, ReportData o2) {
        Object o1Value = o1.getDimValByDimensionId(finalSortDim.getDimensionId());
        Object o2Value = o2.getDimValByDimensionId(finalSortDim.getDimensionId());
        if (Objects.isNull(o1Value) && Objects.nonNull(o2Value)) {
            return -1;
        } else if (Objects.nonNull(o1Value) && Objects.isNull(o2Value)) {
            return 1;
        } else if(Objects.isNull(o1Value)) {
            return 0;
        }
        DimMember dimMember1 = dimMemberMap.get(o1Value);
        DimMember dimMember2 = dimMemberMap.get(o2Value);
        // Member sort codes decide the order; equal codes return 0.
        int result = dimMember1.getSortCode().compareTo(dimMember2.getSortCode());
        if (!NumberUtils.equalsZero(result)) {
            return result;
        }
        return 0;
    }


    /**
     * Returns the first non-zero comparison across the listed dimensions, or 0 when all of them
     * tie.
     */
    private int defaultSortResult(Map<Long, DimMember> dimMemberMap, List<TemplateDim> sortMainDimList, ReportData o1, ReportData o2) {
        for (TemplateDim templateDim : sortMainDimList) {
            int result = sortByDimType(dimMemberMap, templateDim, o1, o2);
            if (!NumberUtils.equalsZero(result)) {
                return result;
            }
        }
        return 0;
    }

    /**
     * The period value must resolve to a member in dimMemberMap. Only rows whose period has a
     * parent add that parent's id.
     */
    private void collectNeedRemoveId(ReportData reportData, Set<Long> needRemovePeriodMemberIds) {
        DimMember periodMember = dimMemberMap.get(reportData.getDimValByDimType(DimensionType.PERIOD));
        if (periodMember.getParent() != null) {
            needRemovePeriodMemberIds.add(periodMember.getParent().getId());
        }
    }

    @Override
    protected void doRebuildData(boolean convertUnit) {
        // Detail templates skip the base rebuild; their rows are shaped entirely by
        // rebuildDetailData.
        if(!this.isDetail()) {
            super.doRebuildData(convertUnit);
        }
    }

    @Override
    public void buildTemplate() {
        // The template is loaded by the header's template id. The amount unit is set before the
        // member scopes, and rebuildDetailData later converts rows to it.
        analysisTemplate = templateRepository.loadTemplate(header.getAnalysisTemplateId());
        // 填充模版附加信息
        fillTemplateInfo();
        // 填充模版维度成员范围
        fillTemplateMemberScope();
    }

    /**
     * 填充模版维度成员范围
     */
    private void fillTemplateMemberScope() {
        // Only visible template dimensions get scopes from the header, so hidden dimensions keep
        // their loaded scope.
        List<TemplateDim> allTemplateDim = analysisTemplate.getAllTemplateDim()
                .stream().filter(TemplateDim::isVisible).collect(Collectors.toList());
        TemplateDim amtDim = null;
        for (TemplateDim templateDim : allTemplateDim) {
            // Each dimension type takes its scope from the matching header field; any other type
            // is left unchanged by the switch.
            switch (templateDim.getDimType()) {
                case CURRENCY:  // 一般币别
                    templateDim.setMemberScope(header.getCurrency());
                    break;
                case PERIOD:
                    templateDim.setMemberScope(header.getPeriodId());
                    // When the periods mix types, summing them in a single summary would combine
                    // unlike periods, so the summary is removed.
                    if (isForceRemoveSummaryOfPeriod) {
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
                    Dimension dimension = dimensionMap.get(templateDim.getDimensionId());
                    // Custom dimension scopes are looked up by dimension number; a number missing
                    // from the header gives an empty scope.
                    templateDim.setMemberScope(header.getCustomDimension().getOrDefault(dimension.getNumber(), Collections.emptyList()));
                    break;
                default:break;
            }
            addAllMemberIfNeed(templateDim);
            //期间范围需要按期间编码排序，与维度排序方式保持一致
            if(templateDim.getDimType().isPeriodDim()) {
                Dimension periodDim = system.getMainDimensionByDimensionId(templateDim.getDimensionId());
                List<Long> sortedMember =  periodDim.getAllDimMemberList().stream()
                        .filter(p -> templateDim.getMemberScope().contains(p.getId()))
                        .sorted(Comparator.comparing(DimMember::getLongNumber))
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
                templateDim.setMemberScope(sortedMember);
            }
            // Remembers the last visible plan-amount detail dimension, whose column the metric
            // dimension takes over below.
            if (templateDim.isDetailDim() && templateDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT && templateDim.isVisible()) {
                // 存在于列维度上
                amtDim = templateDim;
            }
        }
        // The metric dimension's scope always comes from the header's metric ids, for fixed and
        // detail templates alike.
        TemplateDim metricTplDim = analysisTemplate.getMetricTplDim();
        metricTplDim.setMemberScope(header.getMetricIds());
        // For detail templates the metric dimension takes the plan-amount column's position and
        // total-row setting, is expanded at level 1 and is renamed to the localized "analysis
        // metric" label.
        if(isDetail() && amtDim != null) {
            // 明细模板生成新的指标维度
            int idxOfAmount = analysisTemplate.getColDimList().indexOf(amtDim);
            metricTplDim.setTotalRow(amtDim.isTotalRow());
            metricTplDim.setExpand(true);
            metricTplDim.setLevel(1);
            metricTplDim.setDimensionName(ResManager.loadKDString("分析指标", "SynthesisReportDataBuildServiceImpl_0", "tmc-fpm-business"));
            analysisTemplate.getColDimList().set(idxOfAmount, metricTplDim);
        }
        // Runs after the metric column swap so that it sees the final column layout.
        TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(analysisTemplate, system);
        // Currency ordering is applied last, after all scopes have been set.
        currencyMemberScopeSort();
    }

    /**
     * 填充模版附加信息
     */
    private void fillTemplateInfo() {
        analysisTemplate.setAmountUnit(header.getAmountUnit());
    }

    @Override
    protected AnalysisReport getAnalysisReportInstance() {
        AnalysisReport analysisReport = new AnalysisReport();
        // After createVirtualPeriod the header's report type id is the virtual id, so this looks
        // up the mixed report type.
        Long reportPeriodId = header.getReportTypeId();
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportPeriodId);
        analysisReport.setAnalysisReportType(header.getAnalysisReportType());
        analysisReport.setSystemId(system.getId());
        analysisReport.setTemplate(analysisTemplate);
        // Clears the detail period type on the system's shared report type object, not on a copy,
        // which changes the data start row chosen in rebuildDetailData.
        if(!header.isContainDetailReportType()) {
            reportPeriodType.setDetailPeriodType(null);
        }
        analysisReport.setReportPeriodType(reportPeriodType);
        analysisReport.setPeriodMemberList(getPeriodMemberList());
        analysisReport.setCompanyMemberList(getOrgMemberList());
        analysisReport.setName(analysisTemplate.getName());
        analysisReport.setInitFlag(false);
        analysisReport.setReportDataList(new ArrayList<>(128));
        // Detail templates return here without sum dimensions; their rows are merged in
        // rebuildDetailData instead.
        if(isDetail()) {
            return analysisReport;
        }
        // 页面位置上的币别、组织、期间维度需要汇总
        Optional<TemplateDim> pageCurrencyExist = analysisTemplate.getAllTemplateDim().stream().filter(td -> td.getDimType().isCurrencyDim() && td.getLocation() == DimLocation.PAGE).findFirst();
        Optional<TemplateDim> pageOrgExist = analysisTemplate.getAllTemplateDim().stream().filter(td -> td.getDimType().isOrgDim() && td.getLocation() == DimLocation.PAGE).findFirst();
        Optional<TemplateDim> pagePeriodExist = analysisTemplate.getAllTemplateDim().stream().filter(td -> td.getDimType().isPeriodDim() && td.getLocation() == DimLocation.PAGE).findFirst();
        if(pageCurrencyExist.isPresent()) {
            analysisReport.addSumDimensionId(system.getMainDimensionByDimType(DimensionType.CURRENCY).getId());
        }
        if(pageOrgExist.isPresent()) {
            analysisReport.addSumDimensionId(system.getMainDimensionByDimType(DimensionType.ORG).getId());
        }
        if(pagePeriodExist.isPresent()) {
            analysisReport.addSumDimensionId(system.getMainDimensionByDimType(DimensionType.PERIOD).getId());
        }
        return analysisReport;
    }

    @Override
    protected List<PeriodMember> getPeriodMemberList() {
        // Throws a business exception when the system has no report types.
        if (CollectionUtils.isEmpty(system.getReportTypeList())) {
            throw new KDBizException(ResManager.loadKDString("体系中未查询到编报类型", "SynthesisReportDataBuildServiceImpl_1", "tmc-fpm-business"));
        }
        // 取虚拟的混合编报类型
        ReportPeriodType reportPeriodType = system.getReportTypeList().get(0);
        // After createVirtualPeriod the report type list holds only the mixed type, so periodType
        // here is MIX.
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> periodList = periodDim.getMemberList(PeriodMember.class);
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        PeriodType periodType = reportPeriodType.getPeriodType();
        // Gathers, from every period member in the list, the members of the mixed type under the
        // virtual id. They are then kept only if chosen in the header and sorted by long number.
        for (PeriodMember periodMember : periodList) {
            reportPeriodMemList.addAll(periodMember.getAllMemberByPeriodTypeAndPeriodId(periodType, virtualPeriodTypeId));
        }

        List<Long> periodId = header.getPeriodId();
        return reportPeriodMemList.stream()
                .filter(p -> periodId.contains(p.getId()))
                .sorted(Comparator.comparing(DimMember::getLongNumber))
                .collect(Collectors.toList());
    }

    @Override
    protected void initExchangeTableInfo() {
        // The exchange rate table is the system's configured rate type, and the rate date is the
        // current time.
        QFilter exQFilter = new QFilter("id", "=", system.getId());
        DynamicObject exchangeRate = QueryServiceHelper.queryOne("fpm_bodysysmanage", "ratetype", new QFilter[]{exQFilter});
        analysisReport.setExchangeRateTableId(exchangeRate.getLong("ratetype"));
        analysisReport.setExchangeRateDate(new Date());
    }

    private void createVirtualPeriod() {
        // Header period ids with no member in dimMemberMap map to null and are filtered out on the
        // next line.
        List<DimMember> periodMembers = header.getPeriodId().stream().map(dimMemberMap::get).collect(Collectors.toList());
        Map<PeriodType, List<PeriodMember>> periodTypeListMap = periodMembers.stream().filter(Objects::nonNull).map(PeriodMember.class::cast).collect(Collectors.groupingBy(PeriodMember::getPeriodType));
        // Example: a monthly and a weekly period chosen together give two groups, so the period
        // summary is forced off.
        if (periodTypeListMap.size() > 1) {
            isForceRemoveSummaryOfPeriod = true;
        }
        // Only the report types selected in the header go into the mixed type and the member
        // filter below.
        List<ReportPeriodType> reportPeriodTypeList = system.getReportTypeList()
                .stream()
                .filter(reportPeriodType -> header.getReportTypeIdList().contains(reportPeriodType.getReportPeriodId()))
                .collect(Collectors.toList());
        // The mixed name and number join the selected ones with "_". Example: "Monthly" and
        // "Weekly" give "Monthly_Weekly".
        ReportPeriodType mixPeriodType = new ReportPeriodType();
        mixPeriodType.setName(reportPeriodTypeList.stream().map(ReportPeriodType::getName).collect(Collectors.joining("_")));
        mixPeriodType.setNumber(reportPeriodTypeList.stream().map(ReportPeriodType::getNumber).collect(Collectors.joining("_")));
        // The detail period type copied here is then overwritten with MIX_DETAIL a few lines
        // below, so the mixed type always ends with MIX_DETAIL.
        Optional<ReportPeriodType> findDetailPeriodType = reportPeriodTypeList.stream().filter(reportPeriodType -> reportPeriodType.getDetailPeriodType() != null).findFirst();
        findDetailPeriodType.ifPresent(reportPeriodType -> mixPeriodType.setDetailPeriodType(reportPeriodType.getDetailPeriodType()));

        ReportPeriodType resultReportPeriodType;
        // The virtual id replaces every report type in the system and becomes the header's report
        // type id, which later lookups depend on.
        virtualPeriodTypeId = DB.genGlobalLongId();
        mixPeriodType.setReportPeriodId(virtualPeriodTypeId);
        mixPeriodType.setDetailPeriodType(PeriodType.MIX_DETAIL);
        mixPeriodType.setPeriodType(PeriodType.MIX);
        system.getReportTypeList().clear();
        system.getReportTypeList().add(mixPeriodType);
        header.setReportTypeId(virtualPeriodTypeId);
        resultReportPeriodType = mixPeriodType;

        Dimension periodDimension = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Map<Long, ReportPeriodType> reportPeriodTypeMap = reportPeriodTypeList.stream().collect(Collectors.toMap(ReportPeriodType::getReportPeriodId, v -> v));

        List<DimMember> allDimMemberList = periodDimension.getAllDimMemberList();
        List<PeriodMember> filterMembers = new ArrayList<>(allDimMemberList.size());
        // Keeps period members belonging to a selected report type whose period type matches that
        // type's. A MONTH_WEEK report type also keeps its YEAR_WEEK members.
        for (DimMember dimMember : allDimMemberList) {
            PeriodMember periodMember = (PeriodMember) dimMember;
            if(!reportPeriodTypeMap.containsKey(periodMember.getPeriodTypeId())) {
                continue;
            }
            PeriodType periodType = periodMember.getPeriodType();
            if(periodType == reportPeriodTypeMap.get(periodMember.getPeriodTypeId()).getPeriodType()) {
                filterMembers.add(periodMember);
                continue;
            }
            if (Arrays.asList(PeriodType.MONTH_WEEK, PeriodType.YEAR_WEEK).contains(periodType)
            && reportPeriodTypeMap.get(periodMember.getPeriodTypeId()).getPeriodType() == PeriodType.MONTH_WEEK) {
                filterMembers.add(periodMember);
            }
        }
        //进行类型替换
        for (PeriodMember dimMember : filterMembers) {
            dimMember.setPeriodTypeId(resultReportPeriodType.getReportPeriodId());
            dimMember.setParent(null);
            dimMember.setParentId(null);
            dimMember.setPeriodType(PeriodType.MIX);
            // With detail report types, a leaf gets a generated MIX_DETAIL copy as its single
            // child under a new id. A member that already has children keeps them, re-tagged as
            // MIX_DETAIL under the virtual id.
            if (header.isContainDetailReportType()) {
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
                        periodChild.setPeriodTypeId(resultReportPeriodType.getReportPeriodId());
                    }
                }
            }
        }
    }

    /**
     * Detail templates always use the relational processor; other templates use the Shrek
     * processor only when the data comes from the multi-dimensional source.
     */
    private QueryConditionProcessor<?> getProcessor() {
        if(isDetail()) {
            return new SynthesisRelationQueryConditionProcessor(this.header, this.analysisTemplate);
        }
        return isFromMultiDim() ?
                new SynthesisShrekQueryConditionProcessor(header) :
                new SynthesisRelationQueryConditionProcessor(this.header, this.analysisTemplate);
    }

    /**
     * Picks the data service with the same split as getProcessor, then adds member strategies for
     * org (header orgs), period and common dimensions, the inner-cancel virtual member service and
     * the query condition processor.
     */
    private AbstractAnalysisReportDataService getDataService() {
        QueryConditionProcessor<?> queryConditionProcessor = getProcessor();
        AbstractAnalysisReportDataService analysisReportDataService;
        if(isDetail()) {
            analysisReportDataService = new SynthesisRelationAnalysisReportDataService(system, analysisReport, queryAllDimensionIds);
        } else {
            analysisReportDataService =  isFromMultiDim() ?
                    new SynthesisShrekAnalysisReportDataService(system, analysisReport, queryAllDimensionIds) :
                    new SynthesisRelationAnalysisReportDataService(system, analysisReport, queryAllDimensionIds);
        }
        return analysisReportDataService
                .addDimensionMemberStrategy(new AnalysisOrgMemberStrategy(header.getOrg(), true))
                .addDimensionMemberStrategy(new SynthesisPeriodMemberStrategy(analysisReport))
                .addDimensionMemberStrategy(new CommonDimMemberStrategy())
                .addVirtualDimMemberProcessService(new InnerCancelProcessServiceImpl(header, analysisReport, system))
                .addQueryConditionProcessor(queryConditionProcessor);
    }

    /**
     * Reads the loaded template, so it must not be called before buildTemplate.
     */
    private boolean isDetail() {
        return analysisTemplate.getTemplateType().isDetail();
    }
    
    /**
     * For detail templates only, reorders the first currency column's scope by member number. Ids
     * that are not members of the currency dimension are dropped, and an empty scope is left as it
     * is.
     */
    private void currencyMemberScopeSort(){
        if(isDetail()){
            List<TemplateDim> currencyDim = analysisTemplate.getColDimList().stream().filter(item -> item.getDimType().isCurrencyDim()).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(currencyDim)){
                return;
            }
            TemplateDim templateDim = currencyDim.get(0);
            if (CollectionUtils.isEmpty(templateDim.getMemberScope())) {
                return;
            }
            Set<Long> currencyMemberScopeSet = new HashSet<>(templateDim.getMemberScope());
            Dimension currency = system.getMainDimensionByDimType(DimensionType.CURRENCY);
            List<Long> sortMemberScope = new ArrayList<>(templateDim.getMemberScope().size());
            List<DimMember> allDimMemberList = currency.getAllDimMemberList().stream()
                    .sorted(Comparator.comparing(DimMember::getNumber)).collect(Collectors.toList());
            for (DimMember dimMember : allDimMemberList) {
                if(!currencyMemberScopeSet.contains(dimMember.getId())) {
                    // 过滤掉不在范围内的
                    continue;
                }
                sortMemberScope.add(dimMember.getId());
            }
            templateDim.setMemberScope(sortMemberScope);
        }
    }
}
