package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

/**
 * A bill in the upstream chain of a bill, with its distance from the bill.
 */
public class ControlBOTPInfo implements Serializable {
    /**
     * Level and the other fields stay at their defaults, 0 and null, until set.
     */
    private String entityType;
    private Long id;
    private int level;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
