package kd.tmc.fpm.business.domain.service;

/**
 * Provides data that a domain service needs, worked out from a parameter.
 *
 * @param <P> the parameter
 * @param <R> the data provided
 */
public interface IServiceDataProvider<P, R> {

    /**
     * Each call works from param alone; no other input is declared.
     */
    R getData(P param);
}
