package kd.tmc.fpm.common.property;

/**
 * Field keys of a period dimension member.
 */
public class PeriodMemberProp {

    /**
     * The fields a period member is built from, with the id of its body system.
     */
    public static final String CONVERT_FILEDS = "id,name,number,longnumber,level,isleaf,enable,sourceid,dimension.id,"
            + "parent.id,sortcode,shrekdatakey,sumtype,periodtype,startdate,enddate,reporttype.id,bodysystem.id";
}
