/*
 * Records one plan execute record that an inspection judged wrong, copying the record's id and
 * record number and adding the error type. The fields are filled by getInstance and have no
 * setters. Equality uses only the id and the error type.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.InspectErrorType;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;

/**
 * An execute record an inspection found wrong, and the kind of error.
 */
public class PlanRecordInfo implements Serializable {
    private Long id;
    private String recordNumber;
    private InspectErrorType errorType;

    /**
     * An execute record found wrong by an inspection, with the kind of error.
     */
    public static PlanRecordInfo getInstance(PlanExecuteRecord planExecuteRecord, InspectErrorType errorType) {
        // The id and number are copied when the info is made, so later changes to the execute
        // record do not reach it.
        PlanRecordInfo info = new PlanRecordInfo();
        info.id = planExecuteRecord.getId();
        info.recordNumber = planExecuteRecord.getRecordNumber();
        info.errorType = errorType;
        return info;
    }

    public Long getId() {
        return id;
    }

    public String getRecordNumber() {
        return recordNumber;
    }

    public InspectErrorType getErrorType() {
        return errorType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlanRecordInfo)) {
            return false;
        }
        PlanRecordInfo that = (PlanRecordInfo) o;
        // The record number is ignored here, so one record with two error types gives two distinct
        // infos.
        return Objects.equals(id, that.id) && errorType == that.errorType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, errorType);
    }
}
