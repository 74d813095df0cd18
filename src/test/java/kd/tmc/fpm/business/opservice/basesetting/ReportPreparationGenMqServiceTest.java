/*
 * Runs genreportbymq on a report preparation that is not fixed-frequency and checks three effects
 * within one JobRun: the immediate reply, the MQ record and the run entry that the consumer
 * writes. Because the consumer runs inside the same job, its writes appear in the same changed set
 * as the queuing.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Generating by MQ queues the report preparation; its consumer then records the run.
 */
class ReportPreparationGenMqServiceTest {

    @Test
    void queuesGenerationAndConsumerRecordsRun() {
        // The one org member points at bos_org 1 through sourceid. The report type references
        // fpm_reporttype 501, which has no seeded row.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 7, "orgId": 1},
                 "data": {
                  "fpm_bodysysmanage": [{"id": 101, "number": "SYS01", "name": "Sys", "enable": "0",
                     "org": {"_entity": "bos_org", "id": 1}, "currency": {"_entity": "bd_currency", "id": 1, "name": "CNY"},
                     "ratetype": {"_entity": "bd_exratetable", "id": 1}}],
                  "fpm_dimension": [{"id": 201, "number": "Org", "name": "Org", "basedata": "Org",
                     "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}],
                  "fpm_member": [{"id": 301, "number": "O1", "name": "Org1", "level": 1, "isleaf": true, "enable": "1",
                     "sourceid": 1, "dimension": {"_entity": "fpm_dimension", "id": 201}}],
                  "fpm_reportpreparation": [{"id": 401, "number": "RP001", "fixedfrequency": false,
                     "bodysysmanage": {"_entity": "fpm_bodysysmanage", "id": 101},
                     "declarestartdate": "PERIOD_START_BEFORE", "declaredays": 5, "stopreportdate": "PERIOD_END_BEFORE",
                     "defaultstopreptime": 61200, "orgreporttype": {"_entity": "fpm_reporttype", "id": 501}}]},
                 "run": {"operation": {"entity": "fpm_reportpreparation", "key": "genreportbymq", "ids": [401]}}}
                """);

        JSONObject result = out.getJSONObject("result");
        // Success here means only that the generation was queued, not that it produced anything.
        assertTrue(result.getBooleanValue("success"));
        // The returned notice is compared exactly.
        assertEquals("已开始执行生成资金计划单据，请稍后查看。", result.getString("message"));
        JSONObject changed = out.getJSONObject("changed");
        // The MQ record ends with msgstatus fin, showing the message was consumed within the run.
        assertEquals("fin", changed.getJSONArray("tmc_mq_record").getJSONObject(0).getString("msgstatus"));
        // The consumer adds a run row to entryentity with execresult failure, so the queuing
        // succeeds while the generation itself fails.
        assertEquals("failure", changed.getJSONArray("fpm_reportpreparation").getJSONObject(0)
                .getJSONArray("entryentity").getJSONObject(0).getString("execresult"));
    }
}
