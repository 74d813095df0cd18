/*
 * Loads the base-data records referenced by a list of dimension member mappings and stores them,
 * one map per entity type, in the inherited baseDataMap field. Both constructors run initDataMap
 * straight away. It first gathers every mapping's main ids, and the assist ids of mappings that
 * report an assist entity, into one id set per entity type. It then makes one cache load per
 * entity type: the full entity when includeAllProp is true, otherwise only id, number and name.
 */
package kd.tmc.fpm.business.provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;

public class DimMappingBaseDataProvider extends FpmBaseDataProvider {

    /**
     * includeAllProp picks between loading the full entity and loading only the id/number/name
     * projection.
     */
    public DimMappingBaseDataProvider(List<DimMemberMapping> memberMappingList,boolean includeAllProp) {
        initDataMap(memberMappingList,includeAllProp);
    }

    /**
     * 默认包含包含全部字段时，实例化
     */
    public DimMappingBaseDataProvider(List<DimMemberMapping> memberMappingList){
        initDataMap(memberMappingList,true);
    }

    /**
     * 根据维度映射加载维度数据
     * @param memberMappingList
     * @param includeAllProp，是否包含全部属性
     */
    private void initDataMap(List<DimMemberMapping> memberMappingList,boolean includeAllProp) {
        //收集各个维度下的数据Ids
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>(16);

        for (DimMemberMapping dimMemberMapping : memberMappingList) {
            String mainEntityType = dimMemberMapping.getMainEntityType();
            String assistEntityType = dimMemberMapping.getAssistEntityType();
            boolean assistEntity = dimMemberMapping.isAssistEntity();
            List<MappingInfo> mappings = dimMemberMapping.getMappings();

            // Ids gathered earlier for the same entity type are added to the new set, so two
            // mappings that share a main entity type give the union of their ids.
            Set<Object> currMainIdList = mappings.stream().map(item -> item.getMainId()).collect(Collectors.toSet());
            if (currMainIdList != null) {
                Set<Object> mainIdSet = baseDataIdMap.get(mainEntityType);
                if (mainIdSet != null) {
                    currMainIdList.addAll(mainIdSet);
                }
                baseDataIdMap.put(mainEntityType, currMainIdList);
            }

            // Assist ids share the map with main ids, so an entity type that is the main type in
            // one mapping and the assist type in another gets a single merged id set.
            if (assistEntity) {
                Set<Object> currAssistIdList = mappings.stream().map(item -> item.getAssistId()).collect(Collectors.toSet());
                if (currAssistIdList != null) {
                    Set<Object> assistIdList = baseDataIdMap.get(assistEntityType);
                    if (assistIdList != null) {
                        currAssistIdList.addAll(assistIdList);
                    }
                    baseDataIdMap.put(assistEntityType, currAssistIdList);
                }
            }
        }

        for (Map.Entry<String, Set<Object>> entry : baseDataIdMap.entrySet()) {
            String entityType = entry.getKey();
            Set<Object> idSet = entry.getValue();

            // An entity type with no ids is skipped and gets no entry in baseDataMap.
            if (EmptyUtil.isEmpty(idSet)) {
                continue;
            }
            // Ids are held as Object and converted to Long through toString, so an id whose text
            // is not a number throws NumberFormatException here.
            List<Long> collect = idSet.stream().map(item -> Long.valueOf(item.toString())).collect(Collectors.toList());
            //if判断：是否包含全部属性，若包含，则按实体类型加载完整数据；else判断：若不包含，则只加载id、number、name属性
            if(includeAllProp){
                // Each entity type occurs once as a key in baseDataIdMap, so each type is loaded
                // and put into baseDataMap only once.
                Map<Object, DynamicObject> dataMap = TmcDataServiceHelper.loadFromCache(collect.toArray(),
                        EntityMetadataCache.getDataEntityType(entityType));
                baseDataMap.put(entityType,dataMap);
            }else {
                Map<Object, DynamicObject> dataMap = TmcDataServiceHelper
                        .loadFromCache(entityType, String.join(",", "id", "number", "name"),
                                new QFilter[]{new QFilter("id","in",collect)});
                baseDataMap.put(entityType,dataMap);
            }
        }
    }
}
