package kd.tmc.fpm.business.service.rpc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.business.opservice.report.ReportJobData;

/**
 * A payment bill that an execute-control match rule takes, pre-occupied through the control RPC
 * service against the effective branch plan of the report data set (report data 252, plan 100).
 */
class FpmControlRpcServiceMatchTest {

    private static final String RUN = """
            {"rpc": {"service": "FpmControlRpcService", "method": "dispatch", "args": [[{"_entity": "cas_paybill", "id": 100,
              "billno": "P1", "org": {"_entity": "bos_org", "id": 1, "number": "ORG02"}, "bizdate": "2024-01-02 00:00:00",
              "subject": "S01", "currency": {"_entity": "bd_currency", "id": 1, "number": "CNY"}, "amount": 30}],
              "tmc", "submit-1", "C", "tryControl"]}}
            """;

    /** The rule, the control times, the strategy and what the branch plan needs to be controlled. */
    private static final String CONTROL_DATA = """
            {"fpm_matchrule": [{"id": 502, "number": "R02", "name": "Pay rule", "fetchpurpose": "execute_control", "enable": "1",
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
                 "entry_controlintensity": "rigid", "entry_controlcoefficient": 100, "entry_detailcontrol": %s, "entry_detailcontrolbasis": "152"}]}],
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

    private static final String MAPPINGS = String.join(",",
            mapping(5021, "fpm_dimension", 131, "org", "NUMBER"),
            mapping(5022, "fpm_dimension", 132, "bizdate", null),
            mapping(5023, "fpm_dimension", 133, "subject", null),
            mapping(5024, "fpm_dimension", 134, "currency", "NUMBER"),
            mapping(5025, "fpm_detailplanfields", 151, "amount", null));

    private static String mapping(long id, String dimEntity, long dimId, String field, String matchPropType) {
        return """
                {"id": %d, "entry_dimensiontype": "%s", "entry_dimensiondetail": {"_entity": "%s", "id": %d},
                 "entry_businessbillfield": "%s", "entry_secondbusinessbill": "", "entry_matchproptype": %s}
                """.formatted(id, dimEntity, dimEntity, dimId, field, matchPropType == null ? null : "\"" + matchPropType + "\"");
    }

    private static JSONObject tryControl(boolean detailControl) {
        return ReportJobData.run(RUN, CONTROL_DATA.formatted(MAPPINGS, detailControl));
    }

    /**
     * The bill matches the branch plan's report data: an execute record of the pre-occupation is
     * stored and the amount is held on the report data.
     */
    @Test
    void matchedBillIsPreOccupied() {
        JSONObject out = tryControl(false);

        JSONObject result = JSON.parseObject(out.getString("result"));
        assertEquals("SUCCESS", result.getString("code"));
        JSONObject record = out.getJSONObject("changed").getJSONArray("fpm_executeplan").getJSONObject(0);
        assertEquals(result.getJSONArray("successIdList").getLong(0), record.getLong("id"));
        assertEquals(100L, record.getLongValue("bizbillid"));
        assertEquals("C", record.getString("planexecuteop"));
        assertEquals(252L, record.getLongValue("reportdataid"));
        assertEquals(0, new BigDecimal("30").compareTo(record.getBigDecimal("realamt")));
        Object held = ReportJobData.sql("select fholdlockamt from t_fpm_reportdatamain where fentryid = 252");
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) held));
    }

    /**
     * The subject is controlled by the contract number detail dimension, which the rule does not
     * map: the detail control validator refuses the bill and nothing is recorded.
     */
    @Test
    void detailControlRefusesBillWithoutDetailDimension() {
        JSONObject out = tryControl(true);

        JSONObject result = JSON.parseObject(out.getString("result"));
        assertTrue(result.getBooleanValue("failed"));
        assertEquals("业务单据【P1】体系【Group plan】控制策略【Rigid control】匹配到的科目为按明细项控，但匹配不上所有按明细项控的明细维度【Contract no】",
                result.getJSONObject("errIdMsgInfo").getString("100"));
        assertFalse(out.getJSONObject("changed").containsKey("fpm_executeplan"));
    }
}
