package kd.tmc.fpm.business.dataproc.save;

import java.util.Collection;

/**
 * Hands the data of saved reports over to the multidimensional cube.
 */
public interface ISyncShrekReportDataService {

    void syncReport(Long reportId);

    /**
     * Several reports in one call; each id is one report as in syncReport(Long).
     */
    void syncReport(Collection<Long> reportIds);
}
