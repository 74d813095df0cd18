/*
 * Loads auxiliary field definitions from the cached "fpm_auxiliaryfields" data, either by their
 * own ids or by the systems they belong to, and converts each loaded DynamicObject into an
 * AuxiliaryField.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.common.property.AuxiliaryFieldsProp;

/**
 * @Description: 辅助属性仓储实现类
 */
public class AuxiliaryFieldsRepository {

	public static List<AuxiliaryField> getAuxiliaryField(List<Long> ids) {
		if(EmptyUtil.isEmpty(ids)) {
			// Returns before any query; the list is immutable, so callers must copy it before
			// adding.
			return Collections.emptyList();
		}
		// Loads only the properties in AuxiliaryFieldsProp.CONVERT_FIELDS, filtered by id, so ids
		// with no matching record simply add nothing to the result.
		Map<Object, DynamicObject> fieldsMap = TmcDataServiceHelper.loadFromCache("fpm_auxiliaryfields", AuxiliaryFieldsProp.CONVERT_FIELDS, new QFilter("id", "in", ids).toArray());
		return ConverterUtils.convert(AuxiliaryField.class, fieldsMap.values());
	}

	public static List<AuxiliaryField> getAuxiliaryFieldBySystemId(Collection<Long> systemIds) {
		if(EmptyUtil.isEmpty(systemIds)) {
			return Collections.emptyList();
		}
		// Matches on the "bodysys" property, so the result merges every field of all the given
		// systems into one list.
		Map<Object, DynamicObject> fieldsMap = TmcDataServiceHelper.loadFromCache("fpm_auxiliaryfields", AuxiliaryFieldsProp.CONVERT_FIELDS,
				new QFilter[]{new QFilter("bodysys", "in", systemIds)});
		return ConverterUtils.convert(AuxiliaryField.class, fieldsMap.values());
	}
}
