package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;

public class ReportUpdateDTO implements Serializable {
    private ReportPlanChangeStatus changeStatus;

    public ReportPlanChangeStatus getChangeStatus() {
        return changeStatus;
    }
}
