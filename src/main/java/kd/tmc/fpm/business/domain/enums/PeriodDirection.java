/*
 * Marks a subject member as a beginning or an ending balance, stored as a lowercase number.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 期初期末标识, stored in the beginorendmark of a subject member.
 */
public enum PeriodDirection implements ITypeEnum {

    BEGINNING("beginning"),
    ENDING("ending");

    private final String number;

    PeriodDirection(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * Tests identity, so for any constant exactly one of isBeginning and isEnding is true.
     */
    public boolean isBeginning() {
        return this == BEGINNING;
    }

    public boolean isEnding() {
        return this == ENDING;
    }
}
