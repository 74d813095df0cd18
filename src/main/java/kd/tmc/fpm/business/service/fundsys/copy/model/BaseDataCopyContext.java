package kd.tmc.fpm.business.service.fundsys.copy.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a copy of a funds-plan system has copied so far: for each entity, the old and new ids of
 * its copied records.
 */
public class BaseDataCopyContext {

    /**
     * One list per entity name; setting an entity again drops its earlier list.
     */
    private final Map<String, List<CopyBaseDataInfo>> copyBDInfoMap = new HashMap<>(16);

    /**
     * The records of the entity copied so far; null when none were recorded.
     */
    public List<CopyBaseDataInfo> getCopyBDInfoS(String entityName) {
        return copyBDInfoMap.get(entityName);
    }

    public void setCopyBDInfoS(String entityName, List<CopyBaseDataInfo> copyBDInfoS) {
        // The list is held as given, so later changes the caller makes to it show through here.
        copyBDInfoMap.put(entityName, copyBDInfoS);
    }

    /**
     * One copied record: the old id, the new id and the new record.
     */
    public static class CopyBaseDataInfo {

        private Long oldId;

        private Long newId;

        /**
         * Unset unless a handler sets it. SystemDataCopyHandler reads it from the system record
         * and leaves it unset on the records it adds.
         */
        private Object newObj;

        public Long getOldId() {
            return oldId;
        }

        public void setOldId(Long oldId) {
            this.oldId = oldId;
        }

        public Long getNewId() {
            return newId;
        }

        public void setNewId(Long newId) {
            this.newId = newId;
        }

        public Object getNewObj() {
            return newObj;
        }

        public void setNewObj(Object newObj) {
            this.newObj = newObj;
        }
    }
}
