/*
 * Checks that saving execute-time settings, or calling the repository directly, writes operation
 * business rule sets into bos_opbizruleset. Each test passes JobRun.run a JSON document with a
 * user and org context, seed records keyed by entity name, and a run instruction that is either a
 * save operation or a named method call. It then reads back the result flag and the records that
 * changed. No test shares state with another; each seeds everything it needs.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Saving the control execute times writes one enabled business rule set per bill and rule.
 */
class WriteControlExecTimeServiceTest {

    @Test
    void writesBusinessRuleSets() {
        JSONObject out = JobRun.run("""
                {"context": {"userId": 7, "orgId": 1},
                 "data": {
                  "fpm_bodysysmanage": [{"id": 101, "number": "SYS01", "enable": "1"}],
                  "fpm_executetime": [{"id": 701, "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101},
                     "entryentity_actual": [{"entry_aclbusinessbill": {"_entity": "bos_entityobject", "id": "cas_paybill"},
                        "entry_acldeductioncode": "submit,audit", "entry_unacldeductioncode": "unaudit"}],
                     "entryentity": [{"entry_businessbill": {"_entity": "bos_entityobject", "id": "cas_payapply"},
                        "entry_preemptedtimecode": "submit"}]}]},
                 "run": {"operation": {"entity": "fpm_executetime", "key": "save", "ids": [701]}}}
                """);

        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONArray sets = out.getJSONObject("changed").getJSONArray("bos_opbizruleset");
        // Keys each set by bill and rule, and joins its operation keys in stored order.
        // Collectors.toMap throws on a repeated key, so two sets for the same bill and rule would
        // fail the test.
        Map<String, String> opKeys = sets.stream().map(JSONObject.class::cast).collect(Collectors.toMap(
                s -> s.getString("objecttype") + "/" + s.getString("opbizrule"),
                s -> s.getJSONArray("entryentity").stream().map(e -> ((JSONObject) e).getString("operationkey"))
                        .collect(Collectors.joining(","))));
        // Worked case: the actual entry for cas_paybill splits "submit,audit" into a
        // NumberOfExecWrite set and puts "unaudit" into a NumberOfExecDelete set. The preempted
        // entry for cas_payapply gives a PreOccupyNumberWrite set with "submit". Map equality also
        // proves no other set was written.
        assertEquals(Map.of("cas_paybill/NumberOfExecWrite", "submit,audit", "cas_paybill/NumberOfExecDelete", "unaudit",
                "cas_payapply/PreOccupyNumberWrite", "submit"), opKeys);
    }

    @Test
    void enablesTheStoredDisabledRuleSetItRewrites() {
        // Seeds a stored, disabled cas_payapply PreOccupyNumberWrite set with id 901 and a "save"
        // operation, matching the bill and rule the save will produce.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 7, "orgId": 1},
                 "data": {
                  "fpm_bodysysmanage": [{"id": 101, "number": "SYS01", "enable": "1"}],
                  "bos_opbizruleset": [{"id": 901, "objecttype": {"_entity": "bos_entityobject", "id": "cas_payapply"},
                     "opbizrule": "PreOccupyNumberWrite", "enabled": "0", "entryentity": [{"operationkey": "save"}]}],
                  "fpm_executetime": [{"id": 701, "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101},
                     "entryentity": [{"entry_businessbill": {"_entity": "bos_entityobject", "id": "cas_payapply"},
                        "entry_preemptedtimecode": "submit"}]}]},
                 "run": {"operation": {"entity": "fpm_executetime", "key": "save", "ids": [701]}}}
                """);

        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        // orElseThrow fails the test unless the save changed the stored record 901 itself, rather
        // than writing only a new one.
        JSONObject set = out.getJSONObject("changed").getJSONArray("bos_opbizruleset").stream().map(JSONObject.class::cast)
                .filter(s -> s.getLongValue("id") == 901L).findFirst().orElseThrow();
        // The stored "save" key must be replaced by the configured "submit".
        assertEquals("submit", set.getJSONArray("entryentity").getJSONObject(0).getString("operationkey"));
        // Rewriting must also switch the stored set from "0" to enabled "1".
        assertEquals("1", set.getString("enabled"));
    }

    @Test
    void writesTheRulesOfAnEnabledSystemSavedWithADisabledOne() {
        // System 101 is disabled ("0") and 102 is enabled, and both settings records are saved in
        // one operation.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 7, "orgId": 1},
                 "data": {
                  "fpm_bodysysmanage": [{"id": 101, "number": "SYS01", "enable": "0"}, {"id": 102, "number": "SYS02", "enable": "1"}],
                  "fpm_executetime": [{"id": 701, "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101},
                     "entryentity": [{"entry_businessbill": {"_entity": "bos_entityobject", "id": "cas_payapply"},
                        "entry_preemptedtimecode": "submit"}]},
                    {"id": 702, "bodysys": {"_entity": "fpm_bodysysmanage", "id": 102},
                     "entryentity": [{"entry_businessbill": {"_entity": "bos_entityobject", "id": "cas_paybill"},
                        "entry_preemptedtimecode": "audit"}]}]},
                 "run": {"operation": {"entity": "fpm_executetime", "key": "save", "ids": [701, 702]}}}
                """);

        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONArray sets = out.getJSONObject("changed").getJSONArray("bos_opbizruleset");
        // Only record 702 under the enabled system yields a set; record 701 under system 101
        // writes nothing.
        assertEquals(1, sets.size());
        assertEquals("cas_paybill", sets.getJSONObject(0).getString("objecttype"));
    }

    @Test
    void rewritingAStoredRuleSetReplacesItsOperations() {
        // the repository writes a rule whose id is a stored rule set's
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
        // Takes the first changed set, assuming the single rule passed in produces the only
        // changed record.
        JSONObject set = out.getJSONObject("changed").getJSONArray("bos_opbizruleset").getJSONObject(0);
        // Comparing the whole list, not checking containment, proves the stored "save" entry was
        // removed rather than kept alongside "submit".
        assertEquals(List.of("submit"), set.getJSONArray("entryentity").stream()
                .map(e -> ((JSONObject) e).getString("operationkey")).toList());
    }
}
