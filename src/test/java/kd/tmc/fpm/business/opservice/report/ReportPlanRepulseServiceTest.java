/*
 * Repulses report 201 through its process view, fpm_report_process, which ReportJobData fills from
 * the same fpm_report rows. The report starts audited with plan status "C", and the reason is
 * passed in the "repulse" variable.
 */
package kd.tmc.fpm.business.opservice.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ReportPlanRepulseServiceTest {

    @Test
    void repulseUnauditsAndSendsTheReportBackWithTheReason() {
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_report_process", "key": "repulse", "ids": [201],
                               "variables": {"repulse": "Amounts too high"}}}""", """
                {"fpm_report": [{"id": 201, "billstatus": "C", "planstatus": "C"}],
                 "t_fpm_report": [{"fid": 201, "fbillstatus": "C", "fplanstatus": "C"}]}""");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        // The bill returns to "A", the stored plan status becomes "D", and the reason text is
        // stored as the return comments.
        assertEquals("A", out.getJSONObject("changed").getJSONArray("fpm_report_process").getJSONObject(0).getString("billstatus"));
        assertEquals("D", ReportJobData.sql("select fplanstatus from t_fpm_report where fid = 201"));
        assertEquals("Amounts too high", ReportJobData.sql("select freturncomments from t_fpm_report where fid = 201"));
    }
}
