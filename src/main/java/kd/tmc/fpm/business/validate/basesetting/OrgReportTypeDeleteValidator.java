/*
 * Refuses to delete a report type that a body-system record references through its report-type
 * entry rows. Each entity triggers its own load of referencing systems, and the error lists all
 * their names.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * description:编报类型删除校验
 */
public class OrgReportTypeDeleteValidator extends AbstractTmcBizOppValidator{

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities){
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Object id = dataEntity.get("id");
            Object reportName = dataEntity.get("name");
            // One load per entity selects body systems whose entry rows point at this id, reading
            // only id and name.
            DynamicObject[] modelArr = TmcDataServiceHelper.load("fpm_bodysysmanage", "id,name", new QFilter[]{new QFilter("applyrereportentry.rerporttype", "=", id)});
            //被体系引用了
            if (modelArr.length > 0){
                // For example, systems A and B referencing the type produce the text "A,B" in the
                // error-level message.
                List<String> nameList = Stream.of(modelArr).map(e -> e.getString("name")).collect(Collectors.toList());
                addMessage(extendedDataEntity, String.format(ResManager.loadKDString("%1$s已被体系“%2$s”引用，暂不允许删除。", "OrgReportTypeDeleteValidator_0", "tmc-fpm-business"),
                        reportName, String.join(",", nameList)), ErrorLevel.Error);
            }
        }
    }
}
