/*
 * Runs the local sequent monitor on three report-sum task records whose creation times are set
 * relative to now. Handling records past the timeout must be marked FAILED. When none qualify, the
 * run must throw.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class LocalSequentMonitorTaskTest {

    /**
     * The three %d are the creation times of records 1 and 2, both handling, and record 3, done,
     * in that order.
     */
    private static final String RUN = """
            {"data":{"fpm_taskrecord":[{"id":1,"tasktype":"REPORT_SUM","status":"HANDLING","createtime":%d},
               {"id":2,"tasktype":"REPORT_SUM","status":"HANDLING","createtime":%d},
               {"id":3,"tasktype":"REPORT_SUM","status":"DONE","createtime":%d}]},
             "run":{"task":{"class":"kd.tmc.fpm.business.task.LocalSequentMonitorTask","params":{}}}}
            """;

    /**
     * One minute in milliseconds, to build ages such as 40 * MINUTE = 2,400,000.
     */
    private static final long MINUTE = 60_000L;

    @Test
    void failsHandlingTasksOlderThanHalfAnHour() {
        long now = System.currentTimeMillis();
        // Record 1 is 40 minutes old and still handling, record 2 is 5 minutes old, and record 3
        // is done though old. Only record 1 passes the half-hour limit.
        JSONObject out = JobRun.run(RUN.formatted(now - 40 * MINUTE, now - 5 * MINUTE, now - 40 * MINUTE));
        JSONArray changed = out.getJSONObject("changed").getJSONArray("fpm_taskrecord");
        assertEquals(1, changed.size());
        assertEquals(1, changed.getJSONObject(0).getIntValue("id"));
        assertEquals("FAILED", changed.getJSONObject(0).getString("status"));
    }

    @Test
    void refusesToUpdateWhenNoHandlingTaskTimedOut() {
        long now = System.currentTimeMillis();
        // Both handling records are only 5 minutes old, and the 40-minute one is done, so nothing
        // is left to update.
        Exception e = assertThrows(IllegalStateException.class,
                () -> JobRun.run(RUN.formatted(now - 5 * MINUTE, now - 5 * MINUTE, now - 40 * MINUTE)));
        assertEquals("recordList is empty", e.getCause().getMessage());
    }
}
