/*
 * Builds the full rendering chain for a report sheet and decides which columns get auto-fit widths
 * and which get a fixed amount width. generatorChain first splits the book's columns by estimated
 * display width. It then links commands that clear the sheet, write values and editor types,
 * unlock Sheet1, draw styles, merge cells, write formulas, size rows and columns, freeze panes and
 * set row outlines, in that order. The width split happens once, when the chain is built, from the
 * cell values the book holds at that moment.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCmdChainGenerator;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.CellFormulaCmdChain;
import kd.tmc.fpm.business.spread.command.chain.ClearSheetInfoCmdChain;
import kd.tmc.fpm.business.spread.command.chain.DrawCellStyleCmdChain;
import kd.tmc.fpm.business.spread.command.chain.FrozenSheetRowAndColCmdChain;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.chain.MultiTypeCellUpdateValCmdChain;
import kd.tmc.fpm.business.spread.command.chain.RowAndColAutoFitCmdChain;
import kd.tmc.fpm.business.spread.command.chain.SetCellSpanCmdChain;
import kd.tmc.fpm.business.spread.command.chain.SetRowOutlineCmdChain;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 报表初始化渲染指令链生成器
 */
public class ReportInitializationGenerator implements ISpreadCmdChainGenerator {

    /**
     * This is the fixed width given to amount columns whose widest cell is estimated to fit, and
     * also the threshold that estimate is compared with.
     */
    private static final int AMT_COL_FIXED_WIDTH = 90;
    /**
     * Width taken by one estimated character, in the unit of AMT_COL_FIXED_WIDTH.
     */
    private static final int AMT_CHAR_WIDTH = 8;
    /**
     * These are passed through to ClearSheetInfoCmdChain and are not read anywhere else in this
     * class.
     */
    private List<Integer> maxRows;
    private List<Integer> maxCols;

    public ReportInitializationGenerator(List<Integer> maxRows, List<Integer> maxCols) {
        this.maxCols = maxCols;
        this.maxRows = maxRows;
    }

    @Override
    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, Book book) {
        AbsSpreadCommand clearSheetInfoCmdChain = new ClearSheetInfoCmdChain(invoker, maxRows, maxCols, book);
        // The split is computed before the chain is linked because the two sizing commands take
        // its left and right column lists.
        Pair<List<Integer>, List<Integer>> pair = getAutoFitAndFixedWidthColsPair(book);
        // Sizing comes after values, styles, spans and formulas are written. Formulas come only
        // from the cells, since null is passed for the given list. The second sizing command gets
        // an empty row list, so it touches only the right-hand columns, at AMT_COL_FIXED_WIDTH.
        clearSheetInfoCmdChain
                // 写入单元格值，并按单元格类型设置F7类型
                .setNextCommand(new MultiTypeCellUpdateValCmdChain(invoker, book.getSheet().getCellList()))
                // 取消Sheet1的锁定
                .setNextCommand(new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), false))
                // 单元格样式渲染
                .setNextCommand(new DrawCellStyleCmdChain(invoker, book.getSheet().getCellList()))
                // 设置单元格合并
                .setNextCommand(new SetCellSpanCmdChain(invoker, book.getSheet().getCellList()))
                // 写入公式
                .setNextCommand(new CellFormulaCmdChain(invoker, book.getSheet().getCellList(), null))
                // 设置行高25并自适应列宽，其余金额列设置固定列宽
                .setNextCommand(new RowAndColAutoFitCmdChain(invoker, book.getSheet().getRows(), pair.getLeft(), 25, 0))
                .setNextCommand(new RowAndColAutoFitCmdChain(invoker, new ArrayList<>(0), pair.getRight(), 0, AMT_COL_FIXED_WIDTH))
                // 冻结行列
                .setNextCommand(new FrozenSheetRowAndColCmdChain(invoker, book,
                        "#666666", null))
                // 设置行分级
                .setNextCommand(new SetRowOutlineCmdChain(invoker, book))
                // 记录尾部指令，方便插入新增的命令
                .recordTailCommand(clearSheetInfoCmdChain);
        return clearSheetInfoCmdChain;
    }

    /**
     * 自适应列筛选
     * 非金额列为自适应列宽；金额列中单元格显示宽度最大值达到固定宽度的为自适应列宽，其余金额列为固定列宽
     */
    private Pair<List<Integer>, List<Integer>> getAutoFitAndFixedWidthColsPair(Book book) {
        Sheet sheet = book.getSheet();
        // 筛选金额列
        Set<Integer> amtColSet = sheet.getCellList().stream()
                .filter(Objects::nonNull)
                .filter(cell -> cell.getCellDimType() == CellDimTypeEnum.DATADIMS)
                .filter(cell -> cell.getCellType() == CellTypeEnum.AMOUNT)
                .filter(cell -> Objects.nonNull(cell.getValue()))
                // 只筛选有值的金额单元格
                .map(Cell::getCol)
                .collect(Collectors.toSet());

        List<Integer> autoFitCols = new LinkedList<>();
        List<Integer> fixedWidthCols = new LinkedList<>();
        // Grouping covers every non-null cell, so each column is classified once. The width scan
        // below therefore also includes header or other non-amount cells of an amount column.
        Map<Integer, List<Cell>> colGroupCellMap = sheet.getCellList().stream().filter(Objects::nonNull)
                .collect(Collectors.groupingBy(Cell::getCol));
        for (Map.Entry<Integer, List<Cell>> colGroupEntry : colGroupCellMap.entrySet()) {
            Integer col = colGroupEntry.getKey();
            if (!amtColSet.contains(col)) {
                // 不是金额列，直接自适应列宽
                autoFitCols.add(col);
                continue;
            }
            // 计算本列中单个单元格占用宽度最大值
            int colMaxWidth = 0;
            for (Cell cell : colGroupEntry.getValue()) {
                colMaxWidth = Math.max(colMaxWidth, getAmtColCellWidth(cell));
            }
            // The estimated characters are turned into width before the comparison, e.g. 12
            // characters take 96 and are auto-fitted.
            if (colMaxWidth * AMT_CHAR_WIDTH >= AMT_COL_FIXED_WIDTH) {
                // 超出固定宽度，自适应列宽
                autoFitCols.add(col);
                continue;
            }
            // For example, a widest estimate of 11 characters gives 88, which is below 90, so the
            // column keeps the fixed width.
            fixedWidthCols.add(col);
        }

        return Pair.of(autoFitCols, fixedWidthCols);
    }

    /**
     * Estimates how many characters a cell shows. It returns 0 for a null cell or null display
     * value, the string length for text, a formatted-number estimate for BigDecimal, and the
     * String.valueOf length for anything else.
     */
    private int getAmtColCellWidth(Cell cell) {
        if (cell == null) {
            return 0;
        }
        Object displayVal = cell.getDisplayValue();
        if (displayVal == null) {
            return 0;
        }
        if (cell.getDisplayValue() instanceof String) {
            return ((String) cell.getDisplayValue()).length();
        }
        if (cell.getDisplayValue() instanceof BigDecimal) {
            // 在fm中含有%时，是百分比显示，此时数值乘以100
            boolean isPercentCell = cell.getStyleInfo() != null
                    && StringUtils.isNotEmpty(cell.getStyleInfo().getFm()) && cell.getStyleInfo().getFm().contains("%");
            BigDecimal amt = (BigDecimal) cell.getDisplayValue();
            BigDecimal integerPart = isPercentCell ? NumberUtils.getIntegerPart(amt.multiply(NumberUtils.ONE_HUNDRED))
                    : NumberUtils.getIntegerPart(amt);

            String integerPartStr = integerPart.toPlainString();
            // This is a fixed allowance for the decimal part: 3 for plain amounts and 4 for
            // percentages.
            int fractionalPartLength = isPercentCell ? 4 : 3;
            // One separator is counted per full group of three characters once the integer part is
            // longer than three. For example, 1234567 gives 7 + 2 + 3 = 12, and 123 gives 3 + 0 +
            // 3 = 6.
            int splitNum = integerPartStr.length() <= 3 ? 0 : integerPartStr.length() / 3;
            return integerPartStr.length() + splitNum + fractionalPartLength;
        }
        // 其他类型取其字符串长度
        return String.valueOf(cell.getDisplayValue()).length();
    }
}
