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
        return """
                {"id":%d,"billno":"A%d","billstatus":"%s","originalreportids":"%s","bodysys":{"_entity":"fpm_bodysysmanage","id":3},
                 "reportorg":{"_entity":"fpm_member","id":7},"reporttype":{"_entity":"fpm_reporttype","id":6},
                 "reportperiod":{"_entity":"fpm_member","id":%d}}""".formatted(id, id, billStatus, originalReportIds, periodId);
    }

    private static String report(int id, String planType, int periodId) {
        return """
                {"id":%d,"billno":"R%d","reportplantype":"%s","planstatus":"B","bodysys":{"_entity":"fpm_bodysysmanage","id":3},
                 "reportperiod":{"_entity":"fpm_member","id":%d,"reporttype":{"_entity":"fpm_reporttype","id":6}}}"""
                .formatted(id, id, planType, periodId);
    }

    @Test
    void auditRefusesABillWhosePeriodHasASumPlanButNoConfigBackup() {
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
    void trackUpRefusesMoreThanOneBill() {
        String data = "\"fpm_reportplan_adjust\":[" + adjust(1, "B", "101", 5) + "," + adjust(2, "B", "102", 5) + "]";
        Exception e = assertThrows(IllegalStateException.class,
                () -> operation(data, "fpm_reportplan_adjust", "trackup", "1,2", "{}"));
        assertEquals("请选择一条记录，不支持多笔联查。", e.getCause().getMessage());
        assertEquals(List.of(1), operation(data, "fpm_reportplan_adjust", "trackup", "1", "{}")
                .getJSONObject("result").getJSONArray("successPkIds"));
    }
}
