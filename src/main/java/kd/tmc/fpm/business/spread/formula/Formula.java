/*
 * Holds one parsed formula as a left-hand target value plus a deque of operators and operands that
 * are evaluated in order. Callers pull the right-hand operands out of that deque to build
 * dependency edges, and call isSummary to decide whether the formula needs its own evaluation.
 * Both operand accessors return an empty list, never null, when the deque is null or empty.
 */
package kd.tmc.fpm.business.spread.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;

import org.apache.poi.ss.formula.functions.T;

public class Formula implements Serializable {

	/**
	 * 左值
	 */
	private FormulaOperationVal leftVal;
	
	private FormulaOperationValUp<T> leftValUp;
	/**
	 * 运算符链，顺序执行 <br>
	 * 现分为两个大种类：运算符,操作数(常量和变量)
	 */
	private Deque<IFormulaOperator> operator;

	public Formula() {
	}
	
	public Deque<IFormulaOperator> getOperator() {
		return operator;
	}

	public void setOperator(Deque<IFormulaOperator> operator) {
		this.operator = operator;
	}

	public String getFormulaString() {
		return null;
	}

	public FormulaOperationVal getLeftVal() {
		return leftVal;
	}

	public void setLeftVal(FormulaOperationVal leftVal) {
		this.leftVal = leftVal;
	}

	/**
	 * 除去负号和多余的符号之外其他的都是右值链条运算元素
	 */
	public List<FormulaOperationVal> getRightValList() {
		List<FormulaOperationVal> rightOprationValLst = null;
		if (this.operator != null && !this.operator.isEmpty()) {
			rightOprationValLst = new ArrayList<>(16);
			// Iteration follows the deque's order, so operands come back in the order they appear
			// in the formula, and symbol entries are dropped.
			for (IFormulaOperator formulaOperator : operator) {
				if (formulaOperator instanceof FormulaOperationVal) {
					FormulaOperationVal formulaOperationVal = (FormulaOperationVal) formulaOperator;
					rightOprationValLst.add(formulaOperationVal);
				}
			}
		} else {
			rightOprationValLst = new ArrayList<>(0);
		}
		return rightOprationValLst;
	}
	public List<IFormulaOperator> getRightValListS() {
		List<IFormulaOperator> rightOprationValLst = null;
		if (this.operator != null && !this.operator.isEmpty()) {
			rightOprationValLst = new ArrayList<>(16);
			for (IFormulaOperator formulaOperator : operator) {
				// Every element that is not a FormulaOperatorSymbol is kept and cast to
				// FormulaOperationValUp, so the deque may hold only those two kinds for this to
				// succeed.
				if (!(formulaOperator instanceof FormulaOperatorSymbol)) {
					FormulaOperationValUp formulaOperationVal = (FormulaOperationValUp ) formulaOperator;
					rightOprationValLst.add(formulaOperationVal);
				}
			}
		} else {
			rightOprationValLst = new ArrayList<>(0);
		}
		return rightOprationValLst;
	}
	/**
	 * 是否为汇总,所有的运算符都是加法运算符，则标识为汇总
	 */
	public boolean isSummary() {
		// Returns true when no symbol in the deque is anything other than PLUS, so a deque with no
		// symbols at all also counts as a summary. For example, A1+B1+C1 is a summary and A1+B1*C1
		// is not. The operator deque must be set before this is called.
		if (operator.stream().filter(item -> item instanceof FormulaOperatorSymbol)
				.anyMatch(item -> ((FormulaOperatorSymbol) item).getOpSymbol() != FormulaSymbolEnum.PLUS))
			return false;
		return true;
	}
	public FormulaOperationValUp getLeftValUp() {
		return leftValUp;
	}
	public void setLeftValUp(FormulaOperationValUp leftValUp) {
		this.leftValUp = leftValUp;
	}

}
