/*
 * Builds a save request for one metric member with a plan amount, passes it Base64-encoded as the
 * only argument of the SDK's saveReportData through ReportJobData, and decodes the Base64 text the
 * run returns back into an FpmOperateResult that must report failure.
 */
package kd.tmc.fpm.business.dataproc.save;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.login.actions.SerializationUtils;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.opservice.report.ReportJobData;

/**
 * The SDK's save of report data by metric: a request on sum-plan record 701 with an analysis
 * metric, which is not a base metric, writes nothing and says so.
 */
class ReportDataSDKServiceTest {

    @Test
    void sumPlanRecordWriteThatWritesNothingFails() {
        // The number matches member 148 in the run's data below, whose metrictype is analyse
        // rather than a base metric type, so the request names a metric the save cannot write.
        ReportDataSaveObject.MetricMember metric = new ReportDataSaveObject.MetricMember();
        metric.setNumber("AVAILABLEAMT");
        metric.setName("Available amount");
        metric.setPlanAmt(new BigDecimal("50"));
        ReportDataSaveObject saveObject = new ReportDataSaveObject();
        saveObject.setReportId(701L);
        saveObject.setSystemId(101L);
        saveObject.setMetricMembers(List.of(metric));

        // The request and the result both cross the JSON call as Base64 strings, so
        // SerializationUtils encodes on the way in and decodes the result field on the way out.
        String out = ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.dataproc.save.ReportDataSDKService",
                          "method": "saveReportData", "args": ["%s"]}}
                """.formatted(SerializationUtils.serializeToBase64(saveObject)), """
                {"fpm_member": [{"id": 148, "number": "AVAILABLEAMT", "name": "Available amount", "level": 1, "isleaf": true,
                  "enable": "1", "dimtype": "Metric", "metrictype": "analyse", "metricpresettype": "AVAILABLEAMT",
                  "dimension": {"_entity": "fpm_dimension", "id": 135}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}]}
                """).getString("result");

        // Only the success flag is checked; the wildcard cast accepts whatever payload the result
        // carries.
        assertFalse(((FpmOperateResult<?>) SerializationUtils.deSerializeFromBase64(out)).isSuccess());
    }
}
