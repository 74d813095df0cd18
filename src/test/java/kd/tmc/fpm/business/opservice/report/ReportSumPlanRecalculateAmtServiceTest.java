/*
 * Recalculates sum plan 701 with summary config 601 enabled. Both the sum plan and its sub report
 * 203 are set audited with plan status "B" beforehand. The test then reads the stored plan amount
 * of data row 253.
 */
package kd.tmc.fpm.business.opservice.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ReportSumPlanRecalculateAmtServiceTest {

    @Test
    void recalculationSumsTheSubReportAgainIntoTheEffectiveSumReport() {
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_reportplansum", "key": "recalculateamt", "ids": [701]}}""", """
                {"fpm_summaryconfig": [{"id": 601, "enable": "1"}],
                 "fpm_reportplansum": [{"id": 701, "billstatus": "C", "planstatus": "B"}],
                 "fpm_report": [{"id": 203, "billstatus": "C", "planstatus": "B"}]}""");
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        // the sum row held 30; the branch plan's 100 replaces it
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) ReportJobData.sql("select fplanamt from t_fpm_reportdatamain where fentryid = 253")));
    }
}
