package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

/**
 * Query of the report data that plan control works on.
 */
public interface IControlDataQueryService {

    /**
     * Conditions left unset in the query object add no filter.
     */
    List<ReportDataQueryResult> queryReportData(ReportDataQueryObject queryObject);

    List<ReportDataQueryResult> queryRelationData(Long reportId);
}
