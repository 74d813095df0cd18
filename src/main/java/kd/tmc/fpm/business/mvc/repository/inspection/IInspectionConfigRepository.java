package kd.tmc.fpm.business.mvc.repository.inspection;

import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;

/**
 * Loads the configurations of data inspections.
 */
public interface IInspectionConfigRepository {

    /**
     * Loads the stored configuration with this id as the domain model.
     */
    InspectionConfig loadInspectionConfig(Long inspectionConfigId);
}
