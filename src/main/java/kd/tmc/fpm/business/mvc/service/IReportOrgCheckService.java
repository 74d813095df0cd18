package kd.tmc.fpm.business.mvc.service;

/**
 * Checks of report orgs, registered with the service factory under this interface.
 */
public interface IReportOrgCheckService {
}
