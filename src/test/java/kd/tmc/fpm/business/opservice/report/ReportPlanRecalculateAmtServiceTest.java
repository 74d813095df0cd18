/*
 * Recalculates the amounts of main report 201 after setting it audited ("C") with plan status "B".
 * The test checks that the report is saved again with change status "unchange" and keeps its plan
 * status.
 */
package kd.tmc.fpm.business.opservice.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ReportPlanRecalculateAmtServiceTest {

    @Test
    void recalculationSavesTheEffectiveMainReportAgain() {
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_report", "key": "recalculateamt", "ids": [201]}}""", """
                {"fpm_report": [{"id": 201, "billstatus": "C", "planstatus": "B"}]}""");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONObject report = out.getJSONObject("changed").getJSONArray("fpm_report").getJSONObject(0);
        assertEquals("unchange", report.getString("changestatus"));
        assertEquals("B", report.getString("planstatus"));
    }
}
