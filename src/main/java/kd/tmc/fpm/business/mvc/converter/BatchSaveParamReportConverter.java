package kd.tmc.fpm.business.mvc.converter;

import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.dataproc.save.impl.ReportDataBatchSaveParamTransferStrategy;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * Turns a batch save request into the report it writes to, with the request's amounts set on the
 * report data; null when the codes or rows do not resolve.
 */
public class BatchSaveParamReportConverter implements IConverter<Report, ReportDataBatchSaveParam> {

    @Override
    public Report convert(ReportDataBatchSaveParam saveParam) {
        // A new strategy is made per call, because it holds the result and the report of one
        // request.
        ReportDataBatchSaveParamTransferStrategy transferStrategy = new ReportDataBatchSaveParamTransferStrategy();
        transferStrategy.process(saveParam);
        // A failed transfer yields null rather than a partial report, so callers must check for
        // null.
        return transferStrategy.getResult().isSuccess() ? transferStrategy.getReport() : null;
    }
}
