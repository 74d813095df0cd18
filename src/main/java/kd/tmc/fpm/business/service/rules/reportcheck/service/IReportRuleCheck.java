package kd.tmc.fpm.business.service.rules.reportcheck.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportVerifyRuleNotifyDTO;

/**
 * Report rule checking runs in stages: initRuleCheck builds the check plans, loadRuleAndFilter
 * narrows the rules for one plan, and ruleCheck runs that plan and returns the notifications.
 */
public interface IReportRuleCheck {
    /**
     * 初始化校验方案
     * @param reportRuleCheckParamDTO 初始化传参
     * @return 校验方案集合
     */
    List<ReportRuleCheckDTO>initRuleCheck(ReportRuleCheckParamDTO reportRuleCheckParamDTO);

    /**
     * 加载规则并过滤
     * @param reportRuleCheckDTO 校验方案条件
     * @return 规则列表
     */
    List<ReportVerifyRule> loadRuleAndFilter(ReportRuleCheckDTO reportRuleCheckDTO);

    /**
     * 执行校验方案
     * @param checkDTO 校验方案条件
     */
    List<ReportVerifyRuleNotifyDTO> ruleCheck(ReportRuleCheckDTO checkDTO);
    /**
     * 根据报表id加载模板所有报表规则
     * @param id 报表id
     * @param dimMemberId 维度成员id
     * @return 规则列表
     */
    List<ReportVerifyRule> loadRule(Long id,Long dimMemberId);
}
