package kd.tmc.fpm.business.service.rpc.param;

/**
 * A parameter handed to a remote or upgrade service; the service's configuration parser reads it.
 */
public interface IParam {
}
