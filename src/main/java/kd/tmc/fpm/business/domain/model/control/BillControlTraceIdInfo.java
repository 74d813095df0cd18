/*
 * Immutable link from one bill, named by its id and entity type, to the control trace it was
 * recorded under; every field is set once in the constructor and only read afterwards.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

/**
 * The control trace a bill belongs to.
 */
public class BillControlTraceIdInfo implements Serializable {
    private final Long id;
    private final Long billId;
    private final String entityType;
    private final Long controlTraceId;

    public BillControlTraceIdInfo(Long id, Long billId, String entityType, Long controlTraceId) {
        this.id = id;
        this.billId = billId;
        this.entityType = entityType;
        this.controlTraceId = controlTraceId;
    }

    public Long getId() {
        return id;
    }

    public Long getBillId() {
        return billId;
    }

    public String getEntityType() {
        return entityType;
    }

    public Long getControlTraceId() {
        return controlTraceId;
    }
}
