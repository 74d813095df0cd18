/*
 * Runs the collect-log clean task through JobRun on two log rows. It checks that a ten-day range
 * deletes only the older row, and that a range over ninety days makes the run throw.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class CollectLogCleanTaskTest {

    /**
     * %s fills timeRange. Log 1 has an early creation time and log 2 a far later one, so a ten-day
     * range reaches only log 1. maxLimit is passed as the string 1.
     */
    private static final String RUN = """
            {"data":{"fpm_collectlog":[{"id":1,"createtime":1577836800000},{"id":2,"createtime":4070908800000}]},
             "run":{"task":{"class":"kd.tmc.fpm.business.task.CollectLogCleanTask","params":{"timeRange":"%s","maxLimit":"1"}}}}
            """;

    @Test
    void deletesLogsOlderThanTheRange() {
        JSONObject out = JobRun.run(RUN.formatted("10"));
        assertEquals(List.of(1), out.getJSONObject("deleted").getJSONArray("fpm_collectlog"));
    }

    @Test
    void refusesARangeOverNinetyDays() {
        Exception e = assertThrows(IllegalStateException.class, () -> JobRun.run(RUN.formatted("91")));
        // The task's message is read from the cause of the thrown IllegalStateException, not from
        // the exception itself.
        assertEquals("日期间隔不能超过90天。", e.getCause().getMessage());
    }
}
