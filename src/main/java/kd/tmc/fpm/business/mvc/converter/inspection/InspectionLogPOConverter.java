/*
 * Turns an inspection log row into a log model whose subtype depends on the inspection scope.
 * Report inspection yields an AmtConsistencyLog filled with its consistency error entries, and
 * bill inspection yields a BillInspectionLog without details. Any other scope yields a
 * BillNotExistLog. fillBaseLog then sets the shared header fields, and it is protected so that
 * BillInspectionLogPOConverter can reuse it on its own BillInspectionLog.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionExecStatus;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtExceptionInfo;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.domain.model.inspection.log.BillInspectionLog;
import kd.tmc.fpm.business.domain.model.inspection.log.BillNotExistLog;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

/**
 * Builds a log from an fpm_inspection_log row; the inspection scope picks the log type, and an
 * amount consistency log also gets its exception entries.
 */
public class InspectionLogPOConverter implements Converter<BaseLog> {

    @Override
    public BaseLog convert(DynamicObject dynamicObject) {
        InspectionScope scope = ITypeEnum.getByNumber(dynamicObject.getString("inspectionscope"), InspectionScope.class);
        BaseLog log;
        // Enum constants are singletons, so comparing with == is enough. A scope matching neither
        // constant, null included, falls through to BillNotExistLog.
        if (scope == InspectionScope.REPORT_INSPECTION) {
            AmtConsistencyLog amtConsistencyLog = new AmtConsistencyLog();
            amtConsistencyLog.setAmtExceptionInfoList(convertAmtExceptionInfo(dynamicObject.getDynamicObjectCollection("entry_consistency_error")));
            log = amtConsistencyLog;
        } else if (scope == InspectionScope.BILL_INSPECTION) {
            log = new BillInspectionLog();
        } else {
            log = new BillNotExistLog();
        }
        // The header is filled after the subtype is chosen, so every branch gets the same header
        // fields.
        fillBaseLog(log, dynamicObject);
        return log;
    }

    /**
     * 填充日志表头字段
     */
    protected void fillBaseLog(BaseLog log, DynamicObject dynamicObject) {
        log.setId(dynamicObject.getLong("id"));
        DynamicObject system = dynamicObject.getDynamicObject("bodysys");
        // An unset reference gives a null id here rather than 0L; the inspection config id below
        // follows the same rule.
        log.setSystemId(system == null ? null : (Long) system.getPkValue());
        log.setInspectionScope(ITypeEnum.getByNumber(dynamicObject.getString("inspectionscope"), InspectionScope.class));
        log.setInspectionStartDate(dynamicObject.getDate("startdate"));
        log.setInspectionEndDate(dynamicObject.getDate("enddate"));
        log.setExecDate(dynamicObject.getDate("execdate"));
        log.setFinishDate(dynamicObject.getDate("finishdate"));
        log.setExecStatus(ITypeEnum.getByNumber(dynamicObject.getString("execstatus"), InspectionExecStatus.class));
        log.setExecResult(ITypeEnum.getByNumber(dynamicObject.getString("execresult"), InspectionExecResult.class));
        log.setInspectionRepairResult(ITypeEnum.getByNumber(dynamicObject.getString("repairresult"), InspectionRepairResult.class));
        DynamicObject config = dynamicObject.getDynamicObject("inspection_config");
        log.setInspectionConfigId(config == null ? null : (Long) config.getPkValue());
    }

    private List<AmtExceptionInfo> convertAmtExceptionInfo(DynamicObjectCollection entries) {
        // Only null is checked, because an empty collection streams to an empty list anyway. Both
        // paths return a mutable ArrayList.
        if (entries == null) {
            return new ArrayList<>(0);
        }
        return entries.stream().map(entry -> {
            AmtExceptionInfo amtExceptionInfo = new AmtExceptionInfo();
            amtExceptionInfo.setReportId(entry.getLong("e_cons_reportid"));
            amtExceptionInfo.setOrgId(getId(entry, "e_cons_org"));
            amtExceptionInfo.setPeriodId(getId(entry, "e_cons_period"));
            amtExceptionInfo.setDimensionCombo(entry.getString("e_cons_errordim"));
            amtExceptionInfo.setRepairResult(ITypeEnum.getByNumber(entry.getString("e_cons_repairresult"), InspectionRepairResult.class));
            amtExceptionInfo.setErrorInfo(entry.getString("e_cons_errorinfo"));
            amtExceptionInfo.setReportDataId(entry.getLong("e_cons_reportdataid"));
            return amtExceptionInfo;
        }).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * The field holds either a reference or a raw id.
     */
    private Long getId(DynamicObject entry, String field) {
        Object value = entry.get(field);
        // A reference yields its primary key, and a raw value is parsed from its text, so a stored
        // 1001 or "1001" both give 1001L. Text that is not a number throws NumberFormatException.
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }
}
