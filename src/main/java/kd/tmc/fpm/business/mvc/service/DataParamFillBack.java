package kd.tmc.fpm.business.mvc.service;

/**
 * Fills the SQL parameters of one entity: called once per entity with the list that takes its
 * parameter values in statement order.
 *
 * @param <T> the entity written
 * @param <P> the parameter holder
 */
@FunctionalInterface
public interface DataParamFillBack<T, P> {

    /**
     * Appends the entity's values to params in placeholder order.
     */
    void accept(T entity, P params);
}
