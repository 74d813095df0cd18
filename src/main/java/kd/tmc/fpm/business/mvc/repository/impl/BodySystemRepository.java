/*
 * Reads body system records from the cached "fpm_bodysysmanage" data, one by id or several at
 * once, returning the raw DynamicObject without conversion.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.mvc.repository.IBodySystemRepository;

/**
 * @Description: 体系仓储实现类
 */
public class BodySystemRepository implements IBodySystemRepository {

	@Override
	public DynamicObject loadBodySystem(long systemId) {
		// The primitive id is boxed before the cache lookup.
		return TmcDataServiceHelper.loadSingleFromCache(Long.valueOf(systemId), "fpm_bodysysmanage");
	}

	@Override
	public Map<Object, DynamicObject> loadBodySystems(Set<Long> systemIds) {
		// The set is turned into an Object array of ids; a null set throws NullPointerException
		// here.
		return TmcDataServiceHelper.loadFromCache(systemIds.toArray(), "fpm_bodysysmanage");
	}
}
