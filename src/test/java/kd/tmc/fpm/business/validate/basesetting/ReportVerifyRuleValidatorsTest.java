/*
 * Runs the check-rule save and the rule-dimension confirm operations through JobRun on JSON data.
 * Dimensions are matched by their number fields, such as Org, Subjects and Currency. Member
 * choices sit in mulmembers lists of fbasedataid references. Each test checks the one refused
 * row's message and the single passed id.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Saving a report check rule (fpm_reportcheckrule/save) and confirming its dimensions
 * (fpm_reportverifyruledimension/confirm).
 */
class ReportVerifyRuleValidatorsTest {

    @Test
    void saveRefusesARuleWithoutSubjectRange() {
        // Rule 1 has a Subjects entry with member 21 chosen. Rule 2 has only an Org entry, so it
        // has no subject range at all and is the one refused.
        JSONObject result = JobRun.run("""
            {"data": {"fpm_reportcheckrule": [
               {"id": 1, "entryentity": [
                 {"dimension": {"_entity": "fpm_dimension", "id": 11, "number": "Org"}},
                 {"dimension": {"_entity": "fpm_dimension", "id": 12, "number": "Subjects"},
                  "mulmembers": [{"fbasedataid": {"_entity": "fpm_member", "id": 21}}]}]},
               {"id": 2, "entryentity": [{"dimension": {"_entity": "fpm_dimension", "id": 11, "number": "Org"}}]}]},
             "run": {"operation": {"entity": "fpm_reportcheckrule", "key": "save", "ids": [1, 2]}}}
            """).getJSONObject("result");
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(1, errors.size());
        assertEquals("保存失败，校验项配置中应含所需校验的计划科目，或者在适用维度成员范围中配置计划科目的范围。请确认后再操作",
                errors.getJSONObject(0).getString("message"));
        assertEquals(List.of(1), result.getJSONArray("successPkIds"));
    }

    @Test
    void confirmRefusesSeveralCurrencyMembers() {
        // Both rows use the Currency dimension 13. Row 1 picks one member (31) and passes, while
        // row 2 picks two (31 and 32) and is refused.
        JSONObject result = JobRun.run("""
            {"data": {"fpm_reportverifyruledimension": [
               {"id": 1, "entryentity": [{"dimension": {"_entity": "fpm_dimension", "id": 13, "number": "Currency"},
                 "mulmembers": [{"fbasedataid": {"_entity": "fpm_member", "id": 31}}]}]},
               {"id": 2, "entryentity": [{"dimension": {"_entity": "fpm_dimension", "id": 13, "number": "Currency"},
                 "mulmembers": [{"fbasedataid": {"_entity": "fpm_member", "id": 31}}, {"fbasedataid": {"_entity": "fpm_member", "id": 32}}]}]}]},
             "run": {"operation": {"entity": "fpm_reportverifyruledimension", "key": "confirm", "ids": [1, 2]}}}
            """).getJSONObject("result");
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(1, errors.size());
        assertEquals("操作失败。币种维度下维度成员不允许多选。", errors.getJSONObject(0).getString("message"));
        assertEquals(List.of(1), result.getJSONArray("successPkIds"));
    }
}
