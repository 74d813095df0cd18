package kd.tmc.fpm.business.domain.enums;

/**
 * 巡检执行状态, stored in the execstatus of an inspection log.
 */
public enum InspectionExecStatus implements ITypeEnum {

    /**
     * Each number equals its constant's name. There is no failed state, only running or finished.
     */
    RUNNING("RUNNING"),
    FINISHED("FINISHED");

    private final String number;

    InspectionExecStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
