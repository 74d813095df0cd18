package kd.tmc.fpm.business.mvc.controller;

import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.business.domain.model.inspection.header.RepairHeader;

/**
 * Form controller of the data inspection page: runs an inspection and repairs what it found.
 */
public interface IInspectionController {

    void execute(InspectHeader header);

    /**
     * Takes a RepairHeader, not the InspectHeader used to run the inspection.
     */
    void repair(RepairHeader header);
}
