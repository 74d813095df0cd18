package kd.tmc.fpm.common.utils;

import java.math.BigDecimal;

import kd.tmc.fpm.common.enums.AmountUnitEnum;

/**
 * Conversion of amounts between amount units (yuan, thousand, ten thousand, million, hundred
 * million).
 */
public class AmountUtil {

    private AmountUtil() {
    }

    /**
     * The amount given in the source unit, expressed in the target unit.
     */
    public static BigDecimal convert(AmountUnitEnum sourceUnit, AmountUnitEnum targetUnit, BigDecimal amount) {
        // Only on this path is a null amount returned as is; otherwise a null amount throws.
        if (sourceUnit == targetUnit) {
            return amount;
        }
        // Multiplying first keeps the result exact: 5 ten-thousand in thousands is 5×10000/1000 =
        // 50. The divisors are powers of ten, so divide without a scale always terminates.
        return amount.multiply(unitValue(sourceUnit)).divide(unitValue(targetUnit));
    }

    /**
     * How many yuan one of the unit is.
     */
    private static BigDecimal unitValue(AmountUnitEnum unit) {
        switch (unit) {
            case THOUSAND:
                return BigDecimal.valueOf(1000L);
            case TEN_THOUSAND:
                return BigDecimal.valueOf(10000L);
            case MILLION:
                return BigDecimal.valueOf(1000000L);
            case HUNDRED_MILLION:
                return BigDecimal.valueOf(100000000L);
            default:
                // Any other unit, yuan included, counts as one yuan.
                return BigDecimal.ONE;
        }
    }
}
