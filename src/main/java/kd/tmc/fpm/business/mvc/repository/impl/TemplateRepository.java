/*
 * Maps report templates between the domain ReportTemplate model and the persisted fpm_template
 * (live) and fpm_template_bak (backup) entities, reading mostly through the cache helpers and
 * converting each record with TemplatePOConverter. Backup copies live templates into
 * fpm_template_bak in two passes: sub templates first, so their new ids can replace the child
 * template references in main templates' account settings before those are saved. Both saves and
 * the reload of the saved copies run in one new transaction. The other methods load live or backup
 * templates by id, name, period type or owning report, or save a live template and reload it.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;

public class TemplateRepository implements ITemplateRepository {

    @Override
    public ReportTemplate loadTemplate(long templateId) {
        // Reads the live template from the cache, not the database, and converts it to the domain
        // model.
        DynamicObject template = TmcDataServiceHelper.loadSingleFromCache(templateId, "fpm_template");
        return TemplatePOConverter.convertToTemplate(template);
    }

    @Override
    public List<ReportTemplate> backupTemplateList(List<Long> templateIdList) {
        List<ReportTemplate> reportTemplates = loadTemplate(templateIdList);
        List<ReportTemplate> unBakTemplates = new ArrayList<>(10);
        // Maps each sub template's original id to the id of its new backup copy, so main templates
        // can later point their account settings at the copies.
        Map<Long, Long> subTemplateIdMap = new HashMap<>();
        List<DynamicObject> needSaveDataList = new ArrayList<>(reportTemplates.size());

        for (ReportTemplate reportTemplate : reportTemplates) {
            // Only sub templates are copied in this first pass; main templates wait because their
            // account settings must reference the sub templates' new backup ids.
            if (!reportTemplate.isMainTable()) {
                DynamicObject templateDO = TmcDataServiceHelper.newDynamicObject("fpm_template_bak");
                long id = DB.genLongId("fpm_template_bak");
                subTemplateIdMap.put(reportTemplate.getId(), id);
                // copyId keeps the live id while id becomes the new backup id; the converter
                // writes both into the backup record.
                reportTemplate.setCopyId(reportTemplate.getId());
                reportTemplate.setId(id);
                TemplatePOConverter.convertIntoTemplatePO(templateDO, reportTemplate);
                needSaveDataList.add(templateDO);
            } else {
                unBakTemplates.add(reportTemplate);
            }
        }
        // requiresNew runs both saves and the reload in their own transaction, so the backup is
        // committed or rolled back as a whole.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Sub template copies are saved before any main template, matching the id mapping
                // built above.
                DynamicObject[] bakDataArr = SaveServiceHelper.save(needSaveDataList.toArray(new DynamicObject[0]));
                List<DynamicObject> resultList = new ArrayList<>(Arrays.asList(bakDataArr));

                needSaveDataList = new ArrayList<>(unBakTemplates.size());
                for (ReportTemplate reportTemplate : unBakTemplates) {
                    List<TemplateAccountSetting> accountSettings = reportTemplate.getAccountSettings();
                    for (TemplateAccountSetting accountSetting : accountSettings) {
                        Long childTemplateId = accountSetting.getChildTemplateId();
                        // Rewrites the child reference to the backup id. For example, if sub
                        // template 100 was copied as 900, a setting with child 100 becomes 900. A
                        // child id with no entry in the map becomes null, because HashMap.get
                        // returns null.
                        accountSetting.setChildTemplateId(subTemplateIdMap.get(childTemplateId));
                    }

                    DynamicObject templateDO = TmcDataServiceHelper.newDynamicObject("fpm_template_bak");
                    long id = DB.genLongId("fpm_template_bak");
                    reportTemplate.setCopyId(reportTemplate.getId());
                    reportTemplate.setId(id);
                    TemplatePOConverter.convertIntoTemplatePO(templateDO, reportTemplate);
                    needSaveDataList.add(templateDO);
                }

                DynamicObject[] bakMainDataArr = SaveServiceHelper.save(needSaveDataList.toArray(new DynamicObject[0]));
                resultList.addAll(new ArrayList<>(Arrays.asList(bakMainDataArr)));

                // The primary keys of both saved batches are used to reload the backup records, so
                // the returned templates reflect what was stored; their order follows the loaded
                // map, not the input list.
                List<Object> idList = resultList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                DynamicObject[] dbDataArr = TmcDataServiceHelper.loadFromCache(idList.toArray(), "fpm_template_bak").values().toArray(new DynamicObject[0]);

                List<ReportTemplate> result = new ArrayList<>(resultList.size());
                for (DynamicObject bakData : dbDataArr) {
                    ReportTemplate reportTemplate = TemplatePOConverter.convertToTemplate(bakData);
                    result.add(reportTemplate);
                }
                // Commits only after every save and the reload have succeeded.
                h.commit();
                return result;
            } catch (Exception e) {
                // Marks the transaction for rollback and rethrows, so closing the handle undoes
                // both saves and the caller sees the original exception.
                h.markRollback();
                throw e;
            }
        }
    }

    @Override
    public ReportTemplate saveTemplate(ReportTemplate template) {
        long templateId = template.getId();
        // The existence check decides between updating the stored record and creating a new one.
        boolean templateExists = TmcDataServiceHelper.exists("fpm_template", new QFilter[]{new QFilter("id", "=", templateId)});
        DynamicObject templatePO;
        if (templateExists) {
            templatePO = TmcDataServiceHelper.loadSingle(templateId, "fpm_template");
        } else {
            templatePO = TmcDataServiceHelper.newDynamicObject("fpm_template");
        }
        TemplatePOConverter.convertIntoTemplatePO(templatePO, template);
        // Saves through the platform "save" operation on fpm_template rather than a direct data
        // save.
        OperationResult saveResult = TmcOperateServiceHelper.execOperate("save", "fpm_template",
                new DynamicObject[]{templatePO}, OperateOption.create());
        // Takes the first success id of the single object saved; if the save reports no success
        // id, get(0) throws, so this method only returns after a successful save.
        templateId = (Long) saveResult.getSuccessPkIds().get(0);
        // Reloads from the database so the returned template carries the persisted values,
        // including a newly assigned id.
        templatePO = TmcDataServiceHelper.loadSingle(templateId, "fpm_template");
        return TemplatePOConverter.convertToTemplate(templatePO);
    }

    @Override
    public List<ReportTemplate> loadTemplateByPeriodType(long systemId, long periodTypeId) {
        List<ReportTemplate> result = new ArrayList<>(10);
        // 查询可使用的模板
        QFilter qFilter = new QFilter("model", "=", systemId);
        // A template matches if the period type is in its multi-select reporttype base data or in
        // any reporttypeentry row; this OR filter is combined with the model filter, and both must
        // hold.
        QFilter qFilter1 = new QFilter(String.join(".", "reporttype", "fbasedataid", "id"), "in", periodTypeId)
                .or(new QFilter(String.join(".", "reporttypeentry", "e_reporttype.id"), "in", periodTypeId));
        Map<Object, DynamicObject> templateMap = TmcDataServiceHelper.loadFromCache("fpm_template", new QFilter[]{qFilter, qFilter1});

        for (DynamicObject templateObj : templateMap.values()) {
            result.add(TemplatePOConverter.convertToTemplate(templateObj));
        }
        return result;
    }

    @Override
    public List<ReportTemplate> loadTemplate(List<Long> templateIdList) {
        List<ReportTemplate> result = new ArrayList<>(templateIdList.size());
        DynamicObject[] templateArr = TmcDataServiceHelper.loadFromCache(templateIdList.toArray(),
                "fpm_template").values().toArray(new DynamicObject[0]);

        for (DynamicObject template : templateArr) {
            result.add(TemplatePOConverter.convertToTemplate(template));
        }
        return result;
    }

    @Override
    public Map<Long, ReportTemplate> loadTemplateBakMap(Collection<Long> templateBakIds) {
        Map<Long, ReportTemplate> map = new HashMap<>(templateBakIds.size());

        Map<Object, DynamicObject> templateMap = TmcDataServiceHelper.loadFromCache(templateBakIds.toArray(),
                "fpm_template_bak");

        for (Map.Entry<Object, DynamicObject> entry : templateMap.entrySet()) {
            // Casts each cache key to Long, so the map is keyed by the backup template's primary
            // key.
            map.put((Long) entry.getKey(), TemplatePOConverter.convertToTemplate(entry.getValue()));
        }

        return map;
    }

    @Override
    public List<ReportTemplate> loadTemplateBak(Collection<Long> templateBakIdList) {
        DynamicObject[] templateArr = TmcDataServiceHelper.loadFromCache(templateBakIdList.toArray(),
                "fpm_template_bak").values().toArray(new DynamicObject[0]);

        // An empty result returns an immutable empty list instead of an empty stream result.
        if (EmptyUtil.isEmpty(templateArr)) {
            return Collections.emptyList();
        }

        return Arrays.stream(templateArr).map(TemplatePOConverter::convertToTemplate).collect(Collectors.toList());
    }

    @Override
    public ReportTemplate loadTemplateBak(Long templateBakId) {
        DynamicObject templateBak = TmcDataServiceHelper.loadSingleFromCache(templateBakId, "fpm_template_bak");

        return TemplatePOConverter.convertToTemplate(templateBak);
    }

    @Override
    public ReportTemplate loadTemplate(String templateName) {
        QFilter qFilter = new QFilter("name", "=", templateName);
        // The backup table is searched first, so when both tables hold the same name the backup
        // template wins; null is returned if neither matches.
        DynamicObject templateBak = TmcDataServiceHelper.loadSingleFromCache("fpm_template_bak", new QFilter[]{qFilter});
        if (EmptyUtil.isNoEmpty(templateBak)) {
            return TemplatePOConverter.convertToTemplate(templateBak);
        }

        DynamicObject template = TmcDataServiceHelper.loadSingleFromCache("fpm_template", new QFilter[]{qFilter});
        if (EmptyUtil.isNoEmpty(template)) {
            return TemplatePOConverter.convertToTemplate(template);
        }

        return null;
    }

    /**
     * 查询报告的模板
     * @param reportIds 报告id
     * @return <报告id, 报告的模板>
     */
    @Override
    public Map<Long, ReportTemplate> loadTemplateBakByReportIds(Collection<Long> reportIds) {
        String templateBakId = String.join(".", "templatebak", "id");
        // Selects the report id and the backup template id through the "templatebak.id" path.
        String selectFields = String.join(",", "id", "templatebak", templateBakId);

        // 查询报告的模板id，组装数据
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_report", selectFields, new QFilter[]{
                new QFilter("id", "in", reportIds)
        });

        // No report rows for the given ids gives an empty map.
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return Collections.emptyMap();
        }

        // templateBakId,reportId
        Map<Long, List<Long>> templateBakIdReportIdMap = dynamicObjectCollection.stream().collect(Collectors.groupingBy(
                dy -> dy.getLong(templateBakId), Collectors.mapping(dy -> dy.getLong("id"), Collectors.toList())
        ));

        // Several reports may share one backup template, so grouping by template id loads and
        // converts each template once. For example, reports 1 and 2 on backup 900 give {900: [1,
        // 2]}.
        Collection<Long> templateBakIds = templateBakIdReportIdMap.keySet();

        DynamicObject[] dynamicObjects = TmcDataServiceHelper.loadFromCache(templateBakIds.toArray(),
                "fpm_template_bak").values().toArray(new DynamicObject[0]);

        if (EmptyUtil.isEmpty(dynamicObjects)) {
            return Collections.emptyMap();
        }

        Map<Long, ReportTemplate> reportTemplateMap = new HashMap<>(reportIds.size());

        for (DynamicObject dynamicObject : dynamicObjects) {
            Object templateId = dynamicObject.getPkValue();
            // The loaded record's primary key is used directly as the lookup key into the grouping
            // built above.
            List<Long> reportIdList = templateBakIdReportIdMap.get(templateId);
            if (EmptyUtil.isEmpty(reportIdList)) {
                continue;
            }
            ReportTemplate reportTemplate = TemplatePOConverter.convertToTemplate(dynamicObject);
            for (Long reportId : reportIdList) {
                // Every report of the same backup template receives the same ReportTemplate
                // instance.
                reportTemplateMap.put(reportId, reportTemplate);
            }
        }

        return reportTemplateMap;
    }

}
