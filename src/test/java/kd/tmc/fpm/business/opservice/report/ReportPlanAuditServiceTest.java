/*
 * Audits main report 201 from the shared data set. The report is set to status "B" in both its
 * entity row and its table row, and it has one main data row, 251, planning 100. The test checks
 * the bill status, the stored plan status and the data row afterwards.
 */
package kd.tmc.fpm.business.opservice.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ReportPlanAuditServiceTest {

    @Test
    void auditOfMainReportWithoutSummaryLevelMakesItEffective() {
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_report", "key": "audit", "ids": [201]}}""", """
                {"fpm_report": [{"id": 201, "billstatus": "B"}], "t_fpm_report": [{"fid": 201, "fbillstatus": "B"}],
                 "t_fpm_reportdatamain": [{"fentryid": 251, "fid": 201, "fplanamt": 100}]}""");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        assertEquals("C", out.getJSONObject("changed").getJSONArray("fpm_report").getJSONObject(0).getString("billstatus"));
        assertEquals("B", ReportJobData.sql("select fplanstatus from t_fpm_report where fid = 201"));
        // compareTo is used instead of equals, so that a stored value with a different scale, such
        // as 100.00, still matches the planned 100.
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) ReportJobData.sql("select freportplanamt from t_fpm_reportdatamain where fentryid = 251")));
        assertEquals("1", ReportJobData.sql("select feffectflag from t_fpm_reportdatamain where fentryid = 251"));
    }
}
