package kd.tmc.fpm.business.domain.enums;

/**
 * 内部抵消差异处理方式, stored in the entry_diff_process_mode of an internal cancel rule.
 * The module refers to no constant by name; values are only read and written by number.
 */
public enum DiffProcessModeType implements ITypeEnum {
    ;

    /**
     * With no constants, this is never set. Lookups by number for this type always give null.
     */
    private String number;

    @Override
    public String getNumber() {
        return number;
    }
}
