/*
 * Thin static wrappers over the platform's data services for loading, counting and creating entity
 * objects, several of them reading through the platform cache.
 */
package kd.tmc.fpm.business.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class FpmDataServiceHelper {


    /**
     * Loads one body system record by id from the cache of entity fpm_bodysysmanage.
     */
    public static DynamicObject getBodySystemByCache(Long systemId) {
        return BusinessDataServiceHelper.loadSingleFromCache(systemId, "fpm_bodysysmanage");
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        // Only primary keys are queried first; the first key returned is loaded in full, and null
        // comes back when no record matches.
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1);
        return idList.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(idList.get(0), entityName);
    }

    public static int count(String entityName, QFilter[] filters) {
        ORM orm = ORM.create();
        // The entity name is passed as both the first and second argument of ORM.count.
        return orm.count(entityName, entityName, filters);
    }

    public static DynamicObject newDynamicObject(String entityName, Object id) {
        // Only the id is set on the new object; other fields keep whatever newDynamicObject gives
        // them.
        DynamicObject dymObj = TmcDataServiceHelper.newDynamicObject(entityName);
        dymObj.set("id", id);
        return dymObj;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
                                                           QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties,
                                                    QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, selectProperties, filters);
    }
}
