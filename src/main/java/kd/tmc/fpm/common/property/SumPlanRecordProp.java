package kd.tmc.fpm.common.property;

/**
 * Field keys of the summary plan record (fpm_reportplansum).
 */
public class SumPlanRecordProp {

    /**
     * The head fields a summary plan record is built from.
     */
    public static final String HEAD_SELECT_FIELDS = String.join(",",
            "id", "billno", "name", "creator", "billstatus", "bodysys", "summarytype", "reportorg", "reporttype",
            "reportperiod", "declarestartdate", "declaredeadline", "currencyrange", "amountunit", "attachtpl",
            "exchangeratedate", "exratetable", "mainreportid", "offsetornot", "originalreportids", "periods",
            "planstatus", "remark", "reportcount", "sourceid");
}
