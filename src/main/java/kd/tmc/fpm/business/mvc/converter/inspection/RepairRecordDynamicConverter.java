package kd.tmc.fpm.business.mvc.converter.inspection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.inspection.log.RepairRecord;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * Builds a single repair-record entry row of fpm_inspection_log from a RepairRecord.
 */
public class RepairRecordDynamicConverter implements IConverter<DynamicObject, RepairRecord> {

    @Override
    public DynamicObject convert(RepairRecord repairRecord) {
        // A new log object only provides the rrecord_entry collection, so that the returned row
        // has the entry's type.
        DynamicObject logDy = TmcDataServiceHelper.newDynamicObject("fpm_inspection_log");
        DynamicObjectCollection dynamicObjectCollection = logDy.getDynamicObjectCollection("rrecord_entry");
        // The new row stays in the throwaway log's rrecord_entry collection; that log is never
        // saved here.
        DynamicObject dynamicObject = dynamicObjectCollection.addNew();
        // The record's id is copied onto the row instead of keeping the new row's own id.
        dynamicObject.set("id", repairRecord.getId());
        dynamicObject.set("rrecord_repairdate", repairRecord.getRepairDate());
        dynamicObject.set("rrecord_executeman", repairRecord.getExecuteMan());
        dynamicObject.set("rrecord_successcount", repairRecord.getSuccessCount());
        dynamicObject.set("rrecord_failedcount", repairRecord.getFailedCount());
        dynamicObject.set("rrecord_failedbills", repairRecord.getFailedBills());
        return dynamicObject;
    }
}
