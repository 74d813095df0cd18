/*
 * Decides whether a template's release may be cancelled. More than one selected record is refused
 * with an exception; otherwise problems are added as per-record error messages. The checks depend
 * on the template's type. A main-table template is blocked while any fpm_report on it is not in
 * the effective plan status. An analysis template is blocked while a released fpm_template
 * references it as a stat analysis template. Any other template is blocked while a released
 * template lists it as a sub-template in its subject entries.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;

public class TemplateCancelReleaseValidator  extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds the properties that validate reads to the parent's field list.
        List<String> selectors = super.getSelector();
        selectors.add("releasestatus");
        selectors.add("ismaintable");
        selectors.add("templateuses");
        selectors.add("name");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // A batch of two or more aborts the whole operation before any query runs, whereas an
        // empty batch passes with no checks.
        if (extendedDataEntities.length > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一条记录进行撤销发布。","TemplateCancelReleaseValidator_0","tmc-fpm-business"));
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // An unreleased template gets an error, but the later checks still run, so one record
            // can collect several messages.
            if (!dataEntity.getBoolean("releasestatus")){
                this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("未发布的模板不能撤销发布。","TemplateCancelReleaseValidator_1","tmc-fpm-business"));
            }
            if (dataEntity.getBoolean("ismaintable")){
                // Any report on this template whose planstatus differs from EFFECTIVE is enough to
                // block the cancel; the reports' number and content do not matter.
                boolean existsUnData = QueryServiceHelper.exists("fpm_report",new QFilter[]{
                        new QFilter("template.id", "=", dataEntity.getLong("id")),
                        new QFilter("planstatus", "!=", ReportPlanStatusEnum.EFFECTIVE.getValue())});
                if (existsUnData){
                    this.addErrorMessage(extendedDataEntity,ResManager.loadKDString("当前模板所关联的计划编制或汇总编制单据存在非生效状态，暂不允许撤销发布，请确认。","TemplateCancelReleaseValidator_2","tmc-fpm-business"));
                }
            }else {
                //判断是不是分析模板
                if (TemplateUsesEnum.ANALYSIS.getValue().equals(dataEntity.getString("templateuses"))){
                    // The path reaches the id inside the multi-value analysis-template field of a
                    // main template.
                    String statTemplate = String.join(".","statanalysistemplate", "fbasedataid", "id");
                    // With a single id, the "in" filter matches main templates whose
                    // analysis-template field contains this template; only released ones ("1")
                    // count.
                    QFilter qFilter = new QFilter(statTemplate, "in", dataEntity.get("id")).and("releasestatus","=","1");
                    String fields = String.join(",", "id", "name", "number");
                    DynamicObjectCollection mainTpl = QueryServiceHelper.query("fpm_template", fields, new QFilter[]{qFilter});
                    // Each match is shown as "number(name)", and distinct drops repeated strings.
                    // For example, rows T01/A, T01/A and T02/B give "T01(A);T02(B)" in the
                    // message.
                    if (!CollectionUtils.isEmpty(mainTpl)) {
                        //已发布且引用了当前分析模板的主表模板
                        List<String> numbers = mainTpl.stream()
                                .map(item -> item.getString("number") + "(" + item.getString("name") + ")")
                                .distinct().collect(Collectors.toList());
                        this.addErrorMessage(extendedDataEntity,String.format(ResManager.loadKDString("撤销发布失败，请先解除当前模板“%1$s”与汇总编制模板“%2$s”的关联引用关系后再操作。","TemplateCancelReleaseValidator_3","tmc-fpm-business"), dataEntity.getString("name"),String.join(";",numbers)));

                    }
                }else {
                    // 子表所关联的模板是否有已运用至主表且为发布状态的模板
                    DynamicObjectCollection mainTableColl = QueryServiceHelper.query("fpm_template",
                            "id,name,number",
                            new QFilter[]{new QFilter("subjecttentry.subtemplate.id", "=", dataEntity.getLong("id")),
                            new QFilter("releasestatus", "=", "1")});
                    // Any released template that still lists this one as a sub-template blocks the
                    // cancel, and all of them are named, joined by ";".
                    if (!CollectionUtils.isEmpty(mainTableColl)) {
                        List<String> numberList = mainTableColl.stream().map(i -> i.getString("number") + "(" + i.getString("name") + ")").distinct().collect(Collectors.toList());
                        String template = String.join(";", numberList);
                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前模板所关联的主表【%1$s】为发布状态，暂不允许撤销发布，请确认。","TemplateCancelReleaseValidator_4","tmc-fpm-business"),template));
                    }
                }
            }
        }
    }
}
