/*
 * Turns an approved amount record into a fpm_approvedplanquota object ready to save, reusing the
 * stored bill when there is one and a blank one otherwise. convert writes the header fields first,
 * then clears and refills a two-level entry tree. Each amount info becomes one main entry, and
 * each of its detail infos becomes one nested detail entry, in list order. Reference fields go
 * through newRef, so an empty id clears the reference instead of pointing it at an object. Nothing
 * here saves the result; the object is only filled.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;

/**
 * Writes an ApprovedAmountRecord into its fpm_approvedplanquota bill, loaded when its id exists,
 * otherwise new; the main and detail entries are rebuilt from the record.
 */
public class ApprovedAmountRecordDynamicConverter implements IConverter<DynamicObject, ApprovedAmountRecord> {

    /**
     * Entity name used for both the existence check and the load or create, so all three calls
     * address the same bill type.
     */
    private static final String ENTITY = "fpm_approvedplanquota";

    @Override
    public DynamicObject convert(ApprovedAmountRecord record) {
        // The id is checked for null before exists is called. A null id, or one with no stored
        // row, falls through to a new object, so the same call serves both insert and update.
        DynamicObject dynamicObject = Objects.nonNull(record.getId()) && TmcDataServiceHelper.exists(record.getId(), ENTITY)
                ? TmcDataServiceHelper.loadSingle(record.getId(), ENTITY)
                : TmcDataServiceHelper.newDynamicObject(ENTITY);
        dynamicObject.set("number", record.getNumber());
        dynamicObject.set("systemid", record.getSystemId());
        Object summaryt = record.getSummaryt();
        // summaryt may hold an enum or a raw value. An ITypeEnum is stored by its number; anything
        // else, null included, is stored as it is.
        dynamicObject.set("summaryt", summaryt instanceof ITypeEnum ? ((ITypeEnum) summaryt).getNumber() : summaryt);
        dynamicObject.set("member", newRef("fpm_member", record.getMember()));
        dynamicObject.set("orgreporttype", newRef("fpm_orgreporttype", record.getOrgReportType()));
        // The report period is a member reference, so it uses fpm_member just like member above.
        dynamicObject.set("orgreportperiod", newRef("fpm_member", record.getOrgReportPeriod()));
        dynamicObject.set("exratetable", newRef("bd_exratetable", record.getExRateTable()));
        dynamicObject.set("exratedate", record.getExRateDate());
        // Only the unit's number is stored, and a null unit clears the field.
        dynamicObject.set("amountunit", Objects.isNull(record.getAmountUnit()) ? null : record.getAmountUnit().getNumber());
        dynamicObject.set("reportid", record.getSumPlanRecordId());

        DynamicObjectCollection mainEntries = dynamicObject.getDynamicObjectCollection("mentryentity");
        // Clearing first makes the entries a full replacement. Main entries of a loaded bill that
        // are no longer in the record are dropped rather than kept beside the new ones.
        mainEntries.clear();
        // An empty or null amount list still returns a usable object: the header is written and
        // there are no main entries.
        if (EmptyUtil.isEmpty(record.getAmountAmtInfoList())) {
            return dynamicObject;
        }
        for (ApprovedAmountAmtInfo amtInfo : record.getAmountAmtInfoList()) {
            DynamicObject mainEntry = mainEntries.addNew();
            mainEntry.set("entry_reportdataid", amtInfo.getReportDataId());
            mainEntry.set("entry_sumreportdataids", amtInfo.getReportDataIdStr());
            mainEntry.set("monetary", amtInfo.getApprovedAmt());
            // A main entry without details is still kept with its amount; only the nested detail
            // loop is skipped.
            if (EmptyUtil.isEmpty(amtInfo.getAmtDetailInfoList())) {
                continue;
            }
            DynamicObjectCollection detailEntries = mainEntry.getDynamicObjectCollection("dentryentity");
            for (ApprovedAmountAmtDetailInfo detailInfo : amtInfo.getAmtDetailInfoList()) {
                DynamicObject detailEntry = detailEntries.addNew();
                // A detail that already has an id keeps it, so re-saving a loaded record writes to
                // the same detail rows. A detail without an id leaves id unset.
                if (Objects.nonNull(detailInfo.getId())) {
                    detailEntry.set("id", detailInfo.getId());
                }
                detailEntry.set("dmonetary", detailInfo.getApprovedAmt());
                detailEntry.set("eval_reportid", detailInfo.getReportId());
                detailEntry.set("eval_reportdataid", detailInfo.getReportDataId());
                detailEntry.set("eval_originalapprovalamt", detailInfo.getOriginalApprovedAmt());
                detailEntry.set("eval_evaladjustreason", detailInfo.getEvalAdjustReason());
                detailEntry.set("eval_detail", detailInfo.getEvalDetail());
                detailEntry.set("eval_planreportnumber", detailInfo.getPlanReportNumber());
                detailEntry.set("eval_filluser", detailInfo.getFillUser());
            }
        }
        return dynamicObject;
    }

    /**
     * Builds a reference object of entityName that carries only the id, for setting a base-data
     * field. An id that EmptyUtil counts as empty gives null.
     */
    private static DynamicObject newRef(String entityName, Long id) {
        return EmptyUtil.isEmpty(id) ? null : FpmDataServiceHelper.newDynamicObject(entityName, id);
    }
}
