/*
 * Adds opening and closing balance rows under each calc model of a position analysis report. For
 * each model it places two label cells into the extension value list. For every column leaf it
 * adds an opening and a closing amount cell there too, all disabled. Openings are a fixed balance
 * or a formula pointing at another cell; closings are always a formula over their own column,
 * which the formula manager resolves later. The report must be an AnalysisReport and the system
 * must have a currency main dimension.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.service.result.PeriodStartBalance;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.enums.FlowEnum;

import org.apache.poi.ss.util.CellReference;

/**
 * The opening and closing rows of a position analysis, as extension cells below the data. The
 * first period of a currency opens with the period start balance (the report currency column with
 * its total), a later period with the previous period's closing, a summary with the opening of the
 * first period it sums; each closing is its opening plus the inflow subtotal minus the outflow
 * subtotal, a formula the formula manager calculates.
 */
public class PositionBalanceProcessAction implements IReportDataProcessAction {

    private final FundPlanSystem system;

    private final ReportDataSource report;

    /**
     * Source of the period start amounts, as a total or per currency source id.
     */
    private final PeriodStartBalance balance;

    public PositionBalanceProcessAction(FundPlanSystem system, ReportDataSource report, PeriodStartBalance balance) {
        this.system = system;
        this.report = report;
        this.balance = balance;
    }

    @Override
    public void execute(ReportModel reportModel) {
        for (ReportCalcModel calcModel : reportModel.getReportCalcModelList()) {
            addBalanceRows(calcModel);
        }
    }

    private void addBalanceRows(ReportCalcModel calcModel) {
        // The two rows come right below the data: with a row offset of 3 and 5 row leaves, opening
        // is row 8 and closing row 9.
        int openRow = calcModel.getRowOffset() + calcModel.getRowTree().getLeafList().size();
        int closeRow = openRow + 1;
        Integer inflowRow = null;
        Integer outflowRow = null;
        // 流入、流出的小计行
        for (ReportCalcValTreeNode leaf : calcModel.getRowTree().getLeafList()) {
            ReportCalcValTreeNode parent = leaf.getParent();
            // A subtotal leaf whose parent is the inflow or outflow member of an account type
            // dimension marks the row the closing adds or subtracts. If several match, the last
            // one wins; without a match, that term is left out.
            if (leaf.isSummary() && parent != null && parent.getCalcVal() != null) {
                String flow = memberNumber(parent);
                if (FlowEnum.INFLOW.getValue().equals(flow)) {
                    inflowRow = leaf.getRow();
                } else if (FlowEnum.OUTFLOW.getValue().equals(flow)) {
                    outflowRow = leaf.getRow();
                }
            }
        }
        List<ReportCalcVal> extValList = calcModel.getExtValList();
        // Both labels sit in column 0 and span colOffset columns, covering the row header area.
        extValList.add(createTextVal(ResManager.loadKDString("期初余额", "PositionBalanceProcessAction_0", "tmc-fpm-business"), openRow, calcModel.getColOffset()));
        extValList.add(createTextVal(ResManager.loadKDString("期末余额", "PositionBalanceProcessAction_1", "tmc-fpm-business"), closeRow, calcModel.getColOffset()));

        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        Long reportCurrencyId = ((AnalysisReport) report).getReportCurrency();
        DimMember reportCurrency = reportCurrencyId == null ? null : currencyDim.getDimMemberById(reportCurrencyId);
        // 币种成员 -> 该币种上一期间列、第一期间列
        Map<Object, Integer> lastColMap = new HashMap<>(8);
        Map<ReportCalcValTreeNode, Integer> firstColMap = new HashMap<>(8);
        for (ReportCalcValTreeNode leaf : calcModel.getColTree().getLeafList()) {
            int col = leaf.getCol();
            ReportCalcValTreeNode currencyNode = leaf;
            // Walks up from the leaf to the first ancestor of the currency dimension; with none,
            // the currency key is null and all such columns share one chain.
            while (currencyNode != null && (currencyNode.getCalcVal() == null
                    || !Objects.equals(currencyNode.getCalcVal().getDimensionId(), currencyDim.getId()))) {
                currencyNode = currencyNode.getParent();
            }
            Object currencyId = currencyNode == null ? null : currencyNode.getValue();
            ReportCalcVal openVal;
            // A summary column opens with the opening cell of the first non-summary column under
            // the same parent. That sibling must come earlier in the leaf list, or the missing
            // column number fails on unboxing.
            if (leaf.isSummary()) {
                openVal = createAmountVal(openRow, col, null);
                openVal.setFormula(createFormula(openVal, firstColMap.get(leaf.getParent()), openRow, null, null));
            } else if (lastColMap.containsKey(currencyId)) {
                openVal = createAmountVal(openRow, col, null);
                openVal.setFormula(createFormula(openVal, lastColMap.get(currencyId), closeRow, null, null));
            } else {
                openVal = createAmountVal(openRow, col, openingAmount(currencyDim, currencyId, reportCurrency));
            }
            // Summary columns are kept out of both maps, so they never start or continue a
            // currency chain.
            if (!leaf.isSummary()) {
                lastColMap.put(currencyId, col);
                firstColMap.putIfAbsent(leaf.getParent(), col);
            }
            ReportCalcVal closeVal = createAmountVal(closeRow, col, null);
            // Closing = opening of the same column + inflow subtotal − outflow subtotal; at
            // opening row 10, column 2, inflow row 5 and outflow row 8 it reads C12 = C11 + C6 −
            // C9.
            closeVal.setFormula(createFormula(closeVal, col, openRow, inflowRow, outflowRow));
            extValList.add(openVal);
            extValList.add(closeVal);
        }
    }

    /**
     * The period start balance of a currency column; the report currency's own copy shows the
     * total of all currencies in the report currency.
     */
    private BigDecimal openingAmount(Dimension currencyDim, Object currencyId, DimMember reportCurrency) {
        // A column outside any known currency member takes the total balance.
        DimMember member = currencyId instanceof Long ? currencyDim.getDimMemberById((Long) currencyId) : null;
        if (member == null) {
            return balance.getAmount();
        }
        // A member sharing the report currency's source id but not its id is the report currency
        // copy and takes the total. The report currency member itself and other currencies take
        // their own source id's amount.
        boolean reportCurrencyCopy = reportCurrency != null && !Objects.equals(member.getId(), reportCurrency.getId())
                && Objects.equals(member.getSourceId(), reportCurrency.getSourceId());
        return reportCurrencyCopy ? balance.getAmount() : balance.getAmount(member.getSourceId());
    }

    private String memberNumber(ReportCalcValTreeNode node) {
        Dimension dimension = system.getMainDimensionByDimensionId(node.getCalcVal().getDimensionId());
        // Only members of an account type dimension give a number; anything else yields null and
        // matches neither flow.
        if (dimension == null || dimension.getDimType() != DimensionType.ACCOUNTTYPE) {
            return null;
        }
        DimMember member = node.getValue() instanceof Long ? dimension.getDimMemberById((Long) node.getValue()) : null;
        return member == null ? null : member.getNumber();
    }

    /**
     * left = (row, col) [+ inflow row - outflow row] of the same column.
     */
    private Formula createFormula(ReportCalcVal leftVal, int col, int row, Integer inflowRow, Integer outflowRow) {
        Formula formula = new Formula();
        formula.setLeftVal(operand(leftVal.getRow(), leftVal.getCol()));
        LinkedList<IFormulaOperator> operator = new LinkedList<>();
        operator.add(operand(row, col));
        if (inflowRow != null) {
            operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS));
            operator.add(operand(inflowRow, col));
        }
        if (outflowRow != null) {
            operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.MINUS));
            operator.add(operand(outflowRow, col));
        }
        formula.setOperator(operator);
        return formula;
    }

    private FormulaOperationVal operand(int row, int col) {
        FormulaOperationVal val = new FormulaOperationVal();
        // Zero-based row and column become an A1 reference: row 10, column 1 gives B11.
        val.setName(new CellReference(row, col).formatAsString());
        return val;
    }

    private ReportCalcVal createAmountVal(int row, int col, BigDecimal amount) {
        ReportCalcVal calcVal = createVal(row, col, ReportCellType.AMOUNT);
        calcVal.setValue(amount);
        // A fixed opening shows its plain string; formula cells start with no value or display
        // text.
        calcVal.setDisplayVal(amount == null ? null : amount.toPlainString());
        return calcVal;
    }

    private ReportCalcVal createTextVal(String text, int row, int colSpan) {
        ReportCalcVal calcVal = createVal(row, 0, ReportCellType.TEXT);
        calcVal.setValue(text);
        calcVal.setDisplayVal(text);
        calcVal.setColSpan(colSpan);
        return calcVal;
    }

    private ReportCalcVal createVal(int row, int col, ReportCellType cellType) {
        ReportCalcVal calcVal = new ReportCalcVal();
        calcVal.setRow(row);
        calcVal.setCol(col);
        calcVal.setRowSpan(1);
        calcVal.setColSpan(1);
        // Every balance cell is disabled, and each starts with a one-by-one span.
        calcVal.setEnable(false);
        ReportValueType valueType = new ReportValueType();
        valueType.setReportCellType(cellType);
        calcVal.setValueType(valueType);
        return calcVal;
    }
}
