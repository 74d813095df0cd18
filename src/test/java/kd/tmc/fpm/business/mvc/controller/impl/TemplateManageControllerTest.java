package kd.tmc.fpm.business.mvc.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Opening a template fills every panel of the page and previews the report of its first report type.
 */
class TemplateManageControllerTest {

    @Test
    void loadTemplateFillsPanelsAndPreviewsFirstReportType() {
        JSONObject out = JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "data": {"fpm_template": [{"id": 300, "number": "T01", "name": "Plan template", "ismaintable": true,
                   "templatetype": "FIX", "enable": "1", "model": {"_entity": "fpm_bodysysmanage", "id": 101},
                   "reporttypeentry": [{"id": 302, "e_reporttype": {"_entity": "fpm_orgreporttype", "id": 121}}]}]},
                 "run": {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.TemplateManageController",
                                  "method": "loadTemplate", "args": [300]}}}
                """);

        JSONArray view = out.getJSONObject("result").getJSONArray("view");
        assertEquals(List.of("updateBaseInfo", "updateColDim", "updatePageDim", "updateDimLayout", "updateRowDim",
                "updateAccountSetting", "refreshReport"), view.stream().map(c -> ((JSONObject) c).getString("method")).toList());
        assertEquals(121, view.getJSONObject(6).getJSONArray("args").getIntValue(1));
    }
}
