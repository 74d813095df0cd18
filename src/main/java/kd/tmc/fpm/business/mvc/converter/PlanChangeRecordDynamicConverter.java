/*
 * Converts a plan change record into a form data object. It first bundles the record's change
 * reports, adjust amount infos and id into a ListPlanChangeReport and hands that to ConverterUtils
 * to get the object and its entries. It then writes the header fields onto that result. The
 * creator written to the header depends on the record's status.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.model.report.ListPlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;

public class PlanChangeRecordDynamicConverter implements IConverter<DynamicObject, PlanChangeRecord> {
    @Override
    public DynamicObject convert(PlanChangeRecord planChangeRecord) {
        List<PlanChangeReport> changeReportList = planChangeRecord.getChangeReportList();
        ListPlanChangeReport listPlanChangeReport = ListPlanChangeReport.builder()
                .reportList(changeReportList).adjustAmtInfoList(planChangeRecord.getAdjustAmtInfoList()).recordId(planChangeRecord.getId()).build();
        DynamicObject dynamicObject = ConverterUtils.convert(DynamicObject.class, listPlanChangeReport);
        // The header is filled after the generic conversion, so any header field that conversion
        // also set ends up with the record's own value.
        fillHead(dynamicObject, planChangeRecord);
        return dynamicObject;
    }

    private void fillHead(DynamicObject dynamicObject, PlanChangeRecord planChangeRecord) {
        dynamicObject.set("billno", planChangeRecord.getNumber());
        // Each reference field gets an object of the named entity, built by FpmDataServiceHelper
        // from the id the record holds.
        dynamicObject.set("bodysys", FpmDataServiceHelper.newDynamicObject("fpm_bodysysmanage", planChangeRecord.getSystemId()));
        dynamicObject.set("reportorg", FpmDataServiceHelper.newDynamicObject("fpm_member", planChangeRecord.getReportOrg()));
        dynamicObject.set("reportperiod", FpmDataServiceHelper.newDynamicObject("fpm_member", planChangeRecord.getReportPeriod()));
        dynamicObject.set("reporttype", FpmDataServiceHelper.newDynamicObject("fpm_orgreporttype", planChangeRecord.getReportType()));
        // The adjust type and the amount unit below are dereferenced without a null check, so both
        // must be set on the record or a NullPointerException is thrown.
        dynamicObject.set("adjusttype", planChangeRecord.getAdjustType().getNumber());
        dynamicObject.set("applydate", planChangeRecord.getApplyDate());
        dynamicObject.set("creator", getVoucherMan(planChangeRecord));
        // A record with no status is saved as STAGE, not left blank.
        dynamicObject.set("billstatus", EmptyUtil.isEmpty(planChangeRecord.getStatus())? BillStatus.STAGE.getNumber() :planChangeRecord.getStatus().getNumber());
        // The ids are joined with commas, so [101, 102] is stored as "101,102". The id list must
        // not be null.
        dynamicObject.set("originalreportids", planChangeRecord.getOriginalReportIdList().stream().map(String::valueOf).collect(Collectors.joining(",")));
        dynamicObject.set("adjustreason", planChangeRecord.getAdjustReason());
        dynamicObject.set("mainreportid", planChangeRecord.getMainReportId());
        dynamicObject.set("pagedimensiontype1", planChangeRecord.getPageDimensionType1());
        dynamicObject.set("pagedimensiontype2", planChangeRecord.getPageDimensionType2());
        dynamicObject.set("amountunit", planChangeRecord.getAmountUnit().getNumber());
        dynamicObject.set("adjustrollperiod", planChangeRecord.getAdjustRollPeriod());
    }

    /**
     * When the status is non-null and not STAGE, the record's creator id is returned as is, even
     * if it is empty. When the status is null or STAGE, an empty creator id falls back to the
     * current user. For example, a STAGE record with no creator is saved with the logged-in user
     * as its creator.
     */
    private Object getVoucherMan(PlanChangeRecord planChangeRecord) {
        BillStatus status = planChangeRecord.getStatus();
        if (Objects.nonNull(status) && status != BillStatus.STAGE) {
            return planChangeRecord.getCreatorId();
        }
        return EmptyUtil.isEmpty(planChangeRecord.getCreatorId()) ? RequestContext.get().getCurrUserId() : planChangeRecord.getCreatorId();
    }
}
