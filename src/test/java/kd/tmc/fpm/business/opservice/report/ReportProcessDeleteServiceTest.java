/*
 * Deletes report 201 through the process view. Before the run, it adds sub report 202 in status
 * "A" under template 300 for org 141 and period 142. It also adds collect bill 401, in apply
 * status "B", whose entry relates it to report 201.
 */
package kd.tmc.fpm.business.opservice.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ReportProcessDeleteServiceTest {

    @Test
    void deleteTakesSavedSubReportsAlongAndReleasesTheCollectBills() {
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_report_process", "key": "delete", "ids": [201]}}""", """
                {"fpm_report": [{"id": 202, "billno": "FP-0002", "name": "Sub plan", "billstatus": "A",
                                 "parenttemplate": {"_entity": "fpm_template", "id": 300},
                                 "reportorg": {"_entity": "fpm_member", "id": 141}, "reportperiod": {"_entity": "fpm_member", "id": 142}}],
                 "fpm_inoutcollect": [{"id": 401, "applystatus": "B", "entryentity": [{"id": 402, "entry_relateplanreportid": 201}]}]}""");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        // Sub report 202 is deleted together with report 201, listed after it.
        assertEquals(List.of(201, 202), out.getJSONObject("deleted").getJSONArray("fpm_report"));
        // Collect bill 401 returns to apply status "A", and no relation row to report 201 is left.
        assertEquals("A", ReportJobData.sql("select fapplystatus from t_fpm_inoutcollect where fid = 401"));
        assertNull(ReportJobData.sql("select fentryid from t_fpm_collectrelatereport where frelateplanreportid = 201"));
    }
}
