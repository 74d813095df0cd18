/*
 * Reads a stored trace id row into a BillControlTraceIdInfo.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

/**
 * Maps a stored bill control trace id row (fpm_billcontroltraceid) to its model.
 */
public class BillControlTraceIdInfoConverter implements Converter<BillControlTraceIdInfo> {

    @Override
    public BillControlTraceIdInfo convert(DynamicObject dynamicObject) {
        // The primary key is cast to Long, so the row's key must be a Long. The arguments follow
        // the constructor order: id, bill id, entity type, trace id.
        return new BillControlTraceIdInfo((Long) dynamicObject.getPkValue(), dynamicObject.getLong("billid"),
                dynamicObject.getString("entitytype"), dynamicObject.getLong("controltraceid"));
    }
}
