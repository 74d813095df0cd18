/*
 * Runs two upgrade services of this package through JobRun's upgrade mode and checks what each
 * leaves behind. The first is seeded with three body systems, their org members and reports that
 * point at those members. It then checks which orgcontrol value each empty system gets. The second
 * runs with no data, and only its result list is read.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * The upgrade services of this package, each run as the host runs an upgrade.
 */
class OrgControlAndPermUpgradeServicesTest {

    @Test
    void orgControlFollowsTheLevelsOfTheOrgsThatReport() {
        // System 1 has reports from a leaf org (11) and a non-leaf org (12), and system 2 has one
        // from a non-leaf org only (21). System 3 has no members or reports of its own.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "data": {
                  "fpm_bodysysmanage": [{"id": 1, "orgcontrol": ""}, {"id": 2, "orgcontrol": ""}, {"id": 3, "orgcontrol": "mid_stage"}],
                  "fpm_member": [
                   {"id": 11, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 1}, "dimtype": "Org", "isleaf": true},
                   {"id": 12, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 1}, "dimtype": "Org", "isleaf": false},
                   {"id": 21, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 2}, "dimtype": "Org", "isleaf": false}],
                  "fpm_report": [
                   {"id": 101, "reportorg": {"_entity": "fpm_member", "id": 11}, "reportplantype": "reportplan"},
                   {"id": 102, "reportorg": {"_entity": "fpm_member", "id": 12}, "reportplantype": "reportplan"},
                   {"id": 103, "reportorg": {"_entity": "fpm_member", "id": 21}, "reportplantype": "reportplan"}]},
                 "run": {"upgrade": {"class": "%s"}}}
                """.formatted(BodySystemOrgControlFieldUpgradeServiceImpl.class.getName()));
        // system 3 already has its control and is left as it is
        JSONArray changed = out.getJSONObject("changed").getJSONArray("fpm_bodysysmanage");
        // Only systems 1 and 2 are written, in id order.
        assertEquals(2, changed.size());
        // System 1, with reporting orgs of both kinds, is expected to get all_stage.
        assertEquals("all_stage", changed.getJSONObject(0).getString("orgcontrol"));
        // System 2, whose only reporting org is a non-leaf, is expected to get mid_stage.
        assertEquals("mid_stage", changed.getJSONObject(1).getString("orgcontrol"));
    }

    @Test
    void permissionItemsAreAppendedAfterTheUpgradeSql() {
        JSONObject out = JobRun.run("""
                {"context": {"userId": 1, "orgId": 1}, "run": {"upgrade": {"class": "%s"}}}
                """.formatted(FpmReportAppendPermUpgradeService.class.getName()));
        // Here the result is an array of steps, and index 1 is the step run after the upgrade SQL.
        JSONObject after = out.getJSONArray("result").getJSONObject(1);
        assertTrue(after.getBooleanValue("success"));
        // The log text is compared exactly.
        assertEquals("process fpm report append perm end", after.getString("log"));
    }
}
