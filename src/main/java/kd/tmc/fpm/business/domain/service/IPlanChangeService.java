/*
 * Handles plan change reports. transfer takes a report, change report, system and new header.
 * beforeSave takes a change record with the main reports. changeDataBuildByRD builds change data
 * from a report.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;

public interface IPlanChangeService {

    void transfer(Report report, PlanChangeReport planChangeReport, FundPlanSystem system, PlanChangeHeader newHeader);

    void beforeSave(PlanChangeRecord planChangeRecord, FundPlanSystem system, List<Report> mainReport);

    void changeDataBuildByRD(PlanChangeReport report, Report iterator);

}
