/*
 * Builds a BillInspectionLog from an inspection log row. The header fields are filled through
 * InspectionLogPOConverter's fillBaseLog, and then each row of the entry_result_detail collection
 * becomes a BillInspectionDetail. The details are appended to the log in row order, each carrying
 * its target, bill, range, results, repair method and match rule id.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionTargetType;
import kd.tmc.fpm.business.domain.model.inspection.log.BillInspectionDetail;
import kd.tmc.fpm.business.domain.model.inspection.log.BillInspectionLog;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

/**
 * Builds a business bill inspection log, with its result details, from an fpm_inspection_log row.
 */
public class BillInspectionLogPOConverter implements Converter<BillInspectionLog> {

    /**
     * Used only for fillBaseLog, which is protected and reachable here because both classes share
     * a package. The class has no fields, so one instance per converter serves every call.
     */
    private final InspectionLogPOConverter baseConverter = new InspectionLogPOConverter();

    @Override
    public BillInspectionLog convert(DynamicObject dynamicObject) {
        BillInspectionLog log = new BillInspectionLog();
        baseConverter.fillBaseLog(log, dynamicObject);
        // An empty result detail collection leaves the log with only its header fields.
        for (DynamicObject detailDO : dynamicObject.getDynamicObjectCollection("entry_result_detail")) {
            BillInspectionDetail detail = new BillInspectionDetail();
            detail.setInspectTarget(InspectionTargetType.getByCode(detailDO.getString("e_detail_inspecttarget")));
            detail.setBizBill(detailDO.getString("e_detail_bizobj"));
            detail.setInspectRange(detailDO.getString("e_detail_inspectrange"));
            detail.setExecResult(ITypeEnum.getByNumber(detailDO.getString("e_detail_inspectresult"), InspectionExecResult.class));
            detail.setRepairMethod(detailDO.getString("e_detail_repairmethod"));
            detail.setRepairResult(ITypeEnum.getByNumber(detailDO.getString("e_detail_repairreuslt"), InspectionRepairResult.class));
            detail.setMatchRuleId(detailDO.getLong("e_detail_matchrule"));
            log.addBillInspectionDetail(detail);
        }
        return log;
    }
}
