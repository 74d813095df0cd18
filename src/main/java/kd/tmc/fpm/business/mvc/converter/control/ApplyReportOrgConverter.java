package kd.tmc.fpm.business.mvc.converter.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.control.ApplyReportOrg;

/**
 * @description 控制策略适用编报主体转换器
 */
public class ApplyReportOrgConverter implements Converter<ApplyReportOrg> {

    /**
     * Maps one row of the strategy's applicable-org entry; the org reference must be set.
     */
    @Override
    public ApplyReportOrg convert(DynamicObject dynamicObject) {
        ApplyReportOrg applyReportOrg = new ApplyReportOrg();
        // A row without an org throws NullPointerException, and the key must be a Long.
        applyReportOrg.setReportOrgId((Long) dynamicObject.getDynamicObject("entry_reportorg").getPkValue());
        return applyReportOrg;
    }
}
