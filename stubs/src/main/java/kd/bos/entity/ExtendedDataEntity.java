// Stand-in for the host platform.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One data entity of an operation, as validators and operation plug-ins see it.
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}
