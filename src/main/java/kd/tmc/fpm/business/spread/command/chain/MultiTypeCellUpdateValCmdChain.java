/*
 * Writes cell values and then switches cells to list-style editors by their cell type, all inside
 * one trace span. Every value goes out first in one updateCellValue2 call. The cells are then
 * grouped by CellTypeEnum. Dropdown and mixed-type cells are sent together in one setFListCells
 * call with the flags (true, true), and F7 cells are sent in a separate call with (true, false).
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * @Description 多种情况的更新单元格值指令链
 */
public class MultiTypeCellUpdateValCmdChain extends AbsSpreadCommand {
    private List<Cell> cells;


    public MultiTypeCellUpdateValCmdChain(SpreadCommandInvoker invoker, List<Cell> cells) {
        super(invoker);
        this.cells = cells;
    }

    @Override
    protected void command(SpreadCommandInvoker invoker) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(MultiTypeCellUpdateValCmdChain.class.getSimpleName())) {
            //更新
            if (CollectionUtils.isEmpty(cells)) {
                return;
            }
            span.addTag(String.format("Send update cell command:%d", cells.size()));
            invoker.updateCellValue2(cells);

            // Null cells and cells with no type are left out of this grouping but were still part
            // of the value update above.
            Map<CellTypeEnum, List<Cell>> cellTypeEnumListMap = cells.stream().filter(Objects::nonNull)
                    .filter(o -> o.getCellType() != null).collect(Collectors.groupingBy(Cell::getCellType));
            // The map is empty when every cell is null or untyped, so no editor type is sent.
            if (cellTypeEnumListMap.isEmpty()) {
                return;
            }
            if (cellTypeEnumListMap.containsKey(CellTypeEnum.DOWNBOXWIDGET)
                    || cellTypeEnumListMap.containsKey(CellTypeEnum.MUTITYPEWIDGET)) {
                //处理下拉列表格或者独立框混合类型,将这两类的格设置成F7类型
                List<Cell> tempCell = new ArrayList<>(cells.size());
                // For example, two dropdown cells and one mixed-type cell produce one call with
                // all three cells, dropdown cells first.
                List<Cell> downBoxCells = cellTypeEnumListMap.get(CellTypeEnum.DOWNBOXWIDGET);
                if (!CollectionUtils.isEmpty(downBoxCells)) {
                    tempCell.addAll(downBoxCells);
                }
                List<Cell> mutiCells = cellTypeEnumListMap.get(CellTypeEnum.MUTITYPEWIDGET);
                if (!CollectionUtils.isEmpty(mutiCells)) {
                    tempCell.addAll(mutiCells);
                }
                span.addTag("Set cell to F7 type");
                if (!CollectionUtils.isEmpty(tempCell)) {
                    invoker.setFListCells(tempCell, true, true);
                }
            }
            // This check is independent of the branch above, so input holding both kinds produces
            // two setFListCells calls.
            if (cellTypeEnumListMap.containsKey(CellTypeEnum.F7WIDGET)) {
                List<Cell> f7Cells = cellTypeEnumListMap.get(CellTypeEnum.F7WIDGET);
                span.addTag("Set cell to F7 type");
                if (!CollectionUtils.isEmpty(f7Cells)) {
                    invoker.setFListCells(f7Cells, true, false);
                }
            }
        }
    }
}
