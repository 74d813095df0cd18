package kd.tmc.fpm.business.dataproc.save;

import java.util.List;

/**
 * Hands the data of saved reports over to the multidimensional cube.
 */
public interface ISyncShrekReportDataService {

    void syncReport(Long reportId);

    void syncReport(List<Long> reportIds);
}
