package kd.tmc.fpm.business.domain.enums;

/**
 * 汇总打回后下级编报的状态, stored in the sumrepulsestatus of a summary param config.
 * The module refers to no constant by name; values are only read and written by number.
 */
public enum SumRepulseStatusType implements ITypeEnum {
    ;

    private String number;

    @Override
    public String getNumber() {
        return number;
    }
}
