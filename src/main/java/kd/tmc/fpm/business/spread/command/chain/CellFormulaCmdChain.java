/*
 * Collects cell formulas and pushes them to the spreadsheet in one invoker call, combining the
 * FormulaCell entries given at construction with ones derived from any cell that carries a
 * formula.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Cell;

import org.apache.commons.collections.CollectionUtils;

/**
 * 
 * 单元格公式指令链
 *
 */
public class CellFormulaCmdChain extends AbsSpreadCommand{

    List<Cell> cells;

    List<FormulaCell> formulaCells;

    public CellFormulaCmdChain(SpreadCommandInvoker invoker, List<Cell> cells,List<FormulaCell> formulaCells) {
        super(invoker);
        this.cells = cells;
        // A null list is replaced with a growable empty list because command() calls addAll on
        // this field.
        if(formulaCells == null){
            formulaCells = new ArrayList<>(0);
        }
        this.formulaCells = formulaCells;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        if(EmptyUtil.isNoEmpty(cells)){
            // Null cells and cells without a formula are skipped, and the derived entries are
            // appended after those already in the list the constructor received.
            List<FormulaCell> formulas = cells.stream()
                    .filter(Objects::nonNull)
                    .filter(cell -> cell.getFormula() != null)
                    .map(cell -> new FormulaCell(cell,cell.getFormula()))
                    .collect(Collectors.toList());
            formulaCells.addAll(formulas);
        }
        // With no formula-bearing cells and no given formulas, the invoker is not called.
        if(CollectionUtils.isNotEmpty(formulaCells)){
            invoker.setFormula(formulaCells);
        }
    }
}
