/*
 * Calls upgrade on the data upgrade RPC services by name and reads statusCode from the JSON
 * result, along with the rows that changed. The same metric upgrade input goes through three
 * services, and each must give the same change. A class that is no upgrade service stops the batch
 * with ERROR and a fixed message. The execute time service takes no arguments and writes operation
 * business rule sets.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * The data upgrade RPC services run the upgrade services named to them and report the outcome.
 */
class FpmUpdateRPCServicesTest {

    /**
     * This class name is passed to each parameterized service as the upgrade service to run.
     */
    private static final String METRIC_UPGRADE = "kd.tmc.fpm.business.mvc.service.impl.BodySystemMetricUpgradeServiceImpl";

    /**
     * A template metric row with only its type gets the body system's preset member of that type.
     */
    @ParameterizedTest
    @ValueSource(strings = {"FpmTemplateUpdateRPCService", "FpmInternalOffsetDataUpdateRPCSerice",
            "FpmPlanExecuteRecordDataUpgradeRPCService"})
    void upgradeRunsNamedService(String service) {
        // Member 11 is the preset Metric member of type PLANAMT in body system 5, which is the
        // template's model. Row 31, typed PLANAMT, should take it as newmetrictype. Row 32, typed
        // LOCKAMT, has no matching member here.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "data": {
                  "fpm_member": [{"id": 11, "metricpresettype": "PLANAMT", "bodysystem": {"_entity": "fpm_bodysys", "id": 5},
                                  "preset": true, "dimtype": "Metric"}],
                  "fpm_template": [{"id": 21, "model": {"_entity": "fpm_bodysys", "id": 5},
                                    "metricentry": [{"id": 31, "metrictype": "PLANAMT"}, {"id": 32, "metrictype": "LOCKAMT"}]}]},
                 "run": {"rpc": {"service": "%s", "method": "upgrade", "args": [["%s"]]}}}
                """.formatted(service, METRIC_UPGRADE));

        assertEquals("SUCCESS", JSON.parseObject(out.getString("result")).getString("statusCode"));
        JSONObject template = out.getJSONObject("changed").getJSONArray("fpm_template").getJSONObject(0);
        assertEquals(11L, template.getJSONArray("metricentry").getJSONObject(0).getLongValue("newmetrictype"));
        // With no preset LOCKAMT member, the row is left without a new type.
        assertEquals(null, template.getJSONArray("metricentry").getJSONObject(1).get("newmetrictype"));
    }

    /**
     * A class that is no upgrade service stops the batch with an error.
     */
    @Test
    void unknownClassIsAnError() {
        // No context or data is needed, because the batch stops at the class name.
        JSONObject out = JobRun.run("""
                {"run": {"rpc": {"service": "FpmPlanExecuteRecordDataUpgradeRPCService", "method": "upgrade",
                                 "args": [["java.lang.String"]]}}}
                """);

        JSONObject result = JSON.parseObject(out.getString("result"));
        assertEquals("ERROR", result.getString("statusCode"));
        // The message is compared exactly as the service builds it.
        assertEquals("upgradeServiceByTypeClass Object is NULL", result.getString("message"));
    }

    /**
     * The control execute time upgrade writes an operation business rule set for each configured
     * bill and timing of an enabled body system.
     */
    @Test
    void executeTimeUpgradeWritesRuleSets() {
        // The deduction code "submit,audit" lists two timings separated by a comma, and body
        // system 5 is enabled.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "data": {
                  "fpm_bodysysmanage": [{"id": 5, "enable": "1"}],
                  "fpm_executetime": [{"id": 7, "bodysys": {"_entity": "fpm_bodysysmanage", "id": 5},
                     "entryentity_actual": [{"id": 71, "entry_aclbusinessbill": {"_entity": "bos_entityobject", "id": "cas_paybill",
                                             "number": "cas_paybill", "name": "pay"}, "entry_acldeductioncode": "submit,audit"}]}]},
                 "run": {"rpc": {"service": "FpmExecuteTimeDataUpdateRPCService", "method": "upgrade", "args": []}}}
                """);

        assertEquals("SUCCESS", JSON.parseObject(out.getString("result")).getString("statusCode"));
        JSONObject ruleSet = out.getJSONObject("changed").getJSONArray("bos_opbizruleset").getJSONObject(0);
        assertEquals("cas_paybill", ruleSet.getString("objecttype"));
        // The rule set is filled in with the rule NumberOfExecWrite.
        assertEquals("NumberOfExecWrite", ruleSet.getString("opbizrule"));
        // The second entry row holds "audit", the second listed code, so the codes are split and
        // written in their listed order.
        assertEquals("audit", ruleSet.getJSONArray("entryentity").getJSONObject(1).getString("operationkey"));
    }
}
