/*
 * Runs execute-time save through JobRun and reads the errors (pkValue and message) and
 * successPkIds from the result. Each configuration lists business bills together with the
 * operation codes for preempting, unpreempting, releasing and actual deduction. The tests show
 * three things: a bill is refused when it preempts and unpreempts on the same code, releasing an
 * actual amount requires its amount field, and every faulty configuration in a batch is refused.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Saving an execute time configuration (fpm_executetime/save).
 */
class ExecuteTimeSaveValidatorTest {

    @Test
    void refusesTwoTimingsOnOneOperationAndSavesTheOther() {
        // Config 1 uses submit to both preempt and unpreempt the payment bill. Config 2 preempts
        // on submit and releases on audit, and it passes.
        JSONObject result = JobRun.run("""
            {"context": {"userId": 1, "orgId": 1},
             "data": {"fpm_bodysysmanage": [{"id": 9, "enable": false}],
              "fpm_executetime": [
               {"id": 1, "bodysys": {"_entity": "fpm_bodysysmanage", "id": 9},
                "entryentity": [{"entry_businessbill": {"_entity": "bos_entityobject", "id": "cas_paybill", "name": "付款单"},
                  "entry_preemptedtimecode": "submit", "entry_unpreemptedcode": "submit"}]},
               {"id": 2, "bodysys": {"_entity": "fpm_bodysysmanage", "id": 9},
                "entryentity": [{"entry_businessbill": {"_entity": "bos_entityobject", "id": "cas_recbill", "name": "收款单"},
                  "entry_preemptedtimecode": "submit", "entry_releasecode": "audit"}]}]},
             "run": {"operation": {"entity": "fpm_executetime", "key": "save", "ids": [1, 2]}}}
            """).getJSONObject("result");
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(1, errors.size());
        // The error carries the refused id 1, and its message names the bill.
        assertEquals(1, errors.getJSONObject(0).getIntValue("pkValue"));
        assertTrue(errors.getJSONObject(0).getString("message").contains("付款单"));
        assertEquals(List.of(2), result.getJSONArray("successPkIds"));
    }

    @Test
    void refusesReleaseOfActualWithoutItsAmountField() {
        // Only the actual deduction on audit and the release on close are set; the release amount
        // field is missing.
        JSONObject result = JobRun.run("""
            {"data": {"fpm_executetime": [
               {"id": 1, "entryentity_actual": [{"entry_aclbusinessbill": {"_entity": "bos_entityobject", "id": "cas_paybill", "name": "付款单"},
                  "entry_acldeductioncode": "audit", "entry_releaseacltimecode": "close"}]}]},
             "run": {"operation": {"entity": "fpm_executetime", "key": "save", "ids": [1]}}}
            """).getJSONObject("result");
        assertTrue(result.getJSONArray("errors").getJSONObject(0).getString("message").contains("实占返还（释放）金额取值"));
        assertTrue(result.getJSONArray("successPkIds").isEmpty());
    }

    @Test
    void refusesEveryInvalidConfigurationOfABatch() {
        // Config 1 repeats submit as before. Config 2 has a release code but no preempt code.
        JSONObject result = JobRun.run("""
            {"data": {"fpm_executetime": [
               {"id": 1, "entryentity": [{"entry_businessbill": {"_entity": "bos_entityobject", "id": "cas_paybill", "name": "付款单"},
                  "entry_preemptedtimecode": "submit", "entry_unpreemptedcode": "submit"}]},
               {"id": 2, "entryentity": [{"entry_businessbill": {"_entity": "bos_entityobject", "id": "cas_recbill", "name": "收款单"},
                  "entry_releasecode": "audit"}]}]},
             "run": {"operation": {"entity": "fpm_executetime", "key": "save", "ids": [1, 2]}}}
            """).getJSONObject("result");
        // There are two errors, one per config, so validation does not stop at the first failure.
        assertEquals(2, result.getJSONArray("errors").size());
        assertTrue(result.getJSONArray("successPkIds").isEmpty());
    }
}
