package kd.tmc.fpm.business.mvc.service.interior.offset.impl;

import kd.tmc.fpm.business.mvc.service.interior.offset.IInternalOffsetService;

/**
 * Internal offset service.
 */
public class InternalOffsetServiceImpl implements IInternalOffsetService {
}
