/*
 * Runs one inspection for the given header and returns an operate result without data.
 */
package kd.tmc.fpm.business.mvc.service.inspection;

import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface IInspectionExecuteBizService {

    public FpmOperateResult<Void> execute(InspectHeader inspectHeader );

}
