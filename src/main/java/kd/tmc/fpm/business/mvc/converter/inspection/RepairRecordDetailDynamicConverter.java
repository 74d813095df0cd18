/*
 * Converts one RepairRecordDetail into a single rdetail_entry row. A new fpm_inspection_log object
 * is created only as that row's parent, and the method returns the row itself, not the parent.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.inspection.log.RepairRecordDetail;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class RepairRecordDetailDynamicConverter implements IConverter<DynamicObject, RepairRecordDetail> {
    @Override
    public DynamicObject convert(RepairRecordDetail repairRecordDetail) {
        // The parent is needed because addNew on its rdetail_entry collection gives a row with
        // that entry's property schema. The returned row stays attached to this parent, which is
        // not returned.
        DynamicObject logDy = TmcDataServiceHelper.newDynamicObject("fpm_inspection_log");

        DynamicObjectCollection dynamicObjectCollection = logDy.getDynamicObjectCollection("rdetail_entry");
        DynamicObject dynamicObject = dynamicObjectCollection.addNew();
        fillProp(dynamicObject, repairRecordDetail);
        return dynamicObject;
    }
    /**
     * Copies every field of the detail onto the row by property name, including its own id and the
     * success flag as a boolean.
     */
    private void fillProp(DynamicObject dynamicObject, RepairRecordDetail repairRecordDetail) {
        dynamicObject.set("id", repairRecordDetail.getId());
        dynamicObject.set("rdetail_repairid", repairRecordDetail.getRepairId());
        dynamicObject.set("rdetail_billid", repairRecordDetail.getBillId());
        dynamicObject.set("rdetail_entitytype", repairRecordDetail.getEntityType());
        dynamicObject.set("rdetail_successflag", repairRecordDetail.isSuccessFlag());
        dynamicObject.set("rdetail_executerecordid", repairRecordDetail.getExecuteRecordId());
        dynamicObject.set("rdetail_matchruleid", repairRecordDetail.getMatchRuleId());
        dynamicObject.set("rdetail_failedreason", repairRecordDetail.getFailedReason());
    }
}
