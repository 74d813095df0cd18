/*
 * Builds the header layout of a report sheet. It turns the template's dimensions into trees of
 * ReportCalcValTreeNode for the column and row headers, then fills a grid of empty data cells and
 * shifts every coordinate so headers and data share one grid. The constructor fills the
 * member-by-id map, sorts and deduplicates each template dimension's member scope, and records
 * whether the report period splits into detail periods; execute then builds the model and
 * refreshes both trees. Fixed templates send each axis through buildRowColDimValList, a fixed
 * sequence of steps: build the tree, add total, remark, subtotal and reference-period columns,
 * recompute positions, then drop virtual placeholder nodes. Detail templates get a single column
 * level per dimension instead. The state set in the constructor, plus reportModel set by execute,
 * is read throughout.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateConsultSeatType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.model.template.TemplateShowConfig;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcVirtualTreeNode;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 报表模版结构构建V2
 **/
public class ReportTemplateBuildV2Action implements IReportDataProcessAction {
    private Log logger = LogFactory.getLog(ReportTemplateBuildV2Action.class);
    protected FundPlanSystem system;
    protected ReportDataSource report;
    protected ReportModel reportModel;
    /**
     * Lookup of every member of every main dimension by id, filled once in constrMethod. On
     * duplicate ids the first member wins. Almost every builder resolves template member ids
     * through this map, and unknown ids are usually filtered out as null.
     */
    protected Map<Object, DimMember> dimMemberMap;
    protected Dimension periodDimension;
    /**
     * True when the report's period type names a detail period type. It decides whether period
     * columns split into detail periods and whether the sum and roll-period virtual nodes are
     * added.
     */
    protected boolean hasDetailPeriod;
    protected PeriodType detailPeriodType;
    /**
     * 那些维度需要层级显示
     */
    protected List<DimensionType> needLevelShowDimList;
    /**
     * 指标维度
     */
    protected Dimension metricDimension;

    /**
     * 科目维度
     */
    protected Dimension subjectDimension;

    /**
     * The list decides which dimension types get a relative level on their nodes in
     * buildReportDimTree; other dimension types keep their default level.
     */
    public ReportTemplateBuildV2Action(FundPlanSystem system, ReportDataSource report, List<DimensionType> needLevelShowDimList){
        constrMethod(system, report, needLevelShowDimList);
    }

    private ReportTemplateBuildV2Action(){}

    /**
     * Default setup: subject and organisation nodes get levels, so both can be shown as indented
     * hierarchies.
     */
    public ReportTemplateBuildV2Action(FundPlanSystem system, ReportDataSource report){
        // 科目和组织需分多级展示
        List<DimensionType> levelShowList = new ArrayList<>(1);
        levelShowList.add(DimensionType.SUBJECTS);
        levelShowList.add(DimensionType.ORG);
        constrMethod(system, report, levelShowList);
    }

    /**
     *
     * @param system 预算体系
     * @param report 报表
     * @param needLevelShowDimList 需要层级展示的维度
     */
    private void constrMethod(FundPlanSystem system, ReportDataSource report, List<DimensionType> needLevelShowDimList){
        this.system = system;
        this.report = report;
        this.needLevelShowDimList = needLevelShowDimList;
        // Flattens the members of all main dimensions into one map keyed by id; the merge function
        // keeps the first member seen for a repeated id, so duplicates do not throw.
        this.dimMemberMap = this.system.getMainDimList().stream().map(Dimension::getAllDimMemberList).flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, o -> o, (a, b) -> a));
        this.periodDimension = system.getMainDimensionByDimType(DimensionType.PERIOD);
        this.metricDimension = system.getMainDimensionByDimType(DimensionType.METRIC);
        this.subjectDimension = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // 报表中含有明细期间，则需要处理分摊数据
        this.detailPeriodType = report.getReportPeriodType().getDetailPeriodType();
        hasDetailPeriod = detailPeriodType != null;
        // Must run after dimMemberMap is built, because it maps scope ids through it. It rewrites
        // the template dimensions' member scopes, so every later tree build sees the sorted,
        // deduplicated order.
        memberSort();
    }

    @Override
    public void execute(ReportModel reportModel) {
        // Stored before building because the builders write finished trees into this model's
        // template model through this field.
        this.reportModel = reportModel;
        // 获取模板维度结构
        initReportTemplateModel(reportModel);
        initEmptyData(reportModel.getTemplateModel());
        // 刷新列树维度结构
        ReportCalcTree colTree = reportModel.getTemplateModel().getColTree();
        // The row tree stays null for detail templates, since only the column tree is built there;
        // the column tree can be null if no builder set it.
        if (colTree != null){
            colTree.refreshTree();
        }
        // 刷新行树维度结构
        ReportCalcTree rowTree = reportModel.getTemplateModel().getRowTree();
        if (rowTree != null){
            rowTree.refreshTree();
        }
    }

    /**
     * 合计列处理，不新添维度
     * @param colRoot 列树
     * @param location 位置
     */
    private void initTotalSummary(ReportCalcValTreeNode colRoot, DimLocation location) {
        // Adds a single "合计" total column to the column root. Nothing happens unless the template
        // is FIXED, the total sum is visible, and the axis is COL.
        ReportTemplate template = report.getTemplate();
        TemplateShowConfig config = template.getConfig();
        TemplateType templateType = template.getTemplateType();
        if(templateType != TemplateType.FIXED) {
            return;
        }
        if(!template.isTotalSumVisible()){
            return;
        }
        if(location != DimLocation.COL){
            return;
        }
        // Takes the first column dimension at level 1; get() throws NoSuchElementException when
        // the template has no level-1 column dimension.
        TemplateDim firstTplDim=template.getColDimList().stream()
                .filter(item->item.getLevel()==1)
                .findFirst().get();
        ReportCalcValTreeNode treeNode = new ReportCalcValTreeNode();
        // Dimension id 0 marks a total or subtotal node that belongs to no real dimension;
        // addSummaryIfNeed uses the same value for subtotals.
        treeNode.setDimensionId(0L);
        treeNode.setDisplayVal(ResManager.loadKDString("合计","ReportTemplateBuildV2Action_0",
                "tmc-fpm-business", new Object[0]));
        treeNode.setParent(colRoot);
        treeNode.setSummary(true);
        List<ReportCalcValTreeNode>children=new ArrayList<>(16);
        // In this branch the total column mirrors the structure of the first existing column. When
        // the level-1 dimension is period and its first scope member has children (sub-periods), a
        // virtual node is hung under the total. Its children are the grandchildren of the first
        // column, and its non-virtual parent is set to the total node, so
        // removeVirtualNodeAndRebuildRowColSpan later lifts those children up and enlarges the
        // total's span.
        if (template.isTotalSumDictMem()) {
            ReportCalcValTreeNode treeNode1 = colRoot.getChildren().get(0);
            List<ReportCalcValTreeNode> isPeriod = new ArrayList<>(0);
            // 判断是否为期间维
            if(firstTplDim.getDimType()==DimensionType.PERIOD
                    && CollectionUtils.isNotEmpty(dimMemberMap.get(firstTplDim.getMemberScope().get(0)).getChildren())) {
                // 期间和数据维间生成分隔线
                ReportCalcVirtualTreeNode virtualTreeNode = new ReportCalcVirtualTreeNode();
                virtualTreeNode.setNotVirtualParent(treeNode);
                virtualTreeNode.setChildren( treeNode1.getChildren().get(0).getChildren());
                isPeriod= Collections.singletonList((ReportCalcValTreeNode) virtualTreeNode);
            }else{
                if(null!=treeNode1){
                    // Without sub-periods, the total gets a deep copy of the first column's
                    // children, so it never shares nodes with that column.
                    isPeriod=copyChildren(treeNode1.getChildren(),true);
                }
            }
            // setNeed points the copied nodes at the total node as their parent and copies the
            // levels below them.
            treeNode.setChildren(setNeed(isPeriod,treeNode,true));
        }else{
            // In this branch the total gets an empty chain of virtual nodes as deep as the deepest
            // column level. The chain starts at index 1 when the period's first member has no
            // children, otherwise at 0, so it is one level longer when periods split. Example: max
            // level 2 with no children gives one virtual node; with children it gives two.
            TemplateDim templateDim=template.getColDimList().stream().filter(e->e.getDimType()==DimensionType.PERIOD).findFirst().get();
            Integer max=template.getColDimList().stream().map(TemplateDim::getLevel).max(Integer::compareTo).get();
            createChildren(treeNode,max,CollectionUtils.isEmpty(dimMemberMap.get(templateDim.getMemberScope().get(0)).getChildren())?1:0);
            //加上指标
            TemplateDim metricTplDim = template.getMetricTplDim();
            if (metricTplDim != null) {
                // Metric columns go under the bottom of the virtual chain, which is the first node
                // in getAllChildren with a null child list. If the total has no children, they go
                // under the total itself.
                ReportCalcValTreeNode leaf = treeNode;
                if (CollectionUtils.isNotEmpty(treeNode.getAllChildren())) {
                    for (ReportCalcValTreeNode child : treeNode.getAllChildren()) {
                        if (child.getChildren() == null) {
                            leaf = child;
                            break;
                        }
                    }
                }

                // Members missing from dimMemberMap are dropped, so each metric column comes from
                // a resolvable member.
                List<DimMember> metricMemberList = metricTplDim.getMemberScope().stream().map(dimMemberMap::get).filter(Objects::nonNull).collect(Collectors.toList());
                for (DimMember metricMember : metricMemberList) {
                    ReportCalcValTreeNode metricNode = new ReportCalcValTreeNode();
                    metricNode.setDimensionId(metricTplDim.getDimensionId());
                    metricNode.setDimensionName(metricTplDim.getDimensionName());
                    metricNode.setDisplayVal(metricMember.getName());
                    metricNode.setParent(leaf);
                    metricNode.setMetric(true);
                    metricNode.setValue(metricMember.getId());
                    metricNode.setTotalSummary(leaf.isTotalSummary());
                    leaf.addChild(metricNode);
                }
            }
        }
        // With combineShowLast, the total goes after all existing top columns; otherwise,
        // including when config is null, it comes first.
        if (Objects.nonNull(config) &&  config.isCombineShowLast()) {
            children.addAll(colRoot.getChildren());
            children.add(treeNode);
        } else {
            children.add(treeNode);
            children.addAll(colRoot.getChildren());
        }
        treeNode.setTotalSummary(true);
        colRoot.setChildren(children);
    }

    /**
     * Re-parents every node of the list to treeNode. The top list is used as given when isVirtual
     * is true. On every lower level, the child list is replaced by fresh shallow copies,
     * recursively. The result is a sub-tree of new node objects whose parent links point into the
     * new location rather than the source.
     */
    private List<ReportCalcValTreeNode> setNeed(List<ReportCalcValTreeNode> children,ReportCalcValTreeNode treeNode,Boolean isVirtual){
        List<ReportCalcValTreeNode>list=isVirtual?children:copyChildren(children,false);
        list.forEach(e->{
            e.setParent(treeNode);
            if (CollectionUtils.isNotEmpty(e.getChildren())) {
                e.setChildren(setNeed(e.getChildren(), e, false));
            }
        });
        return list;
    }

    /**
     * 加入参照期间列
     */
    private void initReferencePeriod(ReportCalcValTreeNode colRoot, DimLocation location) {
        // 加入参照期间
        if (!(report instanceof Report)) {
            // Reference periods exist only on Report instances; other data sources such as plan
            // change reports get none.
            return;
        }
        Report currReport = (Report) report;
        ReportPeriodType referencePeriodType = currReport.getReferencePeriodType();
        PeriodMember referencePeriodMember = currReport.getReferencePeriodMember();
        // 非明细模板才加入 参照期间
        ReportTemplate template = currReport.getTemplate();

        // A reference column is added only when the report has both a reference period type and a
        // reference member, the template is not DETAIL, and the axis is COL.
        if (referencePeriodType != null && referencePeriodMember != null && template.getTemplateType() != TemplateType.DETAIL && location == DimLocation.COL) {
            List<TemplateDim> colDimList = template.getColDimList();
            // 获取期间维
            TemplateDim periodTemplateDim = colDimList.stream()
                    .filter(item -> item.getDimType() == DimensionType.PERIOD)
                    .findFirst()
                    .get();
            int periodTemplateDimLevel = periodTemplateDim.getLevel();
            List<TemplateReportType> reportTypeList = template.getReportTypeList();
            TemplateReportType templateReportType = reportTypeList.stream()
                    .filter(item -> item.getReportTypeId().equals(report.getReportPeriodType().getReportPeriodId()))
                    .findFirst()
                    .get();
            // The reference column is keyed by the period dimension with the reference member as
            // its value, so it addresses data the same way an ordinary period column does.
            ReportCalcValTreeNode reportCalcVal = new ReportCalcValTreeNode();
            reportCalcVal.setDimensionId(periodDimension.getId());
            reportCalcVal.setValue(referencePeriodMember.getId());
            reportCalcVal.setDisplayVal(referencePeriodMember.getName());
            //判断是否有期间下维
            boolean isScope=CollectionUtils.isNotEmpty(dimMemberMap.get(periodTemplateDim.getMemberScope().get(0)).getChildren());
            if(isScope){
                createChildren(reportCalcVal,1,0);
            }
            //复制下获维
            copyPeriodDownDim(periodTemplateDim,reportCalcVal,colRoot);
            List<AuxiliaryField> auxiliaryFieldList = templateReportType.getAuxiliaryFieldList();
            List<ReportCalcValTreeNode> measureList = new ArrayList<>(templateReportType.getReferencePosList().size() + auxiliaryFieldList.size());
            //指标
            templateReportType.getReferencePosList().forEach(e -> {
                ReportCalcValTreeNode reportType = new ReportCalcValTreeNode();
                reportType.setValue(e.getId());
                reportType.setDisplayVal(e.getName());
                reportType.setParent(reportCalcVal);
                reportType.setValue(e.getId());
                reportType.setMetric(true);
                reportType.setReference(true);
                reportType.setDimensionId(metricDimension.getId());
                measureList.add(reportType);
            });

            // Auxiliary fields used for execution deviation analysis are held aside here. The
            // callback later places them beside the reference column rather than under it.
            List<AuxiliaryField> treeNodes=new ArrayList<>(2);
            int max = template.getColDimList().stream().map(TemplateDim::getLevel).max(Integer::compareTo).get();

            // 判断参照期间下是否有辅助要素
            if (EmptyUtil.isNoEmpty(auxiliaryFieldList)) {
                //期间维不在一级时，补偿max
                if(periodTemplateDimLevel>1){
                    max=max-periodTemplateDimLevel+1;
                }
                max =  CollectionUtils.isEmpty(dimMemberMap.get(periodTemplateDim.getMemberScope().get(0)).getChildren()) ? max : max + 1;

                for (AuxiliaryField auxiliaryField : auxiliaryFieldList) {
                    if(auxiliaryField.getUseType()==AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS){
                        treeNodes.add(auxiliaryField);
                        continue;
                    }

                    ReportCalcValTreeNode reportType = new ReportCalcValTreeNode();
                    reportType.setDimensionId(auxiliaryField.getId());
                    reportType.setValue(auxiliaryField.getId());
                    reportType.setDisplayVal(auxiliaryField.getName());
                    reportType.setParent(reportCalcVal);
                    reportType.setRemark(true);
                    reportType.setReference(true);
                    reportType.setUseType(auxiliaryField.getUseType());
                    measureList.add(reportType);
                }
            }

            BiConsumer<ReportCalcValTreeNode, ReportCalcValTreeNode> biConsumer = getReferencePeriodCallBack(templateReportType, treeNodes, max);
            // Every leaf under the reference node receives its own deep copy of the measure
            // columns. When the reference node has no children at all, the measure list itself
            // becomes its children.
            if (CollectionUtils.isNotEmpty(reportCalcVal.getAllChildren())) {
                reportCalcVal.getAllChildren().stream().filter(e->CollectionUtils.isEmpty(e.getChildren())).forEach(e-> {
                    e.setChildren(copyChildren(measureList,true));
                });
            } else {
                reportCalcVal.setChildren(measureList);
            }

            //将参照期间复制到所有列维最后一维
            if(periodTemplateDimLevel!=1){
                //上面一层全部
                TemplateDim rootTemplate = colDimList.stream().filter(item -> item.getLevel() == periodTemplateDimLevel - 1).findFirst().get();
                // When the period is not at level 1, the reference column is repeated under every
                // node whose value lies in the scope of the dimension one level above the period.
                List<ReportCalcValTreeNode> rootNode = colRoot.getAllChildren().stream().filter(e -> rootTemplate.getMemberScope().contains(e.getValue())).collect(Collectors.toList());
                if(CollectionUtils.isNotEmpty(rootNode)){
                    rootNode.forEach(item->{
                        // Each parent gets its own deep copy. Virtual nodes inside the copy are
                        // re-pointed to the copied root, so removing virtual nodes later merges
                        // them into the right copy and not into the original.
                        List<ReportCalcValTreeNode> list = copyChildren(Collections.singletonList(reportCalcVal), true);
                        list.get(0).getAllChildren().stream().filter(e->e instanceof ReportCalcVirtualTreeNode)
                                .forEach(e->{e.setParent(list.get(0));
                                    ((ReportCalcVirtualTreeNode) e).setNotVirtualParent(list.get(0));
                                });
                        biConsumer.accept(item,list.get(0));
                    });
                }
            }else{
                // With the period at level 1, the reference column and its deviation columns sit
                // directly under the column root.
                biConsumer.accept(colRoot,reportCalcVal);
            }
        }
    }

    /**
     * 将期间维下的明细下钻维复制到参照期间下
     * @param periodTemplateDim 当前表页期间维
     * @param reportCalcVal 参照期间行维
     * @param colRoot 列跟节点
     * */
    private void copyPeriodDownDim(TemplateDim periodTemplateDim,ReportCalcValTreeNode reportCalcVal,ReportCalcValTreeNode colRoot) {
        // Copies the children of the existing period columns under the reference period, keeping
        // the lower header levels aligned. The copy depth is the levels that remain below the
        // period.
        int level = periodTemplateDim.getLevel();
        ReportTemplate template = report.getTemplate();
        List<TemplateDim> colDimList = template.getColDimList();
        ReportCalcValTreeNode periodReference = reportCalcVal;
        Integer maxLevel=colDimList.stream().map(TemplateDim::getLevel).max(Comparator.comparing(Integer::intValue)).get();
        //当前为最低层时不复制
        if(level==maxLevel){
            return;
        }
        // With detail periods the header has one extra row for the detail periods. Both level and
        // maxLevel shift by one, and any children of the reference node are dropped in favour of a
        // virtual node that stands for that row; the copy goes under it.
        if(hasDetailPeriod){
            level=level+1;
            maxLevel=maxLevel+1;
            //将期间子节点清空,并期间下添加虚拟列,作为明细期间的父节点
            reportCalcVal.setChildren(null);
            ReportCalcVirtualTreeNode virtualTreeNode = new ReportCalcVirtualTreeNode();
            reportCalcVal.addChild(virtualTreeNode);
            periodReference=virtualTreeNode;
        }
        int depth=level;
        // 多级表头，获取其最下级表头
        ReportCalcValTreeNode parent = colRoot;
        // Walks down `level` steps from the column root along first children, stepping over a
        // leading total column once per level. Example: level 2 moves root → first top column →
        // its first child, and that node's children are the ones copied.
        for (int i =level; i > 0; i--) {
            List<ReportCalcValTreeNode> children = parent.getChildren();
            if (EmptyUtil.isEmpty(children)) {
                break;
            }
            // 寻找一支非小计，非合计到最底
            int index = 0;
            parent = children.get(index);
            if (parent.isTotalSummary() && index < children.size()) {
                parent = children.get(++index);
            }
        }
        List<ReportCalcValTreeNode> children = parent.getChildren();
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        //子节点复制
        List<ReportCalcValTreeNode> treeNodes = copyChildren(children, maxLevel - depth - 1);
        //将复制的子节点添加至明细期间或参照期间节点下
        periodReference.setChildren(treeNodes);
    }

    private BiConsumer<ReportCalcValTreeNode, ReportCalcValTreeNode> getReferencePeriodCallBack( TemplateReportType templateReportType, List<AuxiliaryField> execBiasAnalysNodeS, int max) {
        // When the template report type sets no position, the reference column goes before the
        // current periods.
        TemplateConsultSeatType consultSeatType = templateReportType.getConsultSeatType();
        if (Objects.isNull(consultSeatType)) {
            consultSeatType = TemplateConsultSeatType.BEFORE;
        }
        TemplateConsultSeatType seatType = consultSeatType;
        BiConsumer<ReportCalcValTreeNode, ReportCalcValTreeNode> biFunction = (node1, node2) -> {
            node2.setReference(true);
            // BEFORE: each deviation node is pushed to the front in turn, then the reference node,
            // so the order becomes reference, deviation fields in reverse list order, then the
            // existing columns. AFTER: reference is appended first, then deviation fields in list
            // order. Any other seat type adds nothing.
            switch (seatType) {
                case BEFORE:
                    // 在当前期间前
                    addExecBiasAnalysNode(node1, execBiasAnalysNodeS, max, (n1, n2) -> n1.addChildFirst(n2));
                    node1.addChildFirst(node2);
                    break;
                case AFTER:
                    // 在当前期间后
                    node1.addChild(node2);
                    addExecBiasAnalysNode(node1, execBiasAnalysNodeS, max, (n1, n2) -> n1.addChild(n2));
                    break;
                default:
                    break;
            }
        };
        return biFunction;
    }

    /**
     * Each deviation-analysis field becomes a remark column flagged as reference, with a virtual
     * chain of `max` levels so its header is as tall as the neighbouring columns; the consumer
     * decides front or back placement.
     */
    private void addExecBiasAnalysNode(ReportCalcValTreeNode node1, List<AuxiliaryField> execBiasAnalysNodeS, int max, BiConsumer<ReportCalcValTreeNode, ReportCalcValTreeNode> consumer) {
        for (AuxiliaryField auxiliaryField : execBiasAnalysNodeS) {
            ReportCalcValTreeNode remarkValTree = new ReportCalcValTreeNode();
            remarkValTree.setDimensionId(auxiliaryField.getId());
            remarkValTree.setValue(auxiliaryField.getId());
            remarkValTree.setDisplayVal(auxiliaryField.getName());
            remarkValTree.setParent(node1);
            remarkValTree.setRemark(true);
            remarkValTree.setReference(true);
            remarkValTree.setUseType(auxiliaryField.getUseType());
            createChildren(remarkValTree, max, 0);
            consumer.accept(node1, remarkValTree);
        }
    }

    /**
     * 校正行列偏移量
     * @param templateModel
     */
    private void fixRowColOffSet(ReportCalcModel templateModel) {
        // Data and column headers are shifted right by the width of the row headers; data and row
        // headers are shifted down by the height of the column headers.
        List<ReportCalcVal> rowDimList = templateModel.getRowDimValList();
        List<ReportCalcVal> colDimList = templateModel.getColDimValList();
        List<ReportCalcVal> dataDimList = templateModel.getDataValList();
        // col 有可能被多次修改
        int maxRowLevel = rowDimList.stream().map(ReportCalcVal::getCol).max(Integer::compareTo).orElse(-1) + 1;
        int maxColLevel = colDimList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).orElse(-1) + 1;

        templateModel.setRowOffset(maxColLevel);
        templateModel.setColOffset(maxRowLevel);
        if (maxRowLevel != 0) {
            for (ReportCalcVal col : colDimList) {
                col.setCol(col.getCol() + maxRowLevel);
            }
        }
        if (maxColLevel != 0) {
            for (ReportCalcVal row : rowDimList) {
                row.setRow(row.getRow() + maxColLevel);
            }
        }
        if (maxRowLevel != 0 || maxColLevel != 0) {
            // Each data cell receives both shifts, so the cell at (0,0) moves to the first cell
            // below and to the right of the headers.
            for (ReportCalcVal val : dataDimList) {
                if (maxRowLevel != 0) {
                    // 行维度 有可能被多处修改
                    val.setCol(val.getCol() + maxRowLevel);
                }
                if (maxColLevel != 0) {
                    val.setRow(val.getRow() + maxColLevel);
                }
            }
        }
    }

    /**
     * 构建表页模版列维
     * 增加 col, row, colSpan, rowSpan 属性
     * @param reportModel 报表模版结构
     */
    private void initReportTemplateModel(ReportModel reportModel) {
        // The model is attached to reportModel before building because the builders save their
        // trees through this.reportModel.getTemplateModel().
        ReportCalcModel templateModel = new ReportCalcModel();
        reportModel.setTemplateModel(templateModel);

        ReportTemplate template =  report.getTemplate();
        List<TemplateDim> pageDimList = template.getPageDimList();
        TemplateUseType templateUse = template.getTemplateUse();
        // Non-statistic templates must have page dimensions; a template without them fails with a
        // business error naming the template number.
        if((!templateUse.isStatistic()) && pageDimList.size() == 0) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("模板【%1$s】无页面维信息, 请检查",
                            "ReportTemplateBuildV2Action_1",
                            "tmc-fpm-business", new Object[0]),
                    template.getNumber()));
        }
        List<TemplateDim> colDimList = template.getColDimList();
        // 列维度结构
        if (colDimList == null) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("模板【%1$s】列维信息配置错误：列维信息缺失, 请检查",
                            "ReportTemplateBuildV2Action_2",
                            "tmc-fpm-business", new Object[0]),
                    template.getNumber()));
        }
        // The template's column dimensions are sorted in place by level; the tree builder descends
        // them in list order.
        colDimList.sort(Comparator.comparing(TemplateDim::getLevel));
        if (template.getTemplateType() == TemplateType.FIXED) {
            // 指标下钻或分摊多维
            if (template.getMetricTplDim() != null) {
                // The metric dimension is added after sorting, so it is the last dimension the
                // tree builder descends into and becomes the lowest header row.
                colDimList.add(template.getMetricTplDim());
            }
            List<ReportCalcVal> colList = buildRowColDimValList(colDimList, DimLocation.COL);
            templateModel.setColDimValList(colList);
            List<TemplateDim> rowDimList = template.getRowDimList();
            if (rowDimList == null) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("模板【%1$s】行维信息配置错误：行维信息缺失, 请检查",
                                "ReportTemplateBuildV2Action_3",
                                "tmc-fpm-business", new Object[0]),
                        template.getNumber()));
            }
            rowDimList.sort(Comparator.comparing(TemplateDim::getLevel));
            List<ReportCalcVal> rowList = buildRowColDimValList(rowDimList, DimLocation.ROW);
            templateModel.setRowDimValList(rowList);
        } else {
            // Detail templates only build column headers. Their rows are data lines paged by
            // initEmptyData, so the row header list is empty and no row tree is set.
            List<ReportCalcVal> colList = buildDetailColDimValListForTree(colDimList);
            templateModel.setColDimValList(colList);
            templateModel.setRowDimValList(Collections.emptyList());
        }
    }

    /**
     * 处理detail报表模板的列结构
     * @param dimList
     * @return
     */
    protected List<ReportCalcVal> buildDetailColDimValListForTree(List<TemplateDim> dimList){
        // Builds a detail template's columns: one column per template dimension, titled with the
        // dimension name. The exception is a single expanded dimension, whose member tree is hung
        // beneath its column.
        ReportCalcValTreeNode colRoot = new ReportCalcValTreeNode();
        List<Dimension> systemDimList = system.getDimList();
        // toMap throws IllegalStateException if two system dimensions share an id.
        Map<Long, Dimension> systemDimMap = systemDimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        // 处理平铺展开的维度
        Optional<TemplateDim> first = dimList.stream()
                .filter(dim->!dim.isViDim())
                .filter(TemplateDim::isExpand)
                .findFirst();
        Supplier<List<ReportCalcValTreeNode>> supplier = () -> Collections.emptyList();
        // 展开树的深度
        int maxDepth = 1;
        if (first.isPresent()){
            ReportCalcValTreeNode node = new ReportCalcValTreeNode();
            // 构建表头形式的树
            buildReportDimTree(Collections.singletonList(first.get()), 0, 1, node,
                    null, DimLocation.COL, 0);
            List<ReportCalcValTreeNode> children = node.getChildren();
            // 计算表头形式的树的深度
            while (EmptyUtil.isNoEmpty(children)) {
                ReportCalcValTreeNode anyChild = children.get(0);
                children = anyChild.getChildren();
                maxDepth++;
            }
            supplier = node::getChildren;
        }
        Long expandedDimensionId = 0L;
        for(TemplateDim currDim : dimList){
            // Virtual dimensions are skipped except those of account type, which still get a
            // column.
            if(skipVirtualDim(currDim)) {
                continue;
            }
            ReportCalcValTreeNode treeNode = new ReportCalcValTreeNode();
            treeNode.setDimensionName(currDim.getDimensionName());
            treeNode.setDimensionId(currDim.getDimensionId());
            treeNode.setDisplayVal(currDim.getDimensionName());
            treeNode.setValue(currDim.getDimensionId());

            // Every column starts as a text cell; setDimensionValueTypeIfNeed may switch detail
            // dimensions to base-data cells.
            ReportValueType reportValueType = new ReportValueType();
            reportValueType.setReportCellType(ReportCellType.TEXT);
            treeNode.getCalcVal().setValueType(reportValueType);
            treeNode.getCalcVal().setVirtualCell(currDim.isViDim());

            Dimension dimension = systemDimMap.get(currDim.getDimensionId());
            if (!currDim.isViDim() && Objects.nonNull(dimension)) {
                // 维度是否必录
                if(dimension.isMustInput()) {
                    treeNode.setDisplayType(DisplayTypeEnum.MUSTRECORD);
                }
                setDimensionValueTypeIfNeed(dimension, treeNode, reportValueType);
            }
            // The check before the assignment rejects a second expanded column with a business
            // error that carries the template number.
            if (currDim.isExpand()){
                // 明细报表只允许一个列维平铺展开
                if (EmptyUtil.isNoEmpty(expandedDimensionId)) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("模板【%1$s】列维信息配置错误：仅允许一个列成员平铺展开, 请检查",
                                    "ReportTemplateBuildV2Action_4",
                                    "tmc-fpm-business", new Object[0]),
                            report.getTemplate().getNumber()));
                }
                expandedDimensionId = currDim.getDimensionId();
                // The expanded column takes the member nodes built above and is marked skipVal, so
                // the column itself holds no value of its own.
                treeNode.setChildren(supplier.get());
                treeNode.setSkipVal(true);
            } else {
                // Hidden non-expanded dimensions are dropped here, after their node has been built
                // but before it is added to the root.
                if (!currDim.isVisible()) {
                    continue;
                }
                // A virtual chain of maxDepth-1 levels lets an ordinary column reach the same
                // depth as the expanded member tree. Example: maxDepth 3 adds two virtual levels.
                createChildren(treeNode, maxDepth, 1);
            }
            colRoot.addChild(treeNode);
        }
        // 日期维平铺展开
        if (first.isPresent()){
            TemplateDim templateDim = first.get();
            if (templateDim.getDimType() == DimensionType.PERIOD){
                // The period nodes sit one level deeper here, under the dimension-name node, so
                // the level is raised by one while the two period passes look for period parents.
                // It is then restored, so the template dimension keeps its configured level.
                templateDim.setLevel(templateDim.getLevel() + 1);
                // 期间维 且 模板期间类型分摊至明细期间，且包含了明细期间 -- 加一个虚拟节点
                addVirtualNodeForPeriodHasDetailIfNeed(colRoot, Collections.singletonList(first.get()), DimLocation.COL);
                //期间维 且 需要层级显示时，去掉合计层级(dimension_id == 0)和明细期间层级(period_type_id == detailPeriodType.getId())
                replaceDetailPeriodWithVirtualNode(colRoot, Collections.singletonList(first.get()), DimLocation.COL);
                templateDim.setLevel(templateDim.getLevel() - 1);
            }
        }
        // 添加备注列
        initRemarkCol(DimLocation.COL, colRoot, report.getTemplate());
        rebuildRowColInfo(colRoot, DimLocation.COL);
        removeVirtualNodeAndRebuildRowColSpan(colRoot, DimLocation.COL);

        // 处理一下备注列的 col 比实际少1
        if (report.getTemplate().isRemarkVisible()) {
            ReportCalcValTreeNode lastSecondNode = colRoot.getChildren().get(colRoot.getChildren().size()-2);
            ReportCalcValTreeNode remarkColNode = colRoot.getChildren().get(colRoot.getChildren().size()-1);
            // 备注列应该到最底层维度
            // 有可能有合计小计，但是没有分摊的两级树
            int maxRowSpan = 1;
            for (int i = 0; i < colRoot.getChildren().size() - 1; i++) {
                maxRowSpan = Math.max(colRoot.getChildren().get(i).getRowSpan(), maxRowSpan);
            }
            remarkColNode.setCol(lastSecondNode.getColEnd() + 1);
            remarkColNode.setColSpan(1);
            remarkColNode.setRowSpan(maxRowSpan);
        }
        this.reportModel.getTemplateModel().setColTree(new ReportCalcTree(colRoot));
        return colRoot.getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
    }

    private void setDimensionValueTypeIfNeed(Dimension dimension, ReportCalcValTreeNode treeNode,
                                             ReportValueType reportValueType) {
        // Only detail dimensions change the cell type; every other dimension keeps the text cell
        // set by the caller.
        if (dimension.getDimType() != DimensionType.DETAILDIM) {
            return;
        }
        DetailDimType detailDimType = dimension.getDetailDimType();
        switch (detailDimType) {
            // Plan amount columns are marked skipVal.
            case PLAN_AMOUNT:
                treeNode.setSkipVal(true);
                break;
            case CONNTERPARTY_TYPE:
                // The counterparty type becomes a multi-select base-data cell. Its options map
                // each JSON entry's "value" to its "key", parsed from the enum's extended value.
                reportValueType.setReportCellType(ReportCellType.MUTI_BASE_DATA);
                List<JSONObject> extValList = JSONArray.parseArray(DetailDimType.CONNTERPARTY_TYPE.getExtVal().toString(), JSONObject.class);
                Map<String, Object> extMap = new HashMap<>(extValList.size());
                for (JSONObject o : extValList) {
                    extMap.put(o.getString("value"), o.getString("key"));
                }
                reportValueType.setValue(extMap);
                break;
            default:
                // Other detail dimension types become base-data cells carrying their extended
                // value; without one, the cell stays text.
                Object extVal = detailDimType.getExtVal();
                if (Objects.isNull(extVal)) {
                    break;
                }
                reportValueType.setReportCellType(ReportCellType.BASE_DATA);
                reportValueType.setValue(extVal);
        }
    }


    /**
     * 构建行列维,入参是一组位置相同的维信息
     *
     * @param dimList 维信息列表
     * @param location   维位置
     */
    private List<ReportCalcVal> buildRowColDimValList( List<TemplateDim> dimList, DimLocation location) {
        // Steps run in a fixed order: tree, total, remarks, detail-period virtual nodes, period
        // subtotals, rolling-period replacement, reference period. Positions are then recomputed,
        // virtual nodes removed, subject visibility applied, and the result published. Each later
        // step reads the shape left by the earlier ones.
        ReportTemplate template = report.getTemplate();
        List<ReportCalcVal> colList = new ArrayList<>(10);
        ReportCalcValTreeNode root = new ReportCalcValTreeNode();
        // Remark-type detail dimensions are left out of the tree; remark columns come from
        // initRemarkCol instead. The later passes still receive the full list.
        List<TemplateDim> finalDimList = dimList.stream()
                .filter(item -> DetailDimType.REMARK != item.getDetailDimType())
                .collect(Collectors.toList());
        // Construction starts at height 0 and offset 0, with no explicit member ids, so the first
        // dimension uses its own member scope.
        buildReportDimTree(finalDimList, 0, 0, root, null, location, 0);
        // 处理合计列
        initTotalSummary(root, location);
        // 添加备注列
        initRemarkCol(location, root, template);
        // 添加期间下分摊虚拟节点
        addVirtualNodeForPeriodHasDetailIfNeed(root, dimList, location);
        // 期间维包含合计列
        addSummaryIfNeed(root, dimList, location);
        //明细期间节点用虚拟节点替换
        replaceDetailPeriodWithVirtualNode(root, dimList, location);
        // 加入参照期间
        initReferencePeriod(root, location);
        // Spans and offsets written during construction are overwritten here, after every
        // insertion. Virtual placeholders are removed only afterwards, so the rows they occupied
        // are added to their real parents' spans.
        rebuildRowColInfo(root, location);
        removeVirtualNodeAndRebuildRowColSpan(root, location);
        fillSubjectHideInReport(template, root);
        fillTreeIntoModel(location, colList, root);
        return colList;
    }

    private void fillSubjectHideInReport(ReportTemplate template, ReportCalcValTreeNode root) {
        // Maps each account member id to its setting, including all child settings; when an id
        // appears twice, the first setting is kept.
        Map<Long, TemplateAccountSetting> settingMap = template.getAccountSettings().stream().map(item -> {
            List<TemplateAccountSetting> result = new ArrayList<>(item.getAllChildSetting());
            result.add(item);
            return result;
        }).flatMap(Collection::stream)
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity(), (a, b) -> a));
        List<ReportCalcValTreeNode> subjectNodes = root.getAllChildren().stream()
                .filter(item -> Objects.nonNull(item.getCalcVal()))
                .filter(item -> Objects.equals(item.getCalcVal().getDimensionId(), subjectDimension.getId()))
                .collect(Collectors.toList());
        for (ReportCalcValTreeNode node : subjectNodes) {
            ReportCalcVal calcVal = node.getCalcVal();
            // Only nodes whose value is a Long member id are checked. Subtotal nodes carry a null
            // value and are skipped, as are subjects with no setting.
            if (!(calcVal.getValue() instanceof Long)) {
                continue;
            }
            TemplateAccountSetting setting = settingMap.get((Long)calcVal.getValue());
            if (Objects.isNull(setting)) {
                continue;
            }
            calcVal.setHide(setting.isHideInReport());
        }
    }

    private void fillTreeIntoModel(DimLocation location, List<ReportCalcVal> colList, ReportCalcValTreeNode root) {
        // Every node below the root contributes its calc value to the output list, and the tree
        // itself is stored on the matching axis for later refreshes.
        List<ReportCalcVal> currColList = root.getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal)
                .collect(Collectors.toList());
        colList.addAll(currColList);
        if (location == DimLocation.COL) {
            this.reportModel.getTemplateModel().setColTree(new ReportCalcTree(root));
        }
        if (location == DimLocation.ROW) {
            this.reportModel.getTemplateModel().setRowTree(new ReportCalcTree(root));
        }
    }

    private void initRemarkCol(DimLocation location, ReportCalcValTreeNode colRoot, ReportTemplate template) {
        // Remark columns are added only on the column axis and only when remarks are visible. The
        // period dimension lookup then requires a period column dimension, or get() throws.
        if (template.isRemarkVisible() && location == DimLocation.COL) {
            Integer max = template.getColDimList().stream().map(TemplateDim::getLevel).max(Integer::compareTo).get();
            TemplateDim templateDim=template.getColDimList().stream().filter(e->e.getDimType()== DimensionType.PERIOD).findFirst().get();
            // Chain depth is the deepest column level, plus 1 when the period's first member has
            // sub-periods. Example: deepest level 2 with sub-periods gives three virtual levels
            // under each remark.
            max=CollectionUtils.isEmpty(dimMemberMap.get(templateDim.getMemberScope().get(0)).getChildren())?max:max+1;
            List<AuxiliaryField> remarkEntityList = template.getRemarkEntityList();
            for (AuxiliaryField remark : remarkEntityList) {
                ReportCalcValTreeNode remarkValTree = new ReportCalcValTreeNode();
                remarkValTree.setDimensionId(remark.getId());
                remarkValTree.setDimensionName(remark.getName());
                remarkValTree.setDisplayVal(remark.getName());
                remarkValTree.setRemark(true);
                remarkValTree.setParent(colRoot);
                // 添加备注列
                colRoot.getChildren().add(remarkValTree);
                createChildren(remarkValTree, max, 0);
            }
        }
    }

    /**
     * 明细期间下的周期替换为虚拟节点
     * @param colRoot
     * @param dimList
     * @param location
     */
    protected void replaceDetailPeriodWithVirtualNode(ReportCalcValTreeNode colRoot, List<TemplateDim> dimList, DimLocation location) {
        // On rolling reports, period columns that start after the first report period ends lose
        // their detail-period split: their detail children are collapsed into one virtual node.
        Optional<TemplateDim> first = getPeriodDimContainDetail(colRoot, dimList, location);
        if (!first.isPresent()){
            return;
        }
        TemplateDim templateDim = first.get();
        List<Long> memberScope = templateDim.getMemberScope();
        // The period type id comes from the first scope member, and a matching report type must
        // exist in the system or nothing is changed.
        Long reportTypeId = memberScope.stream().map(dimMemberMap::get)
                .map(PeriodMember.class::cast)
                .map(PeriodMember::getPeriodTypeId)
                .findFirst().get();
        Optional<ReportPeriodType> reportPeriodType = system.getReportTypeList().stream()
                .filter(rt -> Objects.equals(reportTypeId, rt.getReportPeriodId()))
                .findFirst();
        if (!reportPeriodType.isPresent()) {
            return;
        }
        // 只处理编制报表和计划变更报表
        if (!(report instanceof Report) && !(report instanceof PlanChangeReport)) {
            return;
        }
        // 周期的报表 只选了一个  不处理
        if(report.getPeriodMemberList().size() == 1){
            return;
        }
        // The first period member marks the end of the non-rolling part; scope members starting
        // after its end date count as rolling.
        PeriodMember periodMember = report.getPeriodMemberList().get(0);
        boolean isRollContainsDetail;
        if (report instanceof Report) {
            isRollContainsDetail = ((Report) report).isRollContainsDetail();
        } else {
            isRollContainsDetail = ((PlanChangeReport) report).isRollContainsDetail();
        }
        // 滚动期间包含明细时不处理
        if (isRollContainsDetail) {
            return;
        }
        // 找到日期节点的父节点
        int level = templateDim.getLevel();
        List<ReportCalcValTreeNode> periodParentNodes = Collections.singletonList(colRoot);
        for (List<ReportCalcValTreeNode> tempChildren = colRoot.getChildren(); level > 1 && !EmptyUtil.isEmpty(tempChildren); tempChildren =
                tempChildren.stream()
                        .map(ReportCalcValTreeNode::getChildren)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList()), level--) {
            periodParentNodes = tempChildren;
        }

        // 遍历节点
        for (ReportCalcValTreeNode parentNode : periodParentNodes) {
            // Only children of the period dimension are considered; a copy is made so removing the
            // total does not change the tree.
            List<ReportCalcValTreeNode> children = new ArrayList<>(parentNode.getChildren().stream()
                    .filter(node -> Objects.equals(templateDim.getDimensionId(), node.getCalcVal().getDimensionId()))
                    .collect(Collectors.toList()));
            if (EmptyUtil.isEmpty(children)) {
                continue;
            }
            // At level 1 the total column also carries the period dimension id and would break the
            // one-to-one match with the scope members, so it is dropped from the candidates.
            children.removeIf(node -> templateDim.getLevel() == 1 && node.isTotalSummary());
            if (!isCanReplaceRollDetail(children, templateDim)) {
                continue;
            }
            // Child i is assumed to belong to scope member i, which isCanReplaceRollDetail has
            // just checked by comparing counts.
            for (int i = 0; i < memberScope.size(); i++) {
                Long periodMemberId = memberScope.get(i);
                PeriodMember dimMember = (PeriodMember)dimMemberMap.get(periodMemberId);
                if (dimMember.getStartDate().compareTo(periodMember.getEndDate()) > 0) {
                    // 滚动期间不展示明细期间
                    ReportCalcValTreeNode treeNode = children.get(i);
                    List<ReportCalcValTreeNode> rollChildren = treeNode.getChildren();
                    if (EmptyUtil.isEmpty(rollChildren)) {
                        continue;
                    }
                    // 将节点替换
                    ReportCalcValTreeNode rollDetailChildNode = rollChildren.get(0);
                    rollChildren.clear();
                    ReportCalcVirtualTreeNode virtualTreeNode = new ReportCalcVirtualTreeNode();
                    virtualTreeNode.setChildren(rollDetailChildNode.getChildren());
                    treeNode.addChild(virtualTreeNode);
                    treeNode.setRollCell(true);
                    treeNode.setSkipVal(false);
                }
            }
        }
    }

    /**
     * Example with three scope members: three children qualify; four qualify only if the last is a
     * summary; a single child never does; non-period dimensions never do.
     */
    private boolean isCanReplaceRollDetail(List<ReportCalcValTreeNode> children, TemplateDim periodDim) {
        if (!periodDim.getDimType().isPeriodDim()) {
            return false;
        }
        // 只有一个子节点
        if (children.size() == 1) {
            return false;
        }
        // 子节点和周期成员的数量一致
        if (children.size() == periodDim.getMemberScope().size()) {
            return true;
        }
        // 如果有一个比周期数量多1，那么这个需要在小计节点
        if (children.size() == periodDim.getMemberScope().size() + 1) {
            return children.get(children.size() - 1).isSummary();
        }

        return false;
    }

    /**
     * 包含明细期间的期间维
     * @param colRoot
     * @param dimList
     * @param location
     * @return
     */
    protected Optional<TemplateDim> getPeriodDimContainDetail(ReportCalcValTreeNode colRoot, List<TemplateDim> dimList, DimLocation location) {
        // Returns the first period dimension at the given location, or empty when the root has no
        // children or the report has no detail periods.
        List<ReportCalcValTreeNode> children = colRoot.getChildren();
        Optional<TemplateDim> empty = Optional.empty();
        if(EmptyUtil.isEmpty(children)){
            return empty;
        }
        // 无明细期间
        if (hasDetailPeriod == false) {
            return empty;
        }
        Optional<TemplateDim> first = dimList.stream()
                .filter(templateDim -> templateDim.getLocation() == location)
                .filter(templateDim -> templateDim.getDimType() == DimensionType.PERIOD)
                .findFirst();
        return first;
    }

    /**
     * 期间维包含合计时，为期间父节点下的最后一个节点添加虚拟节点
     * @param colRoot
     * @param dimList
     */
    protected void addVirtualNodeForPeriodHasDetailIfNeed(ReportCalcValTreeNode colRoot, List<TemplateDim> dimList, DimLocation location) {
        // With detail periods, each subtotal column under a period parent gets one extra header
        // level. Its children are pushed under a virtual node, which lines it up with period
        // columns that have the detail-period row.
        if(location != DimLocation.COL){
            return;
        }
        // 无明细期间
        if (hasDetailPeriod == false) {
            return;
        }
        Optional<TemplateDim> first = dimList.stream()
                .filter(templateDim1 -> templateDim1.getLocation() == location)
                .filter(templateDim1 -> templateDim1.getDimType() == DimensionType.PERIOD)
                .findFirst();
        if (!first.isPresent()){
            return;
        }
        TemplateDim templateDim = first.get();
        Long dimensionId = templateDim.getDimensionId();
        // 不包含合计
        if (!templateDim.isIncludeSum()) {
            return;
        }
        // 找到日期节点的父节点
        int level = templateDim.getLevel();
        List<ReportCalcValTreeNode> periodParentNodes = Collections.emptyList();
        List<ReportCalcValTreeNode> tempChildren = colRoot.getChildren();
        // Collects the nodes one level above the period columns, with null child lists filtered
        // out. It stays empty when the period is at level 1.
        while (level > 1 && !EmptyUtil.isEmpty(tempChildren)) {
            periodParentNodes = tempChildren;
            tempChildren = tempChildren.stream().map(ReportCalcValTreeNode::getChildren).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList());
            level--;
        }
        // 区分两层合计的场景，两层合计时根节点下只会有合计列
        if (CollectionUtils.isEmpty(periodParentNodes)) {
            // If the period is at level 1, the root counts as the period parent only when the
            // root's children include a period subtotal that is not the grand total.
            boolean hasPeriodSummary = tempChildren.stream()
                    .filter(i -> Objects.nonNull(i.getCalcVal().getDimensionId()) && NumberUtils.equals(i.getCalcVal().getDimensionId(), dimensionId))
                    .anyMatch(i -> i.isSummary() && !i.isTotalSummary());
            if (hasPeriodSummary) {
                periodParentNodes = Collections.singletonList(colRoot);
            }
        }

        for (ReportCalcValTreeNode periodNode : periodParentNodes) {
            List<ReportCalcValTreeNode> periodAndSubSumNode = periodNode.getChildren();
            if (CollectionUtils.isEmpty(periodAndSubSumNode)) {
                continue;
            }
            // The last child under each period parent is taken to be the subtotal. Parents whose
            // last child is itself virtual are skipped.
            ReportCalcValTreeNode subSumNode = periodAndSubSumNode.get(periodAndSubSumNode.size() - 1);
            // 防止执行两次
            if (ReportCalcVirtualTreeNode.class.isInstance(subSumNode)) {
                continue;
            }
            List<ReportCalcValTreeNode> children = subSumNode.getChildren();
            // 为合计合并添加一个虚拟节点
            subSumNode.setChildren(null);
            ReportCalcVirtualTreeNode virtualTreeNode = new ReportCalcVirtualTreeNode();
            subSumNode.addChild(virtualTreeNode);
            virtualTreeNode.setChildren(children);
        }
    }

    /**
     * 期间维包含合计列
     * @param colRoot
     * @param dimList
     */
    protected void addSummaryIfNeed(ReportCalcValTreeNode colRoot, List<TemplateDim> dimList, DimLocation location) {
        // Adds a "小计" subtotal after the period columns under every parent node. This happens only
        // on the column axis, when the config shows summaries, and when the period dimension
        // includes sums.
        if(location != DimLocation.COL){
            return;
        }
        ReportTemplate template = report.getTemplate();
        // 未开启小计显示时不添加
        TemplateShowConfig config = template.getConfig();
        if (Objects.isNull(config) || !config.isSummaryShow()) {
            return;
        }
        Optional<TemplateDim> first = dimList.stream()
                .filter(templateDim1 -> templateDim1.getLocation() == location)
                .filter(templateDim1 -> templateDim1.getDimType() == DimensionType.PERIOD)
                .findFirst();
        if (!first.isPresent()){
            return;
        }
        TemplateDim templateDim = first.get();
        // 不包含合计
        if (!templateDim.isIncludeSum()) {
            return;
        }
        // 找到日期节点的父节点
        int level = templateDim.getLevel();
        List<ReportCalcValTreeNode> periodParentNodes = Collections.emptyList();
        List<ReportCalcValTreeNode> tempChildren = colRoot.getChildren();
        while (level > 1 && !EmptyUtil.isEmpty(tempChildren)) {
            periodParentNodes = tempChildren;
            tempChildren = tempChildren.stream().map(ReportCalcValTreeNode::getChildren).flatMap(Collection::stream).collect(Collectors.toList());
            level--;
        }
        // A period at level 1 has no parent nodes here, so no subtotal is added by this pass.
        if (CollectionUtils.isEmpty(periodParentNodes)) {
            return;
        }

        for (ReportCalcValTreeNode periodParentNode : periodParentNodes) {
            // 添加小计列
            ReportCalcValTreeNode sumValTree = new ReportCalcValTreeNode();
            sumValTree.setDimensionId(0L);
            sumValTree.setDisplayVal(ResManager.loadKDString("小计","ReportTemplateBuildV2Action_7",
                    "tmc-fpm-business", new Object[0]));
            sumValTree.setSummary(true);
            // Row, span and offset here are provisional; rebuildRowColInfo recomputes them from
            // the tree shape later.
            sumValTree.setRow(1);
            sumValTree.setRowSpan(0);
            sumValTree.setColSpan(1);
            sumValTree.setParent(periodParentNode);
            periodParentNode.getChildren().add(sumValTree);
            // The subtotal copies the structure under its parent's first child, so it has the same
            // lower headers as each period column.
            sumValTree.setChildren(copyChildren(periodParentNode.getChildren().get(0).getChildren(), true));
        }
    }


    /**
     * 生成维度结构树
     */
    protected int buildReportDimTree(List<TemplateDim> dimList, int index, int height, ReportCalcValTreeNode parent,
                                     List<Long> memberIdList, DimLocation location, int rowCol) {
        // Recursive builder. It creates a node for each member of dimList[index] under parent,
        // sets each node's row, column and spans from height and the running offset rowCol, and
        // returns how many leaf columns (or rows) the parent spans.
        if (index > dimList.size() - 1) {
            // 已无下级维度，当前节点算作一个叶子
            return 1;
        }
        //叶子节点数
        int leafCnt = 0;
        report.getTemplate();

        TemplateDim currDim = dimList.get(index);
        // A null id list means the dimension's own scope; the detail-period recursion passes
        // explicit ids instead.
        if(memberIdList==null){
            memberIdList = currDim.getMemberScope();
        }
        List<DimMember> dimMemberList = memberIdList.stream()
                .map(dimMemberMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        // 维度包含小计且非最底层维度时，追加小计成员
        boolean includeSum = currDim.isIncludeSum();
        Integer maxLevel=dimList.stream().map(item->item.getLevel()).max(Integer::compareTo).get();
        // A dimension that includes sums gets an extra id-less "小计" member, but only when it is
        // not the deepest level; the deepest level's subtotal is added after the loop.
        if(includeSum&&currDim.getLevel()<maxLevel){
            DimMember dimMember = new DimMember();
            dimMember.setName(ResManager.loadKDString("小计","ReportTemplateBuildV2Action_5",
                    "tmc-fpm-business", new Object[0]));
            dimMemberList.add(dimMember);
        }
        boolean isReportPeriodMember = false;
        List<ReportCalcValTreeNode> childList = new ArrayList<>(dimMemberList.size());
        // 每个维度成员新建一个 ReportCalcValTree 节点，形成一个树
        ReportCalcValTreeNode valTree = null;
        // The subtotal member (no id) is left out; with no other member the minimum is 0.
        Integer dimMemberMinLevel = dimMemberList.stream().filter(m -> m.getId() != null).map(DimMember::getLevel)
                .min(Integer::compareTo).orElse(0);
        for(DimMember dimMember : dimMemberList){
            valTree = new ReportCalcValTreeNode();
            valTree.setParent(parent);
            valTree.setSkipVal(false);
            valTree.setDimensionName(currDim.getDimensionName());
            valTree.setDimensionId(currDim.getDimensionId());
            valTree.setValue(dimMember.getId());
            valTree.setDisplayVal(dimMember.getName());
            if (includeSum && dimMember.getId() == null) {
                // 小计
                valTree.setSummary(true);
            }
            if (dimMember instanceof MetricMember) {
                valTree.setMetric(true);
            }
            // 含明细期间时，非明细期间类型的期间成员
            isReportPeriodMember = hasDetailPeriod && currDim.getDimensionId().equals(periodDimension.getId())
                    && dimMember instanceof PeriodMember
                    && ((PeriodMember) dimMember).getPeriodType() != detailPeriodType;
            // 增加合计小计行
            int tRowSpan = 1;
            // The smallest level among period dimensions, or 1 when there is none.
            Integer tmpLevel = dimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).map(item -> item.getLevel())
                    .min(Integer::compareTo).orElse(1);
            // A period subtotal one level above the first period row becomes a "合计" cell that
            // reaches down to the deepest header row. This requires an amount type dimension,
            // detail periods, and a subtotal member that is not the deepest level. Example:
            // maxLevel 3 at level 1 gives rowSpan 3, and the next dimension starts three rows
            // lower.
            if (system.getMainDimensionByDimType(DimensionType.AMTTYPE) != null && currDim.getDimType() == DimensionType.PERIOD && hasDetailPeriod
                    && !isReportPeriodMember && valTree.isSummary() && currDim.getLevel() < maxLevel && dimMember.getId() == null
                    && height == tmpLevel - 1) {
                tRowSpan = 1 + maxLevel - currDim.getLevel();
                valTree.setDisplayVal(ResManager.loadKDString("合计","ReportTemplateBuildV2Action_6",
                        "tmc-fpm-business", new Object[0]));
            }
            int curLeafCnt;
            // 期间成员下钻至明细期间
            if (isReportPeriodMember) {
                // Child periods of the detail type are fetched for the report's period type and
                // sorted by long number. The same dimension index is then rebuilt one row lower
                // with those ids.
                List<PeriodMember> detailPeriodMemberList =
                        ((PeriodMember) dimMember).getChildMemberByPeriodTypeAndPeriodId(detailPeriodType,
                                report.getReportPeriodType().getReportPeriodId());
                List<Long> detailPeriodMemberIdList =
                        detailPeriodMemberList.stream().sorted(Comparator.comparing(DimMember::getLongNumber))
                                .map(DimMember::getId)
                                .collect(Collectors.toList());
                // 构建明细期间表头结构
                curLeafCnt =
                        buildReportDimTree(dimList, index, height + 1, valTree, detailPeriodMemberIdList, location, rowCol);
                //父节点setSkipVal置为true
                valTree.setSkipVal(true);
                // When a subtotal is needed, it is placed after the last detail period and copies
                // that child's row and spans. If that child has sub-columns, they are copied and
                // shifted right by its width and the leaf count grows by the same width; otherwise
                // the subtotal takes one more column.
                if (isRealNeedSum(currDim)){
                    ReportCalcValTreeNode reportCalcValTree =
                            valTree.getChildren().get(valTree.getChildren().size() - 1);
                    ReportCalcValTreeNode sumValTree = new ReportCalcValTreeNode();
                    sumValTree.setDimensionName(currDim.getDimensionName());
                    sumValTree.setDimensionId(currDim.getDimensionId());
                    sumValTree.setDisplayVal(ResManager.loadKDString("小计","ReportTemplateBuildV2Action_7",
                            "tmc-fpm-business", new Object[0]));
                    sumValTree.setSummary(true);
                    sumValTree.setRow(reportCalcValTree.getRow());
                    sumValTree.setRowSpan(reportCalcValTree.getRowSpan());
                    sumValTree.setColSpan(reportCalcValTree.getColSpan());
                    valTree.getChildren().add(sumValTree);
                    if(kd.bos.util.CollectionUtils.isNotEmpty(reportCalcValTree.getChildren())){
                        sumValTree.setCol(reportCalcValTree.getCol() + reportCalcValTree.getColSpan());
                        sumValTree.setChildren(moveChildren(reportCalcValTree.getColSpan(),copyChildren(reportCalcValTree.getChildren(),false)));
                        curLeafCnt+=reportCalcValTree.getColSpan();
                    }else{
                        sumValTree.setCol(reportCalcValTree.getCol() + 1);
                        curLeafCnt++;
                    }
                }
            } else {
                // 构建下一级维度
                curLeafCnt = buildReportDimTree(dimList, index + 1, height+ tRowSpan, valTree, null, location, rowCol);
            }
            // On rows the member sits at row rowCol, spanning its leaf count, in column height; on
            // columns the same values are transposed.
            if(location == DimLocation.ROW){
                valTree.setRow(rowCol);
                valTree.setRowSpan(curLeafCnt);
                valTree.setCol(height);
                valTree.setColSpan(1);
            } else {
                valTree.setRow(height);
                valTree.setRowSpan(tRowSpan);
                valTree.setCol(rowCol);
                valTree.setColSpan(curLeafCnt);
            }
            // 根据维度类型、需要层级显示 设置等级
            if (needLevelShowDimList.contains(currDim.getDimType())) {
                // Levels are made relative to the shallowest real member in the list. Example:
                // members at levels 2 and 3 get levels 1 and 2.
                valTree.setLevel(dimMember.getLevel() - dimMemberMinLevel + 1);
            }
            leafCnt += curLeafCnt;
            // The running offset advances by this member's leaves, so the next sibling starts
            // right after it.
            rowCol += curLeafCnt;
            childList.add(valTree);
        }
        // 加上小计节点
        if (currDim.getLevel() == maxLevel && valTree != null && includeSum &&
                (currDim.getDimType() == DimensionType.PERIOD && isReportPeriodMember
                        || !currDim.isIncludeSubSum() && currDim.getDimType() == DimensionType.PERIOD && !hasDetailPeriod
                        || currDim.isIncludeSubSum() && currDim.getDimType() == DimensionType.PERIOD && hasDetailPeriod
                        || currDim.getDimType() != DimensionType.PERIOD)) {
            ReportCalcValTreeNode sumValTree = new ReportCalcValTreeNode();
            sumValTree.setDimensionName(currDim.getDimensionName());
            sumValTree.setDimensionId(currDim.getDimensionId());
            sumValTree.setDisplayVal(ResManager.loadKDString("小计","ReportTemplateBuildV2Action_8",
                    "tmc-fpm-business", new Object[0]));
            sumValTree.setSummary(true);
            if(location == DimLocation.ROW){
                // The subtotal stretches across the header depth used by the last member's
                // descendants; if that member has no descendants, it covers only its own level.
                Integer maxChildCol =  Optional.of(valTree.getAllChildren()
                        .stream()
                        .map(ReportCalcValTreeNode::getCol)
                        .max(Integer::compareTo)).get().orElse(height);
                sumValTree.setRow(rowCol);
                sumValTree.setCol(height);
                sumValTree.setRowSpan(1);
                sumValTree.setColSpan(maxChildCol - height + 1);
            } else {
                Integer maxChildRow =  Optional.of(valTree.getAllChildren()
                        .stream()
                        .map(ReportCalcValTreeNode::getRow)
                        .max(Integer::compareTo)).get().orElse(height);
                sumValTree.setRow(height);
                sumValTree.setCol(rowCol);
                sumValTree.setRowSpan(maxChildRow - height + 1);
                sumValTree.setColSpan(1);
                TemplateDim metricTplDim = report.getTemplate().getMetricTplDim();
                // On the column axis of non-detail templates, the subtotal gets one metric column
                // per resolvable metric member, like the other deepest columns.
                if (metricTplDim != null && !(report.getTemplate().getTemplateType() == TemplateType.DETAIL)) {
                    List<DimMember> metricMemberList = metricTplDim.getMemberScope().stream().map(dimMemberMap::get).filter(Objects::nonNull).collect(Collectors.toList());
                    for (DimMember metricMember : metricMemberList) {
                        ReportCalcValTreeNode metricNode = new ReportCalcValTreeNode();
                        metricNode.setDimensionId(metricTplDim.getDimensionId());
                        metricNode.setDimensionName(metricTplDim.getDimensionName());
                        metricNode.setDisplayVal(metricMember.getName());
                        metricNode.setParent(sumValTree);
                        metricNode.setMetric(true);
                        metricNode.setValue(metricMember.getId());
                        metricNode.setTotalSummary(sumValTree.isTotalSummary());
                        sumValTree.addChild(metricNode);
                    }
                }

            }
            leafCnt++;
            childList.add(sumValTree);
        }
        // 将子节点挂在父节点上
        parent.setChildren(childList);
        return leafCnt;
    }

    //当前维是否需要合计
    private boolean isRealNeedSum(TemplateDim templateDim) {
        // Decision order: a disabled sub-sum setting gives false; if the deepest template
        // dimension is a period, true; a non-period dimension follows its includeSum; an expanded
        // period dimension gives true; any other period dimension sums only when it does not
        // include sums itself.
        ReportTemplate template = report.getTemplate();
        Optional<TemplateDim> max = template.getAllTemplateDim().stream().collect(Collectors.toList())
                .stream().max(Comparator.comparing(item -> item.getLevel()));
        boolean subSumVisible = template.isSubSumVisible();
        //未开启配置不合计
        if(!subSumVisible) {
            return false;
        }
        //层级最大的维为期间维时合计
        if(max.get().getDimType().isPeriodDim()){
            return true;
        }
        //非周期维
        if (!templateDim.getDimType().isPeriodDim()){
            return templateDim.isIncludeSum();
        }
        //期间维
        if(templateDim.getDimType().isPeriodDim() && templateDim.isExpand()){
            return true;
        }
        return !templateDim.isIncludeSum();
    }

    /**
     * 创建树分支
     */
    protected void createChildren(ReportCalcValTreeNode tree, Integer max, Integer index) {
        // Appends a chain of max-index virtual nodes, each the only child of the previous one.
        // Example: max 3 and index 1 give two nodes; index >= max adds nothing.
        if (index < max) {
            ReportCalcVirtualTreeNode children = new ReportCalcVirtualTreeNode();
            tree.addChild(children);
            createChildren(children, max, index + 1);
        }
    }

    /**
     * 复制树并移动
     *
     * @param index
     * @param children
     * @return
     */
    private List<ReportCalcValTreeNode> moveChildren(int index, List<ReportCalcValTreeNode> children) {
        // Shifts each node's column by `index` in place, and replaces each child list with shallow
        // copies that are shifted the same way, recursively.
        children.stream().forEach(item -> {
            item.setCol(item.getCol() + index);
            if (kd.bos.util.CollectionUtils.isNotEmpty(item.getChildren())) {
                item.setChildren(moveChildren(index, copyChildren(item.getChildren(),false)));
            }
        });
        return children;
    }

    /**
     * 生成报表模板树属性
     * @param tree
     * @return ReportCalcValTree
     */
    private ReportCalcValTreeNode setReportCalc(ReportCalcValTreeNode tree) {
        // Makes a one-node copy that shares the original's child list. A virtual node is copied as
        // a fresh virtual node with only the children carried over.
        if(tree instanceof ReportCalcVirtualTreeNode){
            ReportCalcVirtualTreeNode virtualTreeNode=new ReportCalcVirtualTreeNode();
            virtualTreeNode.setChildren(tree.getChildren());
            return virtualTreeNode;
        }
        ReportCalcValTreeNode copy=new ReportCalcValTreeNode();
        copy.setChildren(tree.getChildren());
        copy.setCol(tree.getCol());
        copy.setRow(tree.getRow());
        copy.setSummary(tree.isSummary());
        // The copy's total-of-subtotal flag is taken from the original's summary flag.
        copy.setTotalSummaryOfLittleSummary(tree.isSummary());
        copy.setColSpan(tree.getColSpan());
        copy.setRowSpan(tree.getRowSpan());
        copy.setDimensionId(tree.getCalcVal().getDimensionId());
        copy.setDisplayType(tree.getCalcVal().getDisplayType());
        copy.setDisplayVal(tree.getDisplayVal());
        copy.setValue(tree.getValue());
        copy.setMetric(tree.getCalcVal().isMetric());
        copy.setRemark(tree.isRemark());
        copy.getCalcVal().setReferenceCell(tree.getCalcVal().isReferenceCell());
        copy.setParent(tree.getParent());
        copy.setSkipVal(tree.isSkipVal());
        copy.setUseType(tree.getCalcVal().getUseType());
        copy.setSkipVal(tree.isSkipVal());
        return copy;
    }


    /**
     * 复制树子节点
     * @param children 要复制的子节点
     * @param isDeep  是否深复制
     * @return List<ReportCalcValTreeNode> 复制好的树
     */
    public List<ReportCalcValTreeNode> copyChildren(List<ReportCalcValTreeNode> children,Boolean isDeep) {
        // Deep copies replace every level with new nodes. A shallow copy gives new nodes that
        // still share the originals' child lists. A null or empty list is returned as it was
        // given.
        if(CollectionUtils.isNotEmpty(children)){
            List<ReportCalcValTreeNode> calcValTrees = new ArrayList<>(children.size());
            children.forEach(item ->{
                ReportCalcValTreeNode treeNode = setReportCalc(item);
                if(isDeep){
                    treeNode.setChildren(copyChildren(item.getChildren(),true));
                }
                calcValTrees.add(treeNode);
            });
            return calcValTrees;
        }
        return children;
    }


    /**
     * 复制指定层级子节点
     * @param children 要复制的子节点
     * @param depth 要复制的深度
     * @return List<ReportCalcValTreeNode> 复制好的树
     */
    public List<ReportCalcValTreeNode> copyChildren(List<ReportCalcValTreeNode> children,int depth){
        // Depth 0 copies only the given nodes and gives them empty child lists; each extra unit
        // copies one more level. Example: depth 1 copies the nodes and their children, with the
        // grandchildren lists left empty. A negative depth returns the input unchanged.
        if (CollectionUtils.isEmpty(children)||depth<0) {
            return children;
        }
        List<ReportCalcValTreeNode> calcValTrees=new ArrayList<>(children.size());
        for (ReportCalcValTreeNode item : children) {
            int everyDepth=depth;
            ReportCalcValTreeNode treeNode = setReportCalc(item);
            treeNode.setChildren(new ArrayList<>(16));
            if(depth>0){
                everyDepth--;
                treeNode.setChildren(copyChildren(item.getChildren(), everyDepth));
            }
            calcValTrees.add(treeNode);
        }
        return calcValTrees;
    }

    /**
     * 行维添加列名
     */
    private List<ReportCalcVal> setRowDimColName(List<ReportCalcVal> rowDimDataList, Map<Long, TemplateDim> dimMap) {
        // Builds one header cell per row-header column, naming that column's dimension. Each cell
        // spans from row 0 down to just above the first row header.
        List<ReportCalcVal> result = new ArrayList<>(rowDimDataList.size());
        // Called after the offsets are applied, so minRow equals the height of the column headers.
        // Example: row headers starting at row 3 give name cells with rowSpan 3.
        Integer minRow = rowDimDataList.stream().map(ReportCalcVal::getRow).min(Integer::compareTo).get();
        Map<Integer, List<ReportCalcVal>> colMap =
                rowDimDataList.stream().collect(Collectors.groupingBy(ReportCalcVal::getCol));
        for (Iterator<Map.Entry<Integer, List<ReportCalcVal>>> iterator = colMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Integer, List<ReportCalcVal>> next = iterator.next();
            // Column position, width and dimension come from the first header in each column
            // group; the dimension id must be in dimMap, or the name lookup fails.
            ReportCalcVal reportCalcVal = next.getValue().get(0);
            ReportCalcVal rowDimColNameVal = new ReportCalcVal();
            // 行维列名单元格
            ReportValueType reportValueType = new ReportValueType();
            reportValueType.setReportCellType(ReportCellType.TEXT);
            rowDimColNameVal.setRow(0);
            rowDimColNameVal.setRowSpan(minRow);
            rowDimColNameVal.setCol(reportCalcVal.getCol());
            rowDimColNameVal.setColSpan(reportCalcVal.getColSpan());
            rowDimColNameVal.setDisplayVal(dimMap.get(reportCalcVal.getDimensionId()).getDimensionName());
            rowDimColNameVal.setValueType(reportValueType);
            result.add(rowDimColNameVal);
        }
        return result;
    }

    private void initEmptyData(ReportCalcModel templateModel) {
        // The data grid spans the header positions as they were before the offsets. An empty
        // column list falls back to column 0 only.
        int endCol = templateModel.getColDimValList().stream().map(ReportCalcVal::getCol).max(Integer::compareTo)
                .orElse(0);
        int startCol = templateModel.getColDimValList().stream().map(ReportCalcVal::getCol).min(Integer::compareTo)
                .orElse(0);
        ReportTemplate template = report.getTemplate();
        int endRow;
        int startRow;
        if (template.getTemplateType() == TemplateType.FIXED) {
            endRow = templateModel.getRowDimValList().stream().map(ReportCalcVal::getRow).max(Integer::compareTo)
                    .orElse(0);
            startRow = templateModel.getRowDimValList().stream().map(ReportCalcVal::getRow).min(Integer::compareTo)
                    .orElse(0);
        } else {
            // 明细模板行是分页的
            endRow = report.getTemplate().getMaxLineCount() - 1;
            startRow = 0;
        }
        List<ReportCalcVal> emptyDataValList = new ArrayList<>();
        for (int col = startCol; col <= endCol; col++) {
            // One text cell per row and column. Example: columns 0..4 and rows 0..9 give 50 cells.
            for (int row = startRow; row <= endRow; row++) {
                ReportCalcVal val = new ReportCalcVal();
                val.setRow(row);
                val.setCol(col);
                val.setRowSpan(1);
                val.setColSpan(1);
                // 数据列
                ReportValueType reportValueType = new ReportValueType();
                reportValueType.setReportCellType(ReportCellType.TEXT);
                val.setValueType(reportValueType);
                emptyDataValList.add(val);
            }
        }
        templateModel.setDataValList(emptyDataValList);
        // The offsets must be applied after the grid exists, so data cells shift along with the
        // headers.
        fixRowColOffSet(templateModel);
        // 固定模板为行维补充列名
        if (template.getTemplateType() == TemplateType.FIXED && CollectionUtils.isNotEmpty(templateModel.getRowDimValList())) {
            // toMap throws IllegalStateException if two template dimensions share a dimension id.
            Map<Long, TemplateDim> dimMap = template.getAllTemplateDim().stream()
                    .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
            // 将行维列名放到列维中
            templateModel.getColDimValList().addAll(setRowDimColName(templateModel.getRowDimValList(), dimMap));
        }
    }

    /**
     * Recomputes positions top-down from the tree shape alone. Top nodes sit at depth 0, and a
     * node with children spans its leaf count and advances the running index. Example on columns:
     * A with 2 leaves and B with 3 get col 0 span 2 and col 2 span 3. The return value is always
     * an empty list.
     */
    protected List<ReportCalcVal> rebuildRowColInfo(ReportCalcValTreeNode root, DimLocation dimLocation) {
        if (EmptyUtil.isEmpty(root)) {
            return Collections.emptyList();
        }
        List<ReportCalcValTreeNode> firstChildren = root.getChildren();
        if (EmptyUtil.isEmpty(firstChildren)) {
            return Collections.emptyList();
        }
        // 第一个节点和最后一个节点可以预测最长深度
        // 对于部分情况同纬度下可能不深度不一致、但该处影响不大
        int depth = 0, index = 0;
        for (int i = 0; i < firstChildren.size(); i++) {
            ReportCalcValTreeNode firstChild = firstChildren.get(i);
            List<ReportCalcValTreeNode> children = firstChild.getChildren();
            if (EmptyUtil.isEmpty(children)) {
                // A top node without children is placed by its position in the list and is one
                // cell wide.
                firstChild.setCol(dimLocation == DimLocation.COL ? i : depth);
                firstChild.setRow(dimLocation == DimLocation.ROW ? i : depth);
                firstChild.setColSpan(1);
                firstChild.setRowSpan(1);
                firstChild.setParent(root);
            } else {
                int maxLastChildCount = doRebuildRowColInfo(firstChild, depth + 1, dimLocation, index, 0);
                firstChild.setCol(dimLocation == DimLocation.COL ? index : depth);
                firstChild.setRow(dimLocation == DimLocation.ROW ? index : depth);
                firstChild.setColSpan(dimLocation == DimLocation.COL ? maxLastChildCount : 1);
                firstChild.setRowSpan(dimLocation == DimLocation.ROW ? maxLastChildCount : 1);
                firstChild.setParent(root);
                index += maxLastChildCount;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns the leaf count below `child`, starting from maxLastChildCount. A node without
     * children counts as one leaf.
     */
    private int doRebuildRowColInfo(ReportCalcValTreeNode child, int depth, DimLocation dimLocation, int index,
            int maxLastChildCount) {
        List<ReportCalcValTreeNode> children = child.getChildren();
        // 叶子节点
        if (CollectionUtils.isEmpty(children)) {
            return maxLastChildCount + 1;
        }
        // 取第一个子节点
        ReportCalcValTreeNode childChild = children.get(0);
        List<ReportCalcValTreeNode> childChildren = childChild.getChildren();
        // 子节点是叶子结点
        if (EmptyUtil.isEmpty(childChildren)) {
            for (ReportCalcValTreeNode anyChild : children) {
                anyChild.setCol(dimLocation == DimLocation.COL ? maxLastChildCount + index : depth);
                anyChild.setRow(dimLocation == DimLocation.ROW ? maxLastChildCount + index : depth);
                anyChild.setColSpan(1);
                anyChild.setRowSpan(1);
                anyChild.setParent(child);
                maxLastChildCount++;
            }
            return maxLastChildCount;
        } else {
            int childCount = maxLastChildCount;
            for (ReportCalcValTreeNode anyChild : children) {
                // Otherwise each child is measured recursively and placed at the running index
                // with its measured span, and the index moves past it.
                int span = doRebuildRowColInfo(anyChild, depth + 1, dimLocation, index, maxLastChildCount);
                anyChild.setCol(dimLocation == DimLocation.COL ? index : depth);
                anyChild.setRow(dimLocation == DimLocation.ROW ? index : depth);
                anyChild.setColSpan(dimLocation == DimLocation.COL ? span : 1);
                anyChild.setRowSpan(dimLocation == DimLocation.ROW ? span : 1);
                anyChild.setParent(child);
                index += span;
                childCount += span;
            }
            return childCount;
        }
    }

    /**
     * Removes chains of virtual nodes below real nodes. Each real node recorded as a virtual
     * node's non-virtual parent skips down its first-child virtual chain and adopts the children
     * found below it. Its span grows by the number of levels skipped: row span on columns, column
     * span on rows.
     */
    protected void removeVirtualNodeAndRebuildRowColSpan(ReportCalcValTreeNode root, DimLocation dimLocation) {
        if (EmptyUtil.isEmpty(root)) {
            return;
        }
        List<ReportCalcValTreeNode> allChildren = root.getAllChildren();
        if (EmptyUtil.isEmpty(allChildren)) {
            return;
        }
        List<ReportCalcVirtualTreeNode> virtualTreeNodeList = allChildren.stream()
                .filter(ReportCalcVirtualTreeNode.class::isInstance)
                .map(node -> (ReportCalcVirtualTreeNode) node)
                .collect(Collectors.toList());

        // Only virtual nodes with a non-virtual parent set are resolved here; the set visits each
        // such parent once.
        Set<ReportCalcValTreeNode> valTreeNodes = virtualTreeNodeList.stream()
                .map(ReportCalcVirtualTreeNode::getNotVirtualParent)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        for (ReportCalcValTreeNode valTreeNode : valTreeNodes) {
            List<ReportCalcValTreeNode> children = valTreeNode.getChildren();
            int level = 0;
            ReportCalcValTreeNode virtualTreeNode;
            while (EmptyUtil.isNoEmpty(children)
                    && ReportCalcVirtualTreeNode.class.isInstance(virtualTreeNode = children.get(0))) {
                children = virtualTreeNode.getChildren();
                level++;
            }
            valTreeNode.setChildren(children);
            // Example: a total column with one virtual level above its metric columns gets rowSpan
            // + 1, and the metric columns become its direct children.
            valTreeNode.setRowSpan(dimLocation == DimLocation.COL ? valTreeNode.getRowSpan() + level
                    : valTreeNode.getRowSpan());
            valTreeNode.setColSpan(dimLocation == DimLocation.ROW ? valTreeNode.getColSpan() + level
                    : valTreeNode.getColSpan());

            if (EmptyUtil.isEmpty(children)) {
                continue;
            }
            // The adopted children are re-parented so later traversals and refreshes see the real
            // node as their parent.
            for (ReportCalcValTreeNode treeNode : children) {
                treeNode.setParent(valTreeNode);
            }
        }
    }


    /**
     * Metric dimensions keep their configured member order; every other dimension is sorted.
     */
    private boolean dimNeedSort(TemplateDim templateDim) {
        return !templateDim.getDimType().isMetric();
    }

    /**
     * 跳过虚拟维
     * 只有会科类型的虚维显示
     *
     * @param tplDim 模板维度
     * @return boolean yes 虚维
     */
    protected boolean skipVirtualDim(TemplateDim tplDim) {
        // True for virtual dimensions other than account type, which callers then skip.
        return tplDim.isViDim() && tplDim.getDimType() != DimensionType.ACCOUNTTYPE;
    }

    private void memberSort() {
        List<TemplateDim> allTemplateDim = report.getTemplate().getAllTemplateDim();
        if (Objects.nonNull(report.getTemplate().getMetricTplDim())) {
            allTemplateDim.add(report.getTemplate().getMetricTplDim());
        }
        allTemplateDim.stream()
                .filter(Objects::nonNull)
                .filter(this::dimNeedSort)
                .forEach(templateDim -> {
                    // Dimensions with a default display member keep their scope as configured.
                    if (Objects.nonNull(templateDim.getDefaultDisplayMember())) {
                        // 兼容历史单成员取值
                        return;
                    }
                    // Ids not found in dimMemberMap are dropped, the rest are sorted, and repeats
                    // are removed while keeping the first occurrence in sorted order.
                    templateDim.setMemberScope(
                            templateDim.getMemberScope()
                            .stream()
                            .map(dimMemberMap::get)
                            .filter(Objects::nonNull)
                            .sorted(getDimMemberComparator())
                            .map(DimMember::getId)
                            //过滤重复
                            .distinct()
                            .collect(Collectors.toList())
                    );
                });

    }

    private Comparator<DimMember> getDimMemberComparator() {
        return (o1, o2) -> {
            // Compares members by sort code, or by long number when the sort code is empty, as
            // plain strings. Example: "10" sorts before "9". Equal codes compare as 0, so a stable
            // sort keeps their scope order.
            String sortCode1 = EmptyUtil.isNoEmpty(o1.getSortCode()) ? o1.getSortCode() : o1.getLongNumber();
            String sortCode2 = EmptyUtil.isNoEmpty(o2.getSortCode()) ? o2.getSortCode() : o2.getLongNumber();
            int result = sortCode1.compareTo(sortCode2);
            if (!NumberUtils.equalsZero(result)) {
                return result;
            }
            return 0;
        };
    }
}
