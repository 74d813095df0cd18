/*
 * Reads a fpm_innercancelrecord row into an InnerCancelRecord. Header references become plain ids,
 * enum fields are resolved from their stored numbers, and each multi-select member field becomes a
 * list of member ids. Each detail entry row becomes an InnerCancelDetail, in row order. Any field
 * renamed or added on one side needs the same change in the writer.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

/**
 * 内部抵消记录(fpm_innercancelrecord)转换器，字段与 {@link InnerCancelRecordDynamicConverter} 写入的一致
 */
public class InnerCancelRecordConverter implements Converter<InnerCancelRecord> {

    @Override
    public InnerCancelRecord convert(DynamicObject dy) {
        InnerCancelRecord record = new InnerCancelRecord();
        // The id is read as a plain field, not through getPkValue.
        record.setId(dy.getLong("id"));
        record.setBillStatus(dy.getString("billstatus"));
        record.setSystemId(getRefId(dy, "bodysys"));
        record.setSumPlanRecordId(dy.getLong("sumplanrecordid"));
        // Enum fields such as this one are resolved from the stored number with
        // ITypeEnum.getByNumber.
        record.setSumPlanSumType(ITypeEnum.getByNumber(dy.getString("sumplansumtype"), SumPlanSumType.class));
        record.setCancelRuleId(getRefId(dy, "cancelrule"));
        record.setCancelRuleEntryId(dy.getLong("cancelruleentryid"));
        record.setCancelRuleEntryName(dy.getString("cancelruleentryname"));
        record.setOrgId(getRefId(dy, "reportorg"));
        record.setOrgReportTypeId(getRefId(dy, "reporttype"));
        record.setOrgReportPeriod(getRefId(dy, "reportperiod"));
        record.setCancelPeriod(getRefId(dy, "cancelperiod"));
        // currencymember holds the currency as a dimension member, and currency holds it as
        // bd_currency base data. Both are read through getRefId.
        record.setCurrencyId(getRefId(dy, "currencymember"));
        record.setCurrency(getRefId(dy, "currency"));
        record.setCurrencyMap(dy.getString("currencymap"));
        // exratetable is read as a plain long because the writer stores the id directly rather
        // than as a reference object.
        record.setExchangeRateTableId(dy.getLong("exratetable"));
        record.setRateDate(dy.getDate("exchangeratedate"));
        record.setAmountUnit(AmountUnit.getByNumber(dy.getString("amountunit")));
        record.setDiffProcessModeType(ITypeEnum.getByNumber(dy.getString("diffprocessmode"), DiffProcessModeType.class));
        // Each multi-select field is reduced to its member ids by getMemberIds.
        record.setInflowSubject(getMemberIds(dy.getDynamicObjectCollection("inflowsubject")));
        record.setOutflowSubject(getMemberIds(dy.getDynamicObjectCollection("outflowsubject")));
        record.setOtherOptionalDimList(getMemberIds(dy.getDynamicObjectCollection("otheroptionaldim")));
        record.setOtherOptionalDim1List(getMemberIds(dy.getDynamicObjectCollection("otheroptionaldim1")));
        record.setOtherOptionalDim2List(getMemberIds(dy.getDynamicObjectCollection("otheroptionaldim2")));
        record.setCreator(dy.getLong("creator"));
        record.setCreateTime(dy.getDate("createtime"));
        record.setModifier(dy.getLong("modifier"));
        record.setModifyTime(dy.getDate("modifytime"));
        // The details are built from the entry rows in their stored order.
        record.setCancelDetailList(getDetailList(dy.getDynamicObjectCollection("entryentity")));
        return record;
    }

    private List<InnerCancelDetail> getDetailList(DynamicObjectCollection entries) {
        List<InnerCancelDetail> detailList = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            InnerCancelDetail detail = new InnerCancelDetail();
            // Subject and org are read as plain longs, so an unset value gives 0. Company and
            // settle type below turn 0 into null instead.
            detail.setSubjectId(entry.getLong("e_subject"));
            detail.setOrgId(entry.getLong("e_org"));
            detail.setCompanyId(getOptionalId(entry, "e_company"));
            detail.setSettleTypeId(getOptionalId(entry, "e_settletype"));
            detail.setAvCancelAmt(entry.getBigDecimal("e_avcancelamt"));
            detail.setCancelAmt(entry.getBigDecimal("e_cancelamt"));
            detail.setBalanceAmt(entry.getBigDecimal("e_balanceamt"));
            detail.setReportId(entry.getLong("e_reportid"));
            detail.setReportNumber(entry.getString("e_reportnumber"));
            detail.setReportDataId(entry.getLong("e_reportdataid"));
            detail.setOffsetBatchNumber(entry.getString("e_offsetbatchnumber"));
            detail.setCorrespondenceOrgName(entry.getString("e_correspondenceorg"));
            detail.setOurSideOrg(entry.getLong("e_oursideorg"));
            detail.setOtherDimId(entry.getLong("e_otherdim"));
            detail.setOtherDimId1(entry.getLong("e_otherdim1"));
            detail.setOtherDimId2(entry.getLong("e_otherdim2"));
            detailList.add(detail);
        }
        return detailList;
    }

    /**
     * 引用字段的资料id，未引用时为0
     */
    private long getRefId(DynamicObject dy, String property) {
        DynamicObject ref = dy.getDynamicObject(property);
        return ref == null ? 0L : ref.getLong("id");
    }

    /**
     * The id of an optional dimension member; unset (0) gives null, which matches any member.
     */
    private Long getOptionalId(DynamicObject entry, String property) {
        // For example, a stored e_company of 0 gives a null company id, while 1001 gives 1001.
        long id = entry.getLong(property);
        return id == 0L ? null : id;
    }

    /**
     * 多选成员字段的成员id，未引用成员的行跳过
     */
    private List<Long> getMemberIds(DynamicObjectCollection collection) {
        // Rows whose fbasedataid is null are dropped. A field with three rows, one of them unset,
        // gives a list of two ids in row order.
        return collection.stream()
                .map(row -> row.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(member -> member.getLong("id"))
                .collect(Collectors.toList());
    }
}
