package kd.tmc.fpm.business.domain.service.result;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Balance at the start of the period: account balances summed per currency, and their total in the
 * report currency.
 */
public class PeriodStartBalance implements Serializable {

    /**
     * Total in the report currency
     */
    private BigDecimal amount = BigDecimal.ZERO;

    /**
     * Currency id -> balance in that currency
     */
    private final Map<Long, BigDecimal> currencyAmountMap = new HashMap<>(8);

    /**
     * Adds an amount in the report currency to the total.
     */
    public void addAmount(BigDecimal amount) {
        // The report-currency total and the per-currency balances are kept apart. Adding to one
        // never changes the other.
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
        // A currency that was never added reads as zero, not null.
        return currencyAmountMap.getOrDefault(currencyId, BigDecimal.ZERO);
    }
}
