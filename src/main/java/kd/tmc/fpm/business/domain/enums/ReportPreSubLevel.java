package kd.tmc.fpm.business.domain.enums;

/**
 * 编报准备-下级组织级次: the org level from which on the sub close time applies; stored by the
 * constant's name in reportsublevel.
 */
public enum ReportPreSubLevel {

    /**
     * The level is the highest org level number covered. Only the constant name is stored, never
     * the level.
     */
    TWO_AND_BELOW(2),
    THREE_AND_BELOW(3),
    FOUR_AND_BELOW(4),
    FIVE_AND_BELOW(5),
    SIX_AND_BELOW(6);

    private final int level;

    ReportPreSubLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
