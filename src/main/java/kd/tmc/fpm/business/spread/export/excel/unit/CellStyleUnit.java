/*
 * Turns a spread Cell's style attributes into an Apache POI XSSFCellStyle for one workbook and
 * caches the results. obtainEntityUnit builds a string key from the cell's background and font
 * colours, lock flag, horizontal alignment value, indent level and amount type. On a miss it
 * copies the blank template style, fills it through createCommonCellStyle and stores it under that
 * key. Cells whose keys match therefore share one style object, so the workbook gains one style
 * and one font per distinct key rather than per cell.
 */
package kd.tmc.fpm.business.spread.export.excel.unit;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.spread.export.utils.ColorUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @Description 单元格格式
 */
public class CellStyleUnit implements IEntityUnit<XSSFCellStyle, Cell> {

    /**
     * Maps group key to style for the life of this instance, so styles are shared only among cells
     * passed to the same CellStyleUnit.
     */
    private Map<String, XSSFCellStyle> units = null;
    private XSSFWorkbook xssfWB = null;
    /**
     * Blank style created once in xssfWB; every new style starts as a copy of it, and the template
     * itself is never returned.
     */
    private XSSFCellStyle defaultCellStyle = null;

    public CellStyleUnit(XSSFWorkbook xssfWB) {
        this.xssfWB = xssfWB;
        units = new HashMap(16);
        defaultCellStyle = xssfWB.createCellStyle();
    }

    @Override
    public XSSFCellStyle obtainEntityUnit(Cell cell) {
        String key = generateGroupKey(cell);
        XSSFCellStyle xssfCellStyle = units.get(key);
        if (xssfCellStyle != null) {
            return xssfCellStyle;
        } else {
            // Only a miss adds a style, a font and a data format lookup to the workbook; a hit
            // adds nothing.
            XSSFCellStyle newCellStyle = (XSSFCellStyle) defaultCellStyle.copy();
            createCommonCellStyle(cell, newCellStyle);
            units.put(key, newCellStyle);
            return newCellStyle;
        }
    }

    /**
     * 设置通用的单元格格式，比如前景色、字体样式、大小等
     */
    private XSSFCellStyle createCommonCellStyle(Cell cell, XSSFCellStyle style) {
        CellStyleInfo styleInfo = cell.getStyleInfo();
        // 设置背景色
        int[] bkcRGB = ColorUtils.toRGB(styleInfo.getBkc());
        // The fill is set only when toRGB returns exactly three components; otherwise the style
        // keeps the template's fill.
        if (bkcRGB != null && bkcRGB.length == 3) {
            XSSFColor color = new XSSFColor(new Color(bkcRGB[0], bkcRGB[1], bkcRGB[2]), new DefaultIndexedColorMap());
            style.setFillForegroundColor(color);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        // 设置前景色
        int[] frcRGB = ColorUtils.toRGB(styleInfo.getFrc());
        // Each new style gets its own font. The font colour is set only for a three-component RGB,
        // so otherwise the font keeps its default colour.
        XSSFFont font = xssfWB.createFont();
        if (frcRGB != null && frcRGB.length == 3) {
            XSSFColor color = new XSSFColor(new Color(frcRGB[0], frcRGB[1], frcRGB[2]), new DefaultIndexedColorMap());
            font.setColor(color);
        }
        // 设置字体样式
        font.setFontName(ResManager.loadKDString("宋体",
                "CellStyleUnit_0", "tmc-fpm-business", new Object[0]));
        font.setFontHeightInPoints((short) 10);
        style.setFont(font);
        // 锁定状态
        style.setLocked(cell.isLock());
        // 对齐方式(左对齐、右对齐、居中)
        int va = styleInfo.getHa();
        // The ha value is shifted by one into POI's alignment codes, so 0 gives LEFT, 1 gives
        // CENTER and 2 gives RIGHT; a code outside POI's range makes forInt throw
        // IllegalArgumentException.
        style.setAlignment(HorizontalAlignment.forInt(va + 1));
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        DataFormat dataFormat = xssfWB.createDataFormat();
        // Amount cells show two decimals with thousands separators, so 1234567.5 appears as
        // 1,234,567.50, and they are right-aligned whatever ha says.
        if (cell.getCellType() == CellTypeEnum.AMOUNT) {
            style.setDataFormat(dataFormat.getFormat("#,##0.00"));
            style.setAlignment(HorizontalAlignment.RIGHT);
        }
        // 设置缩进
        if (cell.getLevel() > 0) {
            style.setIndention((short) cell.getLevel());
            style.setAlignment(HorizontalAlignment.LEFT);
        }
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        // All four borders use this one colour object, so every style gets the same thin
        // RGB(178,178,178) border.
        XSSFColor color = new XSSFColor();
        color.setRGB(new byte[]{(byte) 178, (byte) 178, (byte) 178});
        style.setTopBorderColor(color);
        style.setBottomBorderColor(color);
        style.setLeftBorderColor(color);
        style.setRightBorderColor(color);
        return style;
    }

    private String generateGroupKey(Cell cell) {
        List<String> flags = new ArrayList(6);
        // 背景色RGB
        CellStyleInfo styleInfo = cell.getStyleInfo();
        int[] bkcRGBArrays = ColorUtils.toRGB(styleInfo.getBkc());
        // A null RGB falls back to the text 000 for this slot, and the three components are joined
        // with no separator.
        String bkcRGB = "000";
        if (null != bkcRGBArrays) {
            bkcRGB = String.format("%1$d%2$d%3$d", bkcRGBArrays[0], bkcRGBArrays[1], bkcRGBArrays[2]);
        }
        flags.add(bkcRGB);
        // 前景色RGB
        int[] frcRGBArrays = ColorUtils.toRGB(styleInfo.getFrc());
        String frcRGB = "000";
        if (null != frcRGBArrays) {
            frcRGB = String.format("%1$d%2$d%3$d", frcRGBArrays[0], frcRGBArrays[1], frcRGBArrays[2]);
        }
        flags.add(frcRGB);
        // 锁定与否
        if (cell.isLock()) {
            flags.add("lock");
        } else {
            flags.add("unlock");
        }
        // 对齐方式
        int va = styleInfo.getHa();
        flags.add(String.format("%1$d", va));
        // 缩进
        if (cell.getLevel() > 0) {
            flags.add("indent");
            flags.add(Integer.toString(cell.getLevel()));
        } else {
            flags.add("unindent");
        }
        // 单元格类型
        if (cell.getCellType() == CellTypeEnum.AMOUNT) {
            flags.add("amount");
        }
        return flags.stream().collect(Collectors.joining("_"));
    }
}
