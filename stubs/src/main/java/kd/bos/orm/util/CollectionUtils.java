// Stand-in for the host platform: collection checks of the data layer.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/**
 * Collection checks; null counts as empty.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
