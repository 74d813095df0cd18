/*
 * Runs save and submit on supplement bills through JobRun.run. A bill with no entryentity line is
 * expected to be refused with NO_LINES, and a bill with at least one line is expected to be stored
 * or moved on.
 */
package kd.tmc.fpm.business.validate.supplement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class SupplementBillValidatorsTest {

    /**
     * Both tests compare against this one text, so the save and submit checks are held to the same
     * message.
     */
    private static final String NO_LINES = "至少需要录入一行计划额度占用登记明细数据，请确认。";

    @Test
    void saveRefusesABillWithoutLinesAndStoresOneWithLines() {
        JSONObject refused = JobRun.run("""
                {"run":{"operation":{"entity":"fpm_supplementbill","key":"save","rows":[{"billno":"SB-1"}]}}}
                """);
        assertEquals(NO_LINES, refused.getJSONObject("result").getJSONArray("errors").getJSONObject(0).getString("message"));
        // An empty changed object shows that the refused save stored nothing.
        assertEquals(0, refused.getJSONObject("changed").size());

        JSONObject saved = JobRun.run("""
                {"run":{"operation":{"entity":"fpm_supplementbill","key":"save",
                  "rows":[{"billno":"SB-2","entryentity":[{"amount":100}]}]}}}
                """);
        assertEquals("SB-2", saved.getJSONObject("changed").getJSONArray("fpm_supplementbill").getJSONObject(0).getString("billno"));
    }

    @Test
    void submitChecksEveryBill() {
        String data = """
                {"data":{"fpm_supplementbill":[{"id":1,"billno":"SB-1","billstatus":"A"},
                   {"id":2,"billno":"SB-2","billstatus":"A","entryentity":[{"id":21,"amount":100}]}]},
                 "run":{"operation":{"entity":"fpm_supplementbill","key":"submit","ids":%s}}}
                """;
        JSONObject refused = JobRun.run(data.formatted("[1,2]"));
        JSONObject result = refused.getJSONObject("result");
        assertEquals(NO_LINES, result.getJSONArray("errors").getJSONObject(0).getString("message"));
        assertEquals(List.of(2), result.getJSONArray("successPkIds"));

        // The same ids run again in reverse order, so bill 1's refusal must not stop bill 2
        // whichever comes first.
        JSONObject second = JobRun.run(data.formatted("[2,1]"));
        assertEquals(NO_LINES, second.getJSONObject("result").getJSONArray("errors").getJSONObject(0).getString("message"));
        assertEquals(List.of(2), second.getJSONObject("result").getJSONArray("successPkIds"));
        // Bill 2 is the only changed row, so index 0 is bill 2, now at status B.
        assertEquals("B", second.getJSONObject("changed").getJSONArray("fpm_supplementbill").getJSONObject(0).getString("billstatus"));
    }
}
