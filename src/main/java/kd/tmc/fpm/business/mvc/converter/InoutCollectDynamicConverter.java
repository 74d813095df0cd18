/*
 * Writes an InoutCollect model back into an fpm_inoutcollect bill, the reverse of
 * InoutCollectConverter. convert loads the stored bill or creates a new one. fillHead then copies
 * the head fields, and fillEntry merges the report relations into the bill's entry collection. On
 * a loaded bill, plain fields the model leaves null are written as null. The exceptions are
 * businesstype and inoutdirection, which are guarded.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.utils.TypeEnumUtil;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;

/**
 * 收支归集 Entity转动态对象(fpm_inoutcollect)，字段与 {@link InoutCollectPlainObjConverter} 读取的一致
 */
public class InoutCollectDynamicConverter implements IConverter<DynamicObject, InoutCollect> {

    @Override
    public DynamicObject convert(InoutCollect inoutCollect) {
        // A stored bill is updated on its row, so that what the model does not carry keeps its value.
        boolean exists = TmcDataServiceHelper.exists(inoutCollect.getId(), "fpm_inoutcollect");
        // An id that is not found as fpm_inoutcollect gets a new bill, and fillHead sets the
        // model's id on it. The model's id therefore ends up on the bill in both cases.
        DynamicObject bill = exists ? TmcDataServiceHelper.loadSingle(inoutCollect.getId(), "fpm_inoutcollect")
                : TmcDataServiceHelper.newDynamicObject("fpm_inoutcollect");
        fillHead(bill, inoutCollect);
        // Entries are merged into the bill's own collection, so the returned bill carries them.
        fillEntry(bill.getDynamicObjectCollection("entryentity"), inoutCollect.getInoutReportRelationList());
        return bill;
    }

    private void fillHead(DynamicObject bill, InoutCollect inoutCollect) {
        // The id is set on a loaded bill too, where it equals the stored id, and it assigns the
        // model's id to a new bill.
        bill.set("id", inoutCollect.getId());
        bill.set("billno", inoutCollect.getNumber());
        // A type the model does not know is left as stored.
        if (inoutCollect.getBusinessType() != null) {
            bill.set("businesstype", inoutCollect.getBusinessType().getNumber());
        }
        // Each reference is rebuilt from its id with FpmDataServiceHelper.newDynamicObject against
        // the named base data entity, rather than being loaded.
        bill.set("applyorg", FpmDataServiceHelper.newDynamicObject("bos_org", inoutCollect.getApplyOrgId()));
        bill.set("applyuser", FpmDataServiceHelper.newDynamicObject("bos_user", inoutCollect.getApplyUserId()));
        bill.set("createdate", inoutCollect.getCreateDate());
        // Status enums go through TypeEnumUtil.getNumberOrDefault. Unlike businesstype and
        // inoutdirection, they are written even when the model's value is null.
        bill.set("billstatus", TypeEnumUtil.getNumberOrDefault(inoutCollect.getBillStatus()));
        bill.set("approvalstatus", TypeEnumUtil.getNumberOrDefault(inoutCollect.getApprovalStatus()));
        bill.set("applystatus", TypeEnumUtil.getNumberOrDefault(inoutCollect.getApplyStatus()));
        bill.set("remark", inoutCollect.getRemark());
        bill.set("datasource", TypeEnumUtil.getNumberOrDefault(inoutCollect.getDataSourceType()));
        // sourcebill is rebuilt from the string id that InoutCollectConverter read, as a
        // bos_entityobject reference.
        bill.set("sourcebill", FpmDataServiceHelper.newDynamicObject("bos_entityobject", inoutCollect.getSourceBill()));
        bill.set("sourcebillnumber", inoutCollect.getSourceBillNumber());
        bill.set("sourcebillid", inoutCollect.getSourceBillId());
        bill.set("sourcebillentryid", inoutCollect.getSourceBillEntryId());
        bill.set("abandonstatus", inoutCollect.isAbandonStatus());
        bill.set("abandonreason", inoutCollect.getAbandonReason());
        bill.set("batchno", inoutCollect.getBatchNo());
        bill.set("fundorg", FpmDataServiceHelper.newDynamicObject("bos_org", inoutCollect.getFundOrgId()));
        // As with businesstype, a null direction leaves the stored code in place.
        if (inoutCollect.getInoutDirectionType() != null) {
            bill.set("inoutdirection", inoutCollect.getInoutDirectionType().getNumber());
        }
        bill.set("fundpurpose", FpmDataServiceHelper.newDynamicObject("cas_fundpurpose", inoutCollect.getFundPurposeId()));
        bill.set("feeproject", FpmDataServiceHelper.newDynamicObject("er_expenseitemedit", inoutCollect.getFeeProjectId()));
        bill.set("settletype", FpmDataServiceHelper.newDynamicObject("bd_settlementtype", inoutCollect.getSettleTypeId()));
        bill.set("opusertype", TypeEnumUtil.getNumberOrDefault(inoutCollect.getOpUserType()));
        // opusername is rebuilt as a bos_user reference from the value the reader took as that
        // reference's id.
        bill.set("opusername", FpmDataServiceHelper.newDynamicObject("bos_user", inoutCollect.getOpUserName()));
        bill.set("currency", FpmDataServiceHelper.newDynamicObject("bd_currency", inoutCollect.getCurrencyId()));
        bill.set("expectdate", inoutCollect.getExpectDate());
        bill.set("currentplandate", inoutCollect.getCurrentPlanDate());
        bill.set("expectcashamount", inoutCollect.getExpectCashAmount());
        bill.set("currentplanamount", inoutCollect.getCurrentPlanAmount());
        bill.set("corebillsumamount", inoutCollect.getCoreBillSumAmount());
        bill.set("corebillremaincashamt", inoutCollect.getCoreBillRemainCashAmt());
        bill.set("contractno", inoutCollect.getContractNo());
        bill.set("contractname", inoutCollect.getContractName());
        bill.set("project", FpmDataServiceHelper.newDynamicObject("bd_project", inoutCollect.getProjectId()));
    }

    private void fillEntry(DynamicObjectCollection entries, List<InoutCollect.InoutReportRelation> relationList) {
        // With no relations the stored entries are left as they are; an empty list never clears
        // them.
        if (EmptyUtil.isEmpty(relationList)) {
            return;
        }
        for (InoutCollect.InoutReportRelation relation : relationList) {
            // A stored entry is updated on its row; the entries the model does not carry keep theirs.
            DynamicObject entry = entries.stream()
                    .filter(e -> e.getLong("id") != 0L && Objects.equals(e.getLong("id"), relation.getId()))
                    .findFirst().orElseGet(entries::addNew);
            // New rows take the relation's id as well.
            entry.set("id", relation.getId());
            entry.set("entry_batchno", relation.getBatchNo());
            entry.set("entry_relateplanreport", relation.getPlanReport());
            entry.set("entry_relateplanreportid", relation.getPlanReportId());
            entry.set("entry_bodysys", relation.getBodySysId());
            entry.set("entry_reporttype", relation.getReportTypeId());
            entry.set("entry_reportorg", relation.getReportOrgId());
            entry.set("entry_reportperiod", relation.getReportPeriodId());
            entry.set("entry_referplandate", relation.getReferPlanDate());
            entry.set("entry_referplanamount", relation.getReferPlanAmount());
        }
    }
}
