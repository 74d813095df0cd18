/*
 * A member of a currency dimension, whose create override makes new members of this same subclass.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

/**
 * Member of a currency dimension.
 */
public class CurrencyMember extends DimMember {
    private static final long serialVersionUID = 1L;

    @Override
    protected DimMember create() {
        return new CurrencyMember();
    }
}
