/*
 * Runs the plan-adjustment operations on JSON data. For audit and trackup it uses
 * ReportPlanValidatorsTest's operation and errors helpers. For submit it uses ReportJobData.run,
 * which takes the run section and the data set as two separate texts. The adjust and report
 * helpers build rows as strings, so each test states only the status, the original report ids and
 * the period.
 */
package kd.tmc.fpm.business.validate.report;

import static kd.tmc.fpm.business.validate.report.ReportPlanValidatorsTest.errors;
import static kd.tmc.fpm.business.validate.report.ReportPlanValidatorsTest.operation;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.business.opservice.report.ReportJobData;

/**
 * The validators of the plan adjustment (fpm_reportplan_adjust) operations, run as the host runs
 * the operation.
 */
class ReportChangeValidatorsTest {

    /** An adjustment bill of system 3, org 7 and report type 6. */
    private static String adjust(int id, String billStatus, String originalReportIds, int periodId) {
        // originalreportids is a comma-separated string such as "101,102", placed inside quotes.
        // The billno is A followed by the id.
        return """
                {"id":%d,"billno":"A%d","billstatus":"%s","originalreportids":"%s","bodysys":{"_entity":"fpm_bodysysmanage","id":3},
                 "reportorg":{"_entity":"fpm_member","id":7},"reporttype":{"_entity":"fpm_reporttype","id":6},
                 "reportperiod":{"_entity":"fpm_member","id":%d}}""".formatted(id, id, billStatus, originalReportIds, periodId);
    }

    private static String report(int id, String planType, int periodId) {
        // Every report has planstatus B and system 3. Its period carries report type 6, the same
        // type adjust sets on the bill.
        return """
                {"id":%d,"billno":"R%d","reportplantype":"%s","planstatus":"B","bodysys":{"_entity":"fpm_bodysysmanage","id":3},
                 "reportperiod":{"_entity":"fpm_member","id":%d,"reporttype":{"_entity":"fpm_reporttype","id":6}}}"""
                .formatted(id, id, planType, periodId);
    }

    @Test
    void auditRefusesABillWhosePeriodHasASumPlanButNoConfigBackup() {
        // A1 points at report 101 in period 5, where sumplan 201 also exists. A2 points at 102 in
        // period 6, which has no sum plan. No summary-config backup is in the data, so only A1 is
        // refused.
        JSONObject out = operation("\"fpm_report\":[" + report(101, "reportplan", 5) + "," + report(102, "reportplan", 6) + ","
                + report(201, "sumplan", 5) + "],\"fpm_reportplan_adjust\":[" + adjust(1, "B", "101", 5) + ","
                + adjust(2, "B", "102", 6) + "]", "fpm_reportplan_adjust", "audit", "1,2", "{}");
        assertEquals(Map.of(1L, List.of("【A1】审核失败，调整单原表存在上级汇总表，但不存在汇总参数备份！请进行历史数据升级。")), errors(out));
        assertEquals(List.of(2), out.getJSONObject("result").getJSONArray("successPkIds"));
    }

    @Test
    void submitRefusesABillWithoutAdjustedAmountsAndLetsOneWithoutChangeReportsThrough() {
        // A1 adjusts report 201 of the data set but holds no adjusted amount; A2 changes no report
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_reportplan_adjust", "key": "submit", "ids": [1, 2]}}""",
                "{\"fpm_reportplan_adjust\":[" + adjust(1, "B", "201", 142).replaceFirst("\\{", "{\"mainreportid\":201,") + ","
                        + adjust(2, "B", "101,102", 5) + "]}");
        assertEquals(Map.of(1L, List.of("提交失败。请先录入本次调整额度。")), errors(out));
        assertEquals(List.of(2), out.getJSONObject("result").getJSONArray("successPkIds"));
    }

    @Test
    void submitPassesABillWhoseAdjustmentLineCarriesItsDimensions() {
        // A1 adds 30 to report 202's one line (org 147, period 142, CNY 144, subject 143)
        String line = """
                ,"mainreportid":202,"adjusttype":"amountadditional","main_entryentity":[{"id":11,"main_orgmem":{"_entity":"fpm_member","id":147},
                 "main_periodmem":{"_entity":"fpm_member","id":142},"main_currencymem":{"_entity":"fpm_member","id":144},
                 "main_subjectmem":{"_entity":"fpm_member","id":143},"main_originalreportid":202,"main_originalreportdataid":252,
                 "main_reportperiod":142,"main_maintable":"1","main_effectflag":true,"main_amountunit":"one","main_planamt":100,
                 "main_originalplanamt":100,"main_currentadjustamt":30,"main_adjustedplanamt":130,
                 "main_origindatarow":2,"main_origindatacol":2}],
                 "detail_entryentity":[{"id":12,"detail_maindimdataid":11}],"adjust_entryentity":[{"id":13,"adjust_currency":144,
                 "adjust_amtunit":"one","adjust_adjustsumamtin":30,"adjust_adjustsumamtout":0,"adjust_adjustsumamtbal":0}]}""";
        // replaceFirst("}$", line) replaces A1's final brace with line, which opens with a comma
        // and ends with that brace, so the extra fields join the same object. The
        // t_fpm_report_period row ties report 202 to period 142.
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_reportplan_adjust", "key": "submit", "ids": [1]}}""",
                "{\"fpm_reportplan_adjust\":[" + adjust(1, "A", "202", 142).replaceFirst("}$", line)
                        + "],\"t_fpm_report_period\":[{\"fid\":202,\"fbasedataid\":142}]}");
        // An empty map means no errors. The line keeps 100 + 30 = 130 for original plus adjusted
        // amount, and the adjust entry shows 30 as its inflow sum.
        assertEquals(Map.of(), errors(out));
        assertEquals(List.of(1), out.getJSONObject("result").getJSONArray("successPkIds"));
    }

    @Test
    void trackUpRefusesMoreThanOneBill() {
        // Both bills are in period 5, so only the number of selected ids differs between the two
        // calls.
        String data = "\"fpm_reportplan_adjust\":[" + adjust(1, "B", "101", 5) + "," + adjust(2, "B", "102", 5) + "]";
        // This refusal does not come back in the errors list. The operation call throws an
        // IllegalStateException whose cause carries the message.
        Exception e = assertThrows(IllegalStateException.class,
                () -> operation(data, "fpm_reportplan_adjust", "trackup", "1,2", "{}"));
        assertEquals("请选择一条记录，不支持多笔联查。", e.getCause().getMessage());
        // With a single id, the same data passes.
        assertEquals(List.of(1), operation(data, "fpm_reportplan_adjust", "trackup", "1", "{}")
                .getJSONObject("result").getJSONArray("successPkIds"));
    }
}
