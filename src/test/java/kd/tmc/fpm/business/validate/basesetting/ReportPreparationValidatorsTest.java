/*
 * Runs the report-preparation save and enable operations through JobRun on JSON data and checks
 * the refused rows. Each test builds the data and run sections in one text block. It reads the
 * error messages, the passed ids and, for enable, the rows written back.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Saving (fpm_reportpreparation/save) and enabling (fpm_reportpreparation/enable) a report
 * preparation.
 */
class ReportPreparationValidatorsTest {

    @Test
    void saveRefusesAControlledStopTimeAfterTheDefaultOne() {
        // Row 1 sets the controlled-level stop time (5) above the default stop time (3), so it
        // breaks the rule that the controlled one is at most the default. Row 2 has no stop times
        // and uses a fixed frequency in CURRENT_MONTH from 15 to 20, and passes.
        JSONObject result = JobRun.run("""
            {"data": {"fpm_reportpreparation": [
               {"id": 1, "defaultstopreptime": 3, "contrlevelstopreptime": 5},
               {"id": 2, "fixedfrequency": true, "fixedfrequencystarttype": "CURRENT_MONTH", "fixedfrequencyendtype": "CURRENT_MONTH",
                "fixedfrequencystartdate": "15", "fixedfrequencyenddate": "20"}]},
             "run": {"operation": {"entity": "fpm_reportpreparation", "key": "save", "ids": [1, 2]}}}
            """).getJSONObject("result");
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(1, errors.size());
        assertEquals("受控层级停报时间应小于等于默认停报时间", errors.getJSONObject(0).getString("message"));
        assertEquals(List.of(2), result.getJSONArray("successPkIds"));
    }

    @Test
    void enableRefusesASecondEnabledPreparationOfTheSystemAndReportType() {
        // Preparation 3 is already enabled for system 9 and report type 5. Preparation 1 has the
        // same pair and is refused, while preparation 2 uses report type 6.
        JSONObject out = JobRun.run("""
            {"data": {"fpm_reportpreparation": [
               {"id": 3, "number": "P3", "enable": "1", "bodysysmanage": {"_entity": "fpm_bodysysmanage", "id": 9},
                "orgreporttype": {"_entity": "fpm_orgreporttype", "id": 5}},
               {"id": 1, "number": "P1", "enable": "0", "bodysysmanage": {"_entity": "fpm_bodysysmanage", "id": 9},
                "orgreporttype": {"_entity": "fpm_orgreporttype", "id": 5}},
               {"id": 2, "number": "P2", "enable": "0", "bodysysmanage": {"_entity": "fpm_bodysysmanage", "id": 9},
                "orgreporttype": {"_entity": "fpm_orgreporttype", "id": 6}}]},
             "run": {"operation": {"entity": "fpm_reportpreparation", "key": "enable", "ids": [1, 2]}}}
            """);
        JSONArray errors = out.getJSONObject("result").getJSONArray("errors");
        assertEquals(1, errors.size());
        // The message quotes the number of the already enabled row (P3), so that row must carry
        // its number.
        assertEquals("编码P3记录已启用，同一个体系+编报类型下的编报准备记录仅可存在一条。请确认后再操作。", errors.getJSONObject(0).getString("message"));
        JSONArray changed = out.getJSONObject("changed").getJSONArray("fpm_reportpreparation");
        assertEquals(1, changed.size());
        // Only P2 is written back, and its enable is set to 1.
        assertEquals("P2", changed.getJSONObject(0).getString("number"));
        assertEquals("1", changed.getJSONObject(0).getString("enable"));
    }
}
