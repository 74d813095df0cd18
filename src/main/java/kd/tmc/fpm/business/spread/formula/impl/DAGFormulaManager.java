/*
 * Keeps report formulas as a graph keyed by cell coordinate strings, where each formula cell's
 * node gets an edge toward the node of every cell its right-hand side reads. Construction builds
 * that graph from a ReportCalcModel, runs a full visit with a ReCalculateNodeVisitListener bound
 * to the repository, and then calls the cache manager's batchCacheHandle. updateData writes the
 * new value into the repository and walks the graph from the changed node, so the listener
 * recomputes dependents and returns the values it recalculated. Only dagManager is serialized;
 * dagVisit is recreated before every walk.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepository;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.IFormulaCalculator;
import kd.tmc.fpm.business.spread.formula.IFormulaManager;
import kd.tmc.fpm.business.spread.formula.ReCalculateNodeVisitListener;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.utils.ExcelUtils;

/**
 * 依赖于DAG的公式管理器
 * 
 */
public class DAGFormulaManager implements IFormulaManager, Serializable {

	private IDAGManager<String> dagManager;
	private transient IDAGVisit<String> dagVisit;
	private transient IFormulaCalculator calculator;

	/**
	 * Leaves dagManager null, so batchCacheHandle must run before any other method; visitAll does
	 * exactly that.
	 */
	private DAGFormulaManager() {
	}

	/**
	 * DAGFormulaManager构造器
	 * @param reportCalcModel 报表metaData+dataValList形成的模型
	 * @param repository 报表数据仓库
	 */
	public DAGFormulaManager(ReportCalcModel reportCalcModel, IReportPlanRepository repository) {
		this();
		batchCacheHandle(reportCalcModel, repository);
	}
	
	/**
	 * Order matters here. The CacheDAGManager must be installed first, because edges are created
	 * through dagManager.get. Its batchCacheHandle runs only after the graph and the initial
	 * calculation are done. Calling this again replaces the whole graph.
	 */
	public final void batchCacheHandle(ReportCalcModel reportCalcModel, IReportPlanRepository repository) {
		CacheDAGManager<String> cacheDAGManager = new CacheDAGManager<>();
		this.dagManager = cacheDAGManager;
		initFormulaDAGGraphPrivate(reportCalcModel, repository);
		cacheDAGManager.batchCacheHandle();
	}

	/**
	 * 更新公式数据
	 * 
	 * @param updateVal 更新值
	 * @return 受影响的公式List
	 */
	@Override
	public List<ReportCalcVal> updateData(ReportCalcVal updateVal, IReportPlanRepository repository) {
		// The column and row become the same coordinate key that formula operand names use, and
		// that key is used to look up the node.
		String coord = ExcelUtils.xy2Pos(updateVal.getCol(), updateVal.getRow());
		
		// A CacheDAGManager is rebuilt before nodes are looked up; any other IDAGManager set
		// through setDagManager is used as it is.
		if (dagManager instanceof CacheDAGManager) {
			((CacheDAGManager)dagManager).rebuild();
		}
		
		this.dagVisit = new DAGVisit<>(this.dagManager);
		DAGNode<String> changeNode = this.dagManager.get(coord);
		// When no node exists for the coordinate, the repository is left untouched and null is
		// returned instead of an empty list.
		if (changeNode == null) {
			return null;
		}

		// The repository copy of the cell is changed before the walk so that recalculation of
		// dependents reads the new value; note that getCurrRowColData takes the row first, then
		// the column.
		ReportCalcVal currRowColData = repository.getCurrRowColData(updateVal.getRow(), updateVal.getCol());
		currRowColData.setValue(updateVal.getValue());
		repository.updateReportCalcVal(Collections.singletonList(currRowColData));
		
		// 创建“重新计算”的节点监听器
		ReCalculateNodeVisitListener listener = new ReCalculateNodeVisitListener(repository);
		dagVisit.addNodeVisitListener(listener);
		// 有序访问节点
		dagVisit.orderVisitNode(changeNode);
		// 影响公式值集合
		Set<ReportCalcVal> reCalcValSet = listener.getReCalcValSet();
		// The result is copied out of the listener's set, so each recalculated value appears once.
		return new ArrayList<>(reCalcValSet);
	}

	/**
	 * 序列化
	 *
	 * @return 序列化字符串
	 */
	@Override
	public String serialize() {
		return FpmSerializeUtil.serialize(this);
	}
	
	@Override
	public void destroy() {
		this.dagManager.destroy();
	}

	/**
	 * 更新所有公式数据
	 * @param reportCalcModel 报表metaData+dataValList形成的模型
	 * @param repository 报表数据仓库
	 */
	@Override
	public void updateAllData(ReportCalcModel reportCalcModel, IReportPlanRepository repository) {
		// 保证有序的访问所有节点
		this.dagVisit = new DAGVisit<>(this.dagManager);
		// The graph is not rebuilt here; every node of the existing graph is revisited against the
		// model's data values, so a graph must already exist.
		ReCalculateNodeVisitListener listener = new ReCalculateNodeVisitListener(repository, reportCalcModel.getDataValList());
		dagVisit.addNodeVisitListener(listener);
		dagVisit.visitAllNodes(false);
	}

	/**
	 * 更新公式图
	 * @param reportCalcModel 报表metaData+dataValList形成的模型
	 * @param repository 报表数据仓库
	 */
	public void initFormulaDAGGraph(ReportCalcModel reportCalcModel, IReportPlanRepository repository) {
		// 公式存在依赖关系，所以需要图解析来保证计算顺序
		initFormulaDAGGraphPrivate(reportCalcModel, repository);
	}
	
	/**
	 * Edges are added first through getReportCalcValList, and then every node is visited so that
	 * each formula is computed against the model's values.
	 */
	private void initFormulaDAGGraphPrivate(ReportCalcModel reportCalcModel, IReportPlanRepository repository) {
		List<ReportCalcVal> dataValList = getReportCalcValList(reportCalcModel);
		this.dagVisit = new DAGVisit<>(this.dagManager);
		// 创建“运算”的节点监听器
		ReCalculateNodeVisitListener listener = new ReCalculateNodeVisitListener(repository, dataValList);
		dagVisit.addNodeVisitListener(listener);
		dagVisit.visitAllNodes(false);
	}

	/**
	 * Returns the model's own list, not a copy, after adding graph edges for each value that
	 * carries a formula.
	 */
	protected List<ReportCalcVal> getReportCalcValList(ReportCalcModel reportCalcModel) {
		List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
		for (ReportCalcVal reportCalcVal : dataValList) {
			if (reportCalcVal.getFormula() != null){
				initOrUpdateFormulaDAGGraphRelation(reportCalcVal);
			}
		}
		return dataValList;
	}

	/**
	 * 初始化公式数据对应的DAG图关系
	 * @param reportCalcVal 报表数据
	 */
	protected void initOrUpdateFormulaDAGGraphRelation(ReportCalcVal reportCalcVal) {
		if (reportCalcVal.getFormula() == null) {
			return;
		}
		Formula formula = reportCalcVal.getFormula();
		FormulaOperationVal leftOperation = formula.getLeftVal();
		List<FormulaOperationVal> rightOperationLst = formula.getRightValList();
		String leftOperationName = leftOperation.getName();
		for (FormulaOperationVal formulaOperation : rightOperationLst) {
			dagManager.get(leftOperationName).addEdge(new DAGEdge<>(dagManager.get(formulaOperation.getName())));
		}
	}

	/**
	 * Builds a temporary manager only for the side effect of the full calculation on the
	 * repository; the graph is discarded afterwards.
	 */
	public static void visitAll(ReportCalcModel calcModel, IReportPlanRepository repository){
		DAGFormulaManager dagFormulaManager = new DAGFormulaManager();
		dagFormulaManager.batchCacheHandle(calcModel, repository);
	}
	
	public IFormulaCalculator getCalculator() {
		return calculator;
	}

	public void setCalculator(IFormulaCalculator calculator) {
		this.calculator = calculator;
	}

	public IDAGManager<String> getDagManager() {
		return dagManager;
	}

	public void setDagManager(IDAGManager<String> dagManager) {
		this.dagManager = dagManager;
	}

	public IDAGVisit<String> getDagVisit() {
		return dagVisit;
	}

	public void setDagVisit(IDAGVisit<String> dagVisit) {
		this.dagVisit = dagVisit;
	}
}
