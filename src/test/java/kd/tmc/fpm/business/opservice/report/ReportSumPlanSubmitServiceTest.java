/*
 * Submits sum plan 701 with summary config 601 turned on. The test checks the sub plan counts
 * recorded on the sum plan and that sub report 203 is submitted along with it.
 */
package kd.tmc.fpm.business.opservice.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ReportSumPlanSubmitServiceTest {

    @Test
    void submitCountsTheSubPlansAndCommitsTheSumReport() {
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_reportplansum", "key": "submit", "ids": [701]}}""", """
                {"fpm_summaryconfig": [{"id": 601, "enable": "1"}]}""");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONObject plan = out.getJSONObject("changed").getJSONArray("fpm_reportplansum").getJSONObject(0);
        // The sum plan counts one sub plan and no sub sum plan. That plan counts as reported, with
        // none unreported.
        assertEquals(1, plan.getIntValue("subplannum"));
        assertEquals(0, plan.getIntValue("subsumplannum"));
        assertEquals(1, plan.getIntValue("reportedplannum"));
        assertEquals(0, plan.getIntValue("unreportedplannum"));
        // The submit also moves the sub report's table row to bill status "B".
        assertEquals("B", ReportJobData.sql("select fbillstatus from t_fpm_report where fid = 203"));
    }

    @Test
    void submitReadsAConfigStoredWithoutCurrencyMapping() {
        // The config tree lists orgs 141 and 147, and each entry's currency mapping tag is a
        // single space instead of mapping data. The submit still reads the config and counts the
        // one sub plan.
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_reportplansum", "key": "submit", "ids": [701]}}""", """
                {"fpm_summaryconfig": [{"id": 601, "enable": "1", "treeentryentity": [
                   {"id": 611, "seq": 1, "sum_reportorg": {"_entity": "fpm_member", "id": 141}, "sum_issumaudit": true,
                    "sum_currencymapcasereal_tag": " "},
                   {"id": 612, "seq": 2, "sum_reportorg": {"_entity": "fpm_member", "id": 147}, "sum_issumaudit": false,
                    "sum_currencymapcasereal_tag": " "}]}]}""");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        assertEquals(1, out.getJSONObject("changed").getJSONArray("fpm_reportplansum").getJSONObject(0).getIntValue("subplannum"));
    }
}
