package kd.tmc.fpm.business.dataproc.openapi.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * The open API's balance query refuses a request without a business object, under code FPM001.
 */
class BalanceQueryControllerTest {

    @Test
    void requestWithoutBusinessObjectIsRefused() {
        JSONObject out = JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "run": {"call": {"class": "kd.tmc.fpm.business.dataproc.openapi.controller.BalanceQueryController",
                                  "method": "queryAvailableBalance", "args": [{"bizBillNo": "P1"}]}}}
                """);

        JSONObject result = out.getJSONObject("result");
        assertFalse(result.getBooleanValue("status"));
        assertEquals("FPM001", result.getString("errorCode"));
        assertEquals("业务对象.编码不能为空。", result.getString("message"));
    }
}
