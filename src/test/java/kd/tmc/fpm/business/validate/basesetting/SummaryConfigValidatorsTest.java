/*
 * Runs the summary-config save and enable operations through JobRun on JSON data. Save is checked
 * against configs already enabled for the same system and report type. Enable is checked against
 * sumplan reports still in the data for that type. Each test reads the errors and either the
 * passed ids or the rows written back.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Saving (fpm_summaryconfig/save) and enabling (fpm_summaryconfig/enable) a summary config.
 */
class SummaryConfigValidatorsTest {

    @Test
    void saveRefusesASecondEnabledConfigOfAReportType() {
        // Config 3 is already enabled in system 9 for report type 7, so saving config 1 with the
        // same type is refused. Config 2 covers type 8 and passes.
        JSONObject result = JobRun.run("""
            {"data": {"fpm_summaryconfig": [
               {"id": 3, "name": "C3", "enable": "1", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 9, "name": "Sys"},
                "sumreporttype": [{"fbasedataid": {"_entity": "fpm_orgreporttype", "id": 7, "name": "月报"}}]},
               {"id": 1, "name": "C1", "enable": "1", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 9, "name": "Sys"},
                "sumreporttype": [{"fbasedataid": {"_entity": "fpm_orgreporttype", "id": 7, "name": "月报"}}]},
               {"id": 2, "name": "C2", "enable": "1", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 9, "name": "Sys"},
                "sumreporttype": [{"fbasedataid": {"_entity": "fpm_orgreporttype", "id": 8, "name": "周报"}}]}]},
             "run": {"operation": {"entity": "fpm_summaryconfig", "key": "save", "ids": [1, 2]}}}
            """).getJSONObject("result");
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(1, errors.size());
        // Only the end of the message is compared, so whatever text precedes it does not affect
        // the test. The compared part quotes the system name, the type name and the name of the
        // existing config C3.
        assertTrue(errors.getJSONObject(0).getString("message").endsWith("保存失败。体系“Sys”下的汇总编报类型“月报”已存在参数配置记录“C3”。请确认后再操作。"));
        assertEquals(List.of(2), result.getJSONArray("successPkIds"));
    }

    @Test
    void enableRefusesAReportTypeWithAPendingSummaryPlan() {
        // Report 21 is a sumplan of system 9 with planstatus A, in period 41 of report type 7.
        // Enabling config 1 for type 7 is refused, with a message quoting the type and the period
        // names. Config 2, for type 8, is enabled.
        JSONObject out = JobRun.run("""
            {"data": {
              "fpm_report": [{"id": 21, "planstatus": "A", "reportplantype": "sumplan", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 9},
                "reportperiod": {"_entity": "fpm_member", "id": 41, "name": "2024-01",
                  "reporttype": {"_entity": "fpm_orgreporttype", "id": 7, "name": "月报"}}}],
              "fpm_summaryconfig": [
               {"id": 1, "name": "C1", "enable": "0", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 9},
                "sumreporttype": [{"fbasedataid": {"_entity": "fpm_orgreporttype", "id": 7}}]},
               {"id": 2, "name": "C2", "enable": "0", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 9},
                "sumreporttype": [{"fbasedataid": {"_entity": "fpm_orgreporttype", "id": 8}}]}]},
             "run": {"operation": {"entity": "fpm_summaryconfig", "key": "enable", "ids": [1, 2]}}}
            """);
        JSONArray errors = out.getJSONObject("result").getJSONArray("errors");
        assertEquals(1, errors.size());
        assertEquals("启用失败。当前体系下，对应编报类型“月报”、“2024-01”正处于上报流程中，存在在途单据。暂不允许启用汇总参数，请确认。",
                errors.getJSONObject(0).getString("message"));
        // Only C2 is written back, with enable 1, so the refused C1 stays at 0.
        JSONArray changed = out.getJSONObject("changed").getJSONArray("fpm_summaryconfig");
        assertEquals(1, changed.size());
        assertEquals("C2", changed.getJSONObject(0).getString("name"));
        assertEquals("1", changed.getJSONObject(0).getString("enable"));
    }
}
