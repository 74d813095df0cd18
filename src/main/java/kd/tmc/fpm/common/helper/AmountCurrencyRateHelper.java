package kd.tmc.fpm.common.helper;

import java.math.BigDecimal;

import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

/**
 * Conversion of plan amounts between amount units.
 */
public class AmountCurrencyRateHelper {

    private AmountCurrencyRateHelper() {
    }

    /**
     * The amount given in the source unit, expressed in the target unit; null stays null.
     */
    public static BigDecimal convertAmt(BigDecimal amount, AmountUnitEnum sourceUnit, AmountUnitEnum targetUnit) {
        // Returning before the conversion means AmountUtil is never handed a null amount.
        if (amount == null) {
            return null;
        }
        // AmountUtil takes the units before the amount, unlike this method.
        return AmountUtil.convert(sourceUnit, targetUnit, amount);
    }
}
