package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;

/**
 * 单据来源 of an inout collect bill; the numbers are the codes of InoutCollectDataSourceEnum.
 */
public enum DataSourceType implements ITypeEnum {

    CRON_PLAN(InoutCollectDataSourceEnum.CRON_PLAN);

    private final String number;

    /**
     * The number is the InoutCollectDataSourceEnum code. It is the only source this enum knows.
     */
    DataSourceType(InoutCollectDataSourceEnum source) {
        this.number = source.getCode();
    }

    @Override
    public String getNumber() {
        return number;
    }
}
