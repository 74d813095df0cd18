// Stand-in for the host platform.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's business-flow tracker: the links from a target bill to the source bills it was
 * pushed from.
 */
public class BFTrackerServiceHelper {

    /** target entity + id -> source entity -> source ids */
    private static final Map<String, Map<String, HashSet<Long>>> LINKS = new ConcurrentHashMap<>();

    public static void addLink(String sourceEntity, Long sourceId, String targetEntity, Long targetId) {
        LINKS.computeIfAbsent(targetEntity + "#" + targetId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(sourceEntity, k -> new HashSet<>()).add(sourceId);
    }

    /**
     * Links live only in memory here; the host stores them persistently.
     */
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetIds) {
        Map<String, HashSet<Long>> sources = new HashMap<>();
        for (Long targetId : targetIds) {
            LINKS.getOrDefault(targetEntity + "#" + targetId, new HashMap<>())
                    .forEach((entity, ids) -> sources.computeIfAbsent(entity, k -> new HashSet<>()).addAll(ids));
        }
        return sources;
    }
}
