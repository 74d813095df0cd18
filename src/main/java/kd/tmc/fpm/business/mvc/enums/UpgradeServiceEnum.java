/*
 * Registry of upgrade services: each constant pairs an IUpgradeService implementation class with
 * one instance of it. That instance is created when the enum is initialized and shared by every
 * caller. getUpgradeServiceByTypeClass looks a service up by the fully qualified name of its class
 * and returns the default service when no constant matches.
 */
package kd.tmc.fpm.business.mvc.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.business.mvc.service.impl.AuxiliaryFieldsUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.BodySystemMetricUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ControlExecuteTimeUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.DimensionFieldsUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.InspectionConfigUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.PeriodNumberUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ReportRefAuxiliaryUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ShrekReportDataSyncUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.TemplateReferenceMetricUpgradeServiceImpl;
import kd.tmc.fpm.business.mvc.service.upgrade.ZeroReportUpgradeServiceImpl;

public enum UpgradeServiceEnum {
    /**
     * The anonymous class has an empty body, so it compiles only because IUpgradeService declares
     * no abstract methods. This fallback therefore runs whatever the interface's default methods
     * do.
     */
    DEFAULT_UPDATE_SERVICE(IUpgradeService.class, new IUpgradeService() {

    }),
    TEMPLATE_REFERENCE_METRIC_UPDATE_SERVICE(TemplateReferenceMetricUpgradeServiceImpl.class, new TemplateReferenceMetricUpgradeServiceImpl()),
    AUXILIARY_FIELDS_UPDATE_SERVICE(AuxiliaryFieldsUpgradeServiceImpl.class, new AuxiliaryFieldsUpgradeServiceImpl()),
    DIMENSION_FIELDS_UPDATE_SERVICE(DimensionFieldsUpgradeServiceImpl.class, new DimensionFieldsUpgradeServiceImpl()),
    BODY_SYSTEM_METRIC_FIELDS_UPDATE_SERVICE(BodySystemMetricUpgradeServiceImpl.class, new BodySystemMetricUpgradeServiceImpl()),
    CONTROL_EXECUTE_TIME_UPGRADE_SERVICE(ControlExecuteTimeUpgradeServiceImpl.class, new ControlExecuteTimeUpgradeServiceImpl()),
    REPORT_REFERENCE_AUXILIARY_UPGRADE_SERVICE(ReportRefAuxiliaryUpgradeServiceImpl.class, new ReportRefAuxiliaryUpgradeServiceImpl()),
    SHREK_REPORT_DATA_SYNC_UPDATE_SERVICE(ShrekReportDataSyncUpgradeServiceImpl.class, new ShrekReportDataSyncUpgradeServiceImpl()),
    INSPECTION_CONFIG_UPGRADE_SERVICE(InspectionConfigUpgradeServiceImpl.class, new InspectionConfigUpgradeServiceImpl()),
    PERIOD_DATA_UPGRADE_SERVICE(PeriodNumberUpgradeServiceImpl.class, new PeriodNumberUpgradeServiceImpl()),
    ZERO_REPORT_UPGRADE_SERVICE(ZeroReportUpgradeServiceImpl.class, new ZeroReportUpgradeServiceImpl());


    private Class<? extends IUpgradeService> type;
    private IUpgradeService instance;

    public Class<? extends IUpgradeService> getType() {
        return type;
    }

    public IUpgradeService getInstance() {
        return instance;
    }

    UpgradeServiceEnum(Class<? extends IUpgradeService> type, IUpgradeService instance) {
        this.type = type;
        this.instance = instance;
    }

    /**
     * className must be a binary class name as returned by Class.getName, e.g.
     * kd.tmc.fpm.business.mvc.service.impl.PeriodNumberUpgradeServiceImpl. A simple name such as
     * PeriodNumberUpgradeServiceImpl matches nothing.
     */
    public static IUpgradeService getUpgradeServiceByTypeClass(String className) {
        UpgradeServiceEnum[] upgradeServiceEnums = UpgradeServiceEnum.values();
        // Constants are checked in declaration order and the first match wins.
        // DEFAULT_UPDATE_SERVICE matches the name of IUpgradeService itself.
        for (UpgradeServiceEnum upgradeServiceEnum : upgradeServiceEnums) {
            if (StringUtils.equals(upgradeServiceEnum.getType().getName(), className)) {
                return upgradeServiceEnum.getInstance();
            }
        }
        // An unknown name does not fail; it gets the default instance.
        return DEFAULT_UPDATE_SERVICE.getInstance();
    }

}
