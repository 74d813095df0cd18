/*
 * Writes a SumPlanRecord onto an fpm_reportplansum DynamicObject, loading the stored row when its
 * id exists and creating a new one otherwise. Reference fields are set either from lightweight
 * objects built from ids or from fpm_member and template objects loaded from the cache.
 * Multi-select fields are cleared and rebuilt only when the model supplies ids, so an empty list
 * keeps the stored selection. A missing status is saved as the staged status, and getVoucherMan
 * chooses the creator from the status and the current user.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;

public class SumPlanRecordDynamicConverter implements IConverter<DynamicObject, SumPlanRecord> {

    @Override
    public DynamicObject convert(SumPlanRecord sumPlanRecord) {

        // Fields are set on top of the loaded row, so any field skipped below keeps its stored
        // value.
        DynamicObject dynamicObject = this.getSumPlanRecord(sumPlanRecord.getId());

        dynamicObject.set("billno", sumPlanRecord.getNumber());
        Long systemId = sumPlanRecord.getSystemId();
        // The reference object is built from the id alone and is not loaded.
        dynamicObject.set("bodysys", FpmDataServiceHelper.newDynamicObject("fpm_bodysysmanage", systemId));
        //汇报组织、报告期间
        Set<Long> memberIdSet = new HashSet<>(4);
        Long reportOrg = sumPlanRecord.getReportOrg();
        Long reportPeriod = sumPlanRecord.getReportPeriod();
        memberIdSet.add(reportOrg);
        memberIdSet.add(reportPeriod);
        Map<Object, DynamicObject> memberDyMap = TmcDataServiceHelper.loadFromCache(memberIdSet.toArray(), "fpm_member");
        dynamicObject.set("reportorg", memberDyMap.get(reportOrg));
        dynamicObject.set("reportperiod", memberDyMap.get(reportPeriod));

        dynamicObject.set("name", sumPlanRecord.getName());
        dynamicObject.set("summarytype", sumPlanRecord.getSumPlanSumType().getNumber());
        // The report type is set only when the model has one. Otherwise the row keeps its current
        // value.
        if (EmptyUtil.isNoEmpty(sumPlanRecord.getReportType())) {
            dynamicObject.set("reporttype", FpmDataServiceHelper.newDynamicObject("fpm_orgreporttype", sumPlanRecord.getReportType()));
        }

        if (EmptyUtil.isNoEmpty(sumPlanRecord.getCurrencyIdList())) {
            Map<Object, DynamicObject> currencies = TmcDataServiceHelper.loadFromCache(sumPlanRecord.getCurrencyIdList().toArray(), "fpm_member");

            DynamicObjectCollection currencyRange = dynamicObject.getDynamicObjectCollection("currencyrange");
            // The collection is cleared before refilling, so the stored selection is replaced and
            // not appended to. Rows follow the iteration order of the returned map's values.
            currencyRange.clear();
            for (DynamicObject currency : currencies.values()) {
                DynamicObject multiDataBaseEdit = currencyRange.addNew();
                multiDataBaseEdit.set("fbasedataid", currency);
            }
            dynamicObject.set("currencyrange", currencyRange);
        }

        // Attachment templates are rebuilt the same way, from fpm_template_bak objects.
        if (EmptyUtil.isNoEmpty(sumPlanRecord.getAttachtplIdList())) {
            Map<Object, DynamicObject> attachTemplates = TmcDataServiceHelper.loadFromCache(sumPlanRecord.getAttachtplIdList().toArray(), "fpm_template_bak");
            DynamicObjectCollection attachtpl = dynamicObject.getDynamicObjectCollection("attachtpl");
            attachtpl.clear();
            for (DynamicObject attachTemplate : attachTemplates.values()) {
                DynamicObject multiDataBaseEdit = attachtpl.addNew();
                multiDataBaseEdit.set("fbasedataid", attachTemplate);
            }
            dynamicObject.set("attachtpl", attachtpl);
        }

        // Period members are rebuilt the same way, from fpm_member objects.
        if (EmptyUtil.isNoEmpty(sumPlanRecord.getPeriodMemberIdList())) {
            Map<Object, DynamicObject> periods = TmcDataServiceHelper.loadFromCache(sumPlanRecord.getPeriodMemberIdList().toArray(), "fpm_member");

            DynamicObjectCollection periodList = dynamicObject.getDynamicObjectCollection("periods");
            periodList.clear();
            for (DynamicObject period : periods.values()) {
                DynamicObject multiDataBaseEdit = periodList.addNew();
                multiDataBaseEdit.set("fbasedataid", period);
            }
            dynamicObject.set("periods", periodList);
        }

        dynamicObject.set("reportcount", sumPlanRecord.getReportCount());
        dynamicObject.set("creator", this.getVoucherMan(sumPlanRecord));
        // A null status is saved as STAGE's number.
        dynamicObject.set("billstatus",
                EmptyUtil.isEmpty(sumPlanRecord.getStatus()) ? BillStatus.STAGE.getNumber() :
                        sumPlanRecord.getStatus().getNumber());
        // The ids are joined with commas, so [101, 102] becomes "101,102", the form the reading
        // converter splits. An empty list leaves the previous value in place.
        if (EmptyUtil.isNoEmpty(sumPlanRecord.getOriginalReportIdList())) {
            dynamicObject.set("originalreportids",
                    sumPlanRecord.getOriginalReportIdList().stream()
                            .map(String::valueOf)
                            .collect(Collectors.joining(",")));
        }
        dynamicObject.set("offsetornot", sumPlanRecord.isInnerCancel());
        // The raw rate table id is assigned here, not an object.
        dynamicObject.set("exratetable", sumPlanRecord.getExchangeRateTableId());
        dynamicObject.set("exchangeratedate", sumPlanRecord.getRateDate());
        dynamicObject.set("amountunit", sumPlanRecord.getAmountUnit().getNumber());
        dynamicObject.set("remark", sumPlanRecord.getRemark());
        dynamicObject.set("mainreportid", sumPlanRecord.getMainReportId());
        dynamicObject.set("amountunit", sumPlanRecord.getAmountUnit().getNumber());
        //方案运行状态
        dynamicObject.set("planstatus", EmptyUtil.isEmpty(sumPlanRecord.getReportStatus()) ? null : sumPlanRecord.getReportStatus().getVal());
        //填报截至日期
        dynamicObject.set("declarestartdate", sumPlanRecord.getDeclareStartDate());
        dynamicObject.set("declaredeadline", sumPlanRecord.getDeclareEndDate());

        return dynamicObject;
    }

    /**
     * For any status other than STAGE, the model's creator id is returned as it is, even when it
     * is empty. A staged record or one with no status falls back to the current user's id as a
     * Long when no creator id is set.
     */
    private Object getVoucherMan(SumPlanRecord sumPlanRecord) {

        BillStatus status = sumPlanRecord.getStatus();
        if (Objects.nonNull(status) && !Objects.equals(status, BillStatus.STAGE)) {
            return sumPlanRecord.getCreatorId();
        }
        return EmptyUtil.isEmpty(sumPlanRecord.getCreatorId()) ? Long.valueOf(RequestContext.get().getCurrUserId()) : sumPlanRecord.getCreatorId();
    }

    private DynamicObject getSumPlanRecord(Long id) {

        // An existing record is loaded in full so that its unchanged fields survive the save.
        // Otherwise a new empty fpm_reportplansum object is created.
        boolean exists = TmcDataServiceHelper.exists(id, "fpm_reportplansum");
        DynamicObject sumPlanReportDynamicObject;
        if (exists) {
            sumPlanReportDynamicObject = TmcDataServiceHelper.loadSingle(id, "fpm_reportplansum");
        } else {
            sumPlanReportDynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_reportplansum");
        }
        return sumPlanReportDynamicObject;
    }
}
