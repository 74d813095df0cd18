/*
 * Keeps a dependency graph between report data items and recalculates formula results when items
 * change. Construction indexes the report's items by id and, for each formula whose owner is in
 * the report, adds an edge from the owner's node to each referenced item's node. updateData copies
 * the edited amounts onto the held items, then traverses from each changed node with a
 * CalculateReportDataValVisitListener and returns the items it recalculated. With visitAll set,
 * every node is visited once right after the graph is built, which is also what the static
 * updateAllData does. All changes are made on the ReportData objects taken from the report.
 */
package kd.tmc.fpm.business.domain.formula;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.impl.DAGEdge;
import kd.tmc.fpm.business.spread.formula.impl.DAGManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGVisit;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * 报表公式管理器，提供报表单项数据的修改、联动影响计算;
 */
public class ReportFormulaManager implements IReportFormulaManager<ReportData> {

    /**
     * DAG管理器
     */
    private IDAGManager<Long> dagManager;

    /**
     * DAG遍历器
     */
    private IDAGVisit<Long> dagVisit;

    /**
     * 公式列表Map
     * key：公式归属报表数据项id；
     * value：数据项查找公式；
     */
    private Map<Long, Formula> formulaMap;

    /**
     * 数据项列表Map
     * key：数据项id；
     * value：数据项；
     */
    private Map<Long, ReportData> reportDataMap;

    /**
     * 每一次构建全新的公式计算管理器，是否需要计算所有公示；
     */
    private boolean visitAll;

    public ReportFormulaManager() {
    }

    public ReportFormulaManager(ReportDataSource report, Map<Long, Formula> formulaMap, boolean isVisitAll) {
        // The graph and maps must exist before visitAll runs, and the flag is set just before it
        // because visitAll does nothing unless it is true.
        initManager(report, formulaMap);
        this.visitAll = isVisitAll;
        visitAll();
    }

    private void initManager(ReportDataSource report, Map<Long, Formula> formulaMap) {
        this.dagManager = new DAGManager<>();
        // Items without an id are left out; two items with the same id make Collectors.toMap throw
        // IllegalStateException.
        this.reportDataMap = report.getReportDataList().stream()
                .filter(o -> o.getId() != null)
                .collect(Collectors.toMap(ReportData::getId, Function.identity()));
        this.formulaMap = formulaMap;

        initDAGManager(formulaMap);

    }

    private void visitAll() {
        if (this.visitAll) {
            // The listener is attached to the visitor created in initDAGManager, and every vertex
            // is then handed to visitNode in the order the vertex map returns them.
            CalculateReportDataValVisitListener listener = new CalculateReportDataValVisitListener(reportDataMap, formulaMap);
            dagVisit.addNodeVisitListener(listener);
            Collection<DAGNode<Long>> nodeList = this.dagManager.getVertexMap().values();

            for (DAGNode<Long> node : nodeList) {
                dagVisit.visitNode(node, false);
            }

        }
    }

    /**
     * 报表数据项修改，联动影响数据项计算
     *
     * @param updateVal 数据项修改
     */
    @Override
    public List<ReportData> updateData(ReportData updateVal) {
        // Wraps the single item in a one-element list so both overloads share one path.
        List<ReportData> updateValList = new ArrayList<>(1);
        updateValList.add(updateVal);
        return updateData(updateValList);
    }

    @Override
    public List<ReportData> updateData(List<ReportData> updateValList) {
        try (IFpmTraceSpan span =
                     IFpmTracer.getInstance().createSpan("reportformulamanager_updatedata_method")) {
            span.addTag("reportformulamanager_updatedata_method_step1");
            // A new visitor is created on every call instead of reusing the one the visitAll
            // listener was attached to.
            this.dagVisit = new DAGVisit<>(dagManager);
            span.addTag("reportformulamanager_updatedata_method_step2");
            for (ReportData updateVal : updateValList) {
                ReportData reportData = reportDataMap.get(updateVal.getId());
                // Edited items whose id is not in the report are ignored; for known ids the held
                // item takes the edit's actual, lock and plan amounts, which must be in place
                // before the traversal reads them.
                if (reportData != null) {
                    //修改数据只需要修改实际金额、锁定金额、计划金额；
                    reportData.setActAmt(updateVal.getActAmt());
                    reportData.setLockAmt(updateVal.getLockAmt());
                    reportData.setPlanAmt(updateVal.getPlanAmt());
                }
            }
            span.addTag("reportformulamanager_updatedata_method_step3");
            CalculateReportDataValVisitListener listener = new CalculateReportDataValVisitListener(reportDataMap, formulaMap);
            dagVisit.addNodeVisitListener(listener);

            for (ReportData updateVal : updateValList) {
                DAGNode<Long> changeNode = dagManager.get(updateVal.getId());
                // Changed ids that appear in no formula have no graph node and start no traversal.
                if (changeNode == null) {
                    continue;
                }
                dagVisit.orderVisitNode(changeNode);
            }

            // Only items the listener recalculated are returned; an edited item itself appears
            // only if it was visited and owns a formula.
            return new ArrayList<>(listener.getReCalcValSet());
        }
    }


    /**
     * 初始化DAG管理器
     */
    private void initDAGManager(Map<Long, Formula> formulaMap) {

        // DAG初始化，构建数据项与子数据项之间的联动关系
        for (Map.Entry<Long, Formula> formulaEntry : formulaMap.entrySet()) {
            // Formulas owned by ids outside the report add no edges.
            if (!reportDataMap.containsKey(formulaEntry.getKey())) {
                continue;
            }
            initDAGRelation(formulaEntry.getValue());
        }
        // The visitor is created after all edges are added, so it works over the finished graph.
        this.dagVisit = new DAGVisit<>(dagManager);
    }

    /**
     * 构建数据项与子数据项之间的数据联动关系
     */
    private void initDAGRelation(Formula formula) {
        FormulaOperationVal leftOperation = formula.getLeftVal();
        List<FormulaOperationVal> rightOperationLst = formula.getRightValList();
        String leftOperationName = leftOperation.getName();
        // Left and right names are parsed as long ids with no null or empty check, so such a name
        // throws here.
        DAGNode<Long> leftNode = dagManager.get(Long.valueOf(leftOperationName));
        for (FormulaOperationVal formulaOperation : rightOperationLst) {
            DAGNode<Long> rightNode = dagManager.get(Long.valueOf(formulaOperation.getName()));
            DAGEdge<Long> nodesEdge = new DAGEdge<>(rightNode);
            leftNode.addEdge(nodesEdge);
        }
    }

    /**
     * Builds a throwaway manager only to recalculate every item of the report in place; nothing is
     * returned, and the results are the amounts changed on the report's own ReportData objects.
     */
    public static void updateAllData(ReportDataSource report, Map<Long, Formula> formulaMap) {
        ReportFormulaManager manager = new ReportFormulaManager();
        manager.initManager(report, formulaMap);
        manager.setVisitAll(true);
        manager.visitAll();
    }

    public boolean isVisitAll() {
        return visitAll;
    }

    public void setVisitAll(boolean visitAll) {
        this.visitAll = visitAll;
    }
}
