// Replacement of the maker's framework.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Mutual exclusion of data ids per entity (or app) and operation key, within this process: a
 * request succeeds when no one holds the same id, entity and key, and holds it until released.
 */
public class MutexServiceHelper {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static boolean request(String id, String entity, String operateKey) {
        return HELD.add(lockKey(id, entity, operateKey));
    }

    public static void release(String id, String entity, String operateKey) {
        HELD.remove(lockKey(id, entity, operateKey));
    }

    /**
     * @return for each id, whether its lock was granted
     */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entity, String operateKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, request(id, entity, operateKey));
        }
        return result;
    }

    /**
     * A request within a group of locks: the group is part of the lock's key.
     */
    public static Map<String, Boolean> batchRequest(List<String> ids, String group, String entity, String operateKey) {
        return batchRequest(ids, entity, group + "/" + operateKey);
    }

    /**
     * @return for each id, whether this process held its lock and has now released it
     */
    public static Map<String, Boolean> batchRelease(List<String> ids, String entity, String operateKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, HELD.remove(lockKey(id, entity, operateKey)));
        }
        return result;
    }

    public static Map<String, Boolean> batchRelease(List<String> ids, String group, String entity, String operateKey) {
        return batchRelease(ids, entity, group + "/" + operateKey);
    }

    private static String lockKey(String id, String entity, String operateKey) {
        return entity + "/" + operateKey + "/" + id;
    }
}
