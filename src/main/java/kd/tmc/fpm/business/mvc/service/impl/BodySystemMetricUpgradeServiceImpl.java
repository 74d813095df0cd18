/*
 * Fills the preset metric member into template metric rows that carry only a metric type. For each
 * template entity listed by TemplateReferenceMetricUpgradeServiceImpl, it loads all templates and
 * looks up the preset metrics of each template's body system. It sets newmetrictype on the rows
 * that qualify and saves only the templates that changed. The preset metric map of each body
 * system is loaded once and reused across all entity passes.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;

/**
 * 体系指标升级：模板指标设置中只有指标类型（metrictype）的行，
 * 补上体系中该类型的预设指标成员（newmetrictype）。模板与模板备份都升级。
 */
public class BodySystemMetricUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(BodySystemMetricUpgradeServiceImpl.class);

    @Override
    public void updateData() {
        logger.info("[BodySystemMetricUpgradeServiceImpl] >>>> 模板体系指标升级开始... ");
        String prop = String.join(",", "id", "model", "metricentry", "metricentry.metrictype", "metricentry.newmetrictype");
        // The cache is keyed by body system id and outlives the entity loop, so a system met in
        // several template entities is queried once.
        Map<Long, Map<String, DynamicObject>> systemMetricMap = new HashMap<>(8);
        int total = 0;
        for (String entityName : TemplateReferenceMetricUpgradeServiceImpl.TEMPLATE_ENTITIES) {
            DynamicObject[] templates = TmcDataServiceHelper.load(entityName, prop, null);
            List<DynamicObject> needUpdate = new ArrayList<>(templates.length);
            for (DynamicObject template : templates) {
                DynamicObject system = template.getDynamicObject("model");
                // A template without a body system has no preset metrics to draw from, so it is
                // skipped.
                if (system == null) {
                    continue;
                }
                Map<String, DynamicObject> metricMap = systemMetricMap.computeIfAbsent(system.getLong("id"),
                        TemplateReferenceMetricUpgradeServiceImpl::loadPresetMetricMap);
                // This flag keeps templates whose rows needed no filling out of the save list.
                boolean changed = false;
                for (DynamicObject metricRow : template.getDynamicObjectCollection("metricentry")) {
                    String metricType = metricRow.getString("metrictype");
                    // Rows already linked to a member, and types the body system has no preset
                    // member of, are left as they are.
                    if (StringUtils.isEmpty(metricType) || metricRow.getDynamicObject("newmetrictype") != null
                            || !metricMap.containsKey(metricType)) {
                        continue;
                    }
                    metricRow.set("newmetrictype", metricMap.get(metricType));
                    changed = true;
                }
                if (changed) {
                    needUpdate.add(template);
                }
            }
            // This is called once per entity, even when no template of that entity changed.
            TemplateReferenceMetricUpgradeServiceImpl.save(needUpdate);
            // The total counts changed templates, not rows: 3 templates with 10 filled rows add 3.
            total += needUpdate.size();
        }
        logger.info("[BodySystemMetricUpgradeServiceImpl] >>>> 模板体系指标升级结束，共计处理模板：{}个 ", total);
    }
}
