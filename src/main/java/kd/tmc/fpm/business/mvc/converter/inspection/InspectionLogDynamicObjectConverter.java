/*
 * Maps a BaseLog inspection log onto a new fpm_inspection_log DynamicObject. convert first fills
 * the header, loading fpm_member and bos_user objects for the multi-valued scope and staff fields.
 * When the execution result is SUCCESS it stops there. Otherwise it picks an entry-filling method
 * by the log's runtime subtype. For bill inspection logs, each detail row gets a pre-generated id,
 * and its child rows, kept in two flat collections on the header, point back to that id. No save
 * call is made in this code.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import java.util.Deque;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtExceptionInfo;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.domain.model.inspection.log.BillInspectionDetail;
import kd.tmc.fpm.business.domain.model.inspection.log.BillInspectionLog;
import kd.tmc.fpm.business.domain.model.inspection.log.BillNotExistInfo;
import kd.tmc.fpm.business.domain.model.inspection.log.BillNotExistLog;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.utils.CommonUtils;

import org.apache.commons.collections.CollectionUtils;

public class InspectionLogDynamicObjectConverter implements IConverter<DynamicObject, BaseLog> {

    @Override
    public DynamicObject convert(BaseLog log) {
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_inspection_log");
        dynamicObject.set("id", log.getId());
        dynamicObject.set("bodysys", log.getSystemId());
        // getNumber is called on the inspection type, scope, exec status and exec result without a
        // null check, so the log must supply all four.
        dynamicObject.set("inspectiontype", log.getInspectionType().getNumber());
        dynamicObject.set("inspectionscope", log.getInspectionScope().getNumber());
        List<Long> inspectionPeriodScope = log.getInspectionPeriodScope();

        // A null or empty id list leaves the multi-valued field at its default. Otherwise the ids
        // are loaded as fpm_member objects and wrapped by generateMultiPropValue into a collection
        // for exec_period_scope.
        if (CollectionUtils.isNotEmpty(inspectionPeriodScope)) {
            DynamicObject[] inspectionPeriodArray = TmcDataServiceHelper.load(inspectionPeriodScope.toArray(), EntityMetadataCache.getDataEntityType("fpm_member"));
            DynamicObjectCollection periodScopeColl = TmcDataServiceHelper.generateMultiPropValue(dynamicObject, dynamicObject.getDynamicObjectType(), "exec_period_scope", inspectionPeriodArray);
            dynamicObject.set("exec_period_scope", periodScopeColl);
        }
        List<Long> inspectionOrgScope = log.getInspectionOrgScope();

        // Org scope ids are loaded from the same fpm_member entity as the period scope.
        if (CollectionUtils.isNotEmpty(inspectionOrgScope)) {
            DynamicObject[] inspectionOrgArray = TmcDataServiceHelper.load(inspectionOrgScope.toArray(), EntityMetadataCache.getDataEntityType("fpm_member"));
            DynamicObjectCollection orgScopeColl = TmcDataServiceHelper.generateMultiPropValue(dynamicObject, dynamicObject.getDynamicObjectType(), "exec_org_scope", inspectionOrgArray);
            dynamicObject.set("exec_org_scope",orgScopeColl);
        }
        List<Long> notifyStaffIdList = log.getNotifyStaffIdList();

        if (CollectionUtils.isNotEmpty(notifyStaffIdList)) {
            // Staff ids are loaded as bos_user objects for the notifiedstaffs multi-valued field.
            DynamicObject[] notifyStaffArray = TmcDataServiceHelper.load(notifyStaffIdList.toArray(), EntityMetadataCache.getDataEntityType("bos_user"));
            DynamicObjectCollection periodScopeColl = TmcDataServiceHelper.generateMultiPropValue(dynamicObject, dynamicObject.getDynamicObjectType(), "notifiedstaffs", notifyStaffArray);
            dynamicObject.set("notifiedstaffs",periodScopeColl);
        }
        dynamicObject.set("startdate", log.getInspectionStartDate());
        dynamicObject.set("enddate", log.getInspectionEndDate());
        dynamicObject.set("execdate", log.getExecDate());
        dynamicObject.set("finishdate", log.getFinishDate());
        dynamicObject.set("execstatus", log.getExecStatus().getNumber());
        dynamicObject.set("execresult", log.getExecResult().getNumber());
        dynamicObject.set("inspection_config", log.getInspectionConfigId());
        // The creator comes from the current request's user, not from the log.
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        // 存在【修复结果】时赋值
        if(log.getInspectionRepairResult() != null) {
            dynamicObject.set("repairresult", log.getInspectionRepairResult().getNumber());
        }

        // A successful run is stored with the header only, and all entry collections stay empty.
        if (log.getExecResult() == InspectionExecResult.SUCCESS) {
            return dynamicObject;
        }
        // 【执行结果】非成功时，按日志类型填充对应分录
        if (log instanceof BillInspectionLog) {
            convertBillInspectionLog(log, dynamicObject);
        } else if (log instanceof AmtConsistencyLog) {
            convertAmtConsistencyLog(log, dynamicObject);
        } else if (log instanceof BillNotExistLog) {
            convertBillNotExistLog(log, dynamicObject);
        }
        return dynamicObject;
    }
    /**
     * Writes one entry_result_detail row per BillInspectionDetail. The error bills and error
     * execution records of each detail go into entry_error_bizinfo and entry_exec_chainerror,
     * linked back through the detail row's id.
     */
    private void convertBillInspectionLog(BaseLog log, DynamicObject dynamicObject) {
        BillInspectionLog billInspectionLog = (BillInspectionLog) log;
        // 【巡检结果明细分录】
        DynamicObjectCollection resultDetailColl = dynamicObject.getDynamicObjectCollection("entry_result_detail");
        // 【巡检对象异常单据】
        DynamicObjectCollection errorBizInfoColl = dynamicObject.getDynamicObjectCollection("entry_error_bizinfo");
        // 【关联异常执行记录】
        DynamicObjectCollection chainErrorColl = dynamicObject.getDynamicObjectCollection("entry_exec_chainerror");
        // 批量生成id
        Deque<Long> idQ = CommonUtils.batchGenerateIds(billInspectionLog.getBillInspectionDetailList().size());
        for (BillInspectionDetail detail : billInspectionLog.getBillInspectionDetailList()) {
            DynamicObject detailDO = resultDetailColl.addNew();
            // The id must be set before the two child converters run, because they copy
            // detailDO.getLong("id") into their link fields.
            detailDO.set("id", idQ.poll());
            // 【巡检目标】
            detailDO.set("e_detail_inspecttarget", detail.getInspectTarget().getCode());
            // 【巡检业务】
            detailDO.set("e_detail_bizobj", detail.getBizBill());
            // 【巡检范围】
            detailDO.set("e_detail_inspectrange", detail.getInspectRange());
            // 【巡检结果】
            detailDO.set("e_detail_inspectresult", detail.getExecResult().getNumber());

            // 转换并设置【巡检对象异常单据】
            List<BillInspectionDetail.BillObject> errorBizBillList = detail.getErrorBizBillList();
            convertErrorBizInfoColl(errorBizBillList, errorBizInfoColl, detailDO);
            // 转换【关联异常执行记录】
            List<BillInspectionDetail.BillObject> errorExecRecordList = detail.getErrorExecRecordList();
            convertChainErrorColl(errorExecRecordList, chainErrorColl, detailDO);
            // 【修复方案】
            detailDO.set("e_detail_repairmethod", detail.getRepairMethod());
            // 【修复结果】
            detailDO.set("e_detail_repairreuslt", CommonUtils.getEnumNumberOrDefault(detail.getRepairResult(), ""));
            // 【匹配方案】
            detailDO.set("e_detail_matchrule", detail.getMatchRuleId());
        }
    }

    /**
     * For each error bill, adds a row to the shared entry_error_bizinfo collection with the parent
     * detail's id, the bill id, error type, bill number and a PENDING repair result. It also
     * builds a comma-separated list of bill numbers for the detail row. A null or empty list adds
     * nothing and leaves e_detail_errorbizinfo unset.
     */
    private void convertErrorBizInfoColl(List<BillInspectionDetail.BillObject> errorBizBillList, DynamicObjectCollection errorBizInfoColl, DynamicObject detailDO) {
        if (CollectionUtils.isNotEmpty(errorBizBillList)) {
            StringBuilder displayNumberSb = new StringBuilder();
            for (BillInspectionDetail.BillObject billObject : errorBizBillList) {
                DynamicObject errorBizInfoDO = errorBizInfoColl.addNew();
                errorBizInfoDO.set("a_resultentryid", detailDO.getLong("id"));
                errorBizInfoDO.set("a_bizbillid", billObject.getId());
                errorBizInfoDO.set("a_errorinfo", billObject.getInspectErrorType().getNumber());
                errorBizInfoDO.set("a_bizbillnumber", billObject.getNumber());
                errorBizInfoDO.set("a_repairresult", InspectionRepairResult.PENDING.getNumber());
                // A number is appended only when the current length plus its length is below 1023,
                // so the text with its trailing comma never passes 1023. Example: at 1015 chars,
                // an 8-char number is skipped because 1023 is not below 1023. A 7-char number
                // gives 1022, or 1023 with the comma. Skipped numbers still get their own entry
                // rows, and a later shorter number can still fit. getNumber must not be null here.
                if (displayNumberSb.length() + billObject.getNumber().length() < 1023) {
                    displayNumberSb.append(billObject.getNumber());
                    displayNumberSb.append(",");
                }
            }
            // Drops the final comma. If no number fit, the field is set to an empty string.
            if (displayNumberSb.length() > 0) {
                displayNumberSb.deleteCharAt(displayNumberSb.length() - 1);
            }
            detailDO.set("e_detail_errorbizinfo", displayNumberSb.toString());
        }
    }

    /**
     * Same pattern as convertErrorBizInfoColl, applied to error execution records. Rows go into
     * entry_exec_chainerror with b_ fields, and the joined numbers, capped the same way below 1023
     * chars, go into e_detail_errorexecrecord.
     */
    private void convertChainErrorColl(List<BillInspectionDetail.BillObject> errorExecRecordList, DynamicObjectCollection chainErrorColl, DynamicObject detailDO) {
        if (CollectionUtils.isNotEmpty(errorExecRecordList)) {
            StringBuilder displayNumberSb = new StringBuilder();
            for (BillInspectionDetail.BillObject billObject : errorExecRecordList) {
                DynamicObject errorBizInfoDO = chainErrorColl.addNew();
                errorBizInfoDO.set("b_resultentryid", detailDO.getLong("id"));
                errorBizInfoDO.set("b_execrecordid", billObject.getId());
                errorBizInfoDO.set("b_errorinfo", billObject.getInspectErrorType().getNumber());
                errorBizInfoDO.set("b_execrecordnumber", billObject.getNumber());
                errorBizInfoDO.set("b_repairresult", InspectionRepairResult.PENDING.getNumber());
                if (displayNumberSb.length() + billObject.getNumber().length() < 1023) {
                    displayNumberSb.append(billObject.getNumber());
                    displayNumberSb.append(",");
                }
            }
            if (displayNumberSb.length() > 0) {
                displayNumberSb.deleteCharAt(displayNumberSb.length() - 1);
            }
            detailDO.set("e_detail_errorexecrecord", displayNumberSb.toString());
        }
    }

    /**
     * Adds one entry_exec_record row per BillNotExistInfo, holding its execution record id and
     * repair result number. A null or empty info list adds nothing.
     */
    private void convertBillNotExistLog(BaseLog log, DynamicObject dynamicObject) {
        BillNotExistLog billNotExistLog = (BillNotExistLog) log;

        if (CollectionUtils.isEmpty(billNotExistLog.getExecRecordErrorInfoList())) {
            return;
        }
        DynamicObjectCollection execRecordColl = dynamicObject.getDynamicObjectCollection("entry_exec_record");

        for (BillNotExistInfo billNotExistInfo : billNotExistLog.getExecRecordErrorInfoList()) {
            DynamicObject execRecordDO = execRecordColl.addNew();
            execRecordDO.set("e_exec_record", billNotExistInfo.getExecRecordId());
            execRecordDO.set("e_exec_repairresult", billNotExistInfo.getRepairResult().getNumber());
        }
    }

    /**
     * Adds one entry_consistency_error row per AmtExceptionInfo, copying report, org, period,
     * dimension combo, repair result, error text and report data id. There is no empty check here,
     * so the exception list must be non-null, and each entry's repair result must be non-null for
     * getNumber.
     */
    private void convertAmtConsistencyLog(BaseLog log, DynamicObject dynamicObject) {
        AmtConsistencyLog amtConsistencyLog = (AmtConsistencyLog) log;
        DynamicObjectCollection consistencyErrorColl = dynamicObject.getDynamicObjectCollection("entry_consistency_error");

        for (AmtExceptionInfo amtExceptionInfo : amtConsistencyLog.getAmtExceptionInfoList()) {
            DynamicObject amtExceptionDO = consistencyErrorColl.addNew();
            amtExceptionDO.set("e_cons_reportid", amtExceptionInfo.getReportId());
            amtExceptionDO.set("e_cons_org", amtExceptionInfo.getOrgId());
            amtExceptionDO.set("e_cons_period", amtExceptionInfo.getPeriodId());
            amtExceptionDO.set("e_cons_errordim", amtExceptionInfo.getDimensionCombo());
            amtExceptionDO.set("e_cons_repairresult", amtExceptionInfo.getRepairResult().getNumber());
            amtExceptionDO.set("e_cons_errorinfo", amtExceptionInfo.getErrorInfo());
            amtExceptionDO.set("e_cons_reportdataid", amtExceptionInfo.getReportDataId());
        }
    }
}
