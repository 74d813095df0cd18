/*
 * Immutable, serializable pair of a report id and the plan change status to set for it. Both
 * values are fixed by the constructor and may be null.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;

/**
 * A change of a report's plan change status.
 */
public class ReportUpdateDTO implements Serializable {
    private final Long id;
    private final ReportPlanChangeStatus changeStatus;

    public ReportUpdateDTO(Long id, ReportPlanChangeStatus changeStatus) {
        this.id = id;
        this.changeStatus = changeStatus;
    }

    public Long getId() {
        return id;
    }

    public ReportPlanChangeStatus getChangeStatus() {
        return changeStatus;
    }
}
