/*
 * Keeps the org-template entries whose org member is enabled and inside its enable and disable
 * dates at the current time, logging each dropped member by name. It builds a new result list and
 * leaves the input list as it was.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.filter.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportOrgTemplateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.filter.IReportOrgTemplateInfoFilter;

/**
 * 编报主体禁用过滤器
 */
public class ReportOrgEnableFilterImpl implements IReportOrgTemplateInfoFilter {
    private static final Log logger = LogFactory.getLog(ReportOrgEnableFilterImpl.class);

    @Override
    public List<ReportOrgTemplateInfo> filter(List<ReportOrgTemplateInfo> reportOrgTemplateInfoList) {
        // Sized to the input because at most every entry passes.
        List<ReportOrgTemplateInfo> result = new ArrayList<>(reportOrgTemplateInfoList.size());
        // Read once so every entry is judged against the same instant.
        Date currentDate = DateUtils.getCurrentDate();
        for (ReportOrgTemplateInfo reportOrgTemplateInfo : reportOrgTemplateInfoList) {
            OrgMember orgMember = reportOrgTemplateInfo.getOrgMember();
            if (!orgMember.isEnable()) {
                logger.info("编报主体:{}已禁用", orgMember.getName());
                continue;
            }
            // Both date checks are strict: with now at noon, an enable date of exactly noon
            // passes, while a disable date of 11:59 the same day drops the entry.
            Date enableDate = orgMember.getEnableDate();
            if(enableDate.after(currentDate)){
                logger.info("编报主体:{}尚未到达的生效时间", orgMember.getName());
                continue;
            }
            Date disableDate = orgMember.getDisableDate();
            if (disableDate.before(currentDate)) {
                logger.info("编报主体:{}已超过失效时间", orgMember.getName());
                continue;
            }
            result.add(reportOrgTemplateInfo);
        }
        return result;
    }
}
