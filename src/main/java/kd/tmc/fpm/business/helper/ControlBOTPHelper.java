/*
 * Walks the conversion links of a business bill upward, breadth first. Each round asks the
 * platform's tracker for the source bills of every bill found in the round before, and the walk
 * ends when a round finds none. A visited set keyed by entity type and id lists each bill once and
 * stops link cycles from looping.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;

/**
 * The upstream bills of a business bill along its conversion links.
 */
public class ControlBOTPHelper {

    private ControlBOTPHelper() {
    }

    /**
     * Every bill upstream of the bill, level 1 being its direct sources, level 2 theirs, and so on.
     */
    public static List<ControlBOTPInfo> findUpBill(String entityType, Long billId) {
        List<ControlBOTPInfo> result = new ArrayList<>(8);
        Set<String> visited = new HashSet<>(8);
        // The starting bill is marked visited so that a link back to it cannot add it; it sits at
        // level 0 and is never in the result.
        visited.add(entityType + "_" + billId);
        List<ControlBOTPInfo> current = Collections.singletonList(newInfo(entityType, billId, 0));
        while (!current.isEmpty()) {
            List<ControlBOTPInfo> next = new ArrayList<>(8);
            for (ControlBOTPInfo bill : current) {
                Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(bill.getEntityType(),
                        new Long[]{bill.getId()});
                for (Map.Entry<String, HashSet<Long>> entry : sourceBills.entrySet()) {
                    for (Long sourceId : entry.getValue()) {
                        if (visited.add(entry.getKey() + "_" + sourceId)) {
                            // One level above the bill it was found from, e.g. a source of a
                            // level-1 bill gets level 2.
                            next.add(newInfo(entry.getKey(), sourceId, bill.getLevel() + 1));
                        }
                    }
                }
            }
            result.addAll(next);
            current = next;
        }
        return result;
    }

    private static ControlBOTPInfo newInfo(String entityType, Long id, int level) {
        ControlBOTPInfo info = new ControlBOTPInfo();
        info.setEntityType(entityType);
        info.setId(id);
        info.setLevel(level);
        return info;
    }
}
