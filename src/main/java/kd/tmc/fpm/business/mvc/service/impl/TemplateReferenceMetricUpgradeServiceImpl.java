/*
 * Upgrades both template entities in turn: each template is loaded with only its body system and
 * report type entry, and every row that has reference position codes but no metric members gets
 * the preset metric members of that system. Preset members are loaded once per system id and
 * cached in a map shared across both entities. The changed templates of each entity are saved
 * together in their own new transaction before the next entity is read, and the log reports how
 * many templates were changed in total.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.mvc.repository.impl.DimMemberRepository;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;

/**
 * 模板参照指标升级：填报组织设置中只有参照位置类型（refrencepos）的行，
 * 按类型补上体系的预设指标成员（newreferencepos）。模板与模板备份都升级。
 */
public class TemplateReferenceMetricUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(TemplateReferenceMetricUpgradeServiceImpl.class);

    /**
     * The template entity and its backup share the report type entry.
     */
    static final List<String> TEMPLATE_ENTITIES = Arrays.asList("fpm_template", "fpm_template_bak");

    @Override
    public void updateData() {
        logger.info("[TemplateReferenceMetricUpgradeServiceImpl] >>>> 模板参照指标升级开始... ");
        // Only these fields are loaded, so the saved objects carry just the system, the entry and
        // its two reference fields.
        String prop = String.join(",", "id", "model", "reporttypeentry", "reporttypeentry.refrencepos", "reporttypeentry.newreferencepos");
        // Shared by both entities, so a system used by a template and by its backup has its
        // metrics loaded only once.
        Map<Long, Map<String, DynamicObject>> systemMetricMap = new HashMap<>(8);
        int total = 0;
        for (String entityName : TEMPLATE_ENTITIES) {
            DynamicObject[] templates = TmcDataServiceHelper.load(entityName, prop, null);
            List<DynamicObject> needUpdate = new ArrayList<>(templates.length);
            for (DynamicObject template : templates) {
                DynamicObject system = template.getDynamicObject("model");
                // Templates without a body system are neither changed nor counted.
                if (system == null) {
                    continue;
                }
                Map<String, DynamicObject> metricMap = systemMetricMap.computeIfAbsent(system.getLong("id"), TemplateReferenceMetricUpgradeServiceImpl::loadPresetMetricMap);
                if (fillReferenceMetric(template, metricMap)) {
                    needUpdate.add(template);
                }
            }
            // Saved per entity, so a failed save of fpm_template still lets fpm_template_bak be
            // processed.
            save(needUpdate);
            // Counts changed templates, including any whose save was rolled back, since save does
            // not report failure.
            total += needUpdate.size();
        }
        logger.info("[TemplateReferenceMetricUpgradeServiceImpl] >>>> 模板参照指标升级结束，共计处理模板：{}个 ", total);
    }

    /**
     * Fills the reference metric members of the rows that have reference types but no members;
     * types without a preset member in the body system are left out.
     */
    private boolean fillReferenceMetric(DynamicObject template, Map<String, DynamicObject> metricMap) {
        boolean changed = false;
        for (DynamicObject row : template.getDynamicObjectCollection("reporttypeentry")) {
            String referencePos = row.getString("refrencepos");
            // Rows that already have members are left as they are, so running the upgrade again
            // changes nothing.
            if (StringUtils.isEmpty(referencePos) || EmptyUtil.isNoEmpty(row.getDynamicObjectCollection("newreferencepos"))) {
                continue;
            }
            // Codes that map to no position type and types with no preset member in metricMap are
            // dropped; for "a,b,c" where c is unknown and b's metric type has no preset member,
            // only a's member is kept.
            DynamicObject[] members = Arrays.stream(referencePos.split(","))
                    .map(TemplateReferencePosType::getByNumber)
                    .filter(Objects::nonNull)
                    .map(TemplateReferencePosType::getByTemplateReferencePosType)
                    .map(TemplateMetricType::getCode)
                    .map(metricMap::get)
                    .filter(Objects::nonNull)
                    .toArray(DynamicObject[]::new);
            // A row for which no member was found stays unchanged and does not mark the template
            // as changed.
            if (members.length == 0) {
                continue;
            }
            // Wraps the members in a multi-value collection for the newreferencepos field of this
            // row.
            DynamicObjectCollection referencePosList = TmcDataServiceHelper.generateMultiPropValue(row, row.getDynamicObjectType(), "newreferencepos", members);
            row.set("newreferencepos", referencePosList);
            changed = true;
        }
        return changed;
    }

    /**
     * The preset metric members of one body system, keyed by preset type code.
     */
    static Map<String, DynamicObject> loadPresetMetricMap(Long systemId) {
        DynamicObject[] metricMembers = new DimMemberRepository().loadMetricDimMembers(Collections.singletonList(systemId));
        // Members are keyed by their metricpresettype; when two share a type, the first one wins
        // instead of toMap throwing.
        return Arrays.stream(metricMembers).collect(Collectors.toMap(dy -> dy.getString("metricpresettype"), Function.identity(), (a, b) -> a));
    }

    /**
     * Saves the changed templates in one new transaction; a failure rolls every change back.
     */
    static void save(List<DynamicObject> templates) {
        // An empty list returns before opening a transaction.
        if (templates.isEmpty()) {
            return;
        }
        // requiresNew keeps this save out of any surrounding transaction, so its rollback touches
        // only these templates.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(templates.toArray(new DynamicObject[0]));
            } catch (Throwable error) {
                logger.error("模板保存失败，原因：{}", error.getMessage(), error);
                tx.markRollback();
            }
        }
    }
}
