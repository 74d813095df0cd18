/*
 * Stamps each auxiliary field being disabled with the current user id and the current time. The
 * selector adds those columns so they are loaded before process writes them.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @description:  辅助资料字段停用处理
 */
public class AuxiliaryFieldsDisableService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("enable");
        selector.add("disabler");
        selector.add("disabledate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 停用的辅助资料字段，将停用按钮所在的操作人和操作时间保存到字段上
        for (DynamicObject field : dataEntities) {
            // Every entity in the batch gets the same user but its own new Date, so the times can
            // differ by milliseconds.
            field.set("disabler", RequestContext.get().getCurrUserId());
            field.set("disabledate", new Date());
        }
    }
}
