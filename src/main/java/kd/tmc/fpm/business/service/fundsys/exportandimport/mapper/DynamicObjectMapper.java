/*
 * Groups DynamicObjects by a string key so they can be looked up by that key. init loads objects
 * once, either from a supplier or by querying an entity with filters. doInit places each object in
 * a MapperObjectHolder list under mapperKey.getKey and sorts every list ascending by sortKey.
 * getMapperObjectHolder returns the first holder of a list, so the sort key decides which object
 * wins when keys repeat. setSupplier must be called before init to have any effect.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.mapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DynamicObjectMapper {

    private final MapperKey mapperKey;

    /**
     * With the default key, false sorts before true, so when two objects share a key, a disabled
     * one comes first and is returned by getMapperObjectHolder.
     */
    private final SortKey<? extends Comparable<?>> sortKey;

    private final Map<String, List<MapperObjectHolder>> mapperObjectHolderMap;

    /**
     * Set before loading starts, so later init calls return immediately, even with a different
     * entity or filters, and a failed load is not retried.
     */
    private boolean initFlag;

    private Supplier<List<DynamicObject>> supplier;

    public DynamicObjectMapper(MapperKey mapperKey) {
        this(mapperKey, SortKey.DEFAULT_SORT_KEY);
    }

    public DynamicObjectMapper(MapperKey mapperKey, SortKey<? extends Comparable<?>> sortKey) {
        this.mapperKey = mapperKey;
        this.sortKey = sortKey;
        this.mapperObjectHolderMap = new HashMap<>(16);
    }

    public void setSupplier(Supplier<List<DynamicObject>> supplier) {
        this.supplier = supplier;
    }

    public void init(String entityName, QFilter... qFilters) {
        if (initFlag) {
            return;
        }
        initFlag = true;
        // A supplier takes precedence; entityName and qFilters are then ignored.
        if (Objects.nonNull(supplier)) {
            doInit(supplier.get());
            return;
        }
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityName, qFilters, null, -1);
        if (EmptyUtil.isEmpty(primaryKeys)) {
            return;
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(primaryKeys.toArray(),
                EntityMetadataCache.getDataEntityType(entityName));
        doInit(Arrays.asList(load));
    }

    private void doInit(List<DynamicObject> dynamicObjectList) {
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjectList) {
            // Objects with equal keys share one list; for example, two objects whose key is "100"
            // both land under "100".
            List<MapperObjectHolder> mapperObjectHolderList = mapperObjectHolderMap.computeIfAbsent(this.mapperKey.getKey(dynamicObject), k -> new ArrayList<>(16));
            mapperObjectHolderList.add(new MapperObjectHolder(dynamicObject, this.mapperKey));
        }
        mapperObjectHolderMap.forEach((k, v) -> v.sort(Comparator.comparing(dy -> this.sortKey.getKey(dy.dynamicObject))));
    }

    /**
     * Returns null for an unknown key or an empty list.
     */
    public MapperObjectHolder getMapperObjectHolder(String key) {
        List<MapperObjectHolder> mapperObjectHolders = mapperObjectHolderMap.get(key);
        if (EmptyUtil.isEmpty(mapperObjectHolders)) {
            return null;
        }
        return mapperObjectHolders.get(0);
    }

    /**
     * Lists are concatenated in HashMap iteration order, which is not the load order; within each
     * list, the sorted order is kept.
     */
    public List<DynamicObject> getDynamicObjectList() {
        return mapperObjectHolderMap.values().stream()
                .flatMap(Collection::stream)
                .map(MapperObjectHolder::getDynamicObject)
                .collect(Collectors.toList());
    }


    /**
     * Caches the ID, enable flag and key when built from an object; later changes to the object
     * are not reflected in these fields.
     */
    public static class MapperObjectHolder {
        private Long id;
        private boolean enable;
        private DynamicObject dynamicObject;
        private String mapperKey;

        public MapperObjectHolder(DynamicObject dynamicObject, MapperKey mapperKey) {
            this.dynamicObject = dynamicObject;
            this.id = dynamicObject.getLong("id");
            this.enable = dynamicObject.getBoolean("enable");
            this.mapperKey = mapperKey.getKey(dynamicObject);
        }

        public MapperObjectHolder(Long id, boolean enable, DynamicObject dynamicObject, String mapperKey) {
            this.id = id;
            this.enable = enable;
            this.dynamicObject = dynamicObject;
            this.mapperKey = mapperKey;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public boolean isEnable() {
            return enable;
        }

        public void setEnable(boolean enable) {
            this.enable = enable;
        }

        public DynamicObject getDynamicObject() {
            return dynamicObject;
        }

        public void setDynamicObject(DynamicObject dynamicObject) {
            this.dynamicObject = dynamicObject;
        }

        public String getMapperKey() {
            return mapperKey;
        }

        public void setMapperKey(String mapperKey) {
            this.mapperKey = mapperKey;
        }
    }
}
