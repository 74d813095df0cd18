/*
 * Runs internal offset rule save and enable through JobRun over 13-digit ids, then reads the
 * result errors, successPkIds and changed rows. Save is refused for a rule item that has no
 * outflow subjects configured. Enable is refused for a rule whose applicable report type has a
 * summary plan of the same system that is still pending. Rules that are not refused are saved, or
 * stored as enabled.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Saving (fpm_internalcancelrule/save) and enabling (fpm_internalcancelrule/enable) an internal
 * offset rule.
 */
class InternalCancelRuleValidatorsTest {

    /**
     * A one-subject list in JSON, escaped twice so that it sits as a string value inside the JSON
     * text. The Java literal \\\" becomes \" in the JSON, which parses to a plain quote.
     */
    private static final String SUBJECTS = "{\\\"subjectList\\\":[{\\\"id\\\":%d,\\\"name\\\":\\\"s%d\\\"}]}";

    @Test
    void saveRefusesAnItemWithoutOutflowSubjects() {
        // The item of rule 1 has only an inflow config. Rule 2 has both configs plus their real
        // tags, with subjects 11 and 12.
        JSONObject result = JobRun.run("""
            {"data": {"fpm_internalcancelrule": [
               {"id": 1000000000001, "number": "R1", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 1000000000009},
                "entryentity": [{"entry_rulename": "item1", "entry_inconfig": "s1"}]},
               {"id": 1000000000002, "number": "R2", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 1000000000009},
                "entryentity": [{"entry_rulename": "item2", "entry_inconfig": "s1", "entry_outconfig": "s2",
                  "entry_inconfigreal_tag": "%s", "entry_outconfigreal_tag": "%s"}]}]},
             "run": {"operation": {"entity": "fpm_internalcancelrule", "key": "save", "ids": [1000000000001, 1000000000002]}}}
            """.formatted(SUBJECTS.formatted(11, 11), SUBJECTS.formatted(12, 12))).getJSONObject("result");
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(1, errors.size());
        // The message is matched by its ending, so any text placed before the refusal does not
        // affect the check.
        assertTrue(errors.getJSONObject(0).getString("message").endsWith("保存失败，规则项“item1”未配置流出方计划科目。"));
        // The ids are beyond int range and are parsed as Long, so the expected list holds
        // 1000000000002L.
        assertEquals(List.of(1000000000002L), result.getJSONArray("successPkIds"));
    }

    @Test
    void enableRefusesARuleWithAPendingSummaryPlanOfItsReportType() {
        // Summary plan S1, of system 9 and report type 7, has plan status A and bill status B.
        // Rule 1 applies to type 7 and is refused; rule 2 applies to type 8 and is enabled.
        JSONObject out = JobRun.run("""
            {"data": {"fpm_reportplansum": [
               {"id": 1000000000021, "billno": "S1", "planstatus": "A", "billstatus": "B",
                "bodysys": {"_entity": "fpm_bodysysmanage", "id": 1000000000009},
                "reporttype": {"_entity": "fpm_reporttype", "id": 1000000000007},
                "reportorg": {"_entity": "fpm_member", "id": 1000000000031, "name": "OrgA"},
                "reportperiod": {"_entity": "fpm_member", "id": 1000000000041, "name": "2024-01"}}],
              "fpm_internalcancelrule": [
               {"id": 1000000000001, "number": "R1", "name": "Rule1", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 1000000000009},
                "applyreporttype": [{"fbasedataid": {"_entity": "fpm_reporttype", "id": 1000000000007}}]},
               {"id": 1000000000002, "number": "R2", "name": "Rule2", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 1000000000009},
                "applyreporttype": [{"fbasedataid": {"_entity": "fpm_reporttype", "id": 1000000000008}}]}]},
             "run": {"operation": {"entity": "fpm_internalcancelrule", "key": "enable", "ids": [1000000000001, 1000000000002]}}}
            """);
        JSONObject result = out.getJSONObject("result");
        assertEquals(1, result.getJSONArray("errors").size());
        // The message names the rule by number and name, and the pending plan by its org and
        // period.
        assertTrue(result.getJSONArray("errors").getJSONObject(0).getString("message").contains("【R1 Rule1】适用汇总编报主体【OrgA】【2024-01】"));
        JSONArray changed = out.getJSONObject("changed").getJSONArray("fpm_internalcancelrule");
        assertEquals(1, changed.size());
        // Rule 2 had no enable key before and is now stored with enable "1".
        assertEquals("1", changed.getJSONObject(0).getString("enable"));
        assertEquals(1000000000002L, changed.getJSONObject(0).getLongValue("id"));
    }
}
