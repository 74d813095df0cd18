package kd.tmc.fpm.business.mvc.repository;

/**
 * Control trace ids of bills, registered with the service factory under this interface.
 */
public interface IBillControlTraceIdInfoRepository {
}
