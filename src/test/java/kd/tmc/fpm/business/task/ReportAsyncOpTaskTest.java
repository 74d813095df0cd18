/*
 * Runs the async operation task with opKey disable on fpm_template rows. A sub template that no
 * main template uses must be disabled. A sub template linked from a main template must fail the
 * whole result, with one message naming that main template.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class ReportAsyncOpTaskTest {

    /**
     * Template 1 is a main table whose subject entry points at template 2. Template 3 shares
     * template 2's use and report type but no main template refers to it. %s is the id list.
     */
    private static final String RUN = """
            {"context":{"pages":{"p1":{"_entity":"fpm_template"}}},
             "data":{"fpm_template":[
               {"id":1,"name":"Main","enable":"1","ismaintable":true,"subjecttentry":[{"id":12,"subtemplate":{"_entity":"fpm_template","id":2}}]},
               {"id":2,"name":"Sub","enable":"1","templateuses":"planing","reporttype":[{"id":21,"fbasedataid":{"_entity":"fpm_orgreporttype","id":5}}]},
               {"id":3,"name":"Sub3","enable":"1","templateuses":"planing","reporttype":[{"id":31,"fbasedataid":{"_entity":"fpm_orgreporttype","id":5}}]}]},
             "run":{"task":{"class":"kd.tmc.fpm.business.task.ReportAsyncOpTask",
               "params":{"pageId":"p1","ids":%s,"entityNumber":"fpm_template","opKey":"disable"}}}}
            """;

    @Test
    void runsTheOperationOnTheIds() {
        JSONObject out = JobRun.run(RUN.formatted("[3]"));
        assertEquals(true, out.getJSONObject("result").getJSONObject("customData").get("success"));
        // The one changed template, 3, has enable turned to 0.
        assertEquals("0", out.getJSONObject("changed").getJSONArray("fpm_template").getJSONObject(0).getString("enable"));
    }

    @Test
    void reportsTheRefusalsOfTheOperation() {
        JSONObject data = JobRun.run(RUN.formatted("[2,3]")).getJSONObject("result").getJSONObject("customData");
        assertEquals(false, data.get("success"));
        // The list holds one message, for template 2's link to Main, and success is false for the
        // run as a whole.
        assertEquals(List.of("禁用失败，请先解除当前模板与Main模板的主子表关联关系后再操作。"), data.getJSONArray("errorMessages"));
    }
}
