package kd.tmc.fpm.business.mvc.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * A form operation that its service refuses shows the service's messages on the page as errors
 * (the template page's report preview, asked without a report type).
 */
class AbstractFpmFormOperateTest {

    @Test
    void refusedOperationShowsServiceMessagesAsErrors() {
        // The null second argument leaves the report type out, which the service refuses.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "run": {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.TemplateManageController",
                                  "method": "refreshReport", "args": [{"systemId": 101}, null]}}}
                """);

        JSONObject view = out.getJSONObject("result").getJSONArray("view").getJSONObject(0);
        assertEquals("showErrMessage", view.getString("method"));
        // args holds one list, and each message of the service is an entry in it.
        assertEquals(List.of(List.of("编报类型不能为空。")), view.getJSONArray("args"));
    }
}
