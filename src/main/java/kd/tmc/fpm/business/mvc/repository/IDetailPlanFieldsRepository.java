/*
 * Reads detail dimensions for a set of system ids, either as one flat list or grouped under each
 * system id.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * description: 明细维度数据仓库
 *
 */
public interface IDetailPlanFieldsRepository {
    List<Dimension> queryDetailDimenBySystemId(Set<Long> systemIds);
    Map<Long, List<Dimension>> getDetailDimensionGroupBySystemId(Set<Long> systemIds);
}
