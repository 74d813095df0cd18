/*
 * Copies the fund-planning templates of an old fund system into the new system built earlier in
 * the same copy run. handler reads the old/new system pair from the shared context and loads the
 * templates whose model is the old system. It copies the detail (non-main) templates first and
 * records their old-to-new ids, then copies the main templates, which use those ids to repoint
 * their sub-template links. saveTemplate clones each template without its identity and audit
 * fields and swaps each base-data reference for its copy, using the id lists earlier handlers
 * stored in the context. It then saves the clone, and handler finally publishes the template id
 * pairs under fpm_template.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext.CopyBaseDataInfo;

import org.apache.commons.collections4.MapUtils;

/**
 * description: 数据模板处理器
 *
 */
public class TemplateCopyHandler extends BaseDataCopyHandler {

    /**
     * Logs base-data references that have no copied counterpart; such references are skipped
     * rather than failing the copy.
     */
    private static Log logger = LogFactory.getLog(TemplateCopyHandler.class);

    /**
     * Precondition: the context must already hold the fund-system pair under fpm_bodysysmanage,
     * since get(0) on an empty list throws.
     */
    @Override
    public void handler() {
        // 原体系复制信息
        CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);

        // The old system id is the filter value for the template query's model field.
        Long oldSystemId = fundSysInfo.getOldId();
        // 新的范本信息
        List<CopyBaseDataInfo> copyBDInfoS = new ArrayList<>();

        // 查询要复制的范本信息
        List<Object> templateIds = QueryServiceHelper.queryPrimaryKeys("fpm_template", new QFilter[]{new QFilter("model", "=", oldSystemId)}, null, 1000);

        // When no templates are found, nothing is saved, but an empty list is still stored under
        // fpm_template below.
        if (EmptyUtil.isNoEmpty(templateIds)) {
            // 加载要复制的范本
            DynamicObject[] templates = TmcDataServiceHelper.load(templateIds.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
            // The new system object becomes the model of every cloned template.
            DynamicObject bodySys = (DynamicObject) fundSysInfo.getNewObj();
            // Maps old detail template id to new id; it is filled by the first pass and read by
            // the second, so the passes must stay in this order.
            Map<Long, Long> subTemplateMap = new HashMap<>(1);

            // 先拷贝明细范本信息
            for (DynamicObject oldTemplate : templates) {
                // Only detail templates are handled in this pass.
                boolean isMainTable = oldTemplate.getBoolean("ismaintable");
                if (isMainTable) {
                    continue;
                }
                // 保存范本信息
                Long newSubTemplateId = saveTemplate(bodySys, subTemplateMap, oldTemplate, false);
                // The new id can be null when saving returned no result; such an entry later
                // counts as missing in the statistical-analysis lookup.
                subTemplateMap.put((Long) oldTemplate.getPkValue(), newSubTemplateId);

                // Each copied template yields one old/new id pair for later handlers.
                CopyBaseDataInfo copyBaseDataInfo = new CopyBaseDataInfo();
                copyBaseDataInfo.setOldId((Long) oldTemplate.getPkValue());
                copyBaseDataInfo.setNewId(newSubTemplateId);
                copyBDInfoS.add(copyBaseDataInfo);
            }

            // 再拷贝汇总范本，关联已复制的明细范本
            for (DynamicObject oldTemplate : templates) {
                // This second pass runs after every detail template has been copied, so the main
                // templates can find all detail ids in subTemplateMap.
                boolean isMainTable = oldTemplate.getBoolean("ismaintable");
                if (!isMainTable) {
                    continue;
                }

                // 保存范本信息
                Long newTemplateId = saveTemplate(bodySys, subTemplateMap, oldTemplate, true);
                // Main templates are recorded the same way but are never added to subTemplateMap.
                CopyBaseDataInfo copyBaseDataInfo = new CopyBaseDataInfo();
                copyBaseDataInfo.setOldId((Long) oldTemplate.getPkValue());
                copyBaseDataInfo.setNewId(newTemplateId);
                copyBDInfoS.add(copyBaseDataInfo);
            }
        }
        // Publishes the template id pairs so later handlers can remap references to templates.
        context.setCopyBDInfoS("fpm_template", copyBDInfoS);
    }

    /**
     * description: 保存范本信息
     *
     * @return: 新范本ID，保存失败时为null
     */
    private Long saveTemplate(DynamicObject bodySys, Map<Long, Long> subTemplateMap, DynamicObject oldTemplate, boolean isMainTable) {

        // 获取已复制的成员和维度信息
        List<CopyBaseDataInfo> memberInfoS = context.getCopyBDInfoS("fpm_member");
        // These id lists must already be set by earlier handlers; every lookup below streams over
        // them.
        List<CopyBaseDataInfo> dimensionInfoS = context.getCopyBDInfoS("fpm_dimension");
        List<CopyBaseDataInfo> detailPlanFieldS = context.getCopyBDInfoS("fpm_detailplanfields");
        List<CopyBaseDataInfo> auxiliaryFieldS = context.getCopyBDInfoS("fpm_auxiliaryfields");


        // A fresh empty template receives the copied fields.
        DynamicObject newTemplate = TmcDataServiceHelper.newDynamicObject("fpm_template");
        // Identity, owner, number and audit fields are excluded, so the clone gets its own id and
        // number. Its entry rows still point at the old system's base data, which the steps below
        // remap.
        DynamicObjectUtil.copy(oldTemplate, newTemplate, new String[]{
                "id", "model", "number", "createtime", "creator", "modifytime", "modifier", "masterid"
        });
        // Rebinds the clone to the new system in place of the old model.
        newTemplate.set("model", bodySys);
        // The old number was not copied, so a new one is generated from the coding rule for
        // fpm_template.
        newTemplate.set("number", CodeRuleHelper.generateNumber("fpm_template", newTemplate, null, ""));

        // 处理参考辅助列字段
        DynamicObjectCollection auxiliaryCollection = newTemplate.getDynamicObjectCollection("remarkfield");
        // Each auxiliary-field row is remapped through the auxiliary-field id pairs.
        for (DynamicObject auxiliaryfield : auxiliaryCollection) {
            // Linear search for the first pair whose old id matches the row's id. For example,
            // with pairs (101→501, 102→502), a row pointing at 101 is remapped to 501.
            Optional<CopyBaseDataInfo> auxiliaryOptional = auxiliaryFieldS.stream().filter(c -> c.getOldId().equals(auxiliaryfield.getLong("fbasedataid.id"))).findFirst();
            if (!auxiliaryOptional.isPresent()) {
                // An unmatched row keeps its reference to the old record.
                logger.info("原参考辅助列字段[{}]获取不到新生成的参考辅助列字段", auxiliaryfield.getLong("fbasedataid.id"));
                continue;
            }
            // The new record is loaded in full; both the object and its _id column are set so they
            // stay consistent.
            DynamicObject auxiliaryNew = TmcDataServiceHelper.loadSingle(auxiliaryOptional.get().getNewId(), "fpm_auxiliaryfields");
            auxiliaryfield.set("fbasedataid", auxiliaryNew);
            auxiliaryfield.set("fbasedataid_id", auxiliaryNew.getPkValue());
        }

        // 处理币种维度
        DynamicObjectCollection currencyMem = newTemplate.getDynamicObjectCollection("currencymember");
        // Currency members are remapped through the member id pairs, the same way as auxiliary
        // fields.
        for (DynamicObject currency : currencyMem) {
            Optional<CopyBaseDataInfo> dimMemberOptional = memberInfoS.stream().filter(c -> c.getOldId().equals(currency.getLong("fbasedataid.id"))).findFirst();
            if (!dimMemberOptional.isPresent()) {
                logger.info("原维度成员管理[{}]获取不到新生成的维度成员管理", currency.getLong("fbasedataid.id"));
                continue;
            }
            DynamicObject dimMemberNew = TmcDataServiceHelper.loadSingle(dimMemberOptional.get().getNewId(), "fpm_member");
            currency.set("fbasedataid", dimMemberNew);
            currency.set("fbasedataid_id", dimMemberNew.getPkValue());
        }

        // 处理预算科目
        DynamicObjectCollection subjectMem = newTemplate.getDynamicObjectCollection("subjectmember");
        // Budget-subject members use the same member lookup.
        for (DynamicObject subject : subjectMem) {
            Optional<CopyBaseDataInfo> dimMemberOptional = memberInfoS.stream().filter(c -> c.getOldId().equals(subject.getLong("fbasedataid.id"))).findFirst();
            if (!dimMemberOptional.isPresent()) {
                logger.info("原维度成员管理[{}]获取不到新生成的维度成员管理", subject.getLong("fbasedataid.id"));
                continue;
            }
            DynamicObject dimMemberNew = TmcDataServiceHelper.loadSingle(dimMemberOptional.get().getNewId(), "fpm_member");
            subject.set("fbasedataid", dimMemberNew);
            subject.set("fbasedataid_id", dimMemberNew.getPkValue());
        }

        // 处理用户
        DynamicObjectCollection userMem = newTemplate.getDynamicObjectCollection("user");
        // User-setting rows are also dimension members and are remapped through the member id
        // pairs.
        for (DynamicObject user : userMem) {
            Optional<CopyBaseDataInfo> dimMemberOptional = memberInfoS.stream().filter(c -> c.getOldId().equals(user.getLong("fbasedataid.id"))).findFirst();
            if (!dimMemberOptional.isPresent()) {
                logger.info("原维度成员管理[{}]获取不到新生成的维度成员管理", user.getLong("fbasedataid.id"));
                continue;
            }
            DynamicObject dimMemberNew = TmcDataServiceHelper.loadSingle(dimMemberOptional.get().getNewId(), "fpm_member");
            user.set("fbasedataid", dimMemberNew);
            user.set("fbasedataid_id", dimMemberNew.getPkValue());
        }

        // 处理范本维度及成员
        setDimSettingEntry(memberInfoS, dimensionInfoS, detailPlanFieldS, newTemplate);

        // 处理科目信息
        setSubjectEntry(memberInfoS, newTemplate, isMainTable, subTemplateMap);

        // 数据布局
        setLayoutEntry(memberInfoS, dimensionInfoS, newTemplate);

        // 统计分析模板
        DynamicObjectCollection analysisTemplateS = newTemplate.getDynamicObjectCollection("statanalysistemplate");
        // Statistical-analysis references are remapped only when some detail template has been
        // copied. While a detail template is being saved, the map holds only the detail templates
        // copied before it, so later ones are not yet found.
        for (DynamicObject analysisTemplate : analysisTemplateS) {
            if (MapUtils.isNotEmpty(subTemplateMap)) {
                Long oldAnasylsTemplateId = analysisTemplate.getLong("fbasedataid_id");
                // The row is left unchanged when it has no template or the template was not copied
                // as a detail template.
                if (EmptyUtil.isEmpty(oldAnasylsTemplateId) || EmptyUtil.isEmpty(subTemplateMap.get(oldAnasylsTemplateId))) {
                    continue;
                }
                // Loads the copied detail template that replaces the old reference.
                DynamicObject anasylsTemplate = TmcDataServiceHelper.loadSingle(subTemplateMap.get(oldAnasylsTemplateId), "fpm_template");
                analysisTemplate.set("fbasedataid", anasylsTemplate);
                analysisTemplate.set("fbasedataid_id", anasylsTemplate.getPkValue());
            }

        }

        // 报表类型
        setReportTypeEntry(memberInfoS, auxiliaryFieldS, newTemplate);

        // 参考指标处理
        setMetricEntry(memberInfoS, newTemplate);

        // The creator was excluded from the copy, so the current request user becomes the creator
        // of the clone.
        DynamicObject user = TmcDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        newTemplate.set("creator", user);
        // Saves only the single clone; its id comes from the returned objects.
        Object[] operationResult = SaveServiceHelper.save(new DynamicObject[]{newTemplate});

        // An empty save result yields null, which handler still records as the new id.
        if (EmptyUtil.isEmpty(operationResult)) {
            return null;
        }
        // The id is read from the saved object that the save call returns.
        return ((DynamicObject) operationResult[0]).getLong("id");
    }

    /**
     * description: 范本维度
     *
     * @return: void
     */
    private void setDimSettingEntry(List<CopyBaseDataInfo> memberInfoS,
                                    List<CopyBaseDataInfo> dimensionInfoS,
                                    List<CopyBaseDataInfo> detailPlanFieldS,
                                    DynamicObject newTemplate) {

        // 范本维度
        DynamicObjectCollection rowColEntryEntity = newTemplate.getDynamicObjectCollection("dimsettingentry");
        // Each dimension-setting row refers either to a dimension or to a detail plan field,
        // chosen by dimbdtype.
        for (DynamicObject rowCol : rowColEntryEntity) {
            DynamicObject dimensionNew;
            String dimBdType = rowCol.getString("dimbdtype");
            // Only the exact value fpm_dimension uses the dimension pairs; any other value is
            // looked up among the detail plan field pairs.
            if (dimBdType.equals("fpm_dimension")) {
                // 维度和明细计划字段
                Optional<CopyBaseDataInfo> dimensionOptional = dimensionInfoS.stream().filter(c -> c.getOldId().equals(rowCol.getLong("dim"))).findFirst();
                if (!dimensionOptional.isPresent()) {
                    logger.info("原维度管理[{}]获取不到新生成的维度管理", rowCol.getLong("dim"));
                    // An unmatched row is skipped entirely, so its display member, template
                    // members and filters also keep their old references.
                    continue;
                }
                dimensionNew = TmcDataServiceHelper.loadSingle(dimensionOptional.get().getNewId(), "fpm_dimension");
            } else {
                Optional<CopyBaseDataInfo> detailPlanOptional = detailPlanFieldS.stream().filter(c -> c.getOldId().equals(rowCol.getLong("dim"))).findFirst();
                if (!detailPlanOptional.isPresent()) {
                    logger.info("原明细计划字段[{}]获取不到新生成的明细计划字段", rowCol.getLong("dim"));
                    continue;
                }
                dimensionNew = TmcDataServiceHelper.loadSingle(detailPlanOptional.get().getNewId(), "fpm_detailplanfields");
            }
            // The object, the raw dim id and the cached dimnumber are all rewritten from the new
            // record so they agree.
            rowCol.set("dimbd", dimensionNew);
            rowCol.set("dim", dimensionNew.getPkValue());
            rowCol.set("dimnumber", dimensionNew.getString("number"));


            // 默认展示成员
            DynamicObject dynamicObject = rowCol.getDynamicObject("defaultdisplaymember");
            if (EmptyUtil.isNoEmpty(dynamicObject)) {
                Optional<CopyBaseDataInfo> memberOptional = memberInfoS.stream().filter(c -> c.getOldId().equals(dynamicObject.getLong("id"))).findFirst();
                if (!memberOptional.isPresent()) {
                    // When no member pair matches, the old default display member stays on the
                    // row.
                    logger.info("原明细计划字段[{}]获取不到新生成的明细计划字段", rowCol.getLong("dim"));
                } else {
                    // Instead of loading the member, an empty object of the same entity type
                    // carrying only the new id is set as the reference.
                    DynamicObject dy =  BusinessDataServiceHelper.newDynamicObject(dynamicObject.getDataEntityType().getName());
                    dy.set("id", memberOptional.get().getNewId());
                    rowCol.set("defaultdisplaymember", dy);
                }
            }

            // 范本成员维度
            DynamicObjectCollection planTemplateMemS = rowCol.getDynamicObjectCollection("plantemplatemember");
            // Template members of this dimension row are remapped through the member id pairs.
            for (DynamicObject planTemplateMem : planTemplateMemS) {
                Optional<CopyBaseDataInfo> memberOptional = memberInfoS.stream().filter(c -> c.getOldId().equals(planTemplateMem.getLong("fbasedataid.id"))).findFirst();
                if (!memberOptional.isPresent()) {
                    logger.info("原维度成员管理[{}]获取不到新生成的维度成员管理", planTemplateMem.getLong("fbasedataid.id"));
                    continue;
                }
                DynamicObject memberNew = TmcDataServiceHelper.loadSingle(memberOptional.get().getNewId(), "fpm_member");
                planTemplateMem.set("fbasedataid", memberNew);
                planTemplateMem.set("fbasedataid_id", memberNew.getPkValue());
            }

            // 默认过滤条件成员
            DynamicObjectCollection defaultFilterMemS = rowCol.getDynamicObjectCollection("defaultfilter");
            // Default filter members use the same member lookup; unmatched ones keep the old
            // reference.
            for (DynamicObject defaultFilterMem : defaultFilterMemS) {
                Optional<CopyBaseDataInfo> memberOptional = memberInfoS.stream().filter(c -> c.getOldId().equals(defaultFilterMem.getLong("fbasedataid.id"))).findFirst();
                if (!memberOptional.isPresent()) {
                    logger.info("原维度成员管理[{}]获取不到新生成的维度成员管理", defaultFilterMem.getLong("fbasedataid.id"));
                    continue;
                }
                DynamicObject memberNew = TmcDataServiceHelper.loadSingle(memberOptional.get().getNewId(), "fpm_member");
                defaultFilterMem.set("fbasedataid", memberNew);
                defaultFilterMem.set("fbasedataid_id", memberNew.getPkValue());
            }
        }
    }

    /**
     * description: 参考指标
     *
     * @return: void
     */
    private void setMetricEntry(List<CopyBaseDataInfo> memberInfoS, DynamicObject newTemplate) {
        // Reference-metric rows hold their metric in newmetrictype, which is looked up by its id
        // among the member pairs.
        DynamicObjectCollection metricEntry = newTemplate.getDynamicObjectCollection("metricentry");
        for (DynamicObject metric : metricEntry) {
            Optional<CopyBaseDataInfo> dimMemberOptional = memberInfoS.stream().filter(c -> c.getOldId().equals(metric.getLong(String.join(".", "newmetrictype", "id")))).findFirst();
            if (!dimMemberOptional.isPresent()) {
                logger.info("原维度成员管理[{}]获取不到新生成的维度成员管理", metric.getLong(String.join(".", "newmetrictype", "id")));
                continue;
            }
            DynamicObject dimMemberNew = TmcDataServiceHelper.loadSingle(dimMemberOptional.get().getNewId(), "fpm_member");
            // Only the reference object is set here; no separate _id column is written for this
            // field.
            metric.set("newmetrictype", dimMemberNew);
        }
    }

    /**
     * description: 报表类型
     *
     * @return: void
     */
    private void setReportTypeEntry(List<CopyBaseDataInfo> memberInfoS,
                                    List<CopyBaseDataInfo> auxiliaryFieldS,
                                    DynamicObject newTemplate) {

        // Each report type carries two nested lists, reference metrics and auxiliary fields, each
        // remapped through its own id pairs.
        DynamicObjectCollection reportTypeEntry = newTemplate.getDynamicObjectCollection("reporttypeentry");
        for (DynamicObject reportType : reportTypeEntry) {
            // 参考指标
            DynamicObjectCollection newReferencePos = reportType.getDynamicObjectCollection("newreferencepos");
            for (DynamicObject newReferencePo : newReferencePos) {
                // Reference metrics are members, so they are matched against the member pairs.
                Optional<CopyBaseDataInfo> memberOptional = memberInfoS.stream().filter(c -> c.getOldId().equals(newReferencePo.getLong("fbasedataid.id"))).findFirst();
                if (!memberOptional.isPresent()) {
                    logger.info("原参考指标[{}]获取不到新生成的参考指标", newReferencePo.getLong("fbasedataid.id"));
                    continue;
                }
                DynamicObject memberNew = TmcDataServiceHelper.loadSingle(memberOptional.get().getNewId(), "fpm_member");
                newReferencePo.set("fbasedataid", memberNew);
                newReferencePo.set("fbasedataid_id", memberNew.getPkValue());
            }

            // 参考辅助列字段
            DynamicObjectCollection auxiliaryfieldS = reportType.getDynamicObjectCollection("auxiliaryfield");
            for (DynamicObject auxiliaryfield : auxiliaryfieldS) {
                // Auxiliary fields use the auxiliary-field pairs, as in the template's own remark
                // fields.
                Optional<CopyBaseDataInfo> auxiliaryOptional = auxiliaryFieldS.stream().filter(c -> c.getOldId().equals(auxiliaryfield.getLong("fbasedataid.id"))).findFirst();
                if (!auxiliaryOptional.isPresent()) {
                    logger.info("原参考辅助列字段[{}]获取不到新生成的参考辅助列字段", auxiliaryfield.getLong("fbasedataid.id"));
                    continue;
                }
                DynamicObject auxiliaryNew = TmcDataServiceHelper.loadSingle(auxiliaryOptional.get().getNewId(), "fpm_auxiliaryfields");
                auxiliaryfield.set("fbasedataid", auxiliaryNew);
                auxiliaryfield.set("fbasedataid_id", auxiliaryNew.getPkValue());
            }
        }
    }

    /**
     * description: 布局
     *
     * @return: void
     */
    private void setLayoutEntry(List<CopyBaseDataInfo> memberInfoS,
                                List<CopyBaseDataInfo> dimensionInfoS,
                                DynamicObject newTemplate) {

        // Each layout row names a dimension and the members it expands.
        DynamicObjectCollection layoutEntry = newTemplate.getDynamicObjectCollection("layoutentry");
        for (DynamicObject layout : layoutEntry) {
            Optional<CopyBaseDataInfo> dimensionOptional = dimensionInfoS.stream().filter(c -> c.getOldId().equals(layout.getLong(String.join(".", "layoutdim", "id")))).findFirst();
            if (!dimensionOptional.isPresent()) {
                // An unmatched layout dimension skips the whole row, so its expand members are not
                // remapped either.
                logger.info("原行列维度[{}]获取不到新生成的科目成员管理", layout.getLong(String.join(".", "layoutdim", "id")));
                continue;
            }
            // The row's dimension is replaced by the loaded new dimension record.
            DynamicObject dimensionNew = TmcDataServiceHelper.loadSingle(dimensionOptional.get().getNewId(), "fpm_dimension");
            layout.set("layoutdim", dimensionNew);

            DynamicObjectCollection expandMemEntry = layout.getDynamicObjectCollection("expandmember");
            for (DynamicObject expandMember : expandMemEntry) {
                // Expand members are matched against the member pairs; unmatched ones keep the old
                // reference.
                Optional<CopyBaseDataInfo> memberOptional = memberInfoS.stream().filter(c -> c.getOldId().equals(expandMember.getLong("fbasedataid.id"))).findFirst();
                if (!memberOptional.isPresent()) {
                    logger.info("原维度成员管理[{}]获取不到新生成的维度成员管理", expandMember.getLong("fbasedataid.id"));
                    continue;
                }
                DynamicObject memberNew = TmcDataServiceHelper.loadSingle(memberOptional.get().getNewId(), "fpm_member");
                expandMember.set("fbasedataid", memberNew);
                expandMember.set("fbasedataid_id", memberNew.getPkValue());
            }
        }
    }

    /**
     * description: 范本科目
     *
     * @return: void
     */
    private void setSubjectEntry(List<CopyBaseDataInfo> memberInfoS, DynamicObject newTemplate,
                                 boolean isMainTable, Map<Long, Long> subTemplateMap) {

        // Each subject row is remapped to its copied member, and its formula is taken from that
        // member.
        DynamicObjectCollection subjectEntry = newTemplate.getDynamicObjectCollection("subjecttentry");
        for (DynamicObject subject : subjectEntry) {
            Optional<CopyBaseDataInfo> memberOptional = memberInfoS.stream().filter(c -> c.getOldId().equals(subject.getLong(String.join(".", "subject", "id")))).findFirst();
            if (!memberOptional.isPresent()) {
                // An unmatched subject row keeps the old subject, formula and sub-template.
                logger.info("原科目成员管理[{}]获取不到新生成的科目成员管理", subject.getLong(String.join(".", "subject", "id")));
                continue;
            }
            DynamicObject dimMemberNew = TmcDataServiceHelper.loadSingle(memberOptional.get().getNewId(), "fpm_member");
            subject.set("subject", dimMemberNew);
            // The formula is replaced with the new member's formulavalue rather than kept from the
            // old row.
            subject.set("formula", dimMemberNew.get("formulavalue"));

            // Only main templates link subject rows to detail templates, and only when detail
            // templates were copied.
            if (isMainTable && MapUtils.isNotEmpty(subTemplateMap)) {
                Long oldSubTemplateId = subject.getLong(String.join(".", "subtemplate", "id"));
                // Rows without a sub-template need no further change.
                if (EmptyUtil.isEmpty(oldSubTemplateId)) {
                    continue;
                }
                // The old detail template id is translated through the map filled by handler's
                // first pass.
                DynamicObject subTemplate = TmcDataServiceHelper.loadSingle(subTemplateMap.get(oldSubTemplateId), "fpm_template");
                subject.set("subtemplate", subTemplate);
            }
        }
    }
}
