/*
 * Caches dimensions and dimension members for the balance query generators, so repeated lookups do
 * not rescan a FundPlanSystem. Dimensions are cached under a key set of system id plus either
 * dimension type or dimension id. Members are cached by member id alone, and loading happens one
 * whole dimension at a time. A lookup that finds nothing in the system, or nothing in the
 * dimension, throws KDBizException rather than returning null.
 */
package kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.utils.ListHelper;

public class DimensionInfoCacheManager {

    /**
     * Holds dimensions keyed by an unordered key set: {systemId, dimensionType} from one
     * getDimension overload and {systemId, dimensionId} from the other.
     */
    private BitMap<Object, Dimension> dimensionBitMap = new BitMap<>(16);

    /**
     * Member cache keyed only by member id, shared across all dimensions and systems this manager
     * has loaded.
     */
    private Map<Long, DimMember> dimMemberMap = new HashMap<>(64);

    /**
     * 根据维度类型获取Dimension
     */
    public Dimension getDimension(FundPlanSystem system, DimensionType dimensionType) {
        // Custom dimensions are rejected because the type alone does not identify which custom
        // dimension is meant.
        if (dimensionType.isCustomDim()) {
            // 自定义维度的角色是不确定的，需要根据情况获取对应的维度，这里直接传dimensionType，取得的是什么就不好说了
            throw new KDBizException("custom dimension should not call this method.");
        }
        Set<Object> keys = ListHelper.asSet(system.getId(), dimensionType);
        Dimension dimension = dimensionBitMap.findOne(keys);
        if (dimension != null) {
            return dimension;
        }
        // On a cache miss the system's main dimension of that type is fetched and cached, so later
        // calls for the same system and type return the cached instance.
        dimension = system.getMainDimensionByDimType(dimensionType);
        if (dimension == null) {
            // 注意这里提示dimensionType，正常的dimensionType是没有不存在的情况
            throw new KDBizException("system:" + system.getName() + " dimensionType:" + dimensionType.getNumber() + "is not exists.");
        }
        dimensionBitMap.addValue(keys, dimension);
        return dimension;
    }

    /**
     * 根据成员id获取成员数据
     */
    public DimMember getDimMember(Dimension dimension, Long memberId) {
        // On a miss, every member of the given dimension is loaded at once. putIfAbsent keeps the
        // instance already cached for an id. If the id is still absent after loading, an exception
        // is thrown.
        DimMember dimMember = dimMemberMap.get(memberId);
        if (Objects.nonNull(dimMember)) {
            return dimMember;
        }
        //缓存中不存在，加入缓存
        List<DimMember> allDimMemberList = dimension.getAllDimMemberList();
        for (DimMember member : allDimMemberList) {
            dimMemberMap.putIfAbsent(member.getId(), member);
        }
        dimMember = dimMemberMap.get(memberId);
        if (Objects.isNull(dimMember)) {
            throw new KDBizException("system:" + dimension.getSystemId()
                    + ",dimension" + dimension.getName()
                    + " memberId:" + memberId + "is not exists");
        }
        return dimMember;
    }


    /**
     * 根据维度id获取Dimension
     */
    public Dimension getDimension(FundPlanSystem system, Long dimensionId) {
        // Same caching as the type-based overload, but keyed by dimension id and resolved through
        // getMainDimensionByDimensionId; custom dimensions are not rejected here.
        Set<Object> keys = ListHelper.asSet(system.getId(), dimensionId);
        Dimension dimension = dimensionBitMap.findOne(keys);
        if (dimension != null) {
            return dimension;
        }
        dimension = system.getMainDimensionByDimensionId(dimensionId);
        if (dimension == null) {
            throw new KDBizException("system:" + system.getName() + " dimensionId:" + dimensionId + "is not exists.");
        }
        dimensionBitMap.addValue(keys, dimension);
        return dimension;
    }
}
