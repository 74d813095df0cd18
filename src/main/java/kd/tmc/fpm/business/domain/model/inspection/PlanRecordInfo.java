package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;

public class PlanRecordInfo implements Serializable {
    private Object errorType;
    private Long id;
    private String recordNumber;

    public Object getErrorType() {
        return errorType;
    }

    public Long getId() {
        return id;
    }

    public String getRecordNumber() {
        return recordNumber;
    }
}
