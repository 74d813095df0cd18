package kd.tmc.fpm.business.domain.service;

/**
 * Overall outcome code of a control operation.
 */
public enum ResultCode {
    /**
     * Only two codes; a warning has no code of its own here.
     */
    SUCCESS,
    ERROR
}
