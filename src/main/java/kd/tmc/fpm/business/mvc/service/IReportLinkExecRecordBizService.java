package kd.tmc.fpm.business.mvc.service;

/**
 * Loads the limit records, execute records and execute details linked from a report.
 */
public interface IReportLinkExecRecordBizService {

}
