package kd.tmc.fpm.business.domain.enums;

/**
 * 巡检执行结果, stored in the execresult of an inspection log.
 */
public enum InspectionExecResult implements ITypeEnum {

    /**
     * Each number equals its constant's name, so name() and getNumber() give the same text.
     */
    SUCCESS("SUCCESS"),
    EXCEPTION("EXCEPTION");

    private final String number;

    InspectionExecResult(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * @return whether the inspection ran without finding an error
     */
    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
