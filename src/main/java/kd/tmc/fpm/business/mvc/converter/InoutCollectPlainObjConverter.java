/*
 * Builds one InoutCollect domain model from a list of DynamicObject rows that are read as a single
 * bill. Head fields are taken from the first row only. Fields prefixed with "entryentity." are
 * read from every row and become InoutReportRelation items. Rows without a related plan report are
 * skipped. The head and entry passes read the rows independently, and both write into the same new
 * InoutCollect that convert returns.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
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

/**
 * 收支归集 聚合领域模型转换
 */
public class InoutCollectPlainObjConverter {
    /**
     * The list must hold at least one row, because get(0) is called unconditionally; an empty list
     * throws IndexOutOfBoundsException before any entry is read.
     */
    public static InoutCollect convert(List<DynamicObject> dynamicObject){
        InoutCollect inoutCollect = new InoutCollect();
        // 设置头上属性
        populateHead(dynamicObject.get(0),inoutCollect);
        // 设置关联报表分录
        populateEntry(inoutCollect,dynamicObject);
        return inoutCollect;
    }
    // 设置关联报表分录
    private static void populateEntry(InoutCollect inoutCollect, List<DynamicObject> dynamicObject) {
        // The capacity equals the row count, which is an upper bound, because filtered rows add
        // nothing.
        List<InoutCollect.InoutReportRelation> relationList = new ArrayList<>(dynamicObject.size());
        for(DynamicObject entry:dynamicObject){
            // String.join builds dotted paths such as "entryentity.entry_batchno", which address
            // the entry entity's field within each row.
            String batchNo = entry.getString(String.join(".","entryentity", "entry_batchno"));
            long reportId = entry.getLong(String.join(".","entryentity", "entry_relateplanreportid"));
            // 过滤出分录上有关联报表的数据
            if (EmptyUtil.isEmpty(reportId)){
                // A skipped row contributes no relation, so a bill with no linked reports ends up
                // with an empty list rather than null.
                continue;
            }
            InoutCollect.InoutReportRelation inoutReportRelation = new InoutCollect.InoutReportRelation();
            // The entry id uses a literal dotted path, which is the same form the String.join
            // calls produce for the other fields.
            inoutReportRelation.setId(entry.getLong("entryentity.id"));
            inoutReportRelation.setBatchNo(batchNo);
            inoutReportRelation.setPlanReport(entry.getString(String.join(".","entryentity", "entry_relateplanreport")));
            inoutReportRelation.setPlanReportId(reportId);
            inoutReportRelation.setBodySysId(entry.getLong(String.join(".","entryentity", "entry_bodysys")));
            inoutReportRelation.setReportTypeId(entry.getLong(String.join(".","entryentity", "entry_reporttype")));
            inoutReportRelation.setReportOrgId(entry.getLong(String.join(".","entryentity", "entry_reportorg")));
            inoutReportRelation.setReportPeriodId(entry.getLong(String.join(".","entryentity", "entry_reportperiod")));
            inoutReportRelation.setReferPlanDate(entry.getDate(String.join(".","entryentity", "entry_referplandate")));
            inoutReportRelation.setReferPlanAmount(entry.getBigDecimal(String.join(".","entryentity", "entry_referplanamount")));
            relationList.add(inoutReportRelation);
        }
        // The list is set unconditionally, so callers always receive a non-null relation list.
        inoutCollect.setInoutReportRelationList(relationList);
    }

    // 设置头上属性
    private static void populateHead(DynamicObject dynamicObject,InoutCollect inoutCollect) {
        // Only the first row reaches this method. Enum-typed fields are resolved from their stored
        // number strings through ITypeEnum.getByNumber. Reference fields are read through
        // "name.id" paths, so only the referenced record's id is stored, not the whole object.
        inoutCollect.setId(dynamicObject.getLong("id"));
        inoutCollect.setNumber(dynamicObject.getString("billno"));
        inoutCollect.setBusinessType(ITypeEnum.getByNumber(dynamicObject.getString("businesstype"), BusinessType.class));
        inoutCollect.setApplyOrgId(dynamicObject.getLong(String.join(".","applyorg","id")));
        inoutCollect.setApplyUserId(dynamicObject.getLong(String.join(".","applyuser","id")));
        inoutCollect.setCreateDate(dynamicObject.getDate("createdate"));
        inoutCollect.setBillStatus(ITypeEnum.getByNumber(dynamicObject.getString("billstatus"), BillStatus.class));
        inoutCollect.setApprovalStatus(ITypeEnum.getByNumber(dynamicObject.getString("approvalstatus"), ApprovalStatus.class));
        inoutCollect.setApplyStatus(ITypeEnum.getByNumber(dynamicObject.getString("applystatus"), ApplyStatus.class));
        inoutCollect.setRemark(dynamicObject.getString("remark"));
        inoutCollect.setDataSourceType(ITypeEnum.getByNumber(dynamicObject.getString("datasource"), DataSourceType.class));
        // The source bill reference's id is read as a String here, separately from the numeric
        // sourcebillid field that is read a few lines below.
        inoutCollect.setSourceBill(dynamicObject.getString(String.join(".","sourcebill","id")));
        inoutCollect.setSourceBillNumber(dynamicObject.getString("sourcebillnumber"));
        inoutCollect.setSourceBillId(dynamicObject.getLong("sourcebillid"));
        inoutCollect.setSourceBillEntryId(dynamicObject.getLong("sourcebillentryid"));
        inoutCollect.setAbandonStatus(dynamicObject.getBoolean("abandonstatus"));
        inoutCollect.setAbandonReason(dynamicObject.getString("abandonreason"));
        inoutCollect.setBatchNo(dynamicObject.getString("batchno"));
        inoutCollect.setFundOrgId(dynamicObject.getLong(String.join(".","fundorg","id")));
        inoutCollect.setInoutDirectionType(ITypeEnum.getByNumber(dynamicObject.getString("inoutdirection"), InoutDirectionType.class));
        inoutCollect.setFundPurposeId(dynamicObject.getLong(String.join(".","fundpurpose","id")));
        inoutCollect.setFeeProjectId(dynamicObject.getLong(String.join(".","feeproject","id")));
        inoutCollect.setSettleTypeId(dynamicObject.getLong(String.join(".","settletype","id")));
        inoutCollect.setOpUserType(ITypeEnum.getByNumber(dynamicObject.getString("opusertype"), OpUserType.class));
        // The value stored through setOpUserName is the long id of the opusername reference, not a
        // text name.
        inoutCollect.setOpUserName(dynamicObject.getLong(String.join(".","opusername","id")));
        inoutCollect.setCurrencyId(dynamicObject.getLong(String.join(".","currency","id")));
        inoutCollect.setExpectDate(dynamicObject.getDate("expectdate"));
        inoutCollect.setCurrentPlanDate(dynamicObject.getDate("currentplandate"));
        inoutCollect.setExpectCashAmount(dynamicObject.getBigDecimal("expectcashamount"));
        inoutCollect.setCurrentPlanAmount(dynamicObject.getBigDecimal("currentplanamount"));
        inoutCollect.setCoreBillSumAmount(dynamicObject.getBigDecimal("corebillsumamount"));
        inoutCollect.setCoreBillRemainCashAmt(dynamicObject.getBigDecimal("corebillremaincashamt"));
        inoutCollect.setContractNo(dynamicObject.getString("contractno"));
        inoutCollect.setContractName(dynamicObject.getString("contractname"));
        inoutCollect.setProjectId(dynamicObject.getLong(String.join(".","project","id")));
    }
}
