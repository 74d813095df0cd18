package kd.tmc.fpm.business.mvc.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * The analysis page opens the template backup it is given.
 */
class AnalysisReportManageControllerTest {

    @Test
    void loadAnalysisTemplateShowsStoredTemplateBackup() {
        JSONObject out = JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "data": {"fpm_template_bak": [{"id": 301, "number": "T01", "name": "Plan template", "templateid": 300,
                   "ismaintable": true, "templatetype": "FIX", "model": {"_entity": "fpm_bodysysmanage", "id": 101}}]},
                 "run": {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.AnalysisReportManageController",
                                  "method": "loadAnalysisTemplate", "args": [301]}}}
                """);

        JSONArray view = out.getJSONObject("result").getJSONArray("view");
        assertEquals(1, view.size());
        assertEquals("initAnalysisTpl", view.getJSONObject(0).getString("method"));
        assertEquals("ReportTemplate", view.getJSONObject(0).getJSONArray("args").getString(0));
    }
}
