// Stand-in for the host platform: user services.
package kd.bos.servicehelper.user;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.EntityStore;

/**
 * User services over the bos_user rows.
 */
public class UserServiceHelper {

    /**
     * @return the user's plain values by property (a reference gives its id), or null when no such user
     */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = EntityStore.get("bos_user", userId);
        if (user == null) {
            return null;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : user.getValues().entrySet()) {
            Object value = e.getValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof ILocaleString) {
                value = ((ILocaleString) value).getLocaleValue();
            }
            info.put(e.getKey(), value);
        }
        return info;
    }
}
