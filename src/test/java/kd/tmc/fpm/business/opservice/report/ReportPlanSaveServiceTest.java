/*
 * Saves report 201 from the unchanged data set as user 7, the userId that ReportJobData puts in
 * the context. The tests check which people and flags the save stamps.
 */
package kd.tmc.fpm.business.opservice.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class ReportPlanSaveServiceTest {

    @Test
    void saveStampsCreatorInformantAndInitFlag() {
        // A plain save sets both creator and informant to the current user and sets the init flag.
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_report", "key": "save", "ids": [201]}}""", null);
        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONObject report = out.getJSONObject("changed").getJSONArray("fpm_report").getJSONObject(0);
        assertEquals(7L, report.getLongValue("creator"));
        assertEquals(7L, report.getLongValue("informant"));
        assertTrue(report.getBooleanValue("initflag"));
    }

    @Test
    void saveAtGenerationTimeStampsOnlyCreator() {
        // With isGenTime "1", only the creator is set; the informant stays absent and the init
        // flag stays false.
        JSONObject out = ReportJobData.run("""
                {"operation": {"entity": "fpm_report", "key": "save", "ids": [201], "variables": {"isGenTime": "1"}}}""", null);
        JSONObject report = out.getJSONObject("changed").getJSONArray("fpm_report").getJSONObject(0);
        assertEquals(7L, report.getLongValue("creator"));
        assertNull(report.get("informant"));
        assertFalse(report.getBooleanValue("initflag"));
    }
}
