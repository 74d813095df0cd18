package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

public class BillControlTraceIdInfo implements Serializable {
    private Long controlTraceId;

    public Long getControlTraceId() {
        return controlTraceId;
    }
}
