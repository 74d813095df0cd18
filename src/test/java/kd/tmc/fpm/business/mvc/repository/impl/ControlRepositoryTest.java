package kd.tmc.fpm.business.mvc.repository.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Writing the control execute time rules saves them as business rule sets.
 */
class ControlRepositoryTest {

    @Test
    void rewritingAStoredRuleSetReplacesItsOperations() {
        JSONObject out = JobRun.run("""
                {"context": {"userId": 7, "orgId": 1},
                 "data": {
                  "bos_opbizruleset": [{"id": 901, "objecttype": {"_entity": "bos_entityobject", "id": "cas_payapply"},
                     "opbizrule": "PreOccupyNumberWrite", "enabled": "1", "entryentity": [{"operationkey": "save"}]}]},
                 "run": {"call": {"class": "kd.tmc.fpm.business.mvc.repository.impl.ControlRepository",
                   "method": "writeControlExecTimeService",
                   "args": [[{"id": 901, "bindBizBill": "cas_payapply", "opBizRule": "PreOccupyNumberWrite", "enable": true,
                     "bizRuleBindOperations": [{"opKey": "submit"}]}]]}}}
                """);
        JSONObject set = out.getJSONObject("changed").getJSONArray("bos_opbizruleset").getJSONObject(0);
        assertEquals(List.of("submit"), set.getJSONArray("entryentity").stream()
                .map(e -> ((JSONObject) e).getString("operationkey")).toList());
    }
}
