/*
 * Decorator calculator: it takes the amount from the wrapped calculator, which defaults to
 * ReportDataAvailableAmtCalculate, and converts it from the amount unit of the input's report data
 * into the base unit AmountUnit.ONE. Results that start in different units can then be compared
 * and added.
 */
package kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.impl;

import java.math.BigDecimal;

import kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.IAvailableAmtCalculate;
import kd.tmc.fpm.business.dataproc.openapi.model.AvailableReportData;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.utils.AmountUnitUtils;

/**
 * 可用预算，需要考虑金额单位的转换
 */
public class AmountUnitConverterAvailableAmtCalculate implements IAvailableAmtCalculate<AvailableReportData> {
    private IAvailableAmtCalculate<AvailableReportData> availableAmtCalculate;


    public AmountUnitConverterAvailableAmtCalculate() {
        this(new ReportDataAvailableAmtCalculate());
    }

    public AmountUnitConverterAvailableAmtCalculate(IAvailableAmtCalculate<AvailableReportData> availableAmtCalculate) {
        this.availableAmtCalculate = availableAmtCalculate;
    }

    @Override
    public BigDecimal calculate(AvailableReportData availableReportData) {
        // 金额单位换算成元
        BigDecimal calculate = this.availableAmtCalculate.calculate(availableReportData);
        // The unit is read from the report data, so the inner result is taken to be in that unit.
        AmountUnit amountUnit = availableReportData.getReportData().getAmountUnit();
        return AmountUnitUtils.convertAmt(amountUnit, AmountUnit.ONE, calculate);
    }
}
