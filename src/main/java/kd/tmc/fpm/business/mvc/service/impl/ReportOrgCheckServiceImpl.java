package kd.tmc.fpm.business.mvc.service.impl;

import kd.tmc.fpm.business.mvc.service.IReportOrgCheckService;

/**
 * Report org check service.
 */
public class ReportOrgCheckServiceImpl implements IReportOrgCheckService {
}
