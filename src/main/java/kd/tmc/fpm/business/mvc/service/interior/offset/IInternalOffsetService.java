package kd.tmc.fpm.business.mvc.service.interior.offset;

/**
 * Internal offset of plan amounts between orgs of one system, registered with the service factory
 * under this interface.
 */
public interface IInternalOffsetService {
}
