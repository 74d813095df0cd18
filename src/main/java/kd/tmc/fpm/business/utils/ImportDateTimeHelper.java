package kd.tmc.fpm.business.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Dates of imported cells that hold a date as text or as a spreadsheet day number.
 */
public class ImportDateTimeHelper {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyy.MM.dd", "yyyyMMdd"};

    private ImportDateTimeHelper() {
    }

    /**
     * The date that the value gives: a spreadsheet day number, or a text in one of the forms
     * yyyy-MM-dd, yyyy/MM/dd, yyyy.MM.dd, yyyyMMdd. A value that is none of these is refused with
     * the sheet and row named.
     */
    public static Date handleDateValue(Object cellValue, int row, Sheet sheet) {
        // Numeric cells hold a spreadsheet day count, converted by POI's date rules.
        if (cellValue instanceof Number) {
            return DateUtil.getJavaDate(((Number) cellValue).doubleValue());
        }
        String text = cellValue.toString().trim();
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict parsing refuses dates such as 2023-02-30 instead of rolling them into March.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // The whole text must be consumed, so "2023-01-05x" or a trailing time is refused
            // rather than cut off.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        // The row is shown counted from 1, as the sheet displays it.
        throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，第%2$s行，日期“%3$s”格式不正确。",
                "ImportDateTimeHelper_0", "tmc-fpm-business", new Object[0]), sheet.getSheetName(), row + 1, text));
    }
}
