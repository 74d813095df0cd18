package kd.tmc.fpm.business.mvc.repository.inspection.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionLogRepository;

/**
 * Repository of fpm_inspection_log: a log with its result entries is saved as one row.
 */
public class InspectionLogRepository implements IInspectionLogRepository {

    @Override
    public void insert(BaseLog log) {
        // The converter builds the fpm_inspection_log row, entries included, from the log.
        DynamicObject logDynamicObject = ConverterUtils.convert(DynamicObject.class, log);
        // The save call takes a batch, so the single row goes in a one-element array.
        SaveServiceHelper.save(new DynamicObject[]{logDynamicObject});
    }
}
