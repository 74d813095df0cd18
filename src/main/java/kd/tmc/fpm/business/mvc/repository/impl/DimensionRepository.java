/*
 * Assembles fund plan systems and their dimensions from cached data. loadSystems loads, in bulk
 * for all requested ids, the system rows, main dimensions with their members, detail dimensions
 * and auxiliary fields, then splits them by system id. Main dimensions come from fpm_dimension
 * through one filter-driven loader, which fetches all members of the found dimensions in one
 * batch. Detail dimensions come from fpm_detailplanfields instead. Member mappings are loaded
 * separately and filtered to enabled rows.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.property.DimensionProp;

/**
 * 预算维度仓储
 *
 */
public class DimensionRepository implements IDimensionRepository {

	/**
	 * 加载预算体系，包含维度成员
	 *
	 * @param systemId
	 * @return
	 */
	@Override
	public FundPlanSystem loadSystem(long systemId) {
		// The single id is wrapped in a set and passed to the batch loader; null is returned when
		// that system is not found.
		List<FundPlanSystem> systemList = loadSystems(Collections.singleton(systemId));
		return !systemList.isEmpty() ? systemList.get(0) : null;
	}

	/**
	 * 批量加载报表体系
	 *
	 * @param systemIds
	 * @return
	 */
	@Override
	public List<FundPlanSystem> loadSystems(Set<Long> systemIds) {
		// The system rows decide which systems are returned. An id with no body system row is left
		// out, even if dimensions or auxiliary fields exist for it.
		List<FundPlanSystem> systemList = new ArrayList<>(systemIds.size());
		BodySystemRepository bodySystemRepository = new BodySystemRepository();
		Map<Object, DynamicObject> fundSystemsMap = bodySystemRepository.loadBodySystems(systemIds);
		List<Dimension> dimList = new ArrayList<>();
		dimList.addAll(loadMainDimensionBySystem(systemIds));
		dimList.addAll(new DetailPlanFieldsRepository().queryDetailDimenBySystemId(systemIds));
		List<AuxiliaryField> auxiliaryFields = AuxiliaryFieldsRepository.getAuxiliaryFieldBySystemId(systemIds);
		for (Map.Entry<Object, DynamicObject> entry : fundSystemsMap.entrySet()) {
			// The map key is cast to Long, so the system rows must be keyed by Long primary keys.
			long systemId = (Long) entry.getKey();
			DynamicObject fundSystem = entry.getValue();
			// Each system keeps only the dimensions and auxiliary fields whose system id matches
			// its own.
			List<Dimension> dimensions = dimList.stream().filter(d -> d.getSystemId().equals(systemId)).collect(Collectors.toList());
			FundPlanSystem system = DimensionPOConverter.convertToSystem(fundSystem,dimensions);
			system.setAuxiliaryFieldList(auxiliaryFields.stream().filter(a->a.getSystemId().equals(systemId)).collect(Collectors.toList()));
			systemList.add(system);
		}
		return systemList;
	}


	private List<Dimension> loadMainDimensionBySystem(Set<Long> systemIds) {
		return loadDimensions(new QFilter("bodysystem", "in", systemIds));
	}

	/**
	 * 加载维度数据
	 *
	 * @param dimensionId
	 * @param dimType     加载的维度类型，对应不同实体数据
	 * @return
	 */
	@Override
	public Dimension loadDimension(long dimensionId, DimensionType dimType) {
		Dimension dimension;
		// For detail dimensions, dimensionId is matched against the entryentity of
		// fpm_detailplanfields, and the converter picks that entry out of the loaded row.
		if (dimType == DimensionType.DETAILDIM) {
			DynamicObject detailPlanFields = FpmDataServiceHelper.loadSingleFromCache("fpm_detailplanfields", "id, entryentity",
					new QFilter("entryentity", "=", Long.valueOf(dimensionId)).toArray());

			dimension = DimensionPOConverter.convertToDetailDimension(detailPlanFields, Long.valueOf(dimensionId));
		} else {
			// For main dimensions, basedata on the dimension row selects the member entity through
			// DimsionEnums. Members are then limited to this dimension inside the dimension's own
			// system.
			DynamicObject mainDimension = FpmDataServiceHelper.loadSingleFromCache(Long.valueOf(dimensionId), "fpm_dimension");
			String dimensionType = mainDimension.getString("basedata");
			DimsionEnums dimensionEnum = DimsionEnums.getDimsionByNumber(dimensionType);
			QFilter qFilter = new QFilter("dimension", "=", mainDimension.getPkValue()).and("bodysystem", "=", Long.valueOf(mainDimension.getLong("bodysystem.id")));
			Map<Object, DynamicObject> memberArrMap = FpmDataServiceHelper.loadFromCache(dimensionEnum.getMetadata(), qFilter.toArray());
			dimension = DimensionPOConverter.convertToMainDimension(mainDimension, new ArrayList<>(memberArrMap.values()));
		}
		return dimension;
	}

	/**
	 * 加载报表体系下的维度数据
	 *
	 * @param systemId
	 * @param dimType  加载的维度类型，对应不同实体数据
	 * @return
	 */
	@Override
	public List<Dimension> loadMainDimensionBySystemId(long systemId, DimensionType dimType) {
		QFilter qFilter = new QFilter("bodysystem", "=", systemId);

		// The basedata condition is attached to the same filter object that is passed to
		// loadDimensions.
		qFilter.and(new QFilter("basedata", "=", dimType.getNumber()));

		return loadDimensions(qFilter);
	}
	/**
	 * 加载报表体系下的所有维度
	 *
	 * @param systemId
	 * @return
	 */
	@Override
	public List<Dimension> loadDimensions(long systemId) {
		return loadDimensionsBySystemId(Collections.singleton(systemId));
	}

	@Override
	public List<Dimension> loadDimensionsBySystemId(Set<Long> systemIds) {
		return loadMainDimensionBySystem(systemIds);
	}

	/**
	 * 根据维度id加载维度对象
	 *
	 * @param dimensionIdS
	 * @return
	 */
	@Override
	public List<Dimension> loadMainDimension(List<Long> dimensionIdS) {
		return loadDimensions(new QFilter("id", "in", dimensionIdS));
	}

	/**
	 * 根据过滤条件加载维度及其维度成员数据
	 *
	 * @param qFilter
	 * @return
	 */
	private List<Dimension> loadDimensions(QFilter qFilter) {
		// All dimensions come from one cached load, and all their members come from one batch
		// query keyed by dimension id. This avoids a query per dimension.
		Map<Object, DynamicObject> dimensionMap = FpmDataServiceHelper.loadFromCache("fpm_dimension", DimensionProp.allSelectProp, qFilter.toArray());
		if (dimensionMap == null || dimensionMap.isEmpty()) {
			return Collections.emptyList();
		}
		List<Dimension> result = new ArrayList<>(dimensionMap.size());
		List<Long> dimensionIds = dimensionMap.keySet().stream().map(item -> (Long)item).collect(Collectors.toList());
		Map<Long, List<DynamicObject>> memberArrMap = new DimMemberRepository().queryDimMemberByDimesion(dimensionIds);
		for (DynamicObject mainDim : dimensionMap.values()) {
			// A dimension without members gets an empty list here, because
			// queryDimMemberByDimesion adds one for every requested id.
			List<DynamicObject> memberList = memberArrMap.get(mainDim.getLong("id"));
			result.add(DimensionPOConverter.convertToMainDimension(mainDim, memberList));
		}
		return result;
	}

	/**
	 * 保存维度信息，暂不支持
	 *
	 * @param dimension
	 * @return
	 */
	@Override
	public Dimension saveDimension(Dimension dimension) {
		// Every call throws, so callers cannot persist dimensions through this repository.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<DimMemberMapping> loadDimMemberMapping(List<Long> ids) {
		DynamicObject[] dbDataArr = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_dimensionmember"));
		// Rows whose enable flag is false are dropped before conversion, so the result can be
		// shorter than the id list.
		List<DynamicObject> dynamicObjectList = Arrays.stream(dbDataArr).filter((dy -> dy.getBoolean("enable"))).collect(Collectors.toList());
		List<DimMemberMapping> result = new ArrayList<>(dbDataArr.length);
		for (DynamicObject dbData : dynamicObjectList) {
			result.add(DimensionPOConverter.convertToDimMemberMapping(dbData));
		}
		return result;
	}

	/**
	 * Returns raw cached dimension rows for caller-chosen columns and filters, without converting
	 * them or loading any members.
	 */
	public static Map<Object, DynamicObject> loadFromCache(String selectProps, QFilter[] filters) {
		return FpmDataServiceHelper.loadFromCache("fpm_dimension", selectProps, filters);
	}
}
