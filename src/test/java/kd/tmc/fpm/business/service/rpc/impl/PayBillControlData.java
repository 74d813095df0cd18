package kd.tmc.fpm.business.service.rpc.impl;

/**
 * Payment bill P1 and the control setup over the report data set that matches it to report data
 * 252 of the effective branch plan 202: an execute-control match rule mapping the bill's fields to
 * dimensions, the control times, the strategy and what the plan needs to be controlled. The bill
 * is stored too (as cas_paybill), for jobs that load it by its number.
 */
public final class PayBillControlData {

    /** The payment bill, as a row. */
    public static final String BILL = """
            {"_entity": "cas_paybill", "id": 100, "billno": "P1", "org": {"_entity": "bos_org", "id": 1, "number": "ORG02"},
             "bizdate": "2024-01-02 00:00:00", "subject": "S01", "currency": {"_entity": "bd_currency", "id": 1, "number": "CNY"}, "amount": 30}
            """;

    /** A pre-occupying (submit) control request of a bill given as a row, through the control RPC service. */
    public static final String TRY_CONTROL = """
            {"rpc": {"service": "FpmControlRpcService", "method": "dispatch", "args": [[%s], "tmc", "submit-1", "C", "tryControl"]}}
            """;

    /** The host's commit of the control's execute records of these ids, once the bill's operation went through. */
    public static final String COMMIT = """
            {"run": {"call": {"class": "kd.tmc.fpm.business.mvc.service.impl.ControlExecuteManagerImpl",
              "method": "commit", "args": [[%d]]}}}""";

    /**
     * The placeholders are, in order: the bill row, the match rule mappings, the detail control
     * flag, and the detail control basis id. Report data 252 plans 100, and AVAILABLEAMT is plan −
     * pre-occupied − executed, so pre-occupying 30 leaves 70. The control times pre-occupy at
     * submit, release at unsubmit and release again at audit.
     */
    private static final String CONTROL_DATA = """
            {"cas_paybill": [%s],
             "fpm_matchrule": [{"id": 502, "number": "R02", "name": "Pay rule", "fetchpurpose": "execute_control", "enable": "1",
               "businessbill": {"_entity": "bos_entityobject", "id": "cas_paybill", "number": "cas_paybill"},
               "mappingentrynumber": "cas_paybill", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101}, "entryentity": [
               %s]}],
             "fpm_executetime": [{"id": 801, "number": "ET01", "enable": "1", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101},
               "controlledreporttype": [{"fbasedataid": {"_entity": "fpm_orgreporttype", "id": 121}}],
               "entryentity": [{"id": 811, "entry_businessbill": {"_entity": "bos_entityobject", "id": "cas_paybill"},
                 "entry_preemptedtimecode": "submit", "entry_unpreemptedcode": "unsubmit", "entry_releasecode": "audit"}]}],
             "fpm_controlwayconfig": [{"id": 901, "number": "CS01", "name": "Rigid control", "enable": "1", "periodstrategy": "CurrentControl",
               "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101}, "reporttype": [{"fbasedataid": {"_entity": "fpm_orgreporttype", "id": 121}}],
               "treeentryentity": [{"id": 911, "entry_subject": {"_entity": "fpm_member", "id": 143, "number": "S01", "name": "Sales receipts", "flow": "B"},
                 "entry_controlintensity": "rigid", "entry_controlcoefficient": 100, "entry_detailcontrol": %s, "entry_detailcontrolbasis": "%s"}]}],
             "fpm_detailplanfields": [
               {"id": 151, "name": "Amount", "detaildimtype": "plan_amount", "datatype": "amount", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101}},
               {"id": 152, "name": "Contract no", "detaildimtype": "contract_no", "datatype": "text", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101}}],
             "fpm_member": [{"id": 148, "number": "AVAILABLEAMT", "name": "Available amount", "level": 1, "isleaf": true, "enable": "1",
               "dimtype": "Metric", "metricpresettype": "AVAILABLEAMT", "computeformulavalue_tag": "PLAN_QUOTA-PRE_QUOTA-EXECUTED_QUOTA",
               "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}],
             "fpm_orgreporttype": [{"id": 121, "orgreporttype": "TD"}],
             "fpm_report": [{"id": 202, "planstatus": "B"}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": "CNY"}],
             "t_fpm_report_period": [{"fid": 202, "fbasedataid": 142}],
             "t_fpm_reportdatamain": [{"fentryid": 252, "fid": 202, "fplanamt": 100}]}
            """;

    /**
     * Org and currency match by number; bizdate and subject match as they stand. The amount goes
     * to detail field 151. No field maps to contract no (152), which is what detail control
     * refuses.
     */
    private static final String MAPPINGS = String.join(",",
            mapping(5021, "fpm_dimension", 131, "org", "NUMBER"),
            mapping(5022, "fpm_dimension", 132, "bizdate", null),
            mapping(5023, "fpm_dimension", 133, "subject", null),
            mapping(5024, "fpm_dimension", 134, "currency", "NUMBER"),
            mapping(5025, "fpm_detailplanfields", 151, "amount", null));

    /**
     * This class only holds constants and is never instantiated.
     */
    private PayBillControlData() {
    }

    /**
     * @param detailControl whether the strategy controls the subject by the contract number detail
     *                      dimension (the rule does not map it); without it the strategy has no basis
     * @return the overrides of the report data set
     */
    public static String overrides(boolean detailControl) {
        // Without detail control the basis is empty, so the strategy has no detail dimension to
        // enforce.
        return CONTROL_DATA.formatted(BILL, MAPPINGS, detailControl, detailControl ? "152" : "");
    }

    private static String mapping(long id, String dimEntity, long dimId, String field, String matchPropType) {
        // A missing match prop type is written as the JSON literal null. A given one is quoted as
        // a string.
        return """
                {"id": %d, "entry_dimensiontype": "%s", "entry_dimensiondetail": {"_entity": "%s", "id": %d},
                 "entry_businessbillfield": "%s", "entry_secondbusinessbill": "", "entry_matchproptype": %s}
                """.formatted(id, dimEntity, dimEntity, dimId, field, matchPropType == null ? null : "\"" + matchPropType + "\"");
    }
}
