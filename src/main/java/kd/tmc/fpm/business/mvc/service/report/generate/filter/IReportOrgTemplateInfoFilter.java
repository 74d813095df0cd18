/*
 * One step that narrows org-template entries before generation, returning the entries to keep,
 * either as a new list or as the changed input list.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.filter;

import java.util.List;

import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportOrgTemplateInfo;

/**
 * 报表信息过滤器
 */
public interface IReportOrgTemplateInfoFilter {

    List<ReportOrgTemplateInfo> filter(List<ReportOrgTemplateInfo> reportOrgTemplateInfoList);
}
