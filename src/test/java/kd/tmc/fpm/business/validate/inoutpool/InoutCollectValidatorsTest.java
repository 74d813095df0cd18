/*
 * Runs the in/out collect approval and unaudit operations and the approval-dispose submit through
 * JobRun. Results are compared by row id with a map of expected messages. The errors helper groups
 * the returned error list by pkValue so that rows refused for several reasons can be checked as a
 * whole.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class InoutCollectValidatorsTest {

    /**
     * The messages of the operation's errors, by the id of the row they refuse.
     */
    private static Map<Long, List<String>> errors(JSONObject out) {
        // The TreeMap orders the ids, and each id keeps its messages in the order of the errors
        // array. This map compares equal to a Map.of holding the same entries.
        Map<Long, List<String>> errors = new TreeMap<>();
        out.getJSONObject("result").getJSONArray("errors").forEach(e -> errors.computeIfAbsent(
                ((JSONObject) e).getLong("pkValue"), k -> new ArrayList<>()).add(((JSONObject) e).getString("message")));
        return errors;
    }

    @Test
    void approvalRefusesAbandonedAndApprovedBills() {
        // C1 is abandoned, and C2 has approvalstatus B; each is refused for its own reason. C3 is
        // the only id that passes.
        JSONObject out = JobRun.run("""
                {"data":{"fpm_inoutcollect":[{"id":1,"billno":"C1","approvalstatus":"A","abandonstatus":true},
                   {"id":2,"billno":"C2","approvalstatus":"B","abandonstatus":false},
                   {"id":3,"billno":"C3","approvalstatus":"A","abandonstatus":false}]},
                 "run":{"operation":{"entity":"fpm_inoutcollect","key":"approval","ids":[1,2,3]}}}
                """);
        assertEquals(Map.of(1L, List.of("C1: 报批失败，已作废单据不能执行报批操作。"),
                2L, List.of("C2: 报批失败，只有未报批的单据才可以执行报批操作。")), errors(out));
        assertEquals(List.of(3), out.getJSONObject("result").getJSONArray("successPkIds"));
    }

    @Test
    void unAuditGivesBothErrorsToAnApprovedAbandonedBill() {
        // C1 is both approvalstatus B and abandoned. The test expects both messages for it, the
        // approval one first.
        JSONObject out = JobRun.run("""
                {"data":{"fpm_inoutcollect":[{"id":1,"billno":"C1","approvalstatus":"B","abandonstatus":true,"billstatus":"C"},
                   {"id":2,"billno":"C2","approvalstatus":"A","abandonstatus":false,"billstatus":"C"}]},
                 "run":{"operation":{"entity":"fpm_inoutcollect","key":"unaudit","ids":[1,2]}}}
                """);
        assertEquals(Map.of(1L, List.of("C1: 操作失败，已报批的单据不支持进行反审核处理。",
                "C1: 操作失败，已废弃的单据不支持进行反审核处理！")), errors(out));
        // Only C2 is written back, and unaudit changes its billstatus from C to A.
        assertEquals("A", out.getJSONObject("changed").getJSONArray("fpm_inoutcollect").getJSONObject(0).getString("billstatus"));
    }

    @Test
    void approvalDisposeSubmitRefusesABillWithoutEntries() {
        // D1 has no entryentity and is refused. D2 has one entry and passes.
        JSONObject out = JobRun.run("""
                {"data":{"fpm_inoutapprovaldispose":[{"id":1,"billno":"D1","billstatus":"A"},
                   {"id":2,"billno":"D2","billstatus":"A","entryentity":[{"id":21,"seq":1}]}]},
                 "run":{"operation":{"entity":"fpm_inoutapprovaldispose","key":"submit","ids":[1,2]}}}
                """);
        assertEquals(Map.of(1L, List.of("提交失败。请填写收支计划申报信息。")), errors(out));
        assertEquals(List.of(2), out.getJSONObject("result").getJSONArray("successPkIds"));
    }
}
