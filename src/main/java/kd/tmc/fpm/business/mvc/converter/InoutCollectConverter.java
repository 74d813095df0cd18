/*
 * Reads a loaded fpm_inoutcollect bill, head and entry, into an InoutCollect model. convert copies
 * plain fields directly and resolves each enum code with ITypeEnum.getByNumber. It reduces every
 * base data reference to its id through getRefId and passes the entry collection to
 * getRelationList. InoutCollectDynamicConverter writes the same field keys back to a bill.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.ApprovalStatus;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.BusinessType;
import kd.tmc.fpm.business.domain.enums.DataSourceType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InoutDirectionType;
import kd.tmc.fpm.business.domain.enums.OpUserType;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

/**
 * 收支归集单(fpm_inoutcollect)转换器：由加载的单据(含分录)转换为收支归集
 */
public class InoutCollectConverter implements Converter<InoutCollect> {

    @Override
    public InoutCollect convert(DynamicObject bill) {
        InoutCollect inoutCollect = new InoutCollect();
        inoutCollect.setId(bill.getLong("id"));
        inoutCollect.setNumber(bill.getString("billno"));
        // Enum fields are stored as codes, and each is resolved against its enum class by number.
        // This is the reverse of the getNumber used when the bill is written.
        inoutCollect.setBusinessType(ITypeEnum.getByNumber(bill.getString("businesstype"), BusinessType.class));
        // References become long ids through getRefId, so an empty reference reads as 0, never
        // null.
        inoutCollect.setApplyOrgId(getRefId(bill, "applyorg"));
        inoutCollect.setApplyUserId(getRefId(bill, "applyuser"));
        inoutCollect.setCreateDate(bill.getDate("createdate"));
        inoutCollect.setBillStatus(ITypeEnum.getByNumber(bill.getString("billstatus"), BillStatus.class));
        inoutCollect.setApprovalStatus(ITypeEnum.getByNumber(bill.getString("approvalstatus"), ApprovalStatus.class));
        inoutCollect.setApplyStatus(ITypeEnum.getByNumber(bill.getString("applystatus"), ApplyStatus.class));
        inoutCollect.setRemark(bill.getString("remark"));
        inoutCollect.setDataSourceType(ITypeEnum.getByNumber(bill.getString("datasource"), DataSourceType.class));
        DynamicObject sourceBill = bill.getDynamicObject("sourcebill");
        // sourcebill refers to an entity object whose id is kept as a string. The field is null
        // when the bill has no source bill.
        inoutCollect.setSourceBill(sourceBill == null ? null : sourceBill.getString("id"));
        inoutCollect.setSourceBillNumber(bill.getString("sourcebillnumber"));
        // sourcebillid and sourcebillentryid are plain number fields, read directly rather than
        // through a reference.
        inoutCollect.setSourceBillId(bill.getLong("sourcebillid"));
        inoutCollect.setSourceBillEntryId(bill.getLong("sourcebillentryid"));
        inoutCollect.setAbandonStatus(bill.getBoolean("abandonstatus"));
        inoutCollect.setAbandonReason(bill.getString("abandonreason"));
        inoutCollect.setBatchNo(bill.getString("batchno"));
        inoutCollect.setFundOrgId(getRefId(bill, "fundorg"));
        inoutCollect.setInoutDirectionType(ITypeEnum.getByNumber(bill.getString("inoutdirection"), InoutDirectionType.class));
        inoutCollect.setFundPurposeId(getRefId(bill, "fundpurpose"));
        inoutCollect.setFeeProjectId(getRefId(bill, "feeproject"));
        inoutCollect.setSettleTypeId(getRefId(bill, "settletype"));
        inoutCollect.setOpUserType(ITypeEnum.getByNumber(bill.getString("opusertype"), OpUserType.class));
        // opusername is read as a reference id, the same way applyuser is.
        inoutCollect.setOpUserName(getRefId(bill, "opusername"));
        inoutCollect.setCurrencyId(getRefId(bill, "currency"));
        inoutCollect.setExpectDate(bill.getDate("expectdate"));
        inoutCollect.setCurrentPlanDate(bill.getDate("currentplandate"));
        // Amounts are taken as stored BigDecimal values, without rounding or scaling.
        inoutCollect.setExpectCashAmount(bill.getBigDecimal("expectcashamount"));
        inoutCollect.setCurrentPlanAmount(bill.getBigDecimal("currentplanamount"));
        inoutCollect.setCoreBillSumAmount(bill.getBigDecimal("corebillsumamount"));
        inoutCollect.setCoreBillRemainCashAmt(bill.getBigDecimal("corebillremaincashamt"));
        inoutCollect.setContractNo(bill.getString("contractno"));
        inoutCollect.setContractName(bill.getString("contractname"));
        inoutCollect.setProjectId(getRefId(bill, "project"));
        // Only entry rows that link a plan report become relations (see getRelationList).
        inoutCollect.setInoutReportRelationList(getRelationList(bill.getDynamicObjectCollection("entryentity")));
        return inoutCollect;
    }

    /**
     * 关联报表分录，只取关联了计划报表的行
     */
    private List<InoutCollect.InoutReportRelation> getRelationList(DynamicObjectCollection entries) {
        // The capacity is the full entry count; rows skipped below just leave it unused.
        List<InoutCollect.InoutReportRelation> relationList = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            long reportId = entry.getLong("entry_relateplanreportid");
            // EmptyUtil decides whether the report id counts as empty, and such rows are skipped.
            // If three entries have one empty report id, the result holds two relations.
            if (EmptyUtil.isEmpty(reportId)) {
                continue;
            }
            InoutCollect.InoutReportRelation relation = new InoutCollect.InoutReportRelation();
            relation.setId(entry.getLong("id"));
            relation.setBatchNo(entry.getString("entry_batchno"));
            // The plan report is kept both as its stored text (entry_relateplanreport) and as its
            // id.
            relation.setPlanReport(entry.getString("entry_relateplanreport"));
            relation.setPlanReportId(reportId);
            relation.setBodySysId(entry.getLong("entry_bodysys"));
            relation.setReportTypeId(entry.getLong("entry_reporttype"));
            relation.setReportOrgId(entry.getLong("entry_reportorg"));
            relation.setReportPeriodId(entry.getLong("entry_reportperiod"));
            relation.setReferPlanDate(entry.getDate("entry_referplandate"));
            relation.setReferPlanAmount(entry.getBigDecimal("entry_referplanamount"));
            relationList.add(relation);
        }
        return relationList;
    }

    /**
     * 引用字段的资料id，未引用时为0
     */
    private long getRefId(DynamicObject dy, String property) {
        // An empty reference gives 0, so no caller has to handle null. Otherwise the id property
        // of the referenced object is returned.
        DynamicObject ref = dy.getDynamicObject(property);
        return ref == null ? 0L : ref.getLong("id");
    }
}
