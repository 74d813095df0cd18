package kd.tmc.fpm.business.dataproc.query;

/**
 * Fills the parameter object of a query service before the query runs.
 *
 * @param <T> the parameter object
 */
@FunctionalInterface
public interface QueryServiceParamConsumer<T> {

    /**
     * Works on the given object in place; it cannot replace it.
     */
    void accept(T param);
}
