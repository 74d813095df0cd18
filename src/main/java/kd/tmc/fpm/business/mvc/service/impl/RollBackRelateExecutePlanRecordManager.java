package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Map;

import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * Related execute records on rollback: when a held record is rolled back, the held records linked
 * to it fail with it instead of succeeding.
 */
public class RollBackRelateExecutePlanRecordManager extends RelateExecutePlanRecordManager {

    public RollBackRelateExecutePlanRecordManager(ControlUpdateInfo controlUpdateInfo, ControlAmountCache controlAmountCache,
                                                  Map<Long, PlanExecuteRecord> planExecuteRecordMap, Map<Long, ReportData> reportDataMap) {
        super(controlUpdateInfo, controlAmountCache, planExecuteRecordMap, reportDataMap);
    }

    @Override
    protected void updatePlanExecuteStatus(PlanExecuteRecord relateRecord) {
        // A linked held record fails together with the rolled-back record, and is stamped with the
        // rollback time.
        relateRecord.setExecuteStatus(PlanExecuteStatus.FAILURE);
        relateRecord.setExecuteDate(DateUtils.getCurrentDate());
    }
}
