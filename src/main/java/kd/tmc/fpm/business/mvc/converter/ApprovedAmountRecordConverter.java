/*
 * Copies the header fields into the record and turns reference fields into their primary keys.
 * Each main entry becomes an amount info, and each detail entry under it becomes a detail info
 * that carries its main entry's id and the header's amount unit. Every amount info gets a detail
 * list, which is empty when sub-entries were not requested.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountDynamic;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * Builds an ApprovedAmountRecord from a loaded fpm_approvedplanquota bill: its header, the main
 * entries (mentryentity) and, when they were loaded, their detail entries (dentryentity).
 */
public class ApprovedAmountRecordConverter implements IConverter<ApprovedAmountRecord, ApprovedAmountDynamic> {

    @Override
    public ApprovedAmountRecord convert(ApprovedAmountDynamic approvedAmountDynamic) {
        DynamicObject dynamicObject = approvedAmountDynamic.getApprovedAmount();
        ApprovedAmountRecord record = new ApprovedAmountRecord();
        // The primary key is cast to Long, so the bill's key must be a long.
        record.setId((Long) dynamicObject.getPkValue());
        record.setNumber(dynamicObject.getString("number"));
        record.setSystemId(dynamicObject.getLong("systemid"));
        // The summary type is stored as a text code and mapped through SumPlanSumType.
        record.setSummaryt(ITypeEnum.getByNumber(dynamicObject.getString("summaryt"), SumPlanSumType.class));
        // Reference fields hold whole objects; only their ids are kept, and null when unset.
        record.setMember(getRefId(dynamicObject, "member"));
        record.setOrgReportType(getRefId(dynamicObject, "orgreporttype"));
        record.setOrgReportPeriod(getRefId(dynamicObject, "orgreportperiod"));
        record.setExRateTable(getRefId(dynamicObject, "exratetable"));
        record.setExRateDate(dynamicObject.getDate("exratedate"));
        // The unit is read once and shared by the record and every detail info.
        AmountUnit amountUnit = AmountUnit.getByNumber(dynamicObject.getString("amountunit"));
        record.setAmountUnit(amountUnit);
        record.setSumPlanRecordId(dynamicObject.getLong("reportid"));

        DynamicObjectCollection mainEntries = dynamicObject.getDynamicObjectCollection("mentryentity");
        // Sized to the entry count; amount infos keep the bill's entry order.
        List<ApprovedAmountAmtInfo> amtInfoList = new ArrayList<>(mainEntries.size());
        for (DynamicObject mainEntry : mainEntries) {
            ApprovedAmountAmtInfo amtInfo = new ApprovedAmountAmtInfo();
            amtInfo.setReportDataId(mainEntry.getLong("entry_reportdataid"));
            amtInfo.setReportDataIdStr(mainEntry.getString("entry_sumreportdataids"));
            amtInfo.setApprovedAmt(mainEntry.getBigDecimal("monetary"));
            // Always a list, even when details are skipped, so callers never get null here.
            List<ApprovedAmountAmtDetailInfo> detailInfoList = new ArrayList<>(16);
            // Detail entries are read only when the caller loaded them.
            if (approvedAmountDynamic.isNeedSubEntry()) {
                for (DynamicObject detailEntry : mainEntry.getDynamicObjectCollection("dentryentity")) {
                    // The main entry's own id is passed down as each detail's parent entity id.
                    detailInfoList.add(convertDetail(detailEntry, (Long) mainEntry.getPkValue(), amountUnit));
                }
            }
            amtInfo.setAmtDetailInfoList(detailInfoList);
            amtInfoList.add(amtInfo);
        }
        record.setAmountAmtInfoList(amtInfoList);
        return record;
    }

    private ApprovedAmountAmtDetailInfo convertDetail(DynamicObject detailEntry, Long entityId, AmountUnit amountUnit) {
        ApprovedAmountAmtDetailInfo detailInfo = new ApprovedAmountAmtDetailInfo();
        detailInfo.setId((Long) detailEntry.getPkValue());
        detailInfo.setEntityId(entityId);
        detailInfo.setReportId(detailEntry.getLong("eval_reportid"));
        detailInfo.setReportDataId(detailEntry.getLong("eval_reportdataid"));
        // dmonetary fills both the approved amount and the database approved amount, so the two
        // start equal.
        detailInfo.setApprovedAmt(detailEntry.getBigDecimal("dmonetary"));
        detailInfo.setDataBaseApproveAmt(detailEntry.getBigDecimal("dmonetary"));
        detailInfo.setOriginalApprovedAmt(detailEntry.getBigDecimal("eval_originalapprovalamt"));
        detailInfo.setEvalAdjustReason(detailEntry.getString("eval_evaladjustreason"));
        detailInfo.setEvalDetail(detailEntry.getBoolean("eval_detail"));
        detailInfo.setPlanReportNumber(detailEntry.getString("eval_planreportnumber"));
        detailInfo.setFillUser(detailEntry.getLong("eval_filluser"));
        // Details take the header's unit, passed in from convert.
        detailInfo.setAmountUnit(amountUnit);
        return detailInfo;
    }

    /**
     * Null when the reference is empty; otherwise its key cast to Long.
     */
    private static Long getRefId(DynamicObject dynamicObject, String prop) {
        DynamicObject ref = dynamicObject.getDynamicObject(prop);
        return Objects.isNull(ref) ? null : (Long) ref.getPkValue();
    }
}
