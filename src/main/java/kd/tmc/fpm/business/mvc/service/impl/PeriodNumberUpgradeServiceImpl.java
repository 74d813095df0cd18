/*
 * Walks each template entity named by TemplateReferenceMetricUpgradeServiceImpl, loading templates
 * with their body system and report type rows. The period counts of each body system are loaded at
 * most once and cached in a map keyed by system id that is shared across entities. Changed
 * templates of each entity are saved through that class's save helper, and the total count is
 * logged at the end.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;

/**
 * 模板周期长度升级：填报组织设置中未记录周期长度（periodnum）的行，按体系中该编报类型的设置补上：
 * 滚动编制取滚动期数，否则为1期。模板与模板备份都升级。
 */
public class PeriodNumberUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PeriodNumberUpgradeServiceImpl.class);

    @Override
    public void updateData() {
        logger.info("[PeriodNumberUpgradeServiceImpl] >>>> 模板周期长度升级开始... ");
        String prop = String.join(",", "id", "model", "reporttypeentry", "reporttypeentry.e_reporttype", "reporttypeentry.periodnum");
        // Lives outside the entity loop, so a template and its backup on the same system reuse one
        // load.
        Map<Long, Map<Long, Integer>> systemPeriodNumMap = new HashMap<>(8);
        int total = 0;
        for (String entityName : TemplateReferenceMetricUpgradeServiceImpl.TEMPLATE_ENTITIES) {
            DynamicObject[] templates = TmcDataServiceHelper.load(entityName, prop, null);
            List<DynamicObject> needUpdate = new ArrayList<>(templates.length);
            for (DynamicObject template : templates) {
                DynamicObject system = template.getDynamicObject("model");
                if (system == null) {
                    continue;
                }
                // computeIfAbsent loads each system's map only on first use. For example, ten
                // templates of one system cause a single loadSingle call.
                Map<Long, Integer> periodNumMap = systemPeriodNumMap.computeIfAbsent(system.getLong("id"), this::loadPeriodNumMap);
                boolean changed = false;
                for (DynamicObject row : template.getDynamicObjectCollection("reporttypeentry")) {
                    // This is null when the body system does not apply the row's report type.
                    Integer periodNum = periodNumMap.get(row.getLong("e_reporttype.id"));
                    // Rows that already hold a length, and report types the body system does not
                    // apply, are left as they are.
                    if (row.getInt("periodnum") > 0 || periodNum == null) {
                        continue;
                    }
                    row.set("periodnum", periodNum);
                    changed = true;
                }
                // Only templates with at least one filled row are saved.
                if (changed) {
                    needUpdate.add(template);
                }
            }
            TemplateReferenceMetricUpgradeServiceImpl.save(needUpdate);
            // Adds the number of templates of this entity that changed.
            total += needUpdate.size();
        }
        logger.info("[PeriodNumberUpgradeServiceImpl] >>>> 模板周期长度升级结束，共计处理模板：{}个 ", total);
    }

    /**
     * The period count of each report type the body system applies: the roll number when the type
     * is rolled, otherwise one period.
     */
    private Map<Long, Integer> loadPeriodNumMap(Long systemId) {
        // Loads the whole body system record by id to read its applied report type entries.
        DynamicObject system = TmcDataServiceHelper.loadSingle(systemId, "fpm_bodysysmanage");
        Map<Long, Integer> periodNumMap = new HashMap<>(8);
        for (DynamicObject entry : system.getDynamicObjectCollection("applyrereportentry")) {
            DynamicObject reportType = entry.getDynamicObject("rerporttype");
            // Entries without a report type are skipped.
            if (reportType == null) {
                continue;
            }
            // A rolled type with roll number 3 maps to 3, and a type that is not rolled maps to 1.
            int periodNum = entry.getBoolean("isroll") ? entry.getInt("rollnumber") : 1;
            // When a report type is listed twice, the first entry wins.
            periodNumMap.putIfAbsent((Long) reportType.getPkValue(), periodNum);
        }
        return periodNumMap;
    }
}
