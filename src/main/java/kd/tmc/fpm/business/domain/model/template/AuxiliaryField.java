/*
 * Holds one auxiliary field's settings: id, name, system id, use type, enable flag, number, preset
 * flag and field type, each set through its own setter with no checks.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldType;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;

/**
 * An auxiliary field of a system, such as a remark kept beside the amounts.
 */
public class AuxiliaryField implements Serializable {
    /**
     * The ids are boxed Long and stay null until set, while the boolean flags default to false.
     */
    private Long id;
    private String name;
    private Long systemId;
    private AuxiliaryFieldsUseType useType;
    /**
     * A new instance starts disabled, because enable is false until setEnable(true) is called.
     */
    private boolean enable;
    private String number;
    private boolean preSet;
    private AuxiliaryFieldType type;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public AuxiliaryFieldsUseType getUseType() {
        return useType;
    }

    public void setUseType(AuxiliaryFieldsUseType useType) {
        this.useType = useType;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPreSet(boolean preSet) {
        this.preSet = preSet;
    }

    public void setType(AuxiliaryFieldType type) {
        this.type = type;
    }
}
