/*
 * Runs the plan-report operations through JobRun on JSON data and checks the errors, passed ids
 * and written-back rows. operation builds the whole request from a data fragment, an entity, an
 * operation key, an id list and a variables object. mainReport builds a report row with a shared
 * system, template, backup, period and org, and each test appends its own status fields.
 * ReportChangeValidatorsTest imports operation and errors, so their signatures are shared.
 */
package kd.tmc.fpm.business.validate.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * The validators of the plan report (fpm_report) operations, run as the host runs the operation.
 */
class ReportPlanValidatorsTest {

    /** A fund plan system, as the operation plug-ins load it. */
    static final String SYSTEM = """
            "fpm_bodysysmanage":[{"id":3,"number":"S3","name":"Sys","enable":"1","org":{"_entity":"bos_org","id":1},
              "currency":{"_entity":"bd_currency","id":1,"name":"CNY"},"ratetype":{"_entity":"bd_exratetable","id":1}}]""";

    /** Far past and far future deadlines. */
    static final long PAST = 946684800000L;
    /**
     * Both constants are put as bare numbers into declaredeadline fields.
     */
    static final long FUTURE = 4102444800000L;

    /**
     * The messages of the operation's errors, by the id of the row they refuse.
     */
    static Map<Long, List<String>> errors(JSONObject out) {
        // The TreeMap makes the result independent of the order of errors across ids, but messages
        // within one id keep the array's order. A Map.of with the same entries compares equal.
        Map<Long, List<String>> errors = new TreeMap<>();
        out.getJSONObject("result").getJSONArray("errors").forEach(e -> errors.computeIfAbsent(
                ((JSONObject) e).getLong("pkValue"), k -> new ArrayList<>()).add(((JSONObject) e).getString("message")));
        return errors;
    }

    static JSONObject operation(String data, String entity, String key, String ids, String variables) {
        // ids and variables are spliced in unquoted. ids is a comma list such as "1,2,3" that goes
        // inside brackets, and variables must already be a JSON object such as "{}".
        return JobRun.run("{\"data\":{" + data + "},\"run\":{\"operation\":{\"entity\":\"" + entity + "\",\"key\":\"" + key
                + "\",\"ids\":[" + ids + "],\"variables\":" + variables + "}}}");
    }

    /** A main report of system 3, period 5 and org 7, as the report page submits and audits it. */
    private static String mainReport(int id, String more) {
        // more is placed after reportorg, so it must be a non-empty field list without a leading
        // comma. When it repeats a key such as reportplantype or template, it appears after the
        // default, and the tests rely on that later value taking effect.
        return """
                {"id":%d,"billno":"P%d","name":"Plan %d","reportplantype":"reportplan","bodysys":{"_entity":"fpm_bodysysmanage","id":3},
                 "template":{"_entity":"fpm_template","id":11,"ismaintable":true},
                 "templatebak":{"_entity":"fpm_template_bak","id":12,"templateid":11,"ismaintable":true},
                 "reportperiod":{"_entity":"fpm_member","id":5,"name":"2024-01","reporttype":{"_entity":"fpm_reporttype","id":6}},
                 "reportorg":{"_entity":"fpm_member","id":7,"dimension":{"_entity":"fpm_dimension","id":8}},%s}"""
                .formatted(id, id, id, more);
    }

    @Test
    void submitRefusesASumPlanAndAReportPastItsDeadline() {
        // Report 1 is a sumplan, and report 2's deadline is PAST, so both are refused. Report 3's
        // deadline is FUTURE, and it passes. The variables set ReportOpType to op.
        JSONObject out = operation("""
                "fpm_report":[%s,%s,%s],
                "fpm_template_bak":[{"id":12,"templateid":11,"ismaintable":true,"model":{"_entity":"fpm_bodysysmanage","id":3}}],
                "t_fpm_report":[{"fid":3}]""".formatted(
                mainReport(1, "\"reportplantype\":\"sumplan\",\"billstatus\":\"A\""),
                mainReport(2, "\"billstatus\":\"A\",\"declaredeadline\":" + PAST),
                mainReport(3, "\"billstatus\":\"A\",\"declaredeadline\":" + FUTURE)),
                "fpm_report", "submitop", "1,2,3", "{\"ReportOpType\":\"op\"}");
        assertEquals(Map.of(1L, List.of("提交失败，报表【P1】不是计划编制类型。"),
                2L, List.of("已超过【Plan 2】的申报截止时间，暂不允许提交，请确认后再处理")), errors(out));
        assertEquals(List.of(3), out.getJSONObject("result").getJSONArray("successPkIds"));
    }

    @Test
    void auditRefusesASumPlan() {
        // SYSTEM supplies system 3. Report 1, a sumplan with billstatus B, is refused.
        JSONObject out = operation(SYSTEM + ",\"fpm_report\":[" + mainReport(1, "\"reportplantype\":\"sumplan\",\"billstatus\":\"B\"")
                + "," + mainReport(3, "\"billstatus\":\"B\"") + "]", "fpm_report", "audit", "1,3", "{}");
        assertEquals(Map.of(1L, List.of("审核失败，报表【P1】不是计划编制类型。")), errors(out));
        assertEquals(List.of(3), out.getJSONObject("result").getJSONArray("successPkIds"));
    }

    @Test
    void unAuditRefusesAReportUnderAdjustment() {
        // Report 1 has changestatus changing and is refused. Report 3 is unaudited and written
        // back with billstatus A. Dimension 8 is the one mainReport's reportorg points at.
        JSONObject out = operation(SYSTEM + """
                ,"fpm_dimension":[{"id":8,"number":"Org","name":"Org","basedata":"Org","bodysystem":{"_entity":"fpm_bodysysmanage","id":3}}],
                "fpm_report":[%s,%s]""".formatted(
                mainReport(1, "\"billstatus\":\"C\",\"changestatus\":\"changing\",\"declaredeadline\":" + FUTURE),
                mainReport(3, "\"billstatus\":\"C\",\"changestatus\":\"unchange\",\"declaredeadline\":" + FUTURE)),
                "fpm_report", "unaudit", "1,3", "{\"ReportOpType\":\"service\"}");
        assertEquals(Map.of(1L, List.of("计划调整中，不允许反审核。")), errors(out));
        assertEquals("A", out.getJSONObject("changed").getJSONArray("fpm_report").getJSONObject(0).getString("billstatus"));
    }

    @Test
    void recalculateRefusesTwoPeriodsAndLetsOneEffectiveReportThrough() {
        // A format template for a bare report row: id, billno suffix, planstatus and period id.
        String row = "{\"id\":%d,\"billno\":\"P%d\",\"planstatus\":\"%s\",\"reportperiod\":{\"_entity\":\"fpm_member\",\"id\":%d}}";
        // Reports in periods 5 and 6 are selected together, and each gets the same message.
        JSONObject refused = operation("\"fpm_report\":[" + row.formatted(1, 1, "B", 5) + "," + row.formatted(2, 2, "B", 6) + "]",
                "fpm_report", "recalculateamt", "1,2", "{}");
        String message = "操作失败，批量执行数据修复时，系统限制同一个编报期间下且数量不超过50单，请确认所选单据范围。";
        assertEquals(Map.of(1L, List.of(message), 2L, List.of(message)), errors(refused));

        // With both reports in period 5, one with planstatus B and one with A, no errors come
        // back.
        JSONObject passed = operation("\"fpm_report\":[" + row.formatted(1, 1, "B", 5) + "," + row.formatted(2, 2, "A", 5) + "]",
                "fpm_report", "recalculateamt", "1,2", "{}");
        assertEquals(Map.of(), errors(passed));
    }

    @Test
    void smartGetValRefusesAReportNotStaged() {
        // Enabled fetch rule 40 for plan_report in system 3 is present. Report 1 with billstatus B
        // is refused as not staged, while report 2 with A passes.
        JSONObject out = operation(SYSTEM + """
                ,"fpm_matchrule":[{"id":40,"fetchpurpose":"plan_report","enable":"1","bodysys":{"_entity":"fpm_bodysysmanage","id":3},
                   "businessbill":{"_entity":"bos_entityobject","id":"fpm_inoutcollect","number":"fpm_inoutcollect"}}],
                "fpm_report":[%s,%s]""".formatted(mainReport(1, "\"billstatus\":\"B\""), mainReport(2, "\"billstatus\":\"A\"")),
                "fpm_report", "smartgetval", "1,2", "{}");
        assertEquals(Map.of(1L, List.of("执行失败，报表【P1】不是暂存状态。")), errors(out));
        assertEquals(List.of(2), out.getJSONObject("result").getJSONArray("successPkIds"));
    }

    @Test
    void changeRefusesAReportNotEffective() {
        // As with trackup, this refusal arrives as an IllegalStateException whose cause holds the
        // message. Planstatus A is refused here, and B passes below.
        Exception e = assertThrows(IllegalStateException.class, () -> operation("\"fpm_report\":["
                + mainReport(1, "\"planstatus\":\"A\",\"changestatus\":\"unchange\"") + "]", "fpm_report", "change", "1", "{}"));
        assertEquals("当前所选择的资金计划单据中，单据“P1”的计划状态尚未生效。暂不支持进行计划额度调整，请确认后再次操作。",
                e.getCause().getMessage());

        JSONObject passed = operation("\"fpm_report\":[" + mainReport(1, "\"planstatus\":\"B\",\"changestatus\":\"unchange\"") + "]",
                "fpm_report", "change", "1", "{}");
        assertEquals(List.of(1), passed.getJSONObject("result").getJSONArray("successPkIds"));
    }

    @Test
    void messageInformRefusesAnAuditedReport() {
        // Report 1 with billstatus C is refused as already approved. Report 2 with B passes.
        JSONObject out = operation("\"fpm_report\":[" + mainReport(1, "\"billstatus\":\"C\"") + ","
                + mainReport(2, "\"billstatus\":\"B\"") + "]", "fpm_report", "messageinform", "1,2", "{}");
        assertEquals(Map.of(1L, List.of("“P1”（Plan 1）已审批通过，无须进行催报，请确认后再操作。")), errors(out));
        assertEquals(List.of(2), out.getJSONObject("result").getJSONArray("successPkIds"));
    }

    @Test
    void repulseRefusesASubReportAndAReportNotReporting() {
        // Report 1 overrides its template with 13, which is not a main table, and report 2 has
        // planstatus B; both get the same message. Report 3 is a main-table report with planstatus
        // C, and passes.
        JSONObject out = operation("\"fpm_report_process\":[" + mainReport(1, "\"planstatus\":\"C\",\"template\":{\"_entity\":\"fpm_template\",\"id\":13,\"ismaintable\":false}")
                + "," + mainReport(2, "\"planstatus\":\"B\"") + "," + mainReport(3, "\"planstatus\":\"C\"") + "]",
                "fpm_report_process", "repulse", "1,2,3", "{}");
        String message = "操作失败，请针对计划状态=【上报中】的下级主体的主表单据进行打回处理。";
        assertEquals(Map.of(1L, List.of(message), 2L, List.of(message)), errors(out));
        assertEquals(List.of(3), out.getJSONObject("result").getJSONArray("successPkIds"));
    }

    @Test
    void processDeleteRefusesASubmittedReport() {
        // The same two rows go into both fpm_report and fpm_report_process. P1 with billstatus B
        // is refused, and only P2 is deleted.
        String rows = "[{\"id\":1,\"billno\":\"P1\",\"billstatus\":\"B\"},{\"id\":2,\"billno\":\"P2\",\"billstatus\":\"A\"}]";
        JSONObject out = operation("\"fpm_report\":" + rows + ",\"fpm_report_process\":" + rows,
                "fpm_report_process", "delete", "1,2", "{}");
        assertEquals(Map.of(1L, List.of("操作失败。单据“P1”不是暂存状态，无法删除。")), errors(out));
        assertEquals(List.of(2), out.getJSONObject("deleted").getJSONArray("fpm_report_process"));
    }
}
