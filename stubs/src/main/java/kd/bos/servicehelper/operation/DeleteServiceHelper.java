// Stand-in for the host platform: deletes entity objects from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Removes rows from the store.
 *
 * @return the count of rows removed
 */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : EntityStore.find(entityName, filters)) {
            if (EntityStore.delete(entityName, row.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            EntityStore.delete(type.getName(), pk);
        }
    }
}
