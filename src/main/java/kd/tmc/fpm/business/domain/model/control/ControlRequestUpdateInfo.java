package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

public class ControlRequestUpdateInfo implements Serializable {
    private Long requestId;
    private Long id;

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
