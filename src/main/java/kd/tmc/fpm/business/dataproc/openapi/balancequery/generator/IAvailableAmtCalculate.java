/*
 * Strategy interface that turns one input value into an available amount.
 */
package kd.tmc.fpm.business.dataproc.openapi.balancequery.generator;

import java.math.BigDecimal;

public interface IAvailableAmtCalculate<T> {

    BigDecimal calculate(T t);

}
