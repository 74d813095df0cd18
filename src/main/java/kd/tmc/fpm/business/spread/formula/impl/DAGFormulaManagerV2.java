/*
 * Builds the same coordinate-keyed formula graph as the repository-based manager, but works on
 * CacheCell data through a CellDataSource. It also stores each non-summary formula on its target
 * node. Building adds edges for every formula in the ReportCalcModel, runs a full visit with
 * ReCalculateNodeVisitListenerV2, and then calls the cache manager's batchCacheHandle. updateData
 * sets the new value on the data source's cell and walks from that node with a
 * CalculateCellDataVisitListener, returning the cells it recalculated. serialize writes JSON,
 * which matches FormulaManagerFactory.fromSerializeStringV2.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.formula.CalculateCellDataVisitListener;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.IFormulaCalculator;
import kd.tmc.fpm.business.spread.formula.IFormulaManagerV2;
import kd.tmc.fpm.business.spread.formula.ReCalculateNodeVisitListenerV2;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.utils.ExcelUtils;

public class DAGFormulaManagerV2 implements IFormulaManagerV2, Serializable {

	/**
	 * This is the only non-transient field, so it alone carries the graph through JSON
	 * serialization.
	 */
	private IDAGManager<String> dagManager;
	
	private transient IDAGVisit<String> dagVisit;
	
	private transient IFormulaCalculator calculator;

	private DAGFormulaManagerV2() {
	}

	public DAGFormulaManagerV2(ReportCalcModel reportCalcModel) {
		this(reportCalcModel, true);
	}
	
	public DAGFormulaManagerV2(ReportCalcModel reportCalcModel, Boolean visitAllNode) {
		this();
		batchCacheHandle(reportCalcModel, visitAllNode);
	}
	
	/**
	 * The CacheDAGManager must be in place before the graph is built, because edges and formulas
	 * are attached through dagManager.get. Its batchCacheHandle runs last.
	 */
	public final void batchCacheHandle(ReportCalcModel reportCalcModel, Boolean visitAllNode) {
		CacheDAGManager<String> cacheDAGManager = new CacheDAGManager<>();
		this.dagManager = cacheDAGManager;
		initFormulaDAGGraphPrivate(reportCalcModel, visitAllNode);
		cacheDAGManager.batchCacheHandle();
	}

	/**
	 * 更新公式数据
	 * 
	 * @param cacheCell 更新值
	 * @return 受影响的公式List
	 */
	@Override
	public List<CacheCell> updateData(CacheCell cacheCell, CellDataSource dataSource) {
		String coord = ExcelUtils.xy2Pos(cacheCell.getCol(), cacheCell.getRow());
		// A CacheDAGManager is rebuilt before lookup; other IDAGManager implementations are used
		// as they are.
		if (dagManager instanceof CacheDAGManager) {
			((CacheDAGManager)dagManager).rebuild();
		}
				
		this.dagVisit = new DAGVisit<>(this.dagManager);
		DAGNode<String> changeNode = this.dagManager.get(coord);
		// When the coordinate has no node, the data source is not changed and null is returned
		// rather than an empty list.
		if (changeNode == null) {
			return null;
		}

		// The new value is set on the data source's own cell before the walk, so that the listener
		// reads it. getCell takes the row first, and the cell must exist in the data source.
		CacheCell cell = dataSource.getCell(cacheCell.getRow(), cacheCell.getCol());
		cell.setValue(cacheCell.getValue());
		
		// 创建“重新计算”的节点监听器
		CalculateCellDataVisitListener listener = new CalculateCellDataVisitListener(dataSource);
		dagVisit.addNodeVisitListener(listener);
		// 有序访问节点
		dagVisit.orderVisitNode(changeNode);
		// 影响公式值集合
		Set<CacheCell> reCacheCellSet = listener.getReCacheCellSet();
		// The result is copied from the listener's set, so each recalculated cell appears once.
		return new ArrayList<>(reCacheCellSet);
	}

	/**
	 * 序列化
	 *
	 * @return 序列化字符串
	 */
	@Override
	public String serialize() {
		return FpmSerializeUtil.serializeJson(this);
	}
	
	@Override
	public void destroy() {
		this.dagManager.destroy();
	}

	/**
	 * 更新公式图
	 */
	private void initFormulaDAGGraphPrivate(ReportCalcModel reportCalcModel, Boolean visitAllNode) {
		List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
		for (ReportCalcVal reportCalcVal : dataValList) {
			if (reportCalcVal.getFormula() != null) {
				initOrUpdateFormulaDAGGraphRelation(reportCalcVal);
			}
		}
		
		this.dagVisit = new DAGVisit<>(this.dagManager);
		
		// 创建“运算”的节点监听器
		ReCalculateNodeVisitListenerV2 listener = new ReCalculateNodeVisitListenerV2(reportCalcModel, !visitAllNode);
		dagVisit.addNodeVisitListener(listener);
		dagVisit.visitAllNodes(false);
	}

	
	
	/**
	 * 初始化公式数据对应的DAG图关系
	 * @param reportCalcVal 报表数据
	 */
	private void initOrUpdateFormulaDAGGraphRelation(ReportCalcVal reportCalcVal) {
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
		
		if (!formula.isSummary()) {//非汇总公式才产生对应的计算公式
			dagManager.get(leftOperationName).setFormula(formula);
		}
	}

	/**
	 * Builds a temporary manager with every node visited, only for the side effect of the full
	 * calculation on the model.
	 */
	public static void visitAll(ReportCalcModel calcModel){
		DAGFormulaManagerV2 dagFormulaManagerV2 = new DAGFormulaManagerV2();
		dagFormulaManagerV2.batchCacheHandle(calcModel, true);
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
