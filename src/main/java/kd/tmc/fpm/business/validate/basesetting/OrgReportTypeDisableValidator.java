/*
 * Refuses to disable a report type while an enabled body system still holds it in an entry row
 * whose status is enable. For each entity it queries the matching system ids, reloads those
 * systems in full to read their names, and reports them in one error. getSelector adds name so the
 * report type's own name is available for the message.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * description:编报类型禁用校验
 */
public class OrgReportTypeDisableValidator extends AbstractTmcBizOppValidator{

    @Override
    public List<String> getSelector() {
        // Extends the base field list instead of replacing it.
        List<String> selector = super.getSelector();
        selector.add("name");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity entity:extendedDataEntities) {
            DynamicObject dyObj = entity.getDataEntity();
            Object id = dyObj.get("id");
            List<QFilter> qFilterList =new ArrayList<QFilter>();
            qFilterList.add(new QFilter("enable", "=", '1'));
            qFilterList.add(new QFilter("applyrereportentry.rerporttype.id", "=", id));
            qFilterList.add(new QFilter("applyrereportentry.rereporttypestatus", "=", "enable"));
            // All three filters must hold together: the system is enabled, an entry row points at
            // this id, and that row's status is enable.
            DynamicObject[] load = TmcDataServiceHelper.load("fpm_bodysysmanage", "id", qFilterList.toArray(new QFilter[0]));
            if(load.length>0){
                List<Object> idList = Stream.of(load).map(e -> e.get("id")).collect(Collectors.toList());
                // The second load by id fetches the full system records, whose names fill the
                // first placeholder; the report type's name fills the second.
                DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
                List<String> reportTypeNameList = Stream.of(dbDataArr).map(e -> e.getString("name")).collect(Collectors.toList());
                String message = String.format(ResManager.loadKDString("请先在体系管理功能中禁用%1$s内所引用的%2$s，再进行编报类型的禁用处理。", "OrgReportTypeDisableValidator_0", "tmc-fpm-business"),
                        String.join(",", reportTypeNameList),
                        dyObj.get("name")
                );
                addErrorMessage(entity, message);
            }
        }
    }
}
