/*
 * Mirrors the disable operation: it records who enabled each auxiliary field and when, after the
 * selector makes sure the enabler and enabledate columns are loaded.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @description:  辅助资料字段的启用逻辑处理
 */
public class AuxiliaryFieldsEnableService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("enable");
        selector.add("enabler");
        selector.add("enabledate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only the audit fields are written here; the enable flag itself is loaded but this loop
        // does not change it.
        for (DynamicObject field : dataEntities) {
            field.set("enabler", RequestContext.get().getCurrUserId());
            field.set("enabledate", new Date());
        }
    }
}
