package kd.tmc.fpm.business.domain.service.result;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 期初余额：按币种累计的账户余额，及折算为报表币种后的合计
 */
public class PeriodStartBalance implements Serializable {

    /**
     * 折算后的合计金额
     */
    private BigDecimal amount = BigDecimal.ZERO;

    /**
     * 币种ID -> 该币种的余额
     */
    private final Map<Long, BigDecimal> currencyAmountMap = new HashMap<>(8);

    /**
     * Adds an amount in the report currency to the total.
     */
    public void addAmount(BigDecimal amount) {
        this.amount = this.amount.add(amount);
    }

    /**
     * Adds an amount to the balance of its own currency.
     */
    public void addAmount(Long currencyId, BigDecimal amount) {
        currencyAmountMap.merge(currencyId, amount, BigDecimal::add);
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getAmount(Long currencyId) {
        return currencyAmountMap.getOrDefault(currencyId, BigDecimal.ZERO);
    }
}
