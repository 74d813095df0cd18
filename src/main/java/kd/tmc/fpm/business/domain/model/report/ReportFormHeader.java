package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

public class ReportFormHeader implements Serializable {
    private int col;
    private String dimensionNumber;
    private Object importDataTypeEnum;
    private String name;
    private String number;
    private int row;

    public int getCol() {
        return col;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public Object getImportDataTypeEnum() {
        return importDataTypeEnum;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getRow() {
        return row;
    }
}
