package kd.tmc.fpm.business.domain.enums;

/**
 * 编报操作来源, passed to operations in the ReportOpType variable: a user operation or a service call.
 */
public enum ReportOpType {

    /**
     * The constants only mark where an operation came from.
     */
    OP("op"),
    SERVICE("service");

    private final String number;

    ReportOpType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
