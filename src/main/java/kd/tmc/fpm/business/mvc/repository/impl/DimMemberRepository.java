/*
 * Loads dimension members (fpm_member and the period member entity) for fund plan systems, report
 * orgs or dimensions. Results come either as converted DimMember models or as raw rows. Period
 * members are grouped per system and built into trees. Org members are converted one by one and
 * keyed by id. Metric queries share a filter for preset members of every non-custom template
 * metric type.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.mvc.converter.MemberConverterFactory;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.business.mvc.repository.IDimMemberRepository;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.property.MetricMemberProp;
import kd.tmc.fpm.common.property.OrgMemProp;
import kd.tmc.fpm.common.property.PeriodMemberProp;

public class DimMemberRepository implements IDimMemberRepository {

	@Override
	public Map<Long, List<DimMember>> getPeriodDimMembers(List<Long> systemIds) {

		Map<Long, List<DimMember>> map = new HashMap<>(systemIds.size());
		if (EmptyUtil.isEmpty(systemIds)) {
			return map;
		}
		QFilter qFilter = new QFilter("bodysystem", "in", systemIds)
				.and("dimtype", "=", DimsionEnums.PERIOD.getNumber());
		DynamicObjectCollection dimMembers = QueryServiceHelper.query(DimsionEnums.PERIOD.getMetadata(), PeriodMemberProp.CONVERT_FILEDS, qFilter.toArray());

		// Rows are grouped by their system id so each system's period members become a separate
		// tree.
		Map<Long, List<DynamicObject>> dimMemberMap = dimMembers.stream().collect(Collectors.groupingBy(d -> d.getLong("bodysystem.id")));

		IMemberConverter memberConverter = MemberConverterFactory.createMemberConverterByDimType(DimensionType.PERIOD);
		for (Map.Entry<Long, List<DynamicObject>> entry : dimMemberMap.entrySet()) {

			map.put(entry.getKey(), memberConverter.convertToMemberTree(entry.getValue()));
		}

		// Every requested system ends up with an entry; systems without period members map to an
		// empty list instead of being absent.
		systemIds.forEach(d -> {
			map.putIfAbsent(d, Collections.emptyList());
		});
		return map;
	}

	@Override
	public Map<Long, DimMember> getOrgDimMembers(List<Long> reportOrgIds) {
		Map<Long, DimMember> map = new HashMap<>(8);

		if (EmptyUtil.isEmpty(reportOrgIds)) {
			return map;
		}

		// Org members are looked up directly by member id, and each result is keyed by that same
		// id.
		Map<Object, DynamicObject> dimMembersMap = TmcDataServiceHelper.loadFromCache("fpm_member",
				OrgMemProp.CONVERT_FILEDS, new QFilter("id", "in", reportOrgIds).toArray());

		IMemberConverter orgMemberConverter = MemberConverterFactory.createMemberConverterByDimType(DimensionType.ORG);
		for (DynamicObject dimMember : dimMembersMap.values()) {
			map.put(dimMember.getLong("id"), orgMemberConverter.convertToMember(dimMember));
		}
		return map;
	}

	@Override
	public DynamicObject[] loadMetricDimMembers(List<Long> systemIds) {
		if (EmptyUtil.isEmpty(systemIds)) {
			return new DynamicObject[0];
		}
		// This path loads full cached objects and returns an empty array for empty input.
		// queryMetricDimMembers below reads only MetricMemberProp.CONVERT_FILEDS columns and has
		// no empty check of its own.
		Map<Object, DynamicObject> memberMap = TmcDataServiceHelper.loadFromCache("fpm_member", getMetricDimFilter(systemIds));
		return memberMap.values().toArray(new DynamicObject[0]);
	}

	@Override
	public DynamicObjectCollection queryMetricDimMembers(List<Long> systemIds) {
		return QueryServiceHelper.query("fpm_member", MetricMemberProp.CONVERT_FILEDS, getMetricDimFilter(systemIds));
	}

	private QFilter[] getMetricDimFilter(List<Long> systemIds) {
		// The metric filter takes the code of every TemplateMetricType except CUSTOM. It also
		// requires preset members of the metric dimension type inside the given systems.
		Set<String> metricCodeSet = Arrays.stream(TemplateMetricType.values()).filter(tm -> tm != TemplateMetricType.CUSTOM).map(TemplateMetricType::getCode).collect(Collectors.toSet());
		QFilter[] filters = new QFilter("metricpresettype", "in", metricCodeSet)
				.and("bodysystem", "in", systemIds)
				.and("preset", "=", Boolean.TRUE)
				.and("dimtype", "=", DimensionType.METRIC.getNumber())
				.toArray();
		return filters;
	}

	@Override
	public DynamicObjectCollection queryMetricDimMembers(Collection<Long> memberIds, Collection<Long> systemIds) {
		QFilter qFilter = null;
		// Member ids take priority, and systemIds are used only when memberIds is empty. The
		// system path keeps only BASE metric members of the metric dimension. With both inputs
		// empty the method returns null, not an empty collection.
		if (!EmptyUtil.isEmpty(memberIds)) {
			qFilter = new QFilter("id", "in", memberIds);
		} else if (!EmptyUtil.isEmpty(systemIds)) {
			qFilter = new QFilter("dimtype", "=", DimensionType.METRIC.getNumber())
					.and("bodysystem", "in", systemIds)
					.and("metrictype", "=", MetricMemberTypeEnum.BASE.getValue());
		} else {
			return null;
		}
		return QueryServiceHelper.query("fpm_member", MetricMemberProp.CONVERT_FILEDS, qFilter.toArray());
	}

	@Override
	public Map<Long, List<DynamicObject>> queryDimMemberByDimesion(List<Long> dimensionIds) {
		if (EmptyUtil.isEmpty(dimensionIds)) {
			return new HashMap<>(0);
		}
		QFilter qFilter = new QFilter("dimension", "in", dimensionIds);
		Map<Object, DynamicObject> memberArrMap = TmcDataServiceHelper.loadFromCache("fpm_member", qFilter.toArray());
		// Members are grouped by dimension id. Requested dimensions without members are then given
		// an empty list, so a later get never returns null for them.
		Map<Long, List<DynamicObject>> map =
				memberArrMap.values().stream().collect(Collectors.groupingBy(item -> item.getLong("dimension.id")));
		dimensionIds.forEach(d -> map.putIfAbsent(d, Collections.emptyList()));
		return map;
	}
}
