/*
 * Evaluates a Formula by turning its operator deque into an expression string in which each
 * operand becomes a variable x0, x1, and so on. It fills a map with each operand's numeric value
 * and hands the expression and the map to the platform FormulaEngine. Cell operands are read from
 * a CellDataSource, or from the ReportCalcModel when one is given. Constants are parsed from their
 * text. Both public overloads go through one private method, which uses whichever source is not
 * null.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.math.BigDecimal;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaCalculatorV2;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.spread.utils.ExcelUtils;

/**
 * JS通用公式计算器
 * 
 */
public class JSFormulaCalculatorV2 implements IFormulaCalculatorV2 {
	private static final Log logger = LogFactory.getLog(JSFormulaCalculatorV2.class);

	@Override
	public BigDecimal calculate(Formula formula, CellDataSource cellMetaDataSource) {
		return calculate(formula, cellMetaDataSource, null);
	}
	
	/**
	 * 计算当前的表达式的结果
	 * @param formula 公式
	 * @return 取得表达式结果
	 */
	@Override
	public BigDecimal calculate(Formula formula, ReportCalcModel reportCalcModel) {
		return calculate(formula, null, reportCalcModel);
	}
	
	/**
	 * formula.getOperator() must be non-null, because its size is used to size the variable map.
	 */
	private BigDecimal calculate(Formula formula, CellDataSource dataSource, ReportCalcModel reportCalcModel) {
		StringBuilder sb = new StringBuilder();

		Deque<IFormulaOperator> rightOperators = formula.getOperator();
		// Each operand gets a fresh name in deque order. For example, A1 + 5 * B2 becomes
		// x0+x1*x2, where x0 is A1's value, x1 is 5 and x2 is B2's value.
		int idx = 0;
		
		// 初始化时指定容量大小，减少扩容
		Map<String, Object> variableMap = new HashMap<>(rightOperators.size());
		for (IFormulaOperator rightOperator : rightOperators) {
			// An operand whose type is neither POSITION nor CONSTANT keeps this zero.
			BigDecimal value = BigDecimal.ZERO;
			if(rightOperator instanceof FormulaOperationVal//操作数 
				) {
				String symbol = "x" + idx++;
				sb.append(symbol);

				FormulaOperationVal formulaOp = (FormulaOperationVal) rightOperator;
				FormulaOperationValType valType = formulaOp.getValType();
								
				if(valType == FormulaOperationValType.POSITION) {//单元格
					String crood = formulaOp.getName();
					// The coordinate name is split into column and row, which must match how the
					// data source or model indexes its cells.
					int col = ExcelUtils.pos2X(crood);
		        	int row = ExcelUtils.pos2Y(crood);
		        	ReportCalcVal reportCalcVal = null;
		        	// Without a model the data source is read, so it must be non-null; a missing
		        	// cell or a null value counts as zero.
		        	if (reportCalcModel == null) {
		        		value = BigDecimal.ZERO;
		        		CacheCell cell = dataSource.getCell(row, col);
		        		//当前从缓存中取出来的值是value，而第一层的计算结果就是value
		        		if (Objects.nonNull(cell) && Objects.nonNull(cell.getValue()) ) {
    						// The value goes through toString into BigDecimal, so non-numeric text
    						// throws NumberFormatException.
    						value = new BigDecimal(cell.getValue().toString());
		        		}
		        	} else {//整体计算(预留)
		        		reportCalcVal = reportCalcModel.getReportCalcVal(col, row);
		        		value = BigDecimal.ZERO;
		        		if (Objects.nonNull(reportCalcVal) && Objects.nonNull(reportCalcVal.getValue()) ) {
    						value = new BigDecimal(reportCalcVal.getValue().toString());
		        		}
		        	}
					
				}else if(valType == FormulaOperationValType.CONSTANT){
					//常量
					value = new BigDecimal(formulaOp.getValue());
				}
				
				variableMap.put(symbol, value);
			}else if(rightOperator instanceof FormulaOperatorSymbol) {//符号
				FormulaOperatorSymbol formulaOperatorSymbol = (FormulaOperatorSymbol)rightOperator;
				String opSymbol = formulaOperatorSymbol.getOpSymbol().getSymbol();
				sb.append(opSymbol);
			}

		}
		// All spaces are removed. An expression with no operands and no symbols evaluates to zero
		// without calling the engine.
		String amtExpressScript = sb.toString().trim().replace(" ", "");
		if (EmptyUtil.isEmpty(amtExpressScript)) {

			return BigDecimal.ZERO;
		}
		String script = MetricValueUtils.handleNum(amtExpressScript);
		Expr expr = FormulaEngine.parseFormula(script);
		Object result;
		try {
			// Division by zero and FormulaException during evaluation both yield zero. Any other
			// throwable, including errors, becomes a KDBizException carrying its message.
			// parseFormula runs outside this try block, so its failures are not caught here.
			result = FormulaEngine.execExcelFormula(expr, variableMap);
		} catch (Throwable ex) {
			if (ex instanceof ArithmeticException) {// Division by 0
				result = BigDecimal.ZERO;
			} else if (ex instanceof FormulaException) {
				result = BigDecimal.ZERO;
			} else {
				throw new KDBizException(ex.getMessage());
			}
		}
		// The engine result goes through toString into BigDecimal, so the engine must return
		// something numeric.
		return new BigDecimal(result.toString());
	}

}
