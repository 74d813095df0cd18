/*
 * Runs the summary plan operations submit, audit, unaudit, delete and recalculateamt from start to
 * end, through ReportJobData.run or the shared operation helper. Each run gets an inline JSON data
 * set and an operation request, and each test then checks the per-id error messages and the ids or
 * rows reported as passed, changed or deleted. sumPlan builds the plan rows that most tests share.
 * SYSTEM, errors and operation are imported from ReportPlanValidatorsTest, so a change to those
 * helpers also changes what these tests feed in and compare. DIMS gives the template dimension
 * layout that the parent-node audit test reads.
 */
package kd.tmc.fpm.business.validate.report;

import static kd.tmc.fpm.business.validate.report.ReportPlanValidatorsTest.SYSTEM;
import static kd.tmc.fpm.business.validate.report.ReportPlanValidatorsTest.errors;
import static kd.tmc.fpm.business.validate.report.ReportPlanValidatorsTest.operation;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.business.opservice.report.ReportJobData;

/**
 * The validators of the summary plan (fpm_reportplansum) operations, run as the host runs the
 * operation.
 */
class ReportSumPlanValidatorsTest {

    /** A summary plan of system 3, report type 6, org 7 and period 5. */
    private static String sumPlan(int id, String billStatus, String originalReportIds) {
        // formatted puts id in twice, as the id and after S in the bill number, so sumPlan(5, ...)
        // yields billno S5, which the submit test's expected message quotes. originalReportIds
        // goes in as it is, and an empty string gives a plan with no source reports.
        return """
                {"id":%d,"billno":"S%d","billstatus":"%s","originalreportids":"%s","bodysys":{"_entity":"fpm_bodysysmanage","id":3},
                 "reporttype":{"_entity":"fpm_reporttype","id":6},"reportorg":{"_entity":"fpm_member","id":7},
                 "reportperiod":{"_entity":"fpm_member","id":5}}""".formatted(id, id, billStatus, originalReportIds);
    }

    @Test
    void submitRefusesASubmittedSourceSourcesNotYetSummedAndLowerReportsNotReported() {
        // S1's source report is submitted; S3's is staged (the first two validators let it
        // through) but no lower org has reported to it. S5, of report type 16, has a config that
        // waits for lower reports, and org 17's is not reported. The data set's 701 goes through.
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_reportplansum", "key": "submit", "ids": [1, 3, 5, 701]}}""", """
                {"fpm_report":[{"id":101,"billno":"R101","billstatus":"B"},{"id":103,"billno":"R103","billstatus":"A"},
                  {"id":117,"billno":"R117","planstatus":"A","reportorg":{"_entity":"fpm_member","id":17},
                   "reportperiod":{"_entity":"fpm_member","id":5}}],
                "fpm_member":[{"id":7,"level":1},{"id":17,"level":2,"parent":{"_entity":"fpm_member","id":7}}],
                "fpm_summaryconfig":[{"id":601,"enable":"1"},{"id":61,"enable":"1","allowsubmit":"0",
                  "bodysys":{"_entity":"fpm_bodysysmanage","id":3},"sumreporttype":[{"fbasedataid":{"_entity":"fpm_reporttype","id":16}}],
                  "treeentryentity":[{"id":611,"sum_reportorg":{"_entity":"fpm_member","id":7}},
                    {"id":612,"sum_reportorg":{"_entity":"fpm_member","id":17}}]}],
                "fpm_reportplansum":[%s,%s,%s]}""".formatted(sumPlan(1, "A", "101"), sumPlan(3, "A", "103"),
                sumPlan(5, "A", "").replace("\"id\":6}", "\"id\":16}")));
        // Each refused id maps to a one-element list, so each plan is expected to be stopped by a
        // single validator. The 1 in S5's message counts R117, org 17's report for period 5, whose
        // planstatus is A.
        assertEquals(Map.of(1L, List.of("只有暂存的数据才允许提交。"),
                3L, List.of("操作失败，下级编报主体尚未进行计划额度上报，请确认。"),
                5L, List.of("提交失败，汇总处理单【S5】当前未上报单据数量为1张，请等待下级均上报后再提交。")), errors(out));
        // 701 has no fpm_reportplansum row, yet the test expects it among the passed ids, and the
        // three refused ids are absent from that list.
        assertEquals(List.of(701), out.getJSONObject("result").getJSONArray("successPkIds"));
    }

    @Test
    void auditLetsAPlanWithoutSourceReportsThrough() {
        // A submitted plan (B) whose originalreportids is empty has no source report to check, so
        // audit is expected to pass and leave billstatus C in the changed row.
        JSONObject out = operation("\"fpm_reportplansum\":[" + sumPlan(1, "B", "") + "]", "fpm_reportplansum", "audit", "1", "{}");
        assertEquals(Map.of(), errors(out));
        assertEquals("C", out.getJSONObject("changed").getJSONArray("fpm_reportplansum").getJSONObject(0).getString("billstatus"));
    }

    @Test
    void unAuditLetsAPlanWithoutSourceReportsThrough() {
        // Besides the SYSTEM fixture, this run gets a Subjects dimension bound to system 3, the
        // plan's bodysys. The expectation is no error, with billstatus going from C back to A.
        JSONObject out = operation(SYSTEM + """
                ,"fpm_dimension":[{"id":9,"number":"Subjects","name":"Subjects","basedata":"Subjects","bodysystem":{"_entity":"fpm_bodysysmanage","id":3}}],
                "fpm_reportplansum":[%s]""".formatted(sumPlan(1, "C", "")), "fpm_reportplansum", "unaudit", "1", "{}");
        assertEquals(Map.of(), errors(out));
        assertEquals("A", out.getJSONObject("changed").getJSONArray("fpm_reportplansum").getJSONObject(0).getString("billstatus"));
    }

    @Test
    void deleteRefusesASubmittedPlan() {
        // Plan 1 is submitted (B) and plan 2 is staged (A), so only plan 1 is refused, with a
        // message quoting its bill number S1. Only id 2 is listed as deleted.
        JSONObject out = operation("\"fpm_reportplansum\":[" + sumPlan(1, "B", "") + "," + sumPlan(2, "A", "") + "]",
                "fpm_reportplansum", "delete", "1,2", "{}");
        assertEquals(Map.of(1L, List.of("操作失败，单据“S1”不是暂存状态，无法删除。")), errors(out));
        assertEquals(List.of(2), out.getJSONObject("deleted").getJSONArray("fpm_reportplansum"));
    }

    @Test
    void recalculateRefusesABatchWithoutAnEffectivePlanAndLetsOneWithAnEffectivePlanThrough() {
        JSONObject out = operation("\"fpm_reportplansum\":[" + sumPlan(1, "C", "") + "," + sumPlan(2, "C", "") + "]",
                "fpm_reportplansum", "recalculateamt", "1,2", "{}");
        // Both plans are audited (C) but carry no planstatus, and the same message is expected for
        // each id, not just for the first.
        String message = "操作失败，请选择已生效的计划表执行数据修复。";
        assertEquals(Map.of(1L, List.of(message), 2L, List.of(message)), errors(out));

        // 701 is in force, 702 of the same org level and period is not: one effective plan is enough
        JSONObject passed = ReportJobData.run("""
                {"operation": {"entity": "fpm_reportplansum", "key": "recalculateamt", "ids": [701, 702]}}""", """
                {"fpm_summaryconfig": [{"id": 601, "enable": "1"}],
                 "fpm_reportplansum": [{"id": 701, "billstatus": "C", "planstatus": "B"},
                  {"id": 702, "billno": "SP-0002", "billstatus": "C", "planstatus": "A", "originalreportids": "203",
                   "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101}, "reportorg": {"_entity": "fpm_member", "id": 141},
                   "reportperiod": {"_entity": "fpm_member", "id": 142}}]}""");
        // With 701 in force, 702 is expected to pass without error, even though its source report
        // 203 has no fpm_report row in this data set.
        assertEquals(Map.of(), errors(passed));
        assertEquals(List.of(701, 702), passed.getJSONObject("result").getJSONArray("successPkIds"));
    }

    /** The template's dimensions, the org one scoped to the report's own (summary) org. */
    private static final String DIMS = """
            {"id": 311, "dim": 131, "type": "page", "level": 1, "dimmemberscope": "sumnodethislevel"},
            {"id": 312, "dim": 132, "type": "page", "level": 2, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 142}}]},
            {"id": 313, "dim": 134, "type": "page", "level": 3, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 144}}]},
            {"id": 314, "dim": 133, "type": "row", "level": 4, "dimmemberscope": "fixedmember", "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 143}}]}""";

    @Test
    void auditRefusesANodeWhoseParentSumPlanIsSubmitted() {
        // branch sum plan 702 (of sum report 204) under head office, a sum-audit node whose plan 701 is submitted
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_reportplansum", "key": "audit", "ids": [702]}}""", """
                {"fpm_summaryconfig": [{"id": 601, "enable": "1"}], "fpm_report": [{"id": 204, "billno": "FP-0004", "billstatus": "A", "planstatus": "A",
                  "reportplantype": "sumplan", "initflag": false, "zeroreport": "0", "isinneroffset": false,
                  "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101}, "reportorg": {"_entity": "fpm_member", "id": 147},
                  "reportperiod": {"_entity": "fpm_member", "id": 142}, "periodlist": [{"fbasedataid": {"_entity": "fpm_member", "id": 142}}],
                  "currencyrange": [{"fbasedataid": {"_entity": "fpm_member", "id": 144}}],
                  "template": {"_entity": "fpm_template", "id": 300}, "templatebak": {"_entity": "fpm_template_bak", "id": 301}}],
                 "fpm_template_bak": [{"id": 301, "dimsettingentry": [%s]}],
                 "fpm_reportplansum": [{"id": 701, "billstatus": "B"},
                 {"id": 702, "billno": "SP-0002", "billstatus": "B", "originalreportids": "204", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101},
                  "reporttype": {"_entity": "fpm_orgreporttype", "id": 121}, "reportorg": {"_entity": "fpm_member", "id": 147},
                  "reportperiod": {"_entity": "fpm_member", "id": 142}}]}""".formatted(DIMS));
        // Only 702 is in the request. Plan 701, the other sum plan in the data set, has status B,
        // and the refusal is reported against 702, quoting its bill number SP-0002 and the parent
        // org name.
        assertEquals(Map.of(702L, List.of("汇总处理单“SP-0002”所关联的上级汇总主体“Head office”已提交审核，导致当前汇总节点无法进行审核。")), errors(out));
    }

    @Test
    void unAuditRefusesAPlanWithoutAnEnabledSummaryConfig() {
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_reportplansum", "key": "unaudit", "ids": [701]}}""", """
                {"fpm_reportplansum": [{"id": 701, "billstatus": "C"}]}""");
        // Unlike the other runs, this data set has no fpm_summaryconfig row at all. Unaudit of the
        // audited plan 701 is therefore refused with the no-enabled-config message.
        assertEquals(Map.of(701L, List.of("操作失败，当前编报类型下没有“可用”状态的汇总参数配置记录，不允许操作反审核，请先启用汇总参数配置再操作。")), errors(out));
    }
}
