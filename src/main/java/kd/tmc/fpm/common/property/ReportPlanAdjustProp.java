package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Field keys of the plan change bill (fpm_reportplan_adjust). The entry field lists hold the names
 * inside their entry, without the entry prefix.
 */
public class ReportPlanAdjustProp {

    /**
     * The head fields a plan change record is built from.
     */
    public static final String HEAD_SELECT_FIELDS = String.join(",",
            "id", "billno", "billstatus", "bodysys", "creator", "adjusttype", "applydate", "adjustrollperiod",
            "mainreportid", "originalreportids", "reportorg", "reportperiod", "reporttype", "pagedimensiontype1",
            "pagedimensiontype2");

    /**
     * Fields of the main entry (main_entryentity) a change data row is built from.
     */
    public static final List<String> SELECT_MAIN_ENTRY_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "main_originalreportid", "main_originalreportdataid", "main_reportperiod", "main_maintable",
            "main_effectflag", "main_amountunit", "main_planamt", "main_originalplanamt", "main_lockamt",
            "main_realamt", "main_currentadjustamt", "main_adjustedplanamt", "main_origindatarow",
            "main_origindatacol", "main_orgmem", "main_periodmem", "main_currencymem", "main_subjectmem",
            "main_companymem", "main_settletypemem", "main_extmem1", "main_extmem2", "main_extmem3"));

    /**
     * Fields of the adjust amount entry (adjust_entryentity).
     */
    public static final List<String> SELECT_ADJUST_ENTRY_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "adjust_currency", "adjust_amtunit", "adjust_custompage1", "adjust_custompage2",
            "adjust_adjustsumamtin", "adjust_adjustsumamtout", "adjust_adjustsumamtbal"));

    /**
     * Fields of the auxiliary entry (auxentry).
     */
    public static final List<String> SELECT_ADJUST_AUX_ENTRY_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "aux_reportdataid", "aux_bdtype", "aux_content"));
}
