package kd.tmc.fpm.common.property;

/**
 * Field keys of an org dimension member.
 */
public class OrgMemProp {

    /**
     * The fields an org member is built from.
     */
    public static final String CONVERT_FILEDS = "id,name,number,longnumber,level,isleaf,enable,sourceid,dimension,"
            + "parent,sortcode,shrekdatakey,sumtype,enabledate,disabledate";
}
