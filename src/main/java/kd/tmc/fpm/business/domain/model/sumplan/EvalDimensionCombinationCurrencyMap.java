package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

public class EvalDimensionCombinationCurrencyMap implements Serializable {
    private EvalDimensionCombination combination;
    private Long currencyId;

    public EvalDimensionCombination getCombination() {
        return combination;
    }

    public Long getCurrencyId() {
        return currencyId;
    }
}
