package kd.tmc.fpm.business.mvc.service.interior.offset.impl;

import kd.tmc.fpm.business.mvc.service.interior.offset.IInternalOffsetService;

/**
 * 内部抵消服务
 */
public class InternalOffsetServiceImpl implements IInternalOffsetService {
}
