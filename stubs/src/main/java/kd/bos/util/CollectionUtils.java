// Stand-in for the host platform: collection checks.
package kd.bos.util;

import java.util.Collection;

/**
 * Collection checks; null counts as empty.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
