// Stand-in for the host platform.
package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * The synchronization queue of the bills of one entity: the latest entry of each bill.
 */
public class SyncDataManager {

    private static final Map<String, Map<Long, SyncData>> QUEUES = new ConcurrentHashMap<>();

    private final String entityType;

    public SyncDataManager(String entityType) {
        this.entityType = entityType;
    }

    private static Map<Long, SyncData> queue(String entityType) {
        return QUEUES.computeIfAbsent(entityType, k -> new LinkedHashMap<>());
    }

    /**
     * Puts an entry in the queue of the entity, in place of the bill's earlier one.
     */
    public static synchronized void put(String entityType, SyncData data) {
        queue(entityType).put(data.getId(), data);
    }

    /**
     * @return the entry of the bill at that version, or null when the bill changed since
     */
    static synchronized SyncData get(String entityType, Long id, int version) {
        SyncData data = queue(entityType).get(id);
        return data != null && data.getVersion() == version ? data : null;
    }

    /**
     * @return the entries that wait to be discarded
     */
    public synchronized List<SyncData> getDiscardIdList() {
        return queue(entityType).values().stream()
                .filter(d -> "DISCARD".equals(d.getOperateType()) && d.getStatus() == 0)
                .collect(Collectors.toList());
    }

    /**
     * @return the entries of those of the bills that are in the queue
     */
    public synchronized List<SyncData> getSyncInfo(Collection<Long> ids) {
        Map<Long, SyncData> queue = queue(entityType);
        List<SyncData> found = new ArrayList<>();
        for (Long id : ids) {
            SyncData data = queue.get(id);
            if (data != null) {
                found.add(data);
            }
        }
        return found;
    }
}
