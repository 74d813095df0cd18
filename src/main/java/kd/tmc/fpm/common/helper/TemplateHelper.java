package kd.tmc.fpm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;

/**
 * Lookups of plan templates (fpm_template).
 */
public class TemplateHelper {

    private TemplateHelper() {
    }

    /**
     * The enabled statistic template of the system that is marked as the default query template;
     * null when there is none.
     */
    public static DynamicObject getDefaultTemplateExist(Object systemId) {
        // Enabled is matched as the string "1".
        QFilter filter = new QFilter("model", "=", systemId)
                .and(new QFilter("templateuses", "=", TemplateUsesEnum.STATISTIC.getValue()))
                .and(new QFilter("dfquerytpl", "=", Boolean.TRUE))
                .and(new QFilter("enable", "=", "1"));
        // Only one row is fetched, with id, number and name only.
        return QueryServiceHelper.queryOne("fpm_template", "id,number,name", new QFilter[]{filter});
    }
}
