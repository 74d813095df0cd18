/*
 * Declares the operation for writing control execution-time rules back as operation business-rule
 * binding records.
 */
package kd.tmc.fpm.business.mvc.service.control.executetime;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.ControlExecTimeRule;

public interface IExecuteTimeAutoReverseWriteOpRuleService {

    void reverseWrite(List<ControlExecTimeRule> controlExecTimeRuleList);
}
