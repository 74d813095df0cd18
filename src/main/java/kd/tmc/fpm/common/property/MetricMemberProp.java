package kd.tmc.fpm.common.property;

/**
 * Field keys of a metric dimension member.
 */
public class MetricMemberProp {

    /**
     * The fields a metric member is built from.
     */
    public static final String CONVERT_FILEDS = "id,name,number,longnumber,level,isleaf,enable,sourceid,dimension.id,"
            + "parent.id,sortcode,shrekdatakey,sumtype,preset,metrictype,metricpresettype,metricdatatype,computeformulavalue_tag";
}
