package kd.tmc.fpm.business.mvc.service.impl;

import kd.tmc.fpm.business.mvc.service.IReportOrgCheckService;

/**
 * 编报主体校验服务
 */
public class ReportOrgCheckServiceImpl implements IReportOrgCheckService {
}
