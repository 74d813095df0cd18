/*
 * A template for report export. export() calls getOriginalData, then lets exportParamsPrepare fill
 * an insertion-ordered map of sheet name to Sheet and return the file name. It builds an
 * XSSFWorkbook from that map, serializes it to bytes and hands them to createTmpfile, returning
 * (true, url) or (false, message). For each sheet, generateWorkBook groups cells by row, writes
 * values by cell type, attaches styles, then merges spanning cells and sizes the used columns. The
 * hook and afterCreateRow methods let subclasses adjust a sheet before its rows are written and
 * each row before its cells.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.export.IReportFormsExport;
import kd.tmc.fpm.business.spread.export.excel.IExcelExportBasicOp;
import kd.tmc.fpm.business.spread.export.excel.unit.CellStyleUnit;
import kd.tmc.fpm.business.spread.export.excel.unit.IEntityUnit;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public abstract class AbsReportFormsExportExcel implements IReportFormsExport, IExcelExportBasicOp {

    private static Log logger = LogFactory.getLog(AbsReportFormsExportExcel.class);

    /**
     * 获取原始数据
     */
    protected abstract void getOriginalData();

    /**
     * 参数准备
     *
     * @param sheetMap
     * @return
     */
    protected abstract String exportParamsPrepare(Map<String, Sheet> sheetMap);

    @Override
    public Tuple<Boolean, String> export() {
        String url = null;
        getOriginalData();
        // Insertion order fixes the sheet order and each sheet's numeric prefix in the workbook.
        Map<String, Sheet> sheetMap = new LinkedHashMap<>(16);
        String excelName = exportParamsPrepare(sheetMap);
        // No sheets means failure before any workbook is built.
        if (EmptyUtil.isEmpty(sheetMap)) {
            return Tuple.create(Boolean.FALSE, ResManager.loadKDString("导出失败，没有导出的数据。", "AbsReportFormsExportExcel_0", "tmc-fpm-business", new Object[0]));
        }

        XSSFWorkbook xssfWB = generateWorkBook(sheetMap, excelName);
        if (EmptyUtil.isEmpty(xssfWB)) {
            return Tuple.create(Boolean.FALSE, String.format(ResManager.loadKDString("当前 %1$s 没有任何内容导出。", "AbsReportFormsExportExcel_1", "tmc-fpm-business", new Object[0]), excelName));
        }

        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            // The whole workbook is written to memory and re-read as a stream for createTmpfile.
            outStream = new ByteArrayOutputStream();
            xssfWB.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            url = createTmpfile(inStream, excelName);
        } catch (IOException e) {
            logger.error(e);
            return Tuple.create(Boolean.FALSE, String.format(ResManager.loadKDString("导出失败: %1$s", "AbsReportFormsExportExcel_2", "tmc-fpm-business", new Object[0]), e.getMessage()));
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (xssfWB != null) {
                try {
                    xssfWB.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }

        return Tuple.create(Boolean.TRUE, url);
    }

    /**
     * 生成工作薄
     *
     * @param sheetMap
     * @param name
     * @return
     */
    private XSSFWorkbook generateWorkBook(Map<String, Sheet> sheetMap, String name) {
        logger.info(String.format("开始导出 %s 报表: 共 %s Sheet页。", name, sheetMap.size()));
        // Null tells export() there is nothing to write.
        if (EmptyUtil.isEmpty(sheetMap)) {
            logger.info(String.format("当前 %s 没有任何内容导出。", name));
            return null;
        }
        XSSFWorkbook xssfWB = new XSSFWorkbook();
        // A single style unit serves the whole workbook, because POI cell styles belong to the
        // workbook that created them.
        IEntityUnit<XSSFCellStyle, Cell> cellStyleUnit = new CellStyleUnit(xssfWB);

        Set<Map.Entry<String, Sheet>> entries = sheetMap.entrySet();
        for (Map.Entry<String, Sheet> entry : entries) {
            // 基础数据
            String sheetName = entry.getKey();
            List<Cell> dataSource = entry.getValue().getCellList();
            // The map key, not the Sheet object, gives the sheet its name.
            XSSFSheet sheet = createSheet(xssfWB, sheetName);
            // hook方法
            hook(dataSource, sheet, xssfWB);
            // Null cells are dropped. Rows are later placed by index through createRow, so the
            // map's iteration order does not change where a row lands.
            Map<Integer, List<Cell>> cellsByRowMap = dataSource.stream().filter(Objects::nonNull).sorted(Comparator.comparingInt(Cell::getRow)).collect(Collectors.groupingBy(Cell::getRow));
            Set<Map.Entry<Integer, List<Cell>>> rowEntrys = cellsByRowMap.entrySet();
            // Spanning cells from every row are collected here and merged only after all rows and
            // cells exist.
            List<Cell> needMergeCells = new ArrayList<>(10);
            // Records each used column once, so each width is adjusted once.
            Set<Integer> cols = new HashSet<>(10);

            // 按行生成单元格
            for (Map.Entry<Integer, List<Cell>> rowEntry : rowEntrys) {
                // Cell row and column values are used directly as POI's zero-based indexes; every
                // row gets a fixed 22-point height.
                XSSFRow row = sheet.createRow(rowEntry.getKey());
                row.setHeightInPoints(22.0f);

                List<Cell> cells = rowEntry.getValue();
                // 行生成后钩子
                afterCreateRow(sheetName, row, cells);
                for (Cell cell : cells) {
                    cols.add(cell.getCol());
                    XSSFCell xssfCell = row.createCell(cell.getCol());
                    Object value = cell.getDisplayValue();
                    String displayVal = Optional.ofNullable(value).map(Object::toString).orElse("");
                    // Non-empty amount text is parsed through BigDecimal, so "1234.50" is stored
                    // as 1234.5; text BigDecimal cannot parse, such as "1,234", throws and stops
                    // the export.
                    if (cell.getCellType() == CellTypeEnum.AMOUNT) {
                        if (EmptyUtil.isNoEmpty(displayVal)) {
                            xssfCell.setCellValue(new BigDecimal(displayVal).doubleValue());
                        } else {
                            xssfCell.setCellValue("");
                        }
                    } else if (cell.getCellType() == CellTypeEnum.PERCENT) {
                        // Percent values are converted from the raw value, not the display text,
                        // and stored as numbers so the format from customStyles applies.
                        BigDecimal bigDecimalValue = CommonUtils.getBigDecimalValue(value);
                        xssfCell.setCellValue(bigDecimalValue.doubleValue());
                    } else {
                        // Any other cell type is stored as trimmed text.
                        xssfCell.setCellValue(displayVal.trim());
                    }
                    if (EmptyUtil.isNoEmpty(cell.getFormula())) {
                        // The first character of the formula, such as a leading "=", is dropped,
                        // so "=SUM(A1:A3)" is stored as SUM(A1:A3).
                        xssfCell.setCellFormula(cell.getFormula().substring(1));
                    }
                    XSSFCellStyle xssfCellStyle = cellStyleUnit.obtainEntityUnit(cell);
                    // The percent format is added to the style before it is attached to the cell.
                    customStyles(xssfCellStyle, cell, xssfWB);
                    xssfCell.setCellStyle(xssfCellStyle);
                }

                // A cell spans when either its column span or its row span is not 1.
                List<Cell> spanCells = cells.stream().filter(Objects::nonNull)
                        .filter(o -> o.getColSpan() != 1 || o.getRowSpan() != 1).collect(Collectors.toList());
                needMergeCells.addAll(spanCells);
            }

            // 合并单元格
            for (Cell mergeCell : needMergeCells) {
                int firstRow = mergeCell.getRow();
                // A cell at row 2 with rowSpan 3 and col 1 with colSpan 2 covers rows 2–4 and
                // columns 1–2.
                int lastRow = firstRow + mergeCell.getRowSpan() - 1;
                int firstCol = mergeCell.getCol();
                int lastCol = firstCol + mergeCell.getColSpan() - 1;
                mergeCellRegion(sheet, firstRow, lastRow, firstCol, lastCol);
                setMergeCellStyle(sheet, firstRow, lastRow, firstCol, lastCol);
            }

            // Widths are set after merging, so auto-sizing already sees the merged regions.
            for (Integer col : cols) {
                adaptiveWidth(sheet, col);
            }
        }
        return xssfWB;
    }

    /**
     * 合并后设置格式
     * @param sheet
     * @param firstRow
     * @param lastRow
     * @param firstCol
     * @param lastCol
     */
    protected void setMergeCellStyle(XSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
        // The top-left cell of the region must exist, because its style is read; cells created by
        // generateWorkBook satisfy this.
        XSSFRow row = sheet.getRow(firstRow);
        XSSFCell mergeCell = row.getCell(firstCol);
        XSSFCellStyle cellStyle = mergeCell.getCellStyle();
        for (int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++) {
            XSSFRow xssfRow = sheet.getRow(rowIndex);
            if (xssfRow == null) {
                // Rows inside a vertical span may never have been created, because no source cell
                // fell on them.
                xssfRow = sheet.createRow(rowIndex);
            }

            for (int colIndex = firstCol; colIndex <= lastCol; colIndex++) {
                XSSFCell xssfCell = xssfRow.getCell(colIndex);
                if (xssfCell == null) {
                    // Only cells missing from the region get the anchor's style; cells that
                    // already exist keep their own.
                    xssfCell = xssfRow.createCell(colIndex);
                    // 将原始单元格的样式设置到每一个单元格上，用作合并后的样式才能出现边框
                    xssfCell.setCellStyle(cellStyle);
                }
            }
        }
    }

    /**
     * 钩子
     *
     * @param dataSource
     * @param sheet
     * @param xssfWB
     */
    protected void hook(List<Cell> dataSource, XSSFSheet sheet, XSSFWorkbook xssfWB) {

    }

    /**
     * 行生成后钩子
     * @param sheetName sheet名称
     * @param row 行
     * @param cells 行对应的单元格列表
     */
    protected void afterCreateRow(String sheetName, XSSFRow row, List<Cell> cells) {

    }
}
