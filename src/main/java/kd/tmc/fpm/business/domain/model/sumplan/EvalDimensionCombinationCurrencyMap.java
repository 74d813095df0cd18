package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * A combination in a summary currency with the currencies mapped to that currency.
 */
public class EvalDimensionCombinationCurrencyMap implements Serializable {
    /**
     * All fields are final and set once in the constructor. The list itself is held by reference,
     * not copied.
     */
    private final EvalDimensionCombination combination;
    private final Long currencyId;
    private final List<Long> currencyIdList;

    /**
     * @param combination    a combination in the summary currency
     * @param currencyId     the summary currency
     * @param currencyIdList the currencies mapped to the summary currency
     */
    public EvalDimensionCombinationCurrencyMap(EvalDimensionCombination combination, Long currencyId, List<Long> currencyIdList) {
        this.combination = combination;
        this.currencyId = currencyId;
        this.currencyIdList = currencyIdList;
    }

    public EvalDimensionCombination getCombination() {
        return combination;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public List<Long> getCurrencyIdList() {
        return currencyIdList;
    }

    /**
     * This map under the combination in each mapped currency, and, when includeSelf, under the
     * combination itself.
     */
    public Map<EvalDimensionCombination, EvalDimensionCombinationCurrencyMap> currencyMapEntity(boolean includeSelf) {
        // Each mapped-currency form of the combination points back to this map, so a lookup by any
        // of them reaches the summary currency.
        Map<EvalDimensionCombination, EvalDimensionCombinationCurrencyMap> entityMap = new HashMap<>();
        if (includeSelf) {
            entityMap.put(combination, this);
        }
        // currencyIdList must not be null, because iterating it throws a NullPointerException.
        // Duplicate currencies just overwrite the same entry.
        for (Long mapCurrencyId : currencyIdList) {
            entityMap.put(withCurrency(combination, mapCurrencyId), this);
        }
        return entityMap;
    }

    /**
     * The given combination with its currency turned into the summary currency.
     */
    public EvalDimensionCombination getConvertEvalDimensionCombination(EvalDimensionCombination sourceCombination) {
        // Folds a mapped-currency combination onto its summary-currency one.
        return withCurrency(sourceCombination, currencyId);
    }

    private static EvalDimensionCombination withCurrency(EvalDimensionCombination source, Long currency) {
        // Only the CURRENCY value is replaced; every other dimension keeps its member. For
        // example, (org 10, currency 2) with currency 1 gives (org 10, currency 1).
        return source.copy(val -> {
            if (val.getDimensionType() == DimensionType.CURRENCY) {
                val.setValue(currency);
            }
        });
    }
}
