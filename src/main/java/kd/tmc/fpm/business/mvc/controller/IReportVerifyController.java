/*
 * Declares report rule checking. One loadRule overload takes a rule with the pending operation's
 * event args and returns a Boolean, the other returns rule DTOs for a parameter DTO, and ruleCheck
 * checks a rule against the operation args.
 */
package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckParamDTO;

public interface IReportVerifyController {

    /**
     * 加载报表指标检测规则
     * @param ruleDto
     * @param args
     */
    Boolean loadRule(ReportRuleCheckDTO ruleDto, BeforeDoOperationEventArgs args);

    List<ReportRuleCheckDTO> loadRule(ReportRuleCheckParamDTO ruleCheckParamDto);

    void ruleCheck(ReportRuleCheckDTO ruleDto, BeforeDoOperationEventArgs args);
}
