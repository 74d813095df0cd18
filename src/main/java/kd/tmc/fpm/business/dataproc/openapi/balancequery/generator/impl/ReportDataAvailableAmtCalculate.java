/*
 * Computes the available amount of one report data record. The plan amount is scaled by the
 * availability coefficient, taken as a percentage, and the record's formula is then evaluated on a
 * new ReportData that carries the scaled amount.
 */
package kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.IAvailableAmtCalculate;
import kd.tmc.fpm.business.dataproc.openapi.model.AvailableReportData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.MetricValueUtils;

public class ReportDataAvailableAmtCalculate implements IAvailableAmtCalculate<AvailableReportData> {

  @Override
  public BigDecimal calculate(AvailableReportData availableReportData) {
    ReportData reportData = new ReportData(availableReportData.getReportData());
    BigDecimal planAmt = reportData.getPlanAmt();
    //计划金额 = 计划金额 * 可用系数(百分比) / 100，再按公式计算可用额度
    BigDecimal hundred = AvailableReportData.getHundred();
    // The divisor is rounded to 2 decimals. With hundred at 100 and a coefficient of 80, a plan of
    // 1000 becomes 80 × 1000 × 0.01 = 800.
    BigDecimal divide = BigDecimal.ONE.divide(hundred, 2, RoundingMode.HALF_UP);
    planAmt = availableReportData.getCoefficient().multiply(planAmt).multiply(divide);
    // The scaled plan amount is set on the new ReportData built above, and the formula is
    // evaluated against that object.
    reportData.setPlanAmt(planAmt);
    return CommonUtils.getBigDecimalValue(MetricValueUtils.evalMetricValue(availableReportData.getFormula(), reportData));
  }
}
