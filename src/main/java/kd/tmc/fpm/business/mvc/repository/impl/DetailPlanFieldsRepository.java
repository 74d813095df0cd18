/*
 * Loads detail plan field settings (fpm_detailplanfields) of fund plan systems through the cache
 * and converts them into Dimension models. The grouped query reuses the flat query and groups its
 * results by system id. Two static helpers return raw cached rows, one for any caller-given
 * columns and filters, and one as a map from detail dimension type to row id.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.repository.IDetailPlanFieldsRepository;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.property.DetailPlanFieldsProp;

public class DetailPlanFieldsRepository implements IDetailPlanFieldsRepository {
	@Override
	public List<Dimension> queryDetailDimenBySystemId(Set<Long> systemIds) {
		// An empty or absent set returns an empty list without touching the cache.
		if (EmptyUtil.isEmpty(systemIds)) {
			return Collections.emptyList();
		}
		QFilter[] filters = new QFilter("bodysys", "in", systemIds).toArray();
		Map<Object, DynamicObject> detailDimMap = TmcDataServiceHelper.loadFromCache("fpm_detailplanfields", DetailPlanFieldsProp.CONVERT_FIELDS, filters);
		if (detailDimMap == null || detailDimMap.isEmpty()) {
			return Collections.emptyList();
		}
		// Conversion works on the cached rows, loaded with the converter's field list
		// DetailPlanFieldsProp.CONVERT_FIELDS.
		return DimensionPOConverter.convertToDetailDimension(detailDimMap.values().toArray(new DynamicObject[0]));
	}

	@Override
	public Map<Long, List<Dimension>> getDetailDimensionGroupBySystemId(Set<Long> systemIds) {
		List<Dimension> dimensions = queryDetailDimenBySystemId(systemIds);
		// Systems with no detail rows get no key in the map, so callers must handle a null lookup.
		return dimensions.stream().collect(Collectors.groupingBy(Dimension::getSystemId));
	}


	public static Map<Object, DynamicObject> loadFromCache(String selectProps, QFilter[] filters) {
		return FpmDataServiceHelper.loadFromCache("fpm_detailplanfields", selectProps, filters);
	}

	public static Map<String, Long> getDetailDimtypeIdMap(Long systemId) {
		Map<Object, DynamicObject> detailDimMap = FpmDataServiceHelper.loadFromCache("fpm_detailplanfields", "id,detaildimtype", new QFilter("bodysys", "=", systemId).toArray());
		// When two rows share a detaildimtype, the merge function keeps the first one seen, so the
		// order of the cached values decides which id survives.
		return detailDimMap.values().stream().collect(
				Collectors.toMap(
						item -> item.getString("detaildimtype"),
						item -> item.getLong("id"),
						(a, b) -> a));
	}

}
