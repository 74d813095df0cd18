package kd.tmc.fpm.business.mvc.service.impl;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;

/**
 * Gives the control trace id of each bill of a control request.
 */
public class ControlTraceManager {

    private final ControlTraceIdInfo controlTraceIdInfo;

    /**
     * Entity type of the bills of the request
     */
    private final String entityType;

    public ControlTraceManager(ControlTraceIdInfo controlTraceIdInfo, String entityType) {
        this.controlTraceIdInfo = controlTraceIdInfo;
        this.entityType = entityType;
    }

    /**
     * The lookup key is the bill id with the entity type of the request; every bill of one manager
     * shares that entity type.
     */
    public Long getControlTraceId(Long bizBillId) {
        BillBizInfo billBizInfo = new BillBizInfo();
        billBizInfo.setBillId(bizBillId);
        billBizInfo.setEntityType(entityType);
        return controlTraceIdInfo.getControlTraceId(billBizInfo);
    }
}
