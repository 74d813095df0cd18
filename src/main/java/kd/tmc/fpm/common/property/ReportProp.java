package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.List;

/**
 * Field keys of the report (fpm_report).
 */
public class ReportProp {

    /**
     * The head fields a report is built from, as flat query keys.
     */
    public static String getBaseReportHeadProp() {
        // One comma-separated select list; the related fields end in .id so only the ids of the
        // referenced objects are read.
        return String.join(",",
                "id", "billno", "name", "billstatus", "planstatus", "changestatus", "reportplantype", "initflag",
                "zeroreport", "isinneroffset", "bodysys.id", "reportorg.id", "reportperiod", "referenceperiod.id",
                "templatebak.id", "parenttemplate.id", "exratetable.id", "exchangeratedate", "attachinfo.id",
                "informant.id", "auditor.id", "declarestartdate", "declaredeadline", "summaryconfigsnp");
    }

    /**
     * The fields the plan amounts of summary reports are recalculated from.
     */
    public static List<String> loadRecalculateAmtProps() {
        // Arrays.asList is fixed size: elements can be replaced, but add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList("id", "reportorg.id", "templatebak.ismaintable", "templatebak.templatetype");
    }
}
