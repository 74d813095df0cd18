/*
 * Refers by id to an execute record waiting to be consumed, with an id of its own, as a plain
 * serializable bean.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

/**
 * An execute record waiting to be consumed.
 */
public class WaitConsumeInfo implements Serializable {
    private Long id;
    private Long waitConsumeRecordId;

    /**
     * The no-argument form leaves both ids null, to be filled by the setters.
     */
    public WaitConsumeInfo() {
    }

    public WaitConsumeInfo(Long waitConsumeRecordId) {
        this.waitConsumeRecordId = waitConsumeRecordId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getWaitConsumeRecordId() {
        return waitConsumeRecordId;
    }

    public void setWaitConsumeRecordId(Long waitConsumeRecordId) {
        this.waitConsumeRecordId = waitConsumeRecordId;
    }
}
