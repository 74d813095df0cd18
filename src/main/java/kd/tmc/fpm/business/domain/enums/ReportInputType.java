/*
 * Tells how a report cell gets its value: manual entry, formula, summary or detail input, keyed by
 * the digit strings "0" to "3".
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportInputType{
    MANUAL_INPUT("0"),
    FORMULA("1"),
    SUMMARY("2"),
    DETAIL_INPUT("3");

    private String number;

    ReportInputType(String number) {
        this.number = number;
    }
    public String getNumber() {
        return number;
    }


    /**
     * Matches ignoring case. An unknown digit returns null, and a null argument throws
     * NullPointerException.
     */
    public static ReportInputType getByNumber(String number) {
        for (ReportInputType mt : ReportInputType.values()) {
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
    }
    
    /**
     * These checks call equals on the constant's number, so a null argument simply gives false;
     * isFormula("1") gives true.
     */
    public static boolean isFormula(String number) {
    	return FORMULA.getNumber().equals(number);
    }
    
    public static boolean isSummary(String number) {
    	return SUMMARY.getNumber().equals(number);
    }
    
    public static boolean isDetailInput(String number) {
    	return DETAIL_INPUT.getNumber().equals(number);
    }
    
    public static boolean isManualInput(String number) {
    	return MANUAL_INPUT.getNumber().equals(number);
    }
}
