package kd.tmc.fpm.business.domain.enums;

/**
 * 控制请求状态, stored in the controlstatus of a control request update info: waiting, consumed or
 * deleted.
 */
public enum ControlRequestStatus implements ITypeEnum {

    /**
     * Stored as single letters. A letter not listed here reads back as null through getByNumber.
     */
    INIT("A"),
    CONSUMED("B"),
    DELETE("D");

    private final String number;

    ControlRequestStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
