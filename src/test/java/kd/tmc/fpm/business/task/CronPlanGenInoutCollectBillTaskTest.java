/*
 * Drives the cron-plan task that turns a weekly plan template into inout collect bills for the
 * days ahead of the run. The one template's first expected date is the moment the test starts. The
 * tests check how many bills are made and that the template records the date of its latest bill.
 * They also check that a second run over a longer horizon adds only the new week's bill, and that
 * a disabled template makes the run throw.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class CronPlanGenInoutCollectBillTaskTest {

    /**
     * %s fills enable and %d fills firstexpectdate. With cycle W, repeat 1 and futuredays 13, the
     * weekly dates day 0 and day 7 fit the horizon, while day 14 does not: two bills.
     */
    private static final String RUN = """
            {"data":{"fpm_cronplanmaintain":[{"id":1,"billno":"CP-1","enable":"%s","inoutcycle":"W","repeatcycle":1,
               "firstexpectdate":%d}]},
             "run":{"task":{"class":"kd.tmc.fpm.business.task.CronPlanGenInoutCollectBillTask","params":{"futuredays":"13"}}}}
            """;

    @Test
    void generatesAWeeklyCollectBillForEachWeekAhead() {
        JSONObject out = JobRun.run(RUN.formatted("1", System.currentTimeMillis()));
        JSONArray bills = out.getJSONObject("changed").getJSONArray("fpm_inoutcollect");
        assertEquals(2, bills.size());
        assertEquals(1, bills.getJSONObject(0).getIntValue("crontemplateid"));
        // The template's recentrecordexpectdate must equal the expected date of the second, latest
        // bill.
        assertEquals(bills.getJSONObject(1).getLongValue("expectdate"),
                out.getJSONObject("changed").getJSONArray("fpm_cronplanmaintain").getJSONObject(0).getLongValue("recentrecordexpectdate"));
    }

    @Test
    void aSecondRunOverAWeekMoreAddsOnlyThatWeeksBill() {
        JobRun.run(RUN.formatted("1", System.currentTimeMillis()));
        // The second run widens futuredays to 20, which brings day 14 into range. Days 0 and 7
        // were billed by the first run, so one bill is expected.
        JSONObject again = JobRun.then("""
                {"run":{"task":{"class":"kd.tmc.fpm.business.task.CronPlanGenInoutCollectBillTask","params":{"futuredays":"20"}}}}""");
        assertEquals(1, again.getJSONObject("changed").getJSONArray("fpm_inoutcollect").size());
    }

    @Test
    void refusesWhenNoTemplateIsEnabled() {
        Exception e = assertThrows(IllegalStateException.class, () -> JobRun.run(RUN.formatted("0", System.currentTimeMillis())));
        assertEquals("无可用模板。", e.getCause().getMessage());
    }
}
