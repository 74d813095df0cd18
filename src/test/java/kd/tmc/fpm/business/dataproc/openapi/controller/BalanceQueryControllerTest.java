package kd.tmc.fpm.business.dataproc.openapi.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;
import kd.tmc.fpm.business.opservice.report.ReportJobData;
import kd.tmc.fpm.business.service.rpc.impl.PayBillControlData;

/**
 * The open API's balance query: a request without a business object is refused under code FPM001;
 * a matched bill gets the available balance of its plan row.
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

    /**
     * A stored payment bill that the execute-control rule matches to the branch plan's report data
     * 252: its available balance, the plan amount of 100 with nothing held or executed, is returned.
     */
    @Test
    void matchedBillGetsAvailableBalanceOfItsPlanRow() {
        JSONObject out = ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.dataproc.openapi.controller.BalanceQueryController",
                          "method": "queryAvailableBalance", "args": [{"bizObjectNo": "cas_paybill", "bizBillNo": "P1"}]}}
                """, PayBillControlData.overrides(false));

        JSONObject result = out.getJSONObject("result");
        assertTrue(result.getBooleanValue("status"));
        JSONObject balance = result.getJSONArray("data").getJSONObject(0);
        assertFalse(balance.getBooleanValue("overage"));
        JSONObject detail = balance.getJSONArray("balanceQueryResultDetailList").getJSONObject(0);
        assertEquals("ORG02", detail.getString("reportOrgNum"));
        assertEquals("S01", detail.getString("subjectNum"));
        assertEquals(0, new BigDecimal("100").compareTo(detail.getBigDecimal("availableAmt")));
        assertEquals(0, new BigDecimal("100").compareTo(
                balance.getJSONArray("balanceQueryAvailableResultList").getJSONObject(0).getBigDecimal("maxAvailableAmt")));
    }

    /**
     * Report data 252 kept in thousands: its plan amount of 100 is given in yuan, as its available
     * amount is.
     */
    @Test
    void detailAmountsOfARowInThousandsAreInYuan() throws IOException {
        JSONArray entry = JSON.parseObject(ReportJobData.class.getResourceAsStream("report-data.json"), JSONObject.class)
                .getJSONArray("fpm_report").getJSONObject(1).getJSONArray("maindimentry");
        entry.getJSONObject(0).put("amountunit", "thousand");
        JSONObject overrides = JSON.parseObject(PayBillControlData.overrides(false));
        overrides.getJSONArray("fpm_report").getJSONObject(0).put("maindimentry", entry);
        JSONObject out = ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.dataproc.openapi.controller.BalanceQueryController",
                          "method": "queryAvailableBalance", "args": [{"bizObjectNo": "cas_paybill", "bizBillNo": "P1"}]}}
                """, overrides.toJSONString());

        JSONObject detail = out.getJSONObject("result").getJSONArray("data").getJSONObject(0)
                .getJSONArray("balanceQueryResultDetailList").getJSONObject(0);
        assertEquals(0, new BigDecimal("100000").compareTo(detail.getBigDecimal("availableAmt")));
        assertEquals(0, new BigDecimal("100000").compareTo(detail.getBigDecimal("planAmt")));
    }

    /**
     * P1's 30, pre-occupied by the control and committed, is locked on report data 252: the
     * balance query that follows gives lock 30 and 70 of the plan's 100 available.
     */
    @Test
    void committedControlIsLockedInTheBalance() {
        JSONObject hold = ReportJobData.run(PayBillControlData.TRY_CONTROL.formatted(PayBillControlData.BILL),
                PayBillControlData.overrides(false));
        JobRun.then(PayBillControlData.COMMIT.formatted(
                JSON.parseObject(hold.getString("result")).getJSONArray("successIdList").getLongValue(0)));

        JSONObject out = JobRun.then("""
                {"run": {"call": {"class": "kd.tmc.fpm.business.dataproc.openapi.controller.BalanceQueryController",
                  "method": "queryAvailableBalance", "args": [{"bizObjectNo": "cas_paybill", "bizBillNo": "P1"}]}}}
                """);

        JSONObject detail = out.getJSONObject("result").getJSONArray("data").getJSONObject(0)
                .getJSONArray("balanceQueryResultDetailList").getJSONObject(0);
        assertEquals(0, new BigDecimal("30").compareTo(detail.getBigDecimal("lockAmt")));
        assertEquals(0, new BigDecimal("70").compareTo(detail.getBigDecimal("availableAmt")));
    }
}
