package kd.tmc.fpm.business.mvc.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.business.opservice.report.ReportJobData;

/**
 * The sum plan page counts the reports below a sum plan and shows the count.
 */
class SumPlanManageControllerTest {

    @Test
    void countSumPlanShowsCountOfReportsBelow() {
        JSONObject out = ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.SumPlanManageController",
                          "method": "countSumPlan", "args": [701]}}""", null);

        JSONObject view = out.getJSONObject("result").getJSONArray("view").getJSONObject(0);
        assertEquals("refreshCnt", view.getString("method"));
        assertEquals(List.of("SumPlanRecordCount"), view.getJSONArray("args"));
    }
}
