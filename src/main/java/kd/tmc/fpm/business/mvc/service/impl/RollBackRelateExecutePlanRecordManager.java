package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Map;

import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 回滚时的关联执行记录管理器：挂起的执行记录回滚时，其关联的挂起记录随之失败，而不是执行成功
 */
public class RollBackRelateExecutePlanRecordManager extends RelateExecutePlanRecordManager {

    public RollBackRelateExecutePlanRecordManager(ControlUpdateInfo controlUpdateInfo, ControlAmountCache controlAmountCache,
                                                  Map<Long, PlanExecuteRecord> planExecuteRecordMap, Map<Long, ReportData> reportDataMap) {
        super(controlUpdateInfo, controlAmountCache, planExecuteRecordMap, reportDataMap);
    }

    @Override
    protected void updatePlanExecuteStatus(PlanExecuteRecord relateRecord) {
        relateRecord.setExecuteStatus(PlanExecuteStatus.FAILURE);
        relateRecord.setExecuteDate(DateUtils.getCurrentDate());
    }
}
