package kd.tmc.fpm.business.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;
import kd.tmc.fpm.business.opservice.report.ReportJobData;

/**
 * The sum plan messages consumed on the report data set: the summary of the sub reports into the
 * sum report, and the inner-cancel offset amounts of a sum plan.
 */
class SumPlanMQConsumersTest {

    /**
     * The summary config switched on, the plan reference metric that a summary adds, the periods of
     * the reports, and the sum plan 701 again under a host-sized (long) id, as the message carries it.
     */
    private static final String SUM_PLAN = """
            {"fpm_summaryconfig": [{"id": 601, "enable": "1"}],
             "fpm_member": [{"id": 148, "number": "PLANREFERENCEAMT", "name": "Plan reference", "level": 1, "isleaf": true,
               "enable": "1", "dimtype": "Metric", "metricpresettype": "PLANREFERENCEAMT", "preset": true,
               "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}],
             "t_fpm_report_period": [{"fid": 202, "fbasedataid": 142}, {"fid": 203, "fbasedataid": 142}],
             "fpm_reportplansum": [{"id": 3000000701, "billno": "SP-0001", "name": "Sum 2024-01", "billstatus": "A",
               "planstatus": "A", "summarytype": "reportplan", "amountunit": "one", "originalreportids": "203",
               "creator": {"_entity": "bos_user", "id": 7}, "bodysys": {"_entity": "fpm_bodysysmanage", "id": 101},
               "reporttype": {"_entity": "fpm_orgreporttype", "id": 121},
               "reportorg": {"_entity": "fpm_member", "id": 141}, "reportperiod": {"_entity": "fpm_member", "id": 142}}]%s}""";

    /** An inner-cancel record of the sum plan: 40 of subject S01, any settlement type and company. */
    private static final String INNER_CANCEL = """
            "fpm_innercancelrecord": [{"id": 801, "sumplanrecordid": 3000000701, "billstatus": "A",
               "reportorg": {"_entity": "fpm_member", "id": 141}, "cancelperiod": {"_entity": "fpm_member", "id": 142},
               "currencymember": {"_entity": "fpm_member", "id": 144},
               "entryentity": [{"id": 811, "e_subject": 143, "e_cancelamt": 40, "e_reportnumber": "FP-0002"}]}]""";

    /**
     * more is pasted at SUM_PLAN's %s after the last array, so it must start with a comma. Every
     * message must finish and be acked once.
     */
    private static JSONObject publish(String businessType, String content, String more) {
        JSONObject out = ReportJobData.run("""
                {"mq": {"businessType": "%s", "content": %s}}""".formatted(businessType, content), SUM_PLAN.formatted(more));
        JSONObject record = out.getJSONObject("changed").getJSONArray("tmc_mq_record").getJSONObject(0);
        // The record's error message is shown if the message did not finish.
        assertEquals("fin", record.getString("msgstatus"), record.getString("errormsg"));
        assertEquals(1, out.getJSONObject("result").getJSONArray("acked").size());
        return out;
    }

    @Test
    void summaryMessageSumsTheBranchReportIntoTheSumReport() {
        // the sum report 203 has not summed the branch report 202 yet
        publish("FPM_SUMPLAN_SUM", "[3000000701]", ", \"fpm_report\": [{\"id\": 203, \"sumentry\": []}]");
        // the branch plan's 100 is added onto the sum row's 30, and the branch is recorded as summed
        assertEquals(0, new BigDecimal(130).compareTo((BigDecimal) ReportJobData.sql("select fplanamt from t_fpm_reportdatamain where fentryid = 253")));
        // The sum report 203 records the branch report 202 as summed.
        assertEquals("sum", ReportJobData.sql("select fsumstatus from t_fpm_report_sumrecord where fid = 203 and fsumorgreportid = 202"));
    }

    @Test
    void offsetAmtMessageOffsetsTheInnerCancelledAmountOnTheSumReport() {
        JSONObject out = publish("SUM_OFFSETAMT", "3000000701", ", " + INNER_CANCEL);
        // the 40 cancelled inside the group is the offset of the sum row of that org, period,
        // currency and subject; its plan amount stays
        JSONObject row = out.getJSONObject("changed").getJSONArray("fpm_report").getJSONObject(0)
                .getJSONArray("maindimentry").getJSONObject(0);
        assertEquals(253, row.getLongValue("id"));
        assertEquals(0, new BigDecimal(40).compareTo(row.getBigDecimal("offsetamt")));
        // The offset is kept beside the plan amount, so the plan amount stays 30.
        assertEquals(0, new BigDecimal(30).compareTo(row.getBigDecimal("planamt")));
    }

    /**
     * The offset that follows a summary on the same host works on the summed sum row: the branch's
     * 100 added onto its 30, and the 40 offset on it.
     */
    @Test
    void offsetAfterASummaryOffsetsTheSummedRow() {
        // The summary runs first with its own checks; the offset then runs on the state it leaves,
        // with only the inner-cancel record added.
        publish("FPM_SUMPLAN_SUM", "[3000000701]", ", \"fpm_report\": [{\"id\": 203, \"sumentry\": []}]");

        // INNER_CANCEL has no braces of its own, hence the surrounding {%s}.
        JSONObject out = JobRun.then("""
                {"data": {%s}, "run": {"mq": {"businessType": "SUM_OFFSETAMT", "content": 3000000701}}}""".formatted(INNER_CANCEL));

        JSONObject row = out.getJSONObject("changed").getJSONArray("fpm_report").getJSONObject(0)
                .getJSONArray("maindimentry").getJSONObject(0);
        // 30 plus the branch's 100 gives 130, which the 40 offset leaves unchanged.
        assertEquals(0, new BigDecimal(130).compareTo(row.getBigDecimal("planamt")));
        assertEquals(0, new BigDecimal(40).compareTo(row.getBigDecimal("offsetamt")));
    }
}
