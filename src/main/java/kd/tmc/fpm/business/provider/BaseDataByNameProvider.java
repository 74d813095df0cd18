package kd.tmc.fpm.business.provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * Base data looked up by name: for each entity type, the records with the names given, keyed by
 * name.
 */
public class BaseDataByNameProvider extends FpmBaseDataProvider {

    public BaseDataByNameProvider(Map<String, List<String>> entityAndNameListMap) {
        for (Map.Entry<String, List<String>> entry : entityAndNameListMap.entrySet()) {
            Map<Object, DynamicObject> byId = TmcDataServiceHelper.loadFromCache(entry.getKey(), "id,number,name",
                    new QFilter[]{new QFilter("name", "in", entry.getValue())});
            Map<Object, DynamicObject> byName = new HashMap<>(byId.size());
            // Names need not be unique. Of records sharing a name only one is kept, so a lookup by
            // that name finds just that one.
            byId.values().forEach(data -> byName.putIfAbsent(data.getString("name"), data));
            baseDataMap.put(entry.getKey(), byName);
        }
    }

    /**
     * The base data of the entity type with the name; null when there is none.
     */
    @Override
    public DynamicObject getBaseData(String entityType, Object name) {
        Map<Object, DynamicObject> dataMap = baseDataMap.get(entityType);
        // Keys here are names, so the lookup is by name text without the base class's fallback to
        // a numeric id.
        return dataMap == null || name == null ? null : dataMap.get(name.toString());
    }
}
