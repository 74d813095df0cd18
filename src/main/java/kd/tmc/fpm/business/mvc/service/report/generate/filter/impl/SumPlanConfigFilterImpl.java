/*
 * Drops summary-use org-template entries whose org is not marked as a summary audit node in the
 * summary plan config for this system and report type, leaving non-summary entries alone. It picks
 * out the summary entries, loads the config once through SumPlanRepository, then removes from the
 * input list every summary entry with no config row for its org or with isSumAuditNode false. The
 * input list itself is changed and returned, so callers must pass a modifiable list.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.filter.impl;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportOrgTemplateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.filter.IReportOrgTemplateInfoFilter;
import kd.tmc.fpm.business.utils.LogHelper;

/**
 * 汇总生成参数过滤器
 *
 */
public class SumPlanConfigFilterImpl implements IReportOrgTemplateInfoFilter {
    private static final Log logger = LogFactory.getLog(SumPlanConfigFilterImpl.class);
    private final ISumPlanRepository sumPlanRepository;
    private final Long reportTypeId;

    public SumPlanConfigFilterImpl(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
        this.sumPlanRepository = new SumPlanRepository();
    }

    @Override
    public List<ReportOrgTemplateInfo> filter(List<ReportOrgTemplateInfo> reportOrgTemplateInfoList) {
        // Only entries whose template use is summary can be removed; when there are none the input
        // goes back unchanged and no config is loaded.
        List<ReportOrgTemplateInfo> sumPlanTemplateInfoList = reportOrgTemplateInfoList.stream()
                .filter(reportOrgTemplateInfo -> reportOrgTemplateInfo.getReportTemplate().getTemplateUse().isSummary()).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(sumPlanTemplateInfoList)) {
            return reportOrgTemplateInfoList;
        }
        // The system id comes from the first entry of the whole list, so this relies on every
        // entry sharing one system.
        Long systemId = reportOrgTemplateInfoList.get(0).getReportTemplate().getSystemId();
        //加载汇总生成参数
        SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(systemId, reportTypeId);
        if (sumPlanParamConfig == null) {
            logger.info("体系：{},编报类型：{}不能存在可用的汇总参数，将移除所有汇总生成参数",systemId,reportTypeId);
            // Without a config every summary entry goes; removeAll matches entries by equals on
            // ReportOrgTemplateInfo.
            reportOrgTemplateInfoList.removeAll(sumPlanTemplateInfoList);
            return reportOrgTemplateInfoList;
        }
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        // Keyed by org member id; when two rows share an id the first is kept, so rows A then B
        // for org 10 map 10 to A.
        Map<Long, SumPlanParamConfigInfo> sumPlanParamConfigInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
        LogHelper logHelper = LogHelper.get(logger);
        // Loops over the separate summary list, so removing from the input list inside the loop
        // does not disturb this iteration.
        for (ReportOrgTemplateInfo reportOrgTemplateInfo : sumPlanTemplateInfoList) {
            OrgMember orgMember = reportOrgTemplateInfo.getOrgMember();
            SumPlanParamConfigInfo sumPlanParamConfigInfo = sumPlanParamConfigInfoMap.get(orgMember.getId());
            // A summary org without a config entry is removed like a non audit node.
            if (sumPlanParamConfigInfo == null || !sumPlanParamConfigInfo.isSumAuditNode()) {
                logHelper.logger("sumPlanTemplate assigned reportOrg:{} is not a sumAuditNode",orgMember.getName());
                reportOrgTemplateInfoList.remove(reportOrgTemplateInfo);
            }
        }
        logHelper.info();
        return reportOrgTemplateInfoList;
    }
}
