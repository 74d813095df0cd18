/*
 * Tests the status calls and smart fetch of ReportManageController on report 201 of system 101.
 * Each test first calls load, which merges its own rows over LOAD_ROWS and runs loadReport through
 * ReportJobData.run. Every later call goes through JobRun.then, so it runs on that host and works
 * on what the load left. Tests read the page commands from "result.view", the saved entities from
 * "changed" and stored table values through ReportJobData.sql.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;
import kd.tmc.fpm.business.opservice.report.ReportJobData;

/**
 * The status calls and the smart fetch of a loaded plan report: each runs on the manager that the
 * load cached for the page, changes the stored report and shows the result on the form.
 */
class ReportManageControllerFlowTest {

    private static final String CONTROLLER = "kd.tmc.fpm.business.mvc.controller.impl.ReportManageController";

    /** The rows a load of report 201 needs beside the report data set. */
    private static final String LOAD_ROWS = """
            {"fpm_member": [{"id": 148, "number": "ACTMAT", "name": "Executed", "level": 1, "isleaf": true, "enable": "1",
               "dimtype": "Metric", "metricpresettype": "ACTMAT", "preset": true,
               "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}],
             "fpm_template_bak": [{"id": 301, "templateuses": "planing"}],
             "t_fpm_report_period": [{"fid": 201, "fbasedataid": 142}]}""";

    @Test
    void submitThenAuditThenUnAuditMoveTheReportThroughItsStatuses() {
        // a collect bill planned into the report, of a business type and direction the model does not know,
        // with an entry of no plan report and one of another report, which the audit does not load
        load("""
                {"fpm_inoutcollect": [{"id": 902, "billno": "IO-2", "billstatus": "B", "applystatus": "A",
                   "businesstype": "X", "inoutdirection": "Y",
                   "entryentity": [{"id": 9021, "entry_relateplanreportid": 201}, {"id": 9022, "entry_batchno": "B2"},
                     {"id": 9023, "entry_relateplanreportid": 777}]}],
                 "t_fpm_reportdatamain": [{"fentryid": 251, "fid": 201, "fplanamt": 100}],
                 "t_fpm_reportdatadetail": [{"fentryid": 251, "fid": 201, "fmaindimdataid": 251}]}""");
        // Submit sets billstatus to B, and the page shows success and refreshes its controls.
        JSONObject submitted = call("submitReport", "[]");
        assertEquals(List.of("showSuccessMessage", "refreshPageControl"), shown(submitted));
        assertEquals("B", report(submitted).getString("billstatus"));

        // Audit moves the report to C, copies row 251's plan amount of 100 into the org plan
        // amount and sets the effect flag to "1".
        JSONObject audited = call("audit", "[]");
        assertEquals("C", report(audited).getString("billstatus"));
        assertEquals(100, ((Number) ReportJobData.sql("select forgplanamt from t_fpm_reportdatamain where fid = 201")).intValue());
        assertEquals("1", ReportJobData.sql("select feffectflag from t_fpm_reportdatamain where fid = 201"));
        // the audit applies the bill and keeps what it does not change
        JSONObject bill = audited.getJSONObject("changed").getJSONArray("fpm_inoutcollect").getJSONObject(0);
        // Bill 902's status goes from B to C, while its business type X, direction Y and entry
        // 9021's link to report 201 are kept.
        assertEquals(List.of("C", "X", "Y", 201), List.of(bill.get("billstatus"), bill.get("businesstype"), bill.get("inoutdirection"),
                bill.getJSONArray("entryentity").getJSONObject(0).get("entry_relateplanreportid")));
        // All three entries stay, in order, though 9022 names no plan report and 9023 names report
        // 777.
        assertEquals(List.of(9021, 9022, 9023), bill.getJSONArray("entryentity").stream().map(e -> ((JSONObject) e).get("id")).toList());

        // the unaudit reloads the rows that the submit saved
        JSONObject unAudited = call("unAudit", "[]");
        assertEquals(List.of("showSuccessMessage", "refreshPageControl"), shown(unAudited));
        assertEquals("A", report(unAudited).getString("billstatus"));
        assertEquals("0", ReportJobData.sql("select feffectflag from t_fpm_reportdatamain where fid = 201"));
    }

    @Test
    void unSubmitReturnsASubmittedReportToSaved() {
        // The report is seeded already submitted (status B), so unSubmit has a submission to undo.
        load("""
                {"fpm_report": [{"id": 201, "billstatus": "B"}]}""");
        JSONObject out = call("unSubmit", "[]");
        assertEquals(List.of("showSuccessMessage", "refreshPageControl"), shown(out));
        assertEquals("A", report(out).getString("billstatus"));
    }

    @Test
    void submitPastTheDeadlineShowsTheRefusalAndNoSuccess() {
        load("""
                {"fpm_report": [{"id": 201, "declaredeadline": 1704067200000}]}""");
        // With a declare deadline seeded on the report, submit throws instead of returning a job
        // output, so no success message reaches the page.
        Exception e = assertThrows(IllegalStateException.class, () -> call("submitReport", "[]"));
        // The refusal arrives wrapped. getRootCause reaches the innermost exception, whose message
        // is compared in full.
        assertEquals("已超过【Plan 2024-01】的申报截止时间，暂不允许提交，请确认后再处理", ExceptionUtils.getRootCause(e).getMessage());
    }

    @Test
    void smartGetValFillsThePlanAmountFromTheRuleBills() {
        loadRuleBill();
        // smartGetVal applies rule 501 to bill 901. The page then shows success and refreshes its
        // page dimensions, controls and book.
        JSONObject out = call("smartGetVal", "[true]");
        assertEquals(List.of("showSuccessMessage", "refreshPageDim", "refreshPageControl", "refreshBook"), shown(out));
        JSONObject report = report(out);
        // Bill 901's subject 143 and amount 40 become the row's subject member, plan amount and
        // plan reference amount. The bill is recorded as the report's source document.
        JSONObject data = report.getJSONArray("maindimentry").getJSONObject(0);
        assertEquals(143L, data.getLongValue("subjectmem"));
        assertEquals(40, data.getIntValue("planamt"));
        assertEquals(40, data.getIntValue("planreferenceamt"));
        assertEquals(901L, report.getJSONArray("sourceidentry").getJSONObject(0).getLongValue("sourcedocid"));
    }

    @Test
    void aBillTheSmartGetValTiesToThePlanIsReleasedWhenThePlanIsDeleted() {
        loadRuleBill();
        call("smartGetVal", "[true]");
        // Deletes report 201 through the fpm_report_process delete operation on the same host. The
        // collect bill the smart fetch tied to the plan returns to apply status A.
        JSONObject bill = JobRun.then("""
                {"run": {"operation": {"entity": "fpm_report_process", "key": "delete", "ids": [201]}}}""")
                .getJSONObject("changed").getJSONArray("fpm_inoutcollect").getJSONObject(0);
        assertEquals("A", bill.getString("applystatus"));
    }

    /** A report 201 to load with a rule that takes the plan amount from a collect bill 901. */
    private static void loadRuleBill() {
        // Rule 501 maps dimensions 131 to 134 (org, period, subject, currency) by number to the
        // bill's fields. It maps detail field 151, a plan_amount field, to the bill's amount.
        load("""
                {"fpm_matchrule": [{"id": 501, "mappingentrynumber": "fpm_inoutcollect", "entryentity": [%s]}],
                 "fpm_detailplanfields": [{"id": 151, "name": "Amount", "detaildimtype": "plan_amount", "datatype": "amount",
                   "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101}}],
                 "fpm_template_bak": [{"id": 301, "templateuses": "planing", "amountunit": "one"}],
                 "fpm_inoutcollect": [{"id": 901, "billno": "IO-1", "amount": 40,
                   "org": {"_entity": "bos_org", "id": 1, "number": "ORG01"},
                   "period": {"_entity": "fpm_member", "id": 142, "number": "2024-01"},
                   "subject": {"_entity": "fpm_member", "id": 143, "number": "S01"},
                   "currency": {"_entity": "bd_currency", "id": 1, "number": "CNY"}}]}""".formatted(String.join(",",
                mapping(5011, "fpm_dimension", 131, "org"), mapping(5012, "fpm_dimension", 132, "period"),
                mapping(5013, "fpm_dimension", 133, "subject"), mapping(5014, "fpm_dimension", 134, "currency"),
                mapping(5015, "fpm_detailplanfields", 151, "amount"))));
    }

    private static void load(String rows) {
        JSONObject overrides = JSON.parseObject(LOAD_ROWS);
        // putAll replaces whole top-level entity keys. For example, loadRuleBill's
        // fpm_template_bak replaces the one in LOAD_ROWS and must therefore repeat templateuses.
        overrides.putAll(JSON.parseObject(rows));
        ReportJobData.run("""
                {"call": {"class": "%s", "method": "loadReport", "args": [201, 101, false]}}""".formatted(CONTROLLER),
                overrides.toJSONString());
    }

    /** A rule mapping of a dimension (by number) or a detail field to the field of the bill. */
    private static String mapping(long id, String dimEntity, long dimId, String field) {
        // Dimension mappings get the match type "NUMBER". Detail-field mappings get JSON null,
        // because formatting a null argument yields the text null.
        return """
                {"id": %d, "entry_dimensiontype": "%s", "entry_dimensiondetail": {"_entity": "%s", "id": %d},
                 "entry_businessbillfield": "%s", "entry_secondbusinessbill": "", "entry_matchproptype": %s}
                """.formatted(id, dimEntity, dimEntity, dimId, field, dimEntity.equals("fpm_dimension") ? "\"NUMBER\"" : null);
    }

    private static JSONObject call(String method, String args) {
        // Every later call runs through JobRun.then, so it acts on the manager the load cached for
        // the page.
        return JobRun.then("""
                {"run": {"call": {"class": "%s", "method": "%s", "args": %s}}}""".formatted(CONTROLLER, method, args));
    }

    /**
     * The page command names, in the order the controller issued them.
     */
    private static List<String> shown(JSONObject out) {
        return out.getJSONObject("result").getJSONArray("view").stream()
                .map(c -> ((JSONObject) c).getString("method")).toList();
    }

    private static JSONObject report(JSONObject out) {
        return out.getJSONObject("changed").getJSONArray("fpm_report").getJSONObject(0);
    }
}
