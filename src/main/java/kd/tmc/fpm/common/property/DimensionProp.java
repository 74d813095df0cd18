package kd.tmc.fpm.common.property;

/**
 * Field keys of the dimension entity (fpm_dimension).
 */
public class DimensionProp {

    /**
     * The fields a main dimension is built from.
     */
    public static final String allSelectProp = "id,name,number,dimensionrel,shrekdatakey,bodysystem,basedata";
}
