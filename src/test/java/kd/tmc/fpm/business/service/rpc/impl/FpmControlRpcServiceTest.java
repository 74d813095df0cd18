package kd.tmc.fpm.business.service.rpc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * The control RPC service dispatches a try-control call and answers with the control result as
 * JSON, an exception turned into its error message.
 */
class FpmControlRpcServiceTest {

    private static JSONObject dispatch(String controlType) {
        // The arguments are: the bills, the app "tmc", the operation key "submit-1", the control
        // type, and the method to dispatch to.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "run": {"rpc": {"service": "FpmControlRpcService", "method": "dispatch",
                   "args": [[{"_entity": "cas_paybill", "id": 100, "billno": "P1"}], "tmc", "submit-1", "%s", "tryControl"]}}}
                """.formatted(controlType));
        // The control result arrives as a JSON string and is parsed here.
        return JSON.parseObject(out.getString("result"));
    }

    /**
     * A bill that no match rule takes gives nothing to control: a success with no records.
     */
    @Test
    void billWithoutMatchRuleSucceeds() {
        // No match rule is loaded, so no rule takes bill P1.
        JSONObject result = dispatch("C");

        assertEquals("SUCCESS", result.getString("code"));
        assertTrue(result.getJSONArray("successIdList").isEmpty());
    }

    /**
     * An unknown control type fails the call, reported in the result rather than thrown.
     */
    @Test
    void failureIsReportedAsErrorMessage() {
        JSONObject result = dispatch("unknown");

        assertEquals("ERROR", result.getString("code"));
        assertTrue(result.getBooleanValue("failed"));
        // The unknown type fails inside getPlanExecuteOpType(), and the exception's message is
        // carried in errMsg.
        assertTrue(result.getString("errMsg").contains("getPlanExecuteOpType()"));
    }
}
