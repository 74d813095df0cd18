/*
 * Works out which account subjects are affected when given detail subjects change, returning
 * member ids only and computing no amounts. Construction runs three steps in a fixed order: it
 * resolves the subject dimension, then collects formulas from the template's account settings,
 * using that dimension to parse a subject when a setting builds no formula, then builds a graph
 * with an edge from each formula's owner subject to every subject it references. Each lookup
 * traverses from the changed subjects with a listener that gathers visited ids, then widens that
 * set through fillRelateNode, following edges from each gathered node in graph order. All the
 * public lookup methods delegate to findSubjectId.
 */
package kd.tmc.fpm.business.domain.formula;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.helper.FormulaHelper;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.impl.DAGEdge;
import kd.tmc.fpm.business.spread.formula.impl.DAGManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.business.spread.formula.impl.DAGVisit;

import org.apache.commons.collections.CollectionUtils;

/**
 * 汇总引用明细数据项-查找该明细数据项影响的报表树节点，
 * 计算该明细数据项所影响节点的金额数据;
 */
public class SubjectFindReportTreeNodeFormulaManager implements IReportFormulaManager<Long> {


    /**
     * 报表信息
     */
    private Report report;

    /**
     * 报表所属方案体系
     */
    private FundPlanSystem system;

    /**
     * DAG管理器
     */
    private IDAGManager<Long> dagManager;

    /**
     * DAG遍历器
     */
    private IDAGVisit<Long> dagVisit;

    /**
     * 公式列表
     */
    private List<Formula> formulaList;

    /**
     * 报表主体所属于的科目维度;
     */
    private Dimension subjectDim;

    public SubjectFindReportTreeNodeFormulaManager(Report report, FundPlanSystem system) {
        this.report = report;
        this.system = system;

        init();
    }

    private void init() {
        initDim();
        initFormulaInfo();
        initDagManager();
    }

    private void initFormulaInfo() {
        List<TemplateAccountSetting> accountSettings = report.getTemplate().getAccountSettings();

        // 若方案类型为报表方案，则筛选 汇总输入与公式输入引用的明细会影响到汇总节点金额发生变化；
        if (ReportPlanType.REPORTPLAN == report.getReportPlanType()) {
            // For report plans only summary and formula input settings are kept, since only those
            // reference detail subjects; for other plan types every setting is used.
            accountSettings = accountSettings.stream()
                    .filter(Objects::nonNull)
                    .filter(item -> ReportInputType.SUMMARY == item.getInputType() || ReportInputType.FORMULA == item.getInputType())
                    .collect(Collectors.toList());
        }

        formulaList = new ArrayList<>(accountSettings.size());
        for (TemplateAccountSetting targetAcctSetting : accountSettings) {
            Formula formulaInfo = targetAcctSetting.buildFormulaInfo();
            // When the setting builds no formula, the subject member's own definition is parsed
            // instead, and a subject with neither is skipped.
            if (formulaInfo == null) {
                AccountMember currentMember = subjectDim.getDimMemberById(targetAcctSetting.getAccountMemId(), AccountMember.class);

                formulaInfo = FormulaHelper.parseSubject(currentMember);

                if (formulaInfo == null) {
                    continue;
                }
            }

            formulaList.add(formulaInfo);
        }
    }

    private void initDagManager() {

        dagManager = new DAGManager<>();


        for (Formula formula : formulaList) {
            FormulaOperationVal leftVal = formula.getLeftVal();
            // Formulas without an owner and operands without a name add nothing; a non-null name
            // must still be numeric for Long.valueOf.
            if (Objects.isNull(leftVal)) {
                continue;
            }
            List<FormulaOperationVal> rightValList = formula.getRightValList();

            DAGNode<Long> leftNode = dagManager.get(Long.valueOf(leftVal.getName()));

            for (FormulaOperationVal formulaOperation : rightValList) {
                if (Objects.isNull(formulaOperation.getName())) {
                    continue;
                }
                // Edges run from the owning subject to each subject it references, matching
                // ReportFormulaManager.
                DAGEdge<Long> rightNode = new DAGEdge<>(dagManager.get(Long.valueOf(formulaOperation.getName())));
                leftNode.addEdge(rightNode);
            }
        }

        this.dagVisit = new DAGVisit<>(dagManager);
    }

    private void initDim() {
        subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
    }

    @Override
    public List<Long> updateData(Long updateVal) {
        // Both updateData overloads and both findEffectData overloads return the same lookup; the
        // Set variant copies into a list first.
        return findSubjectId(Collections.singletonList(updateVal));
    }

    @Override
    public List<Long> updateData(List<Long> updateValList) {
        return findSubjectId(updateValList);
    }

    @Override
    public List<Long> findEffectData(List<Long> sourceSubjects) {
        return findSubjectId(sourceSubjects);
    }

    public List<Long> findEffectData(Set<Long> sourceSubjects) {
        return findSubjectId(new ArrayList<>(sourceSubjects));
    }

    private List<Long> findSubjectId(List<Long> sourceSubjects) {
        // A null or empty input returns an empty list without touching the graph.
        if (CollectionUtils.isEmpty(sourceSubjects)) {
            return Lists.newArrayListWithCapacity(0);
        }
        // A new visitor on each call keeps this call's collecting listener apart from earlier
        // lookups.
        this.dagVisit = new DAGVisit<>(dagManager);
        Set<Long> effectiveSubjectsIds = new HashSet<>(sourceSubjects.size() * 2);

        // Every node the traversal reaches, including the starting ones, has its id added to the
        // result set.
        DAGNodeVisitListener<Long> listener = node -> effectiveSubjectsIds.add(node.getVal());

        this.dagVisit.addNodeVisitListener(listener);
        for (Long subjectMemId : sourceSubjects) {
            DAGNode<Long> changeNode = dagManager.get(subjectMemId);
            // Subjects that appear in no formula have no node and are skipped, so they are missing
            // from the result unless fillRelateNode adds them later.
            if (changeNode == null) {
                continue;
            }
            dagVisit.orderVisitNode(changeNode);
        }

        // 记录影响的下游节点所对应的源对象（明细科目来源）；
        fillRelateNode(effectiveSubjectsIds, new HashSet<>(sourceSubjects));

        return new ArrayList<>(effectiveSubjectsIds);
    }

    private void fillRelateNode(Set<Long> relateNodes, Set<Long> sourceDataSet) {
        // Iterates over a sorted copy, so the ids doFillRelateNode adds to relateNodes during the
        // loop do not disturb the iteration.
        List<Long> sourceNodes = getOrderRelateNodeList(relateNodes);

        Map<Long, DAGNode<Long>> vertexMap = dagManager.getVertexMap();

        for (Long treeNode : sourceNodes) {
            DAGNode<Long> treeNodeDAGNode = vertexMap.get(treeNode);

            // Ids from the gathered set that have no vertex are skipped.
            if (EmptyUtil.isEmpty(treeNodeDAGNode)) {
                continue;
            }

            doFillRelateNode(relateNodes, treeNodeDAGNode, sourceDataSet);
        }
    }

    /**
     * Sorts ids by their first position in the manager's ordered list, e.g. ordered list [5, 9, 3]
     * and set {3, 5} give [5, 3]; ids absent from the list get position 0 and sort with the first
     * node, and ties keep no fixed order.
     */
    private List<Long> getOrderRelateNodeList(Set<Long> relateNodes) {
        List<DAGNode<Long>> orderedList = dagManager.getOrderedList();

        Map<Long, Integer> orderMap = new HashMap<>(orderedList.size());

        for (int i = 0; i < orderedList.size(); i++) {
            orderMap.putIfAbsent(orderedList.get(i).getVal(), i);
        }

        return relateNodes.stream()
                .sorted(Comparator.comparing(treeNode -> orderMap.getOrDefault(treeNode, 0)))
                .collect(Collectors.toList());
    }

    /**
     * Adds the node to both sets, then looks at its direct children: if none of them is in
     * sourceDataSet yet, it adds all of them (skipping null nodes or values) without going deeper;
     * if at least one is, it recurses into every child. For example, node 10 with children 11 and
     * 12 and neither known adds 11 and 12 and stops; with 11 known it recurses into both 11 and
     * 12.
     */
    private void doFillRelateNode(Set<Long> relateTreeNode, DAGNode<Long> treeNodeDAGNode, Set<Long> sourceDataSet) {
        Long treeNodeDAGNodeVal = treeNodeDAGNode.getVal();

        relateTreeNode.add(treeNodeDAGNodeVal);

        // sourceDataSet grows as nodes are added, so later checks in this call and its recursion
        // see every node reached so far.
        sourceDataSet.add(treeNodeDAGNodeVal);

        Set<DAGEdge<Long>> edges = treeNodeDAGNode.getEdges();

        if (EmptyUtil.isEmpty(edges)) {
            return;
        }

        List<Long> treeNodeList = edges.stream()
                .map(DAGEdge<Long>::getDestNode)
                .map(DAGNode<Long>::getVal)
                .filter(sourceDataSet::contains)
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(treeNodeList)) {
            for (DAGEdge<Long> edge : edges) {
                DAGNode<Long> destNode = edge.getDestNode();
                if (EmptyUtil.isEmpty(destNode) || EmptyUtil.isEmpty(destNode.getVal())) {
                    continue;
                }
                relateTreeNode.add(destNode.getVal());
                sourceDataSet.add(destNode.getVal());
            }
        } else {
            for (DAGEdge<Long> edge : edges) {
                DAGNode<Long> destNode = edge.getDestNode();
                doFillRelateNode(relateTreeNode, destNode, sourceDataSet);
            }
        }

    }
}
