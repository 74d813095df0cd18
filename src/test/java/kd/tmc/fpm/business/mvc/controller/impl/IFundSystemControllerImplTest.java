/*
 * Tests two fund system controller calls run as JSON jobs. The first test seeds its own dimension
 * rows through JobRun.run. The second uses the prepared ReportJobData data set and adds no rows.
 * Both read only the "result" object of the job output.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;
import kd.tmc.fpm.business.opservice.report.ReportJobData;

/**
 * The fund system controller finds the main organisation dimension of a body system, and loads the
 * system with its main and detail dimensions apart and its report types.
 */
class IFundSystemControllerImplTest {

    @Test
    void loadsOrgDimensionOfSystem() {
        // Dimensions 41 and 42 belong to system 5 and dimension 43 to system 6. The call with
        // argument 5 must therefore pick system 5's Org-typed dimension, id 41, and skip both its
        // subject dimension and the other system's org dimension.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "data": {"fpm_dimension": [
                   {"id": 41, "number": "ORG", "name": "org", "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 5}, "basedata": "Org", "dimtype": "Org"},
                   {"id": 42, "number": "SUB", "name": "subject", "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 5}, "basedata": "Subjects", "dimtype": "Subjects"},
                   {"id": 43, "number": "ORG2", "name": "other", "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 6}, "basedata": "Org", "dimtype": "Org"}]},
                 "run": {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.IFundSystemControllerImpl",
                                  "method": "loadOrgDimensionBySystemId", "args": [5]}}}
                """);

        JSONObject dimension = out.getJSONObject("result");
        assertEquals(41L, dimension.getLongValue("id"));
        assertEquals("ORG", dimension.getString("dimType"));
        assertEquals(5L, dimension.getLongValue("systemId"));
    }

    @Test
    void loadSystemKeepsDetailDimensionsApart() {
        JSONObject system = ReportJobData.run("""
                {"call": {"class": "kd.tmc.fpm.business.mvc.controller.impl.IFundSystemControllerImpl",
                          "method": "loadSystem", "args": [101]}}""", null).getJSONObject("result");

        assertEquals(5, system.getJSONArray("mainDimList").size());
        // The remark dimension lands in detailDimList rather than among the five main dimensions
        // counted above.
        assertEquals("REMARK", system.getJSONArray("detailDimList").getJSONObject(0).getString("detailDimType"));
        assertEquals(121L, system.getJSONArray("reportTypeList").getJSONObject(0).getLongValue("reportPeriodId"));
    }
}
