package kd.tmc.fpm.business.domain.enums;

/**
 * 控制策略的科目流向; the numbers are those of FlowType.
 */
public enum SubjectFlowType implements ITypeEnum {

    /**
     * "A" is the only flow this enum knows.
     */
    BALANCE("A");

    private final String number;

    SubjectFlowType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
