package kd.tmc.fpm.common.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.tmc.fpm.common.result.ReferenceResult;

/**
 * Finds the stored records that belong to a body system through their references.
 */
public class ReferenceServiceHelper {

    private static final String BODY_SYSTEM = "fpm_bodysysmanage";

    private ReferenceServiceHelper() {
    }

    /**
     * For each body system, the records that refer to it (a reference field of the record or of
     * its entry rows holds the system) and the base data the system refers to; with follow, also
     * the base data those records refer to, and so on. Body system records themselves are left
     * out.
     *
     * @param bodySysIds the systems
     * @param follow     whether to follow the references of the records found
     * @return one result a system, in the order of the ids, its source id the system's id
     */
    public static List<ReferenceResult> bodySysReference(List<Long> bodySysIds, boolean follow) {
        List<ReferenceResult> results = new ArrayList<>(bodySysIds.size());
        for (Long bodySysId : bodySysIds) {
            DynamicObject system = EntityStore.get(BODY_SYSTEM, bodySysId);
            // Unknown ids are skipped, so the results can be fewer than the ids and can lose
            // alignment with their positions.
            if (system == null) {
                continue;
            }
            Map<String, Map<Object, DynamicObject>> found = new LinkedHashMap<>(16);
            Deque<DynamicObject> toFollow = new ArrayDeque<>(16);
            // Every stored entity is scanned once per system, so the cost grows with all stored
            // rows.
            for (String entity : EntityStore.entities()) {
                // Other systems are excluded even when they refer to this one.
                if (BODY_SYSTEM.equals(entity)) {
                    continue;
                }
                for (DynamicObject row : EntityStore.find(entity, null)) {
                    // add returns true only for a row new to the result, so each record is queued
                    // once.
                    if (references(row).stream().anyMatch(ref -> isSystem(ref, bodySysId)) && add(found, row)) {
                        toFollow.add(row);
                    }
                }
            }
            // The system's own references are added even without follow.
            addReferenced(found, system, toFollow);
            // Each record enters the queue once, so the loop ends once no new record is found.
            while (follow && !toFollow.isEmpty()) {
                addReferenced(found, toFollow.poll(), toFollow);
            }
            Map<String, List<DynamicObject>> referenceObjMap = new LinkedHashMap<>(found.size());
            found.forEach((entity, rows) -> referenceObjMap.put(entity, new ArrayList<>(rows.values())));
            ReferenceResult result = new ReferenceResult();
            result.setSourceId(bodySysId);
            result.setReferenceObjMap(referenceObjMap);
            results.add(result);
        }
        return results;
    }

    /**
     * Adds the stored records the row refers to, queuing the ones new to the result.
     */
    private static void addReferenced(Map<String, Map<Object, DynamicObject>> found, DynamicObject row,
                                      Deque<DynamicObject> toFollow) {
        for (DynamicObject ref : references(row)) {
            String entity = ref.getDataEntityType().getName();
            // References to body systems are dropped, and so are references that have no primary
            // key.
            if (BODY_SYSTEM.equals(entity) || ref.getPkValue() == null) {
                continue;
            }
            DynamicObject stored = EntityStore.get(entity, ref.getPkValue());
            // A reference that has no stored record is left out.
            if (stored != null && add(found, stored)) {
                toFollow.add(stored);
            }
        }
    }

    /**
     * @return whether the row was new to the result
     */
    private static boolean add(Map<String, Map<Object, DynamicObject>> found, DynamicObject row) {
        Map<Object, DynamicObject> rows = found.computeIfAbsent(row.getDataEntityType().getName(), k -> new LinkedHashMap<>(16));
        // Rows are keyed per entity by EntityStore.key of the primary key, so a record reached
        // twice is kept once, in first-found order.
        return rows.putIfAbsent(EntityStore.key(row.getPkValue()), row) == null;
    }

    private static boolean isSystem(DynamicObject ref, Long bodySysId) {
        // The primary key goes through EntityStore.key before it is compared with the Long id.
        return BODY_SYSTEM.equals(ref.getDataEntityType().getName()) && ref.getPkValue() != null
                && EntityStore.key(ref.getPkValue()).equals(bodySysId);
    }

    /**
     * The reference values of the row and of its entry rows (multi-select rows included).
     */
    private static List<DynamicObject> references(DynamicObject row) {
        List<DynamicObject> refs = new ArrayList<>(8);
        for (Object value : row.getValues().values()) {
            if (value instanceof DynamicObject) {
                refs.add((DynamicObject) value);
            } else if (value instanceof DynamicObjectCollection) {
                // Entry rows are searched recursively, so references in nested entries are found
                // too.
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    refs.addAll(references(entryRow));
                }
            }
        }
        return refs;
    }
}
