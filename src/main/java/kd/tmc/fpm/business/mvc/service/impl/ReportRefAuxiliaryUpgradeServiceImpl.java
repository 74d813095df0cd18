/*
 * For each template entity it loads templates with their remark field and report type rows. It
 * resolves each template's enabled remark auxiliary fields once and copies them into each
 * qualifying row. Templates whose remark column has no enabled field are skipped whole. Changed
 * templates are saved per entity through the shared helper, and the total count is logged.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;

/**
 * 编报参照辅助字段升级：填报组织设置中显示参照列、但未设置参考辅助列字段（auxiliaryfield）的行，
 * 沿用模板备注栏（remarkfield）中启用的辅助字段。模板与模板备份都升级。
 */
public class ReportRefAuxiliaryUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(ReportRefAuxiliaryUpgradeServiceImpl.class);

    @Override
    public void updateData() {
        logger.info("[ReportRefAuxiliaryUpgradeServiceImpl] >>>> 参照辅助字段升级开始... ");
        String prop = String.join(",", "id", "remarkfield", "reporttypeentry", "reporttypeentry.refrencepos",
                "reporttypeentry.newreferencepos", "reporttypeentry.auxiliaryfield");
        int total = 0;
        for (String entityName : TemplateReferenceMetricUpgradeServiceImpl.TEMPLATE_ENTITIES) {
            DynamicObject[] templates = TmcDataServiceHelper.load(entityName, prop, null);
            List<DynamicObject> needUpdate = new ArrayList<>(templates.length);
            for (DynamicObject template : templates) {
                DynamicObject[] remarkFields = getEnabledRemarkFields(template);
                // For example, a template whose remark fields are all disabled gets a length of 0
                // here and is skipped.
                if (remarkFields.length == 0) {
                    continue;
                }
                boolean changed = false;
                for (DynamicObject row : template.getDynamicObjectCollection("reporttypeentry")) {
                    // A row shows the reference column when either the old text position or the
                    // new multi-value position is set.
                    boolean showReference = StringUtils.isNotEmpty(row.getString("refrencepos"))
                            || EmptyUtil.isNoEmpty(row.getDynamicObjectCollection("newreferencepos"));
                    // Rows that already have auxiliary fields are never overwritten.
                    if (!showReference || EmptyUtil.isNoEmpty(row.getDynamicObjectCollection("auxiliaryfield"))) {
                        continue;
                    }
                    // Builds the multi-value collection for this row's own type from the
                    // template's enabled fields, so every qualifying row gets the same set of
                    // fields.
                    DynamicObjectCollection auxiliaryFields = TmcDataServiceHelper.generateMultiPropValue(row, row.getDynamicObjectType(), "auxiliaryfield", remarkFields);
                    row.set("auxiliaryfield", auxiliaryFields);
                    changed = true;
                }
                if (changed) {
                    needUpdate.add(template);
                }
            }
            TemplateReferenceMetricUpgradeServiceImpl.save(needUpdate);
            total += needUpdate.size();
        }
        logger.info("[ReportRefAuxiliaryUpgradeServiceImpl] >>>> 参照辅助字段升级结束，共计处理模板：{}个 ", total);
    }

    /**
     * The enabled auxiliary fields of the template's remark column.
     */
    private DynamicObject[] getEnabledRemarkFields(DynamicObject template) {
        DynamicObjectCollection remarkFieldDc = template.getDynamicObjectCollection("remarkfield");
        // Without remark fields an empty array is returned, which makes the caller skip the
        // template.
        if (EmptyUtil.isEmpty(remarkFieldDc)) {
            return new DynamicObject[0];
        }
        // Remark rows without a base data object are dropped before their ids are collected.
        Object[] ids = remarkFieldDc.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull).map(DynamicObject::getPkValue).toArray();
        // The auxiliary fields are loaded through the cache by id, and only those whose enable
        // flag is true are kept.
        return TmcDataServiceHelper.loadFromCache(ids, "fpm_auxiliaryfields").values().stream()
                .filter(dy -> dy.getBoolean("enable")).toArray(DynamicObject[]::new);
    }
}
