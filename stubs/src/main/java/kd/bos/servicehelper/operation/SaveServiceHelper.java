// Stand-in for the host platform: saves entity objects into the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

/**
 * Saves objects into the store; an object without an id gets a new one.
 */
public class SaveServiceHelper {

    /**
     * @return the objects saved, their ids set
     */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            EntityStore.save(object);
        }
        return objects;
    }

    public static DynamicObject[] save(DynamicObject[] objects, OperateOption option) {
        return save(objects);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[]{object});
    }
}
