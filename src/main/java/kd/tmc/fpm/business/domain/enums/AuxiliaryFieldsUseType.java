package kd.tmc.fpm.business.domain.enums;

/**
 * 辅助字段用途, stored in the usetype of an auxiliary field.
 */
public enum AuxiliaryFieldsUseType implements ITypeEnum {

    /**
     * The only use type. Any other stored usetype reads back as null through getByNumber.
     */
    EXEC_DEVIATION_ANALYSIS("execdeviationanalysis");

    private final String number;

    AuxiliaryFieldsUseType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
