/*
 * Runs the "generatebill" operation of a daily cron plan template and checks the collect bills it
 * makes. RUN leaves a %s slot inside the fpm_inoutcollect array, and each test fills it with the
 * bills that already exist: none, or one for each target day. The operation variables ask for 2
 * days ahead from template 801, and day() gives the expectdate each bill should carry. The
 * template's recentrecordexpectdate is expected to move to the last day generated.
 */
package kd.tmc.fpm.business.opservice.inoutpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * A daily cron plan generates one collect bill for each day from today to the given number of days
 * ahead, and none for a day that already has one.
 */
class CronPlanCollectGenerateBillServiceTest {

    /**
     * The firstexpectdate lies in the past. With the days variable "2", the bills still cover
     * today, tomorrow and the day after, so the count of days includes today.
     */
    private static final String RUN = """
            {"context": {"userId": 7, "orgId": 1},
             "data": {
              "fpm_cronplanmaintain": [{"id": 801, "billno": "CP001", "enable": "1", "inoutcycle": "D", "repeatcycle": 1,
                 "firstexpectdate": 1577836800000, "applyorg": {"_entity": "bos_org", "id": 1, "number": "ORG1"},
                 "inoutdirection": "out", "amount": 1200}],
              "fpm_inoutcollect": [%s]},
             "run": {"operation": {"entity": "fpm_cronplanmaintain", "key": "generatebill", "ids": [801],
               "variables": {"GENERATE_OPERATOR_VARIABLE_DAYS": "2", "GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID": "801"}}}}
            """;

    /**
     * Gives midnight of today plus the given number of days, in the JVM's default zone, as epoch
     * milliseconds. For example, day(0) is the start of today and day(2) the start of the day
     * after tomorrow.
     */
    private static long day(int plus) {
        return LocalDate.now().plusDays(plus).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void generatesOneBillPerDay() {
        JSONObject out = JobRun.run(RUN.formatted(""));

        assertEquals("收支计划单生成成功。", out.getJSONObject("result").getString("message"));
        JSONArray bills = out.getJSONObject("changed").getJSONArray("fpm_inoutcollect");
        // Days 0, 1 and 2 give three bills, in that order of expectdate.
        assertEquals(3, bills.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(day(i), bills.getJSONObject(i).getLongValue("expectdate"));
            assertEquals(801L, bills.getJSONObject(i).getLongValue("crontemplateid"));
            assertEquals("cronplan", bills.getJSONObject(i).getString("datasource"));
        }
        assertEquals(day(2), out.getJSONObject("changed").getJSONArray("fpm_cronplanmaintain").getJSONObject(0)
                .getLongValue("recentrecordexpectdate"));
    }

    @Test
    void billsTakeTheTemplatesInoutBaseInfo() {
        JSONObject bill = JobRun.run(RUN.formatted("")).getJSONObject("changed").getJSONArray("fpm_inoutcollect").getJSONObject(0);
        // Each bill copies apply org, direction and amount from the template; the org comes back
        // as its id 1.
        assertEquals(List.of(1, "out", 1200), Arrays.asList(bill.get("applyorg"), bill.get("inoutdirection"), bill.get("amount")));
    }

    @Test
    void skipsDaysAlreadyGenerated() {
        // Builds three existing bills, 900, 901 and 902, for template 801, one on each of the
        // three target days, joined by commas into the array slot.
        StringBuilder existing = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            existing.append(i == 0 ? "" : ",").append("""
                    {"id": %d, "billno": "IC%d", "crontemplateid": 801, "expectdate": %d}""".formatted(900 + i, i, day(i)));
        }
        JSONObject out = JobRun.run(RUN.formatted(existing));

        JSONObject result = out.getJSONObject("result");
        assertFalse(result.getBooleanValue("success"));
        // When every day already has a bill, the operation fails with a warning-level error
        // instead of succeeding with nothing to do.
        assertEquals("所有单据已生成，无需重复生成。", result.getJSONArray("errors").getJSONObject(0).getString("message"));
        assertEquals("Warning", result.getJSONArray("errors").getJSONObject(0).getString("level"));
        // No bill is written and none is deleted.
        assertNull(out.getJSONObject("changed").get("fpm_inoutcollect"));
        assertTrue(out.getJSONObject("deleted").isEmpty());
    }
}
