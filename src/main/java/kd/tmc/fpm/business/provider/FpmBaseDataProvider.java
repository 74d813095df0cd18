package kd.tmc.fpm.business.provider;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * Base data loaded ahead in bulk, by entity type and key (the id unless a provider says
 * otherwise).
 */
public abstract class FpmBaseDataProvider {

    protected final Map<String, Map<Object, DynamicObject>> baseDataMap = new HashMap<>(16);

    /**
     * The base data of the entity type under the key; null when it was not loaded.
     */
    public DynamicObject getBaseData(String entityType, Object key) {
        Map<Object, DynamicObject> dataMap = baseDataMap.get(entityType);
        if (dataMap == null || key == null) {
            return null;
        }
        DynamicObject data = dataMap.get(key);
        // A key given as a number in another form, e.g. the text "123" or the Integer 123, is
        // retried as 123L, the type the ids are loaded under.
        if (data == null && !(key instanceof Long) && key.toString().matches("-?\\d+")) {
            data = dataMap.get(Long.valueOf(key.toString()));
        }
        return data;
    }

    /**
     * Loads the base data of the entity type with the ids, keyed by id.
     */
    protected static Map<Object, DynamicObject> loadById(String entityType, Object[] ids) {
        return TmcDataServiceHelper.loadFromCache(ids, EntityMetadataCache.getDataEntityType(entityType));
    }
}
