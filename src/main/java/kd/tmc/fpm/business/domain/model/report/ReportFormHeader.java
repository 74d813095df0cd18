/*
 * Describes one header cell found on an import sheet: its fixed column, row and import data type,
 * an optional number and name fixed at construction, and a dimension number that can be set later.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ImportDataTypeEnum;

/**
 * A header cell of a report import sheet: its place, what it holds and its value.
 */
public class ReportFormHeader implements Serializable {
    private String dimensionNumber;

    private final int row;
    private final int col;
    private String number;
    private String name;
    private final ImportDataTypeEnum importDataTypeEnum;

    /**
     * The column comes before the row, the reverse of the field order, so swapped arguments
     * silently swap the coordinates; number and name stay null.
     */
    public ReportFormHeader(int col, int row, ImportDataTypeEnum importDataTypeEnum) {
        this.row = row;
        this.col = col;
        this.importDataTypeEnum = importDataTypeEnum;
    }

    public ReportFormHeader(int col, int row, String number, String name, ImportDataTypeEnum importDataTypeEnum) {
        this(col, row, importDataTypeEnum);
        this.number = number;
        this.name = name;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public ImportDataTypeEnum getImportDataTypeEnum() {
        return importDataTypeEnum;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }
}
