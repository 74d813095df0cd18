/*
 * Unaudits main report 201, set up audited with plan status "B" in both its entity and table rows.
 * Its data row 251 plans 100 and is flagged effective.
 */
package kd.tmc.fpm.business.opservice.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ReportPlanUnAuditServiceTest {

    @Test
    void unauditOfEffectiveMainReportMakesItIneffective() {
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_report", "key": "unaudit", "ids": [201]}}""", """
                {"fpm_report": [{"id": 201, "billstatus": "C", "planstatus": "B"}],
                 "t_fpm_report": [{"fid": 201, "fbillstatus": "C", "fplanstatus": "B"}],
                 "t_fpm_reportdatamain": [{"fentryid": 251, "fid": 201, "fplanamt": 100, "feffectflag": "1"}]}""");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        // Bill status and stored plan status both return to "A", and the data row's effect flag is
        // cleared to "0".
        assertEquals("A", out.getJSONObject("changed").getJSONArray("fpm_report").getJSONObject(0).getString("billstatus"));
        assertEquals("A", ReportJobData.sql("select fplanstatus from t_fpm_report where fid = 201"));
        assertEquals("0", ReportJobData.sql("select feffectflag from t_fpm_reportdatamain where fentryid = 251"));
    }
}
