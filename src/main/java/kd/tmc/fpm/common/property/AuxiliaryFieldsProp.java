package kd.tmc.fpm.common.property;

/**
 * Field keys of the auxiliary field entity (fpm_auxiliaryfields).
 */
public class AuxiliaryFieldsProp {

    /**
     * The fields an auxiliary field is built from.
     */
    public static final String CONVERT_FIELDS = "id,bodysys.id,name,number,ispreset,usetype,type,enable";
}
