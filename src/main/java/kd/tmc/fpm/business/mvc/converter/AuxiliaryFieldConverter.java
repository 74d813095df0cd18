/*
 * Builds an AuxiliaryField model from a stored auxiliary-field record. It copies the id, system
 * id, name, number and flags, and turns the stored use-type and type codes into their enum values.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldType;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

public class AuxiliaryFieldConverter implements Converter<AuxiliaryField> {

    @Override
    public AuxiliaryField convert(DynamicObject dynamicObject) {
        AuxiliaryField auxiliaryField = new AuxiliaryField();
        auxiliaryField.setId(dynamicObject.getLong("id"));
        // bodysys.id reads the referenced system's id through the property path, so the model
        // keeps only that id and not the system record.
        auxiliaryField.setSystemId(dynamicObject.getLong("bodysys.id"));
        auxiliaryField.setName(dynamicObject.getString("name"));
        auxiliaryField.setNumber(dynamicObject.getString("number"));
        auxiliaryField.setPreSet(dynamicObject.getBoolean("ispreset"));
        // getByNumber looks the stored code up among the enum's numbers; the result for an unknown
        // code depends on ITypeEnum.
        auxiliaryField.setUseType(ITypeEnum.getByNumber(dynamicObject.getString("usetype"), AuxiliaryFieldsUseType.class));
        auxiliaryField.setType(ITypeEnum.getByNumber(dynamicObject.getString("type"), AuxiliaryFieldType.class));
        auxiliaryField.setEnable(dynamicObject.getBoolean("enable"));
        return auxiliaryField;
    }
}
