package kd.tmc.fpm.business.spread.datamanager;

import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * Takes the data of the sheet's cached cells back into a report.
 */
public interface ISpreadDataReceiver {

    /**
     * Reads the cached cells of the data source into the receiver's report, within the given
     * system.
     */
    void receiveReportData(FundPlanSystem system, CellDataSource cellDataSource);
}
