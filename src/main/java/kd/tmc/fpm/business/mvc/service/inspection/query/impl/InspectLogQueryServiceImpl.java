/*
 * Builds one filter on system, inspection scope, the EXCEPTION result and an inclusive
 * execution-date window. It loads the matching log objects with a fixed field list, then converts
 * each one. Only rows that convert to amount-consistency logs are returned.
 */
package kd.tmc.fpm.business.mvc.service.inspection.query.impl;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.service.dto.InspectLogQueryParamDTO;
import kd.tmc.fpm.business.mvc.service.inspection.query.InspectLogQueryService;

/**
 * Loads fpm_inspection_log rows of one system and scope executed in the given window with an
 * EXCEPTION result.
 */
public class InspectLogQueryServiceImpl implements InspectLogQueryService {

    @Override
    public List<AmtConsistencyLog> queryErrorLogsByParam(InspectLogQueryParamDTO param) {
        // Both execution-date bounds are inclusive.
        QFilter qFilter = new QFilter("bodysys", "=", param.getSystemId())
                .and("inspectionscope", "=", param.getInspectLogScope())
                .and("execresult", "=", InspectionExecResult.EXCEPTION.getNumber())
                .and("execdate", ">=", param.getExecuteTimeStart())
                .and("execdate", "<=", param.getExecuteTimeEnd());
        // The field list includes the consistency-error entry, so the converter can fill the
        // per-entry error details.
        DynamicObject[] logs = BusinessDataServiceHelper.load("fpm_inspection_log", String.join(",",
                "id", "bodysys", "inspectiontype", "inspectionscope", "execdate", "finishdate", "execstatus", "execresult",
                "repairresult", "inspection_config", "startdate", "enddate", "entry_consistency_error"), new QFilter[]{qFilter});
        // Each row is converted as a BaseLog; rows that become another log subtype are dropped
        // without error, so the result can be smaller than the number of rows loaded.
        return Arrays.stream(logs)
                .map(log -> ConverterUtils.convert(BaseLog.class, log))
                .filter(AmtConsistencyLog.class::isInstance)
                .map(AmtConsistencyLog.class::cast)
                .collect(Collectors.toList());
    }
}
