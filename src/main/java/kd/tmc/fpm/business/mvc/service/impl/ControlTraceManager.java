package kd.tmc.fpm.business.mvc.service.impl;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;

/**
 * 控制链路管理器：给出本次控制请求中业务单据所在控制链路的ID
 */
public class ControlTraceManager {

    private final ControlTraceIdInfo controlTraceIdInfo;

    /**
     * 本次控制请求的单据类型
     */
    private final String entityType;

    public ControlTraceManager(ControlTraceIdInfo controlTraceIdInfo, String entityType) {
        this.controlTraceIdInfo = controlTraceIdInfo;
        this.entityType = entityType;
    }

    public Long getControlTraceId(Long bizBillId) {
        BillBizInfo billBizInfo = new BillBizInfo();
        billBizInfo.setBillId(bizBillId);
        billBizInfo.setEntityType(entityType);
        return controlTraceIdInfo.getControlTraceId(billBizInfo);
    }
}
