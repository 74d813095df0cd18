/*
 * Before a report template is assigned to organizations, checks each data entity for a usable
 * report type and for release status. A template with neither "reporttype" nor "reporttypeentry"
 * rows gets one error and no further checks. Otherwise, the names of the template and of every
 * linked sub-template not marked released are gathered and reported together in one message.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description 组织分配前置校验： 主表、子表必须已发布状态才允许进行组织分配
 */
public class TemplateAssignValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the report type, sub-table entry, release status and sub-template fields so they
        // are loaded for the checks below.
        List<String> selector = super.getSelector();
        selector.add("reporttype");
        selector.add("subjecttentry");
        selector.add("releasestatus");
        selector.add("subtemplate");
        selector.add("reporttypeentry");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities){
            DynamicObject template = extendedDataEntity.getDataEntity();
            DynamicObjectCollection reportTypes = template.getDynamicObjectCollection("reporttype");
            DynamicObjectCollection reportTypeEntry = template.getDynamicObjectCollection("reporttypeentry");
            if(CollectionUtils.isEmpty(reportTypes) && CollectionUtils.isEmpty(reportTypeEntry)){
                String errMsg = ResManager.loadKDString("模板适用编报类型不能为空。暂无法进行组织分配操作。", "TemplateAssignValidator_0", "tmc-fpm-business");
                addErrorMessage(extendedDataEntity, errMsg);
                continue;
            }
            // A set, so a sub-template linked on several rows, or sharing the template's name, is
            // listed once. Its iteration order, and so the order of names in the message, is not
            // fixed.
            Set<String> unreleasedNames = new HashSet<>(16);
            boolean releaseStatus = template.getBoolean("releasestatus");
            if(!releaseStatus){
                unreleasedNames.add(template.getString("name"));
            }
            DynamicObjectCollection subjecttEntrys = template.getDynamicObjectCollection("subjecttentry");
            for(DynamicObject entry : subjecttEntrys){
                DynamicObject subTemplate = entry.getDynamicObject("subtemplate");
                // Rows with no linked sub-template are skipped.
                if(null != subTemplate && !subTemplate.getBoolean("releasestatus")){
                    unreleasedNames.add(subTemplate.getString("name"));
                }
            }
            if(unreleasedNames.size() > 0){
                String errMsg = String.format(ResManager.loadKDString("模板及其关联子表模板存在未发布状态的模板“%s”。请确认所有关联模板均已发布后再进行分配。", "TemplateAssignValidator_1", "tmc-fpm-business"), String.join(",", unreleasedNames));
                addErrorMessage(extendedDataEntity, errMsg);
            }
        }
    }
}
