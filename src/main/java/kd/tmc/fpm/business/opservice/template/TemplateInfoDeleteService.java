/*
 * Runs when templates are deleted and repairs the records that pointed at them. Each main template
 * whose subject entries reference a deleted sub-template has those references cleared. Those
 * entries have their report way reset to manual input, and the main template's sub-template count
 * is recomputed before it is saved. Afterwards deleteBakTemplate removes the backup records of the
 * deleted templates, unless an enabled report still uses one of them.
 */
package kd.tmc.fpm.business.opservice.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.common.enums.WaysEnum;

/**
 * 删除方案后，清空主方案中引用被删除子方案的字段，并重新计算主方案的子方案数量；
 * 同时清理未被有效报表引用的专题备份
 */
public class TemplateInfoDeleteService extends AbstractTmcBizOppService {

    /**
     * Adds ismaintable and templateuses to the loaded fields; process relies on ismaintable to
     * tell sub-templates from main ones.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("ismaintable");
        selector.add("templateuses");
        return selector;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // 只筛选子方案
        List<DynamicObject> subTableList = Arrays.stream(dynamicObjects).filter(item -> !item.getBoolean("ismaintable"))
                .collect(Collectors.toList());
        List<Object> subTableIdList = subTableList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Main templates are first found by id through a filter on the entries' subtemplate, then
        // reloaded in full so their subject entries can be edited and saved.
        QFilter[] qFilters = {new QFilter("subjecttentry.subtemplate", "in",subTableIdList)};
        DynamicObject[] mainTableArr = TmcDataServiceHelper.load("fpm_template", "id", qFilters);
        Object[] templateIds = Arrays.stream(mainTableArr).map(DataEntityBase::getPkValue).toArray();
        mainTableArr = TmcDataServiceHelper.load(templateIds, MetadataServiceHelper.getDataEntityType("fpm_template"));
        // mainTableArr is loaded only once. When several deleted sub-templates share a main
        // template, the same object collects all their changes, and each later save includes the
        // earlier clearings.
        for (DynamicObject dy : dynamicObjects) {
            Object pkValue = dy.getPkValue();
            // 判断删除的数据是否为子方案
            if (!dy.getBoolean("ismaintable")) {
                // 查询子方案所在的主方案进行数量修改
                List<DynamicObject> mainTableList = Arrays.stream(mainTableArr)
                        .filter(item -> item.getDynamicObjectCollection("subjecttentry").stream()
                                .filter(subjectItem -> subjectItem.get("subtemplate") != null)
                                .map(subjectItem -> subjectItem.getLong("subtemplate.id"))
                                .collect(Collectors.toList()).contains(pkValue))
                        .collect(Collectors.toList());
                // 找到此子方案存储在了此主方案的哪行数据
                if (!CollectionUtils.isEmpty(mainTableList)) {
                    for (DynamicObject mainTable : mainTableList) {
                        DynamicObjectCollection subjectColl = mainTable.getDynamicObjectCollection("subjecttentry");
                        List<DynamicObject> currSubSubjectList = subjectColl.stream()
                                .filter(item -> item.get("subtemplate") != null)
                                .filter(item -> pkValue.equals(item.getLong("subtemplate.id"))).collect(Collectors.toList());
                        // 将这些科目对应的子方案字段设为空,填报方式变成手工填报
                        for (DynamicObject currSubSubject : currSubSubjectList) {
                            currSubSubject.set("subtemplate", null);
                            currSubSubject.set("reportways", WaysEnum.MANUAL_INPUT.getValue());
                        }
                        // 获取主表中剩余的子方案进行去重
                        Set<Long> templateIdList = subjectColl.stream().filter(item -> item.get("subtemplate") != null)
                                .map(item -> item.getLong("subtemplate.id"))
                                .collect(Collectors.toSet());
                        // 修改此主方案使用次数
                        mainTable.set("subtemplatecount", templateIdList.size());
                    }
                    // 保存修改
                    SaveServiceHelper.save(mainTableList.toArray(new DynamicObject[0]));
                }
            }
        }
        // Backup cleanup covers every deleted template, main or sub.
        deleteBakTemplate(dynamicObjects);
    }

    /**
     * 清空存在的专题备份方案
     * @param dynamicObjects 实际删除的模板
     */
    private void deleteBakTemplate(DynamicObject[] dynamicObjects){
        List<DynamicObject> sumPlanTemplate = Arrays.stream(dynamicObjects).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(sumPlanTemplate)){
            return;
        }

        // 1.查找和汇总方案模板有关联关系的专题备份
        DynamicObjectCollection templateBakCollection = QueryServiceHelper.query("fpm_template_bak", "id,templateid",
                new QFilter[]{
                        new QFilter("templateid", "in", sumPlanTemplate.stream().map(DataEntityBase::getPkValue).toArray())
                });
        if (CollectionUtils.isEmpty(templateBakCollection)){
            return;
        }


        // Backups are grouped by owning template, so the keep-or-delete decision below is made for
        // each deleted template.
        Map<Long,List<DynamicObject>> templateMap = templateBakCollection.stream().collect(Collectors.groupingBy(i-> i.getLong("templateid")));
        List<Long> templateBakIds = templateBakCollection.stream().filter(Objects::nonNull).map(item->item.getLong("id")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(templateBakIds)){
            return;
        }

        // 查找引用模板备份的有效的报表
        DynamicObjectCollection effectReport = QueryServiceHelper.query("fpm_report", "id,templatebak",
                new QFilter[]{
                        new QFilter("templatebak", "in", templateBakIds),
                        new QFilter("planstatus", "=", ReportStatus.ENABLE.getVal()) // 不包含已终止的报表
                });
        // When no enabled report uses any of these backups, all of them are deleted in one call.
        if (CollectionUtils.isEmpty(effectReport)){
            // 没有报表引用专题备份，直接删除
            DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("fpm_template_bak"),
                    templateBakIds.toArray());
            return;
        }

        // Reports in any other plan status do not protect a backup, because only enabled reports
        // were queried.
        List<Long> deleteIds = new ArrayList<>(templateBakIds.size());
        Set<Long> effectTemplateIdSet = effectReport.stream().map(i->i.getLong("templatebak"))
                .collect(Collectors.toSet());

        for (DynamicObject sumTemplate : sumPlanTemplate) {
            Long pkValue = (Long) sumTemplate.getPkValue();
            List<DynamicObject> templateBakList = templateMap.get(pkValue);
            if (CollectionUtils.isEmpty(templateBakList)){
                // 不存在专题备份模板，跳过
                continue;
            }

            // If any backup of a template is used by an enabled report, all backups of that
            // template are kept; for example, backups 11 and 12 with a report on 12 keep both.
            List<Long> idList = templateBakList.stream().filter(Objects::nonNull)
                    .map(i->(Long)i.getPkValue())
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // 任意一个专题备份被有效报表引用时，不删除
            boolean hasAnyEffectReportRel = idList.stream().anyMatch(effectTemplateIdSet::contains);
            if (hasAnyEffectReportRel){
                continue;
            }

            // 删除和汇总方案有关的所有专题备份
            deleteIds.addAll(idList);
        }

        // Deletion is a single call made after every deleted template has been checked.
        DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("fpm_template_bak"),
                deleteIds.toArray());

    }
}
