package kd.tmc.fpm.business.domain.enums;

/**
 * 下级编报汇总状态, stored in the sumstatus of a summary plan's sum entry.
 */
public enum SunReportSumStatus implements ITypeEnum {

    /**
     * Marks whether a lower report is summed in or cancelled out of the summary.
     */
    SUM("sum"),
    CANCEL("cancel");

    private final String number;

    SunReportSumStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
