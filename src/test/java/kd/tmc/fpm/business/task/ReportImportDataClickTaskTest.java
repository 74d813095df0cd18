/*
 * Runs the click handler of the report import task with a task status and a parent page id. A
 * running task whose page is open must open its progress form with no messages. An ended task, or
 * a page no longer open, must give a message instead.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class ReportImportDataClickTaskTest {

    /**
     * %s fills status and parentPageId; only page p1 exists in the context.
     */
    private static final String RUN = """
            {"context":{"pages":{"p1":{"_entity":"fpm_report"}}},
             "run":{"click":{"class":"kd.tmc.fpm.business.task.ReportImportDataClickTask","taskId":"task-1",
               "status":"%s","parentPageId":"%s","caption":"Import"}}}
            """;

    @Test
    void opensTheProgressFormOfARunningTask() {
        JSONObject result = JobRun.run(RUN.formatted("RUNNING", "p1")).getJSONObject("result");
        assertEquals(true, result.get("progressFormOpen"));
        assertEquals(List.of(), result.getJSONArray("messages"));
    }

    @Test
    void refusesWhenTheTaskEndedOrItsPageClosed() {
        JSONObject ended = JobRun.run(RUN.formatted("COMPLETED", "p1")).getJSONObject("result");
        // An ended task is cleared as well, besides the message.
        assertEquals(true, ended.get("clearTask"));
        assertEquals(List.of("任务已经结束"), ended.getJSONArray("messages"));
        // Page gone is not in the context, so even a running task gets the closed-page message.
        JSONObject closed = JobRun.run(RUN.formatted("RUNNING", "gone")).getJSONObject("result");
        assertEquals(List.of("任务页面已关闭，无法打开进度界面。"), closed.getJSONArray("messages"));
    }
}
