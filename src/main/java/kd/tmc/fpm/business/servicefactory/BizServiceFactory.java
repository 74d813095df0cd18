package kd.tmc.fpm.business.servicefactory;

/**
 * Gives the implementation registered for a service interface.
 */
public interface BizServiceFactory {

    <T> T getService(Class<T> clz);
}
