// Replacement of the maker's framework: data access over the host's services.
package kd.tmc.fbp.common.helper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.orm.EntityStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Loads, saves and checks entity objects through the host's data services.
 */
public class TmcDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadSingle(pk, type);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return BusinessDataServiceHelper.loadFromCache(pks, entityName);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadFromCache(pks, type);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, filters);
    }

    /**
     * @return the objects of these ids by their (long) id
     */
    public static Map<Long, DynamicObject> loadDataAndMapById(String entityName, Collection<?> ids) {
        Map<Long, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : EntityStore.get(entityName, ids)) {
            map.put(row.getLong("id"), row);
        }
        return map;
    }

    public static boolean exists(Object pk, String entityName) {
        return QueryServiceHelper.exists(entityName, pk);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public static int count(String entityName, QFilter[] filters) {
        return ORM.create().count(entityName, entityName, filters);
    }

    public static DynamicObject[] save(DynamicObject[] objects) {
        return SaveServiceHelper.save(objects);
    }

    /**
     * @return a deep copy of the object with new ids on it and its entry rows, not yet saved
     */
    public static DynamicObject clone(DynamicObject object) {
        DynamicObject copy = object.copy();
        newIds(copy);
        copy.getDataEntityState().setFromDatabase(false);
        return copy;
    }

    private static void newIds(DynamicObject object) {
        object.set("id", DB.genLongId(object.getDataEntityType().getName()));
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    newIds(row);
                }
            }
        }
    }

    /**
     * Drops the cached reads of the entity.
     */
    public static void removeCache(DynamicObjectType type) {
        EntityStore.removeCache(type.getName());
    }

    /**
     * @return the rows of a multi-base-data property holding the given objects, each row with
     * fbasedataid (the object) and fbasedataid_id (its id)
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject object, String propName, DynamicObject[] values) {
        return generateMultiPropValue(object, object.getDynamicObjectType(), propName, values);
    }

    public static DynamicObjectCollection generateMultiPropValue(DynamicObject object, DynamicObjectType type,
                                                                 String propName, DynamicObject[] values) {
        DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(propName), object);
        for (DynamicObject value : values) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", value);
            row.set("fbasedataid_id", value.getPkValue());
        }
        return rows;
    }
}
