/*
 * Reads one fpm_inspection_config row by id and turns it into the InspectionConfig domain model
 * through the shared converter, with no caching or checks of its own.
 */
package kd.tmc.fpm.business.mvc.repository.inspection.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionConfigRepository;

/**
 * Repository of fpm_inspection_config, the inspection configuration with its occupy rules.
 */
public class InspectionConfigRepository implements IInspectionConfigRepository {

    private static final String ENTITY_NAME = "fpm_inspection_config";

    @Override
    public InspectionConfig loadInspectionConfig(Long inspectionConfigId) {
        // A null or unknown id reaches loadSingle unchanged, because this method adds no check
        // before the call.
        DynamicObject inspectionConfig = TmcDataServiceHelper.loadSingle(inspectionConfigId, ENTITY_NAME);
        // The Object cast fixes which convert overload is chosen.
        return ConverterUtils.convert(InspectionConfig.class, (Object) inspectionConfig);
    }
}
