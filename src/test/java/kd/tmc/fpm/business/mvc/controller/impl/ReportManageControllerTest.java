package kd.tmc.fpm.business.mvc.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.business.opservice.report.ReportJobData;

/**
 * Loading a plan report builds its sheet from the stored report, template backup and system, and
 * shows its page dimensions, controls and book on the form.
 */
class ReportManageControllerTest {

    @Test
    void loadReportShowsPageDimensionsAndBook() {
        JSONObject out = ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.ReportManageController",
                          "method": "loadReport", "args": [201, 101, false]}}""", """
                {"fpm_member": [{"id": 148, "number": "ACTMAT", "name": "Executed", "level": 1, "isleaf": true, "enable": "1",
                   "dimtype": "Metric", "metricpresettype": "ACTMAT", "preset": true,
                   "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}],
                 "fpm_template_bak": [{"id": 301, "templateuses": "planing"}],
                 "t_fpm_report_period": [{"fid": 201, "fbasedataid": 142}]}""");

        JSONArray view = out.getJSONObject("result").getJSONArray("view");
        assertEquals(List.of("refreshPageDim", "refreshPageControl", "refreshBook"),
                view.stream().map(c -> ((JSONObject) c).getString("method")).toList());
        assertEquals("Book", view.getJSONObject(2).getJSONArray("args").getString(0));
    }
}
