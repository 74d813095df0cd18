package kd.tmc.fpm.business.service.rpc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.opservice.report.ReportJobData;

/**
 * A payment bill that an execute-control match rule takes, pre-occupied through the control RPC
 * service against the effective branch plan of the report data set (report data 252, plan 100).
 */
class FpmControlRpcServiceMatchTest {

    /**
     * This is the submit ("C") request for P1's 30. Tests derive other requests by replacing the
     * exact texts "submit-1\", \"C" and "\"amount\": 30", so reformatting TRY_CONTROL or BILL
     * silently breaks those replacements.
     */
    private static final String RUN = PayBillControlData.TRY_CONTROL.formatted(PayBillControlData.BILL);

    private static JSONObject tryControl(boolean detailControl) {
        return ReportJobData.run(RUN, PayBillControlData.overrides(detailControl));
    }

    /**
     * The bill matches the branch plan's report data: an execute record of the pre-occupation is
     * stored and the amount is held on the report data.
     */
    @Test
    void matchedBillIsPreOccupied() {
        JSONObject out = tryControl(false);

        JSONObject result = JSON.parseObject(out.getString("result"));
        assertEquals("SUCCESS", result.getString("code"));
        JSONObject record = out.getJSONObject("changed").getJSONArray("fpm_executeplan").getJSONObject(0);
        // The record stored is the one whose id the service returned in successIdList.
        assertEquals(result.getJSONArray("successIdList").getLong(0), record.getLong("id"));
        assertEquals(100L, record.getLongValue("bizbillid"));
        assertEquals("C", record.getString("planexecuteop"));
        assertEquals(252L, record.getLongValue("reportdataid"));
        // compareTo ignores scale, so a stored 30.00 still equals 30, where equals would fail.
        assertEquals(0, new BigDecimal("30").compareTo(record.getBigDecimal("realamt")));
        // The hold is read from the report data table itself, since the changed rows carry only
        // the execute record.
        Object held = ReportJobData.sql("select fholdlockamt from t_fpm_reportdatamain where fentryid = 252");
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) held));
    }

    /**
     * The subject is controlled by the contract number detail dimension, which the rule does not
     * map: the detail control validator refuses the bill and nothing is recorded.
     */
    @Test
    void detailControlRefusesBillWithoutDetailDimension() {
        JSONObject out = tryControl(true);

        JSONObject result = JSON.parseObject(out.getString("result"));
        assertTrue(result.getBooleanValue("failed"));
        // The message names the bill, the body system, the strategy and the unmapped detail
        // dimension "Contract no" (152).
        assertEquals("业务单据【P1】体系【Group plan】控制策略【Rigid control】匹配到的科目为按明细项控，但匹配不上所有按明细项控的明细维度【Contract no】",
                result.getJSONObject("errIdMsgInfo").getString("100"));
        assertFalse(out.getJSONObject("changed").containsKey("fpm_executeplan"));
    }

    /**
     * A bill written (actually occupied) at its audit is updated at its save from 30 to 50: the
     * update keeps the bill, which has a committed write record, and records the difference of 20
     * against the write, the remaining actual amount becoming 50.
     */
    @Test
    void writtenBillIsUpdatedByTheDifference() {
        JSONObject data = JSON.parseObject(PayBillControlData.overrides(false));
        // This adds an actual occupation for the bill: written at audit, updated at save, with the
        // update amount taken from "amount".
        data.getJSONArray("fpm_executetime").getJSONObject(0).put("entryentity_actual", JSON.parseArray("""
                [{"id": 812, "entry_aclbusinessbill": {"_entity": "bos_entityobject", "id": "cas_paybill",
                   "bizappid": {"_entity": "bos_devportal_bizapp", "id": 1, "name": "cas"}},
                  "entry_acldeductioncode": "audit", "entry_aclupdatetimecode": "save", "entry_aclupdateamtfield": "amount"}]"""));
        // The same 30 bill is sent as an audit ("A") write instead of a submit pre-occupation.
        JSONObject write = ReportJobData.run(RUN.replace("submit-1\", \"C", "audit-1\", \"A"), data.toJSONString());
        // the host commits the write once the audit went through
        long writeId = JSON.parseObject(write.getString("result")).getJSONArray("successIdList").getLongValue(0);
        // Without the commit the write record is not SUCCESSFUL, and the save below would find no
        // committed record to update.
        JSONObject commit = JobRun.then(PayBillControlData.COMMIT.formatted(writeId));
        assertEquals(PlanExecuteStatus.SUCCESSFUL.getValue(), commit.getJSONObject("changed")
                .getJSONArray("fpm_executeplan").getJSONObject(0).getString("executeoperatorstatus"));

        // The save ("G") runs on the state left by the write and the commit, with the amount
        // raised to 50.
        JSONObject out = JobRun.then("{\"run\": " + RUN.replace("submit-1\", \"C", "save-1\", \"G")
                .replace("\"amount\": 30", "\"amount\": 50") + "}");

        assertEquals("SUCCESS", JSON.parseObject(out.getString("result")).getString("code"));
        JSONObject record = out.getJSONObject("changed").getJSONArray("fpm_executeplan").getJSONObject(0);
        assertEquals("G", record.getString("planexecuteop"));
        assertEquals(writeId, record.getLongValue("originalrecordid"));
        // The record holds only the difference, 50 − 30 = 20. The full 50 shows up as the
        // remaining actual amount.
        assertEquals(0, new BigDecimal("20").compareTo(record.getBigDecimal("realamt")));
        assertEquals(0, new BigDecimal("50").compareTo(record.getBigDecimal("aclremainamt")));
    }

    /**
     * A second bill P2 of this amount, stored and sent to the control after what ran before.
     */
    private static JSONObject tryControlP2(int amount) {
        // Replacing "P1" changes only the billno, which is the only place the text occurs in the
        // row.
        String bill = PayBillControlData.BILL.replace("\"id\": 100", "\"id\": 101").replace("P1", "P2")
                .replace("\"amount\": 30", "\"amount\": " + amount);
        // The bill is stored as well as sent, because jobs load it by its number.
        return JSON.parseObject(JobRun.then("{\"data\": {\"cas_paybill\": [" + bill + "]}, \"run\": "
                + PayBillControlData.TRY_CONTROL.formatted(bill) + "}").getString("result"));
    }

    /**
     * P1 asks 130 of the plan's 100 and is refused; its control request is closed, so P2's 60
     * that follows is not counted against a request still open, and passes.
     */
    @Test
    void requestAfterARefusedOnePasses() {
        // 130 exceeds the plan amount of 100 held on report data 252.
        JSONObject refused = JSON.parseObject(ReportJobData.run(RUN.replace("\"amount\": 30", "\"amount\": 130"),
                PayBillControlData.overrides(false)).getString("result"));
        assertTrue(refused.getBooleanValue("failed"));

        // 60 fits within 100 only if the refused 130 is no longer counted against the plan.
        JSONObject result = tryControlP2(60);

        assertEquals("SUCCESS", result.getString("code"));
    }

    /**
     * P1's 30 is pre-occupied and committed: P2's 120 that follows finds 70 left.
     */
    @Test
    void requestAfterACommittedOneSeesWhatIsLeft() {
        JSONObject hold = ReportJobData.run(RUN, PayBillControlData.overrides(false));
        JobRun.then(PayBillControlData.COMMIT.formatted(
                JSON.parseObject(hold.getString("result")).getJSONArray("successIdList").getLongValue(0)));

        // 100 − 30 committed leaves 70, so a request of 120 must be refused.
        JSONObject result = tryControlP2(120);

        assertTrue(result.getBooleanValue("failed"));
        // errMsg is the assertion message, so a failure shows what the service actually said.
        assertTrue(result.getJSONObject("errIdMsgInfo").getString("101").contains("当前剩余可用金额：70元"),
                result.getString("errMsg"));
    }

    /**
     * P1's 30 is pre-occupied and its bill's operation fails: the host's rollback marks the record
     * failed and gives the held amount back.
     */
    @Test
    void rolledBackPreOccupationIsReleased() {
        JSONObject hold = ReportJobData.run(RUN, PayBillControlData.overrides(false));
        long holdId = JSON.parseObject(hold.getString("result")).getJSONArray("successIdList").getLongValue(0);

        // Only the method name changes, from commit to rollback, on the same execute record.
        JSONObject out = JobRun.then(PayBillControlData.COMMIT.replace("\"commit\"", "\"rollback\"").formatted(holdId));

        assertEquals(PlanExecuteStatus.FAILURE.getValue(), out.getJSONObject("changed")
                .getJSONArray("fpm_executeplan").getJSONObject(0).getString("executeoperatorstatus"));
        Object held = ReportJobData.sql("select fholdlockamt from t_fpm_reportdatamain where fentryid = 252");
        // The held 30 is given back, leaving zero on the report data.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) held));
    }
}
