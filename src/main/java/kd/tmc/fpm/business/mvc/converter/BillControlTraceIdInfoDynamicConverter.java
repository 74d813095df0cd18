/*
 * Builds a fresh fpm_billcontroltraceid object from a trace id model, field by field. Nothing is
 * loaded, so the result is always a new object.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * Builds a fpm_billcontroltraceid row from a bill's control trace id; the id is taken from the
 * model.
 */
public class BillControlTraceIdInfoDynamicConverter implements IConverter<DynamicObject, BillControlTraceIdInfo> {

    @Override
    public DynamicObject convert(BillControlTraceIdInfo info) {
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_billcontroltraceid");
        // The new object takes the model's id, so the saved row carries the same key as the model
        // it came from.
        dynamicObject.set("id", info.getId());
        dynamicObject.set("billid", info.getBillId());
        dynamicObject.set("entitytype", info.getEntityType());
        dynamicObject.set("controltraceid", info.getControlTraceId());
        return dynamicObject;
    }
}
