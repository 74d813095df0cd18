/*
 * Submits report 201 and checks how the zero report flag in t_fpm_report follows from its plan
 * amounts. SUBMIT passes ReportOpType "op"; the batch test leaves that variable out.
 */
package kd.tmc.fpm.business.opservice.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ReportPlanSubmitServiceTest {

    private static final String SUBMIT = """
            {"operation": {"entity": "fpm_report", "key": "submitop", "ids": [201], "variables": {"ReportOpType": "op"}}}""";

    @Test
    void submitWithoutPlanAmountsMarksZeroReport() {
        // The data set gives report 201 no plan amount, so the stored zero report flag becomes
        // "1".
        JSONObject out = ReportJobData.run(SUBMIT, null);
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        assertEquals("B", out.getJSONObject("changed").getJSONArray("fpm_report").getJSONObject(0).getString("billstatus"));
        assertEquals("1", ReportJobData.sql("select fzeroreport from t_fpm_report where fid = 201"));
    }

    @Test
    void submitWithPlanAmountOfItsPeriodIsNoZeroReport() {
        // A main dimension entry planning 100 in period 142 makes the stored flag "0".
        ReportJobData.run(SUBMIT, """
                {"fpm_report": [{"id": 201, "maindimentry": [{"entryreportperiod": 142, "planamt": 100}]}]}""");
        assertEquals("0", ReportJobData.sql("select fzeroreport from t_fpm_report where fid = 201"));
    }

    @Test
    void batchSubmitKeepsTheReportAsItsSubmitSavedIt() {
        // Without ReportOpType, the submit still moves the bill to "B" and keeps the init flag
        // that its save sets.
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_report", "key": "submitop", "ids": [201]}}""", null);
        JSONObject report = out.getJSONObject("changed").getJSONArray("fpm_report").getJSONObject(0);
        assertEquals("B", report.getString("billstatus"));
        assertTrue(report.getBooleanValue("initflag"));
    }
}
