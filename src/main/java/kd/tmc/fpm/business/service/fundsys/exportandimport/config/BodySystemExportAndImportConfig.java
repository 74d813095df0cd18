/*
 * Holds static name lists for plan export and import: the metadata entities an export covers, a
 * set of sync-status field names, and the exchange-rate table entity name. Static blocks fill both
 * sets when the class loads, before any getter can run. The getters return read-only views over
 * the shared sets, so callers cannot add or remove entries.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.config;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class BodySystemExportAndImportConfig {
    /**
     * 需要导出实体的元数据名称
     */
    private static final Set<String> exportEntities;

    static {
        // Membership is what matters here; a HashSet does not keep the order in which entities are
        // added.
        exportEntities = new HashSet<>(16);
        exportEntities.add("fpm_bodysysmanage");
        exportEntities.add("fpm_membersubject");
        exportEntities.add("fpm_orgreporttype");
        exportEntities.add("fpm_dimension");
        exportEntities.add("fpm_member");
        exportEntities.add("fpm_detailplanfields");
        exportEntities.add("fpm_auxiliaryfields");
        exportEntities.add("fpm_template");
        exportEntities.add("fpm_matchrule");
        exportEntities.add("fpm_reportcheckrule");
        exportEntities.add("fpm_internalcancelrule");
        exportEntities.add("fpm_executetime");
        exportEntities.add("fpm_controlwayconfig");
        exportEntities.add("fpm_reportpreparation");
        // The rate table is also exposed on its own as ENTITY_RATE_TABLE.
        exportEntities.add("bd_exratetable");

    }

    public static Set<String> getExportEntities() {
        return Collections.unmodifiableSet(exportEntities);
    }

    private static final Set<String> SHREK_SYNC_STATUS = new HashSet<>(16);

    static {
        // The same string is added three times, so the set ends up holding a single element.
        SHREK_SYNC_STATUS.add("shreksyncstatus");
        SHREK_SYNC_STATUS.add("shreksyncstatus");
        SHREK_SYNC_STATUS.add("shreksyncstatus");
    }

    public static Set<String> getShrekSyncStatus() {
        return Collections.unmodifiableSet(SHREK_SYNC_STATUS);
    }

    /**
     * 汇率表
     */
    public static final String ENTITY_RATE_TABLE = "bd_exratetable";
}
