/*
 * Carries, as a serializable bean, the base data a system refers to: lists of DynamicObject
 * grouped under a string key, together with a source id.
 */
package kd.tmc.fpm.common.result;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The base data a system refers to, by entity.
 */
public class ReferenceResult implements Serializable {
    /**
     * Keyed by entity; the setter stores the caller's map and the getter returns that same map, so
     * both sides share it and changes show through.
     */
    private Map<String, List<DynamicObject>> referenceObjMap;
    private Long sourceId;

    public Map<String, List<DynamicObject>> getReferenceObjMap() {
        return referenceObjMap;
    }

    public void setReferenceObjMap(Map<String, List<DynamicObject>> referenceObjMap) {
        this.referenceObjMap = referenceObjMap;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }
}
