package kd.tmc.fpm.business.domain.enums;

/**
 * 巡检范围, stored in the inspectionscope of an inspection log.
 */
public enum InspectionScope implements ITypeEnum {

    /**
     * Each number equals its constant's name. An unlisted scope reads back as null.
     */
    REPORT_INSPECTION("REPORT_INSPECTION"),
    BILL_INSPECTION("BILL_INSPECTION"),
    EXEC_RECORD_INSPECTION("EXEC_RECORD_INSPECTION");

    private final String number;

    InspectionScope(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
