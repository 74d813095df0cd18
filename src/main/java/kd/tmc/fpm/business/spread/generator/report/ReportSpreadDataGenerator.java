/*
 * Turns a calculated report model into a one-sheet book. The sheet is sized from the dimension
 * header values, and when the model has no row tree its row range is cut to the last total row.
 * Each value list is then converted to cells through a converter chosen by the value's cell type.
 * A second entry point converts a bare list of values as data cells only.
 */
package kd.tmc.fpm.business.spread.generator.report;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.generator.report.cell.CellDataConvterFactory;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * 报表模型生成表格数据生成器
 */
public class ReportSpreadDataGenerator implements IReportSpreadDataGenerator {

    @Override
    public Book generate(ReportCalcModel reportCalcModel) {
        Sheet sheet = new Sheet();

        // The row extent is taken from the column-dimension values and the column extent from the
        // row-dimension values; an empty list gives an extent of 0.
        Optional<ReportCalcVal> rowEndInxOp = reportCalcModel.getColDimValList().stream().max(Comparator.comparing(ReportCalcVal::getRow));
        Optional<ReportCalcVal> colEndInxOp = reportCalcModel.getRowDimValList().stream().max(Comparator.comparing(ReportCalcVal::getCol));

        // 设置单元格区域的最大索引
        sheet.setColEndInx(colEndInxOp.map(o -> o.getCol() + 1).orElseGet(() -> 0));
        // End indices are exclusive: if the deepest column-dimension value sits at row 2,
        // rowEndInx becomes 3.
        sheet.setRowEndInx(rowEndInxOp.map(o -> o.getRow() + 1).orElseGet(() -> 0));

        // Must run after setRowEndInx, because it falls back to that value when there is no total
        // row.
        frozenTotalRowIfNeed(sheet, reportCalcModel);

        // 表格单元格数据
        List<Cell> cells = new ArrayList<Cell>(10) {{
            // Cells are appended in a fixed order (column dims, row dims, data, then extension
            // values), each tagged with its CellDimTypeEnum.
            addAll(converToCell(reportCalcModel.getColDimValList(), CellDimTypeEnum.COLDIMS));
            addAll(converToCell(reportCalcModel.getRowDimValList(), CellDimTypeEnum.ROWDIMS));
            addAll(converToCell(reportCalcModel.getDataValList(), CellDimTypeEnum.DATADIMS));
            addAll(converToCell(reportCalcModel.getExtValList(), CellDimTypeEnum.EXTDIMS));
        }};
        sheet.setCellList(cells);
        return new Book(sheet);
    }

    @Override
    public List<Cell> generate(List<ReportCalcVal> reportCalcVals) {
        return converToCell(reportCalcVals, CellDimTypeEnum.DATADIMS);
    }

    private List<Cell> converToCell(List<ReportCalcVal> reportCalcValCol, CellDimTypeEnum cellDimType) {
        // Null or empty input yields a fresh empty list; null elements are dropped, so the
        // single-value overload never gets null from here.
        if (reportCalcValCol == null || reportCalcValCol.size() == 0) {
            return new ArrayList<>(0);
        }
        List<Cell> cells = reportCalcValCol.stream()
                .filter(Objects::nonNull)
                .map(calcVal -> converToCell(calcVal, cellDimType))
                .collect(Collectors.toList());
        return cells;
    }

    private Cell converToCell(ReportCalcVal reportCalcVal, CellDimTypeEnum cellDimType) {
        if (null == reportCalcVal) {
            return null;
        }
        // The cell type of the value's type picks the converter; a null value type throws here.
        ReportCellType type = reportCalcVal.getValueType().getReportCellType();

        return CellDataConvterFactory.createCellConvter(type, reportCalcVal, cellDimType).convter();
    }

    /**
     * 如果扁平模式下存在合计行，则将行结束索引截至最后一个合计行
     */
    private void frozenTotalRowIfNeed(Sheet sheet, ReportCalcModel reportCalcModel) {
        // Applies only in flat mode, when the row tree is null; with a tree the row end keeps the
        // header-based value.
        if (Objects.isNull(reportCalcModel.getRowTree())) {
            // 扁平模式下, 取合计行的最大行+1
            OptionalInt totalRowInxOpt = reportCalcModel.getDataValList().stream()
                    .filter(ReportCalcVal::isTotalSummary)
                    .mapToInt(ReportCalcVal::getRow)
                    .map(row -> row + 1)
                    .max();
            // Example: total rows at 5 and 9 give 10, replacing the header-based end even when
            // that was larger; with no total rows the current end is kept.
            int rowEndInx = totalRowInxOpt.orElseGet(sheet::getRowEndInx);
            sheet.setRowEndInx(rowEndInx);
        }
    }
}
