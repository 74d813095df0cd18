package kd.tmc.fpm.business.service.ie.gather.service.gather;

import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

/**
 * Gathers one source row into a target bill after an intelligent gather scheme.
 */
public interface IGatherService {

    /**
     * @param scheme the gather scheme
     * @param sourceBill the plain source row
     * @return item1 the existing target bill, updated; item2 a new target bill; one of them is null
     */
    Tuple<DynamicObject, DynamicObject> gather(IntelligentGatherScheme scheme, DynamicObject sourceBill);

    /**
     * @param relation the field mapping
     * @param sourceBill the plain source row
     * @param fldProperties the properties of the plain source row by field path
     * @return the value the mapping gives for the source row
     */
    Object getValue(FieldMapRelation relation, DynamicObject sourceBill, Map<String, DynamicProperty> fldProperties);
}
