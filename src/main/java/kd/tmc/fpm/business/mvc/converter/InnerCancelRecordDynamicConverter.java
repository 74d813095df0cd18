/*
 * Writes an InnerCancelRecord into a fpm_innercancelrecord object supplied by the caller, which
 * may be new or loaded; nothing here saves it. convert sets the header fields first. It then
 * replaces each multi-select member field through setMemberIds and the detail entries through
 * fillDetailEntry. Both helpers clear their collection first, so rows left over on a loaded object
 * do not survive. Reference fields are set as reference objects built from the record's ids.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;

/**
 * 内部抵消记录 Entity转动态对象(fpm_innercancelrecord)
 */
public class InnerCancelRecordDynamicConverter {

    /**
     * 把内部抵消记录写入给定的记录行，明细分录按记录中的明细重建
     *
     * @param record   内部抵消记录
     * @param recordPO 记录行(新建或已加载)
     */
    public static void convert(InnerCancelRecord record, DynamicObject recordPO) {
        // The id is set only when the record has one; otherwise the object keeps whatever id it
        // already has.
        if (EmptyUtil.isNoEmpty(record.getId())) {
            recordPO.set("id", record.getId());
        }
        recordPO.set("billstatus", record.getBillStatus());
        // References are built from the record's ids with no empty check here, unlike newRef in
        // ApprovedAmountRecordDynamicConverter.
        recordPO.set("bodysys", FpmDataServiceHelper.newDynamicObject("fpm_bodysysmanage", record.getSystemId()));
        recordPO.set("sumplanrecordid", record.getSumPlanRecordId());
        // Enum fields are stored by their number, and a null enum stores null.
        recordPO.set("sumplansumtype", record.getSumPlanSumType() == null ? null : record.getSumPlanSumType().getNumber());
        recordPO.set("cancelrule", FpmDataServiceHelper.newDynamicObject("fpm_internalcancelrule", record.getCancelRuleId()));
        recordPO.set("cancelruleentryid", record.getCancelRuleEntryId());
        recordPO.set("cancelruleentryname", record.getCancelRuleEntryName());
        recordPO.set("reportorg", FpmDataServiceHelper.newDynamicObject("fpm_member", record.getOrgId()));
        recordPO.set("reporttype", FpmDataServiceHelper.newDynamicObject("fpm_orgreporttype", record.getOrgReportTypeId()));
        recordPO.set("reportperiod", FpmDataServiceHelper.newDynamicObject("fpm_member", record.getOrgReportPeriod()));
        recordPO.set("cancelperiod", FpmDataServiceHelper.newDynamicObject("fpm_member", record.getCancelPeriod()));
        recordPO.set("currencymember", FpmDataServiceHelper.newDynamicObject("fpm_member", record.getCurrencyId()));
        recordPO.set("currency", FpmDataServiceHelper.newDynamicObject("bd_currency", record.getCurrency()));
        recordPO.set("currencymap", record.getCurrencyMap());
        // The exchange rate table is stored as a plain id rather than a reference object, which is
        // how the reader reads it back.
        recordPO.set("exratetable", record.getExchangeRateTableId());
        recordPO.set("exchangeratedate", record.getRateDate());
        recordPO.set("amountunit", record.getAmountUnit() == null ? null : record.getAmountUnit().getNumber());
        recordPO.set("diffprocessmode", record.getDiffProcessModeType() == null ? null : record.getDiffProcessModeType().getNumber());
        setMemberIds(recordPO, "inflowsubject", record.getInflowSubject());
        setMemberIds(recordPO, "outflowsubject", record.getOutflowSubject());
        setMemberIds(recordPO, "otheroptionaldim", record.getOtherOptionalDimList());
        setMemberIds(recordPO, "otheroptionaldim1", record.getOtherOptionalDim1List());
        setMemberIds(recordPO, "otheroptionaldim2", record.getOtherOptionalDim2List());
        recordPO.set("creator", record.getCreator());
        recordPO.set("createtime", record.getCreateTime());
        recordPO.set("modifier", record.getModifier());
        recordPO.set("modifytime", record.getModifyTime());
        // The details are written last, into the object's own entryentity collection.
        fillDetailEntry(record.getCancelDetailList(), recordPO.getDynamicObjectCollection("entryentity"));
    }

    private static void fillDetailEntry(List<InnerCancelDetail> detailList, DynamicObjectCollection entries) {
        // Clearing first makes the written details exactly the record's list. An empty or null
        // list leaves the entry with no rows.
        entries.clear();
        if (EmptyUtil.isEmpty(detailList)) {
            return;
        }
        for (InnerCancelDetail detail : detailList) {
            DynamicObject entry = entries.addNew();
            entry.set("e_subject", detail.getSubjectId());
            entry.set("e_org", detail.getOrgId());
            // Company and settle type are optional and are written as they are, null included.
            entry.set("e_company", detail.getCompanyId());
            entry.set("e_settletype", detail.getSettleTypeId());
            entry.set("e_avcancelamt", detail.getAvCancelAmt());
            entry.set("e_cancelamt", detail.getCancelAmt());
            entry.set("e_balanceamt", detail.getBalanceAmt());
            entry.set("e_reportid", detail.getReportId());
            entry.set("e_reportnumber", detail.getReportNumber());
            entry.set("e_reportdataid", detail.getReportDataId());
            entry.set("e_offsetbatchnumber", detail.getOffsetBatchNumber());
            entry.set("e_correspondenceorg", detail.getCorrespondenceOrgName());
            entry.set("e_oursideorg", detail.getOurSideOrg());
            entry.set("e_otherdim", detail.getOtherDimId());
            entry.set("e_otherdim1", detail.getOtherDimId1());
            entry.set("e_otherdim2", detail.getOtherDimId2());
        }
    }

    /**
     * 多选成员字段：每个成员id一行，行的 fbasedataid 引用该成员
     */
    private static void setMemberIds(DynamicObject recordPO, String property, List<Long> memberIds) {
        DynamicObjectCollection collection = recordPO.getDynamicObjectCollection(property);
        // The collection is cleared before it is refilled, so the members become exactly
        // memberIds. A null or empty list leaves the field with no members.
        collection.clear();
        if (EmptyUtil.isEmpty(memberIds)) {
            return;
        }
        for (Long memberId : memberIds) {
            DynamicObject row = collection.addNew();
            // Each row references an fpm_member built from its id, so ids 11 and 12 give two rows
            // in that order.
            row.set("fbasedataid", FpmDataServiceHelper.newDynamicObject("fpm_member", memberId));
        }
    }
}
