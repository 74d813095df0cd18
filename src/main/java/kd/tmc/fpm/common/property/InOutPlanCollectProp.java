package kd.tmc.fpm.common.property;

/**
 * Field keys of the inout collect bill (fpm_inoutcollect).
 */
public class InOutPlanCollectProp {

    /**
     * The head and entry fields an inout collect bill is built from, as flat query keys.
     */
    public static final String SELECT_FIELDS = String.join(",",
            "id", "billno", "businesstype", "applyorg.id", "applyuser.id", "createdate", "billstatus",
            "approvalstatus", "applystatus", "remark", "datasource", "sourcebill.id", "sourcebillnumber",
            "sourcebillid", "sourcebillentryid", "abandonstatus", "abandonreason", "batchno", "fundorg.id",
            "inoutdirection", "fundpurpose.id", "feeproject.id", "settletype.id", "opusertype", "opusername.id",
            "currency.id", "expectdate", "currentplandate", "expectcashamount", "currentplanamount",
            "corebillsumamount", "corebillremaincashamt", "contractno", "contractname", "project.id",
            "entryentity.id", "entryentity.entry_batchno", "entryentity.entry_relateplanreport",
            "entryentity.entry_relateplanreportid", "entryentity.entry_bodysys", "entryentity.entry_reporttype",
            "entryentity.entry_reportorg", "entryentity.entry_reportperiod", "entryentity.entry_referplandate",
            "entryentity.entry_referplanamount");
}
