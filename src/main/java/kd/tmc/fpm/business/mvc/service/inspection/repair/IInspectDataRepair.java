/*
 * Contract for a repair step that fixes inspected data described by a repair context and returns
 * the outcome.
 */
package kd.tmc.fpm.business.mvc.service.inspection.repair;

import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;

public interface IInspectDataRepair {
	
	FpmOperateResult<Object> inspectDataRepair(RepairContext repairContext);
}
