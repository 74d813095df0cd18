package kd.tmc.fpm.business.mvc.repository;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * description: BodySystem仓储
 *
 */
public interface IBodySystemRepository {

	/**
	 * 加载体系
	 *   
	 * @param systemId
	 * @return DynamicObject
	 */
	public DynamicObject loadBodySystem(long systemId) ;
	
	/**
	 * 批量加载体系信息
	 * @param systemIdSets
	 * @return
	 */
	public Map<Object,DynamicObject> loadBodySystems(Set<Long> systemIdSets);

}
