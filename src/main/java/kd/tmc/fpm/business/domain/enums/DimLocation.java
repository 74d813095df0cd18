/*
 * Names where a dimension sits in a report layout (page, row or column), with case-insensitive
 * lookup by code and one predicate for each position.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * @description: 维度位置
 */
public enum DimLocation {

    PAGE("page"), ROW("row"), COL("col");

    private String number;


    DimLocation(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * An unknown code returns null, and null input throws NullPointerException.
     */
    public static DimLocation getByNumber(String number) {
        for (DimLocation mt : values()) {
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
    }

    public boolean inPage() {
        return PAGE == this;
    }

    public boolean inCol() {
        return COL == this;
    }

    public boolean inRow() {
        return ROW == this;
    }

}
