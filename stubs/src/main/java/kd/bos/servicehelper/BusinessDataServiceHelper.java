// Stand-in for the host platform: loads entity objects from the store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Loads whole entity objects (copies) from the store; the selected properties are all there. The
 * "FromCache" forms read the same store.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return EntityStore.newObject(entityName);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.get(type.getName(), Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    /**
     * The selectProperties argument is ignored in this stub, so each returned object carries every
     * property of the entity, unlike the platform, which fills in only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return EntityStore.find(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    /**
     * @return the objects that pass the filters, ordered and at most top (all when not positive)
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityName, filters, orderBy, top);
        return EntityStore.get(entityName, ids).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return EntityStore.get(entityName, pk);
    }

    /**
     * selectProperties is ignored here too, so the whole object comes back, whereas the platform
     * loads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return EntityStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return EntityStore.get(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /**
     * @return the first object that passes the filters, or null
     */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = EntityStore.find(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return EntityStore.getCached(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return EntityStore.getCached(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = EntityStore.getCached(entityName, pk);
            if (row != null) {
                map.put(row.getPkValue(), row);
            }
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byId(EntityStore.find(entityName, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    private static Map<Object, DynamicObject> byId(List<DynamicObject> rows) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }
}
