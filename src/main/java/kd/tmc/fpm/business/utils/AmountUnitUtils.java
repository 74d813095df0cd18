/*
 * Converts an amount between two amount units by mapping each domain AmountUnit to its common
 * AmountUnitEnum and delegating the arithmetic to AmountUtil.convert.
 */
package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

public class AmountUnitUtils {
    public static BigDecimal convertAmt(AmountUnit sourceAmountUnit, AmountUnit targetAmountUnit, BigDecimal sourceAmt){
        AmountUnitEnum sourceAmountUnitEnum = AmountUnit.convert(sourceAmountUnit);
        AmountUnitEnum targetAmountUnitEnum = AmountUnit.convert(targetAmountUnit);
        return AmountUtil.convert(sourceAmountUnitEnum, targetAmountUnitEnum, sourceAmt);
    }
}
