package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * description: 维度成员仓库接口，用于获取维度成员的相关信息
 *
 */
public interface IDimMemberRepository {
    /**
     * 根据期间id获取期间对应的期间维度成员（当期以及历史的预算期间都获取）
     *
     * @param periodIds 期间id
     * @return
     */
    Map<Long, List<DimMember>> getPeriodDimMembers(List<Long> periodIds);

    /**
     * 根据组织id 获取组织维度成员
     * @param orgIds
     * @return
     */
    Map<Long, DimMember> getOrgDimMembers(List<Long> orgIds);
    /**
     * 根据组织id 获取组织维度成员
     * @param orgIds
     * @return
     */
    DynamicObject[] loadMetricDimMembers(List<Long> orgIds);
    /**
     * Query variant of loadMetricDimMembers. It returns query rows in a collection rather than
     * loaded entity objects.
     */
    DynamicObjectCollection queryMetricDimMembers(List<Long> orgIds);

    /**
     * 批量查询fpm_dimmember的记录
     * @param dimensionIds
     * @param Ids
     * @return
     */
    DynamicObjectCollection queryMetricDimMembers(Collection<Long> dimensionIds, Collection<Long> Ids);

    /**
     * 根据维度id获取维度成员
     * @param dimensionIds
     * @return
     */
    Map<Long,List<DynamicObject>> queryDimMemberByDimesion(List<Long> dimensionIds);

}
