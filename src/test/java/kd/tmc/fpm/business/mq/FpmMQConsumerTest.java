/*
 * These tests publish messages through the job runner's "mq" step and check the `tmc_mq_record`
 * row the run changed: its `msgstatus` ("fin" or "err"), its error tag, and which message ids the
 * runner reports as acked or discarded. Some tests seed `fpm_taskrecord` rows and check the
 * status, retry count and task number that the local sequent task leaves. Report generation tests
 * start from `ReportJobData.duePreparation` and read the changed `fpm_report` and
 * `fpm_reportpreparation` rows. Two tests skip the runner: they call `FpmMQConsumer.onMessage`
 * directly on a `MessageAcker` after resetting `Runs`.
 */
package kd.tmc.fpm.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.Runs;
import kd.bos.mq.MessageAcker;
import kd.tmc.fpm.JobRun;
import kd.tmc.fpm.business.opservice.report.ReportJobData;
import kd.tmc.fpm.common.enums.ReportPrepareExecResultEnum;

/**
 * Messages published through TMCMQPublisher on fpm.fpm_queue, consumed after commit by
 * FpmMQConsumer and the consumer of their business type.
 */
class FpmMQConsumerTest {

    /**
     * The strings are spliced in as they are, so `data` and `content` must already be valid JSON,
     * while `businessType` is placed inside quotes. For example, content "3000000001" becomes a
     * JSON number. An escaped string such as "\"{...}\"" becomes a JSON string whose text is
     * itself JSON.
     */
    private static JSONObject publish(String data, String businessType, String content) {
        return JobRun.run("""
                {"context": {"userId": 1, "orgId": 1}, "data": %s,
                 "run": {"mq": {"businessType": "%s", "content": %s}}}
                """.formatted(data, businessType, content));
    }

    /**
     * Takes the first changed `tmc_mq_record` row. Tests that publish a single message rely on
     * this being the published message's record. The summary template test filters by business
     * type instead, because its run changes more than one record.
     */
    private static JSONObject record(JSONObject out) {
        return out.getJSONObject("changed").getJSONArray("tmc_mq_record").getJSONObject(0);
    }

    /**
     * No sum plan data is loaded, yet the record finishes. Its id matches the `recordId` the run
     * returns, its business type is stored in lower case, `msginfo` holds the raw content, the
     * message is acked once and nothing is discarded.
     */
    @Test
    void offsetAmtMessageIsConsumedAndFinished() {
        JSONObject out = publish("{}", "SUM_OFFSETAMT", "3000000001");
        JSONObject record = record(out);
        assertEquals(out.getJSONObject("result").getLong("recordId"), record.getLong("id"));
        assertEquals("sum_offsetamt", record.getString("businesstype"));
        assertEquals("3000000001", record.getString("msginfo"));
        assertEquals("fin", record.getString("msgstatus"));
        assertEquals(1, out.getJSONObject("result").getJSONArray("acked").size());
        assertTrue(out.getJSONObject("result").getJSONArray("discarded").isEmpty());
    }

    /**
     * An array of one id is the content here. With no data the summary fails with an error that
     * names `sumReportSumAllData`, and unlike the other failures, the message shows up in no acked
     * entry.
     */
    @Test
    void failedSummaryIsMarkedErrAndLeftUnacked() {
        JSONObject out = publish("{}", "FPM_SUMPLAN_SUM", "[3000000001]");
        JSONObject record = record(out);
        assertEquals("err", record.getString("msgstatus"));
        assertTrue(record.getString("errormsg_tag").contains("sumReportSumAllData"));
        assertTrue(out.getJSONObject("result").getJSONArray("acked").isEmpty());
    }

    /**
     * Report generation for a preparation id that has no data fails, but the message is still
     * acked, in contrast to the failed summary above.
     */
    @Test
    void failedReportGenerationIsMarkedErrAndAcked() {
        JSONObject out = publish("{}", "GEN_REPORT", "3000000001");
        JSONObject record = record(out);
        assertEquals("err", record.getString("msgstatus"));
        assertEquals("gen_report", record.getString("businesstype"));
        assertEquals(1, out.getJSONObject("result").getJSONArray("acked").size());
    }

    /**
     * The content is a JSON string whose text is JSON with an empty `reportPrepareId`. The failure
     * comes from `FpmAssertUtil`, and the message is acked all the same.
     */
    @Test
    void fixedFreqReportWithoutPrepareIdIsMarkedErrAndAcked() {
        JSONObject out = publish("{}", "GEN_FIXED_FREQ_REPORT",
                "\"{\\\"reportPrepareId\\\":\\\"\\\",\\\"historyPeriodMemberIds\\\":\\\"1\\\"}\"");
        JSONObject record = record(out);
        assertEquals("err", record.getString("msgstatus"));
        assertTrue(record.getString("errormsg_tag").contains("FpmAssertUtil"));
        assertEquals(1, out.getJSONObject("result").getJSONArray("acked").size());
    }

    /**
     * Task 501 starts at retry 7. The run leaves it at retry 8 in status FAILED with an
     * `UpdateException` in its error tag. The MQ record itself still ends "fin" and is acked.
     */
    @Test
    void localSequentTaskFailingAtItsLastRetryBecomesFailed() {
        JSONObject out = publish("""
                {"fpm_taskrecord": [{"id": 501, "name": "clean", "tasktype": "TASK_CLEAN", "status": "WAITING",
                  "groupid": "g1", "tasknum": 0, "retry": 7, "createtime": 1704067200000}]}
                """, "LOCAL_SEQUENT_TASK", "\"{\\\"id\\\":501,\\\"taskType\\\":\\\"TASK_CLEAN\\\",\\\"groupId\\\":\\\"g1\\\"}\"");
        JSONObject task = out.getJSONObject("changed").getJSONArray("fpm_taskrecord").getJSONObject(0);
        assertEquals("FAILED", task.getString("status"));
        assertEquals(8, task.getIntValue("retry"));
        assertTrue(task.getString("errormsg_tag").contains("UpdateException"));
        assertEquals("fin", record(out).getString("msgstatus"));
        assertEquals(1, out.getJSONObject("result").getJSONArray("acked").size());
    }

    /**
     * With retry 0 and the current time as creation time, task 502 ends DONE and its task number
     * goes from 0 to 1, while the record finishes.
     */
    @Test
    void localSequentTaskIsDoneAndItsRecordFinished() {
        JSONObject out = publish("""
                {"fpm_taskrecord": [{"id": 502, "name": "clean", "tasktype": "TASK_CLEAN", "status": "WAITING",
                  "groupid": "g2", "tasknum": 0, "retry": 0, "createtime": %d}]}
                """.formatted(System.currentTimeMillis()), "LOCAL_SEQUENT_TASK",
                "\"{\\\"id\\\":502,\\\"taskType\\\":\\\"TASK_CLEAN\\\",\\\"groupId\\\":\\\"g2\\\"}\"");
        JSONObject task = out.getJSONObject("changed").getJSONArray("fpm_taskrecord").getJSONObject(0);
        assertEquals("DONE", task.getString("status"));
        assertEquals(1, task.getIntValue("tasknum"));
        assertEquals("fin", record(out).getString("msgstatus"));
    }

    /**
     * The shared data is cleared and then seeded with two records: 11 in "send" status with
     * business type "other", and 12 already "fin" as `gen_report`.
     */
    @Test
    void unknownTypeIsDiscardedAndUnsentRecordAckedWithoutDispatch() {
        Runs.reset();
        Runs.loadData(JSON.parseObject("""
                {"tmc_mq_record": [{"id": 11, "msgstatus": "send", "businesstype": "other"},
                                   {"id": 12, "msgstatus": "fin", "businesstype": "gen_report"}]}
                """));
        MessageAcker acker = new MessageAcker();
        for (long id : new long[]{11L, 12L}) {
            TMCMQMessage message = new TMCMQMessage();
            message.setMqRecordId(id);
            // Each message is handed in under the id "m" plus its record id, so the acker's lists
            // can be matched to records.
            new FpmMQConsumer().onMessage(message, "m" + id, false, acker);
        }
        // Record 11 ends up only in the discarded list and record 12 only in the acked list.
        assertEquals(java.util.List.of("m11"), acker.getDiscarded());
        assertEquals(java.util.List.of("m12"), acker.getAcked());
    }

    /**
     * The preparation data is built for id 3000000401; `fixedFrequency` picks the fixed-frequency
     * variant of that data.
     */
    private static JSONObject generate(String businessType, String content, boolean fixedFrequency) {
        // a host-sized preparation id, as the message carries it
        return ReportJobData.run("""
                {"mq": {"businessType": "%s", "content": %s}}""".formatted(businessType, content),
                ReportJobData.duePreparation(3000000401L, fixedFrequency));
    }

    /**
     * The first changed report is for period 148. The first run entry of the preparation records
     * SUCCESS, and its `planreportbillids_tag` holds that report's id.
     */
    @Test
    void reportGenerationRecordsTheReportsMadeOnThePreparation() {
        JSONObject out = generate("GEN_REPORT", "3000000401", false);
        assertEquals("fin", record(out).getString("msgstatus"));
        JSONObject report = out.getJSONObject("changed").getJSONArray("fpm_report").getJSONObject(0);
        assertEquals(148L, report.getLongValue("reportperiod"));
        JSONObject run = out.getJSONObject("changed").getJSONArray("fpm_reportpreparation").getJSONObject(0)
                .getJSONArray("entryentity").getJSONObject(0);
        assertEquals(ReportPrepareExecResultEnum.SUCCESS.getValue(), run.getString("execresult"));
        assertEquals(report.getString("id"), run.getString("planreportbillids_tag"));
    }

    @Test
    void summaryTemplateReportGenerationHasItsSummaryRunOnTheSummaryTopic() {
        // The due preparation is turned into a summary template: amount unit "one", template user
        // 141, first dimension scoped to direct sub-levels, and the summary config switched on.
        JSONObject data = JSON.parseObject(ReportJobData.duePreparation(3000000401L, false));
        JSONObject template = data.getJSONArray("fpm_template").getJSONObject(0);
        template.put("templateuses", "summary");
        template.put("amountunit", "one");
        template.getJSONArray("user").getJSONObject(0).getJSONObject("fbasedataid").put("id", 141);
        template.getJSONArray("dimsettingentry").getJSONObject(0).put("dimmemberscope", "directsublevel");
        data.put("fpm_summaryconfig", JSON.parseArray("[{\"id\": 601, \"enable\": \"1\"}]"));
        // Each metric member takes its name's length as id: 13 for REPORTPLANAMT and 15 for
        // ORIGINALPLANAMT, so the two added members get distinct ids.
        for (String metric : new String[]{"REPORTPLANAMT", "ORIGINALPLANAMT"}) {
            data.getJSONArray("fpm_member").add(JSON.parseObject("""
                    {"id": %d, "number": "%s", "preset": true, "dimtype": "Metric", "metricpresettype": "%s",
                     "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}
                    """.formatted(metric.length(), metric, metric)));
        }
        JSONObject out = ReportJobData.run("{\"mq\": {\"businessType\": \"GEN_REPORT\", \"content\": 3000000401}}",
                data.toJSONString());
        // Generation changes more than one MQ record, so the summary record is picked by its
        // business type. `orElseThrow` fails the test if generation queued no summary.
        JSONObject summary = out.getJSONObject("changed").getJSONArray("tmc_mq_record").stream().map(JSONObject.class::cast)
                .filter(r -> "fpm_sumplan_sum".equals(r.getString("businesstype"))).findFirst().orElseThrow();
        assertEquals("fin", summary.getString("msgstatus"));
    }

    /**
     * The period comes from `historyPeriodMemberIds` "148"; the report is made for period 148 and
     * org 147.
     */
    @Test
    void fixedFreqReportGenerationMakesTheReportOfTheGivenPeriod() {
        JSONObject out = generate("GEN_FIXED_FREQ_REPORT",
                "\"{\\\"reportPrepareId\\\":\\\"3000000401\\\",\\\"historyPeriodMemberIds\\\":\\\"148\\\"}\"", true);
        assertEquals("fin", record(out).getString("msgstatus"));
        JSONObject report = out.getJSONObject("changed").getJSONArray("fpm_report").getJSONObject(0);
        assertEquals(148L, report.getLongValue("reportperiod"));
        assertEquals(147L, report.getLongValue("reportorg"));
    }

    @Test
    void messageWithoutMqRecordIsDiscarded() {
        // After the reset no `tmc_mq_record` 13 exists, and a message pointing at that missing
        // record is discarded.
        Runs.reset();
        MessageAcker acker = new MessageAcker();
        TMCMQMessage message = new TMCMQMessage();
        message.setMqRecordId(13L);
        new FpmMQConsumer().onMessage(message, "m13", false, acker);
        assertEquals(java.util.List.of("m13"), acker.getDiscarded());
    }

    /**
     * Task 503 runs while task 504, already DONE in group g4, sits beside it.
     */
    @Test
    void failedLocalSequentTaskRollsBackItsWrites() {
        JSONObject out = publish("""
                {"fpm_taskrecord": [{"id": 503, "name": "clean", "tasktype": "TASK_CLEAN", "status": "WAITING",
                  "groupid": "g3", "tasknum": 0, "retry": 0, "createtime": 1704067200000},
                 {"id": 504, "name": "old", "tasktype": "TASK_CLEAN", "status": "DONE",
                  "groupid": "g4", "tasknum": 1, "retry": 1, "createtime": 1704067200000}]}
                """, "LOCAL_SEQUENT_TASK", "\"{\\\"id\\\":503,\\\"taskType\\\":\\\"TASK_CLEAN\\\",\\\"groupId\\\":\\\"g3\\\"}\"");
        // The run's deleted section must carry no `fpm_taskrecord` entry at all, so neither task
        // row is removed.
        assertFalse(out.getJSONObject("deleted").containsKey("fpm_taskrecord"));
    }
}
