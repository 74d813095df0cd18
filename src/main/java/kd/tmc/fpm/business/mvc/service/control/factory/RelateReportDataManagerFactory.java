package kd.tmc.fpm.business.mvc.service.control.factory;

import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.impl.RelateReportDataManager;

/**
 * Builds the managers of related report data.
 */
public class RelateReportDataManagerFactory {

    /**
     * Only static builders; not meant to be instantiated.
     */
    private RelateReportDataManagerFactory() {
    }

    /**
     * Builds a manager over the source data; the systems of their reports are loaded as needed.
     */
    public static IRelateReportDataManager getRelateReportDataManager(List<ReportData> sourceReportDataList) {
        return new RelateReportDataManager(sourceReportDataList);
    }

    /**
     * Builds a manager over the source data that takes the systems and control data of the context.
     */
    public static IRelateReportDataManager getRelateReportDataManager(List<ReportData> sourceReportDataList, ControlContext controlContext) {
        return new RelateReportDataManager(sourceReportDataList, controlContext);
    }

    /**
     * Builds a manager over source data of one system that the caller already holds.
     */
    public static IRelateReportDataManager getRelateReportDataManagerInstance(List<ReportData> sourceReportDataList, FundPlanSystem system) {
        // A fresh context holding only this system, so the manager takes the caller's system
        // instead of loading it.
        ControlContext controlContext = new ControlContext();
        controlContext.addSystem(system);
        return new RelateReportDataManager(sourceReportDataList, controlContext);
    }

    /**
     * Gives the manager to update related data with: the one the caller already has, or a new one
     * over the source data.
     */
    public static IRelateReportDataManager getUpdateRelateReportDataManager(List<ReportData> sourceReportDataList,
                                                                            IRelateReportDataManager relateReportDataManager) {
        // An existing manager is returned as is and the source list is then not used at all.
        if (Objects.nonNull(relateReportDataManager)) {
            return relateReportDataManager;
        }
        // Without one, a new manager loads the systems of the source reports as needed, as the
        // one-argument builder does.
        return new RelateReportDataManager(sourceReportDataList);
    }
}
