package kd.tmc.fpm.common.result;

import java.io.Serializable;

public class ReferenceResult implements Serializable {
    private Object referenceObjMap;
    private Long sourceId;

    public Object getReferenceObjMap() {
        return referenceObjMap;
    }

    public void setReferenceObjMap(Object referenceObjMap) {
        this.referenceObjMap = referenceObjMap;
    }

    public Long getSourceId() {
        return sourceId;
    }
}
