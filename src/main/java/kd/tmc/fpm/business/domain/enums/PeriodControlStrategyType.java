/*
 * Chooses between controlling amounts by the current period as a whole or by each detail period.
 * It exposes the stored number through ITypeEnum and offers one identity test for each of the two
 * strategies.
 */
package kd.tmc.fpm.business.domain.enums;

public enum PeriodControlStrategyType implements ITypeEnum {
    /**
     * 当期
     */
    CURRENT_CONTROL("CurrentControl"),

    /**
     * 分期
     */
    DETAIL_PERIOD_CONTROL("DetailPeriodControl");

    private String number;

    PeriodControlStrategyType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return this.number;
    }
    
    public boolean isCurrentControl() {
    	return this == CURRENT_CONTROL;
    }
    
    public boolean isDetailControl() {
    	return this == DETAIL_PERIOD_CONTROL;
    }
    
}
