package kd.tmc.fpm.common.property;

/**
 * Field keys of the detail plan field entity (fpm_detailplanfields).
 */
public class DetailPlanFieldsProp {

    /**
     * The fields a detail dimension is built from.
     */
    public static final String CONVERT_FIELDS = "id,bodysys,name,detaildimtype,datatype,option,basedatatype,ismustinput,isshow";
}
