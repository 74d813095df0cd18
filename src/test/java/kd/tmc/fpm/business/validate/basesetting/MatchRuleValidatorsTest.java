/*
 * Runs the fetch-rule save and enable operations through JobRun on in-memory JSON data and checks
 * which rows the validators refuse. Each test passes one JSON text with a data section, keyed by
 * entity, and a run section naming the entity, the operation key and the ids. It then reads the
 * error messages, the passed ids and the written-back rows from the returned object.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Saving (fpm_matchrule/save) and enabling (fpm_matchrule/enable) a fetch rule.
 */
class MatchRuleValidatorsTest {

    @Test
    void saveRefusesAnOrgDimensionWithoutBillField() {
        // Rule 1 maps org dimension 100 to the bill field org, while rule 2 leaves that field
        // empty. The test expects only rule 2 to be refused and rule 1 to pass.
        JSONObject result = JobRun.run("""
            {"data": {
              "fpm_bodysysmanage": [{"id": 9, "name": "Sys", "org": {"_entity": "bos_org", "id": 1},
                "currency": {"_entity": "bd_currency", "id": 1}, "ratetype": {"_entity": "bd_exratetable", "id": 1}}],
              "fpm_dimension": [{"id": 100, "name": "组织", "number": "Org", "basedata": "Org", "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 9}}],
              "fpm_matchrule": [
               {"id": 1, "bodysys": {"_entity": "fpm_bodysysmanage", "id": 9}, "businessbill": {"_entity": "bos_entityobject", "id": "cas_paybill", "number": "cas_paybill"},
                "entryentity": [{"entry_dimensiondetail": {"_entity": "fpm_dimension", "id": 100}, "entry_businessbillfield": "org"}]},
               {"id": 2, "bodysys": {"_entity": "fpm_bodysysmanage", "id": 9}, "businessbill": {"_entity": "bos_entityobject", "id": "cas_paybill", "number": "cas_paybill"},
                "entryentity": [{"entry_dimensiondetail": {"_entity": "fpm_dimension", "id": 100}, "entry_businessbillfield": ""}]}]},
             "run": {"operation": {"entity": "fpm_matchrule", "key": "save", "ids": [1, 2]}}}
            """).getJSONObject("result");
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(1, errors.size());
        assertEquals("保存失败。请填写【组织】维度或明细字段映射匹配的业务单据字段。", errors.getJSONObject(0).getString("message"));
        // The assertion compares List.of(1) with a fastjson JSONArray. This works because
        // JSONArray is itself a List, and the parsed ids come back as Integer.
        assertEquals(List.of(1), result.getJSONArray("successPkIds"));
    }

    @Test
    void enableRefusesASecondEnabledRuleOfTheSameBill() {
        // Rule 3 is already enabled for cas_paybill in system 9, so enabling rule 1, with the same
        // bill, must be refused. Rule 2 is on cas_recbill and has no enabled peer.
        JSONObject out = JobRun.run("""
            {"data": {"fpm_matchrule": [
               {"id": 3, "number": "M3", "name": "Rule3", "enable": "1", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 9},
                "businessbill": {"_entity": "bos_entityobject", "id": "cas_paybill", "number": "cas_paybill", "name": "付款单"}},
               {"id": 1, "enable": "0", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 9},
                "businessbill": {"_entity": "bos_entityobject", "id": "cas_paybill", "number": "cas_paybill", "name": "付款单"}},
               {"id": 2, "enable": "0", "bodysys": {"_entity": "fpm_bodysysmanage", "id": 9},
                "businessbill": {"_entity": "bos_entityobject", "id": "cas_recbill", "number": "cas_recbill", "name": "收款单"}}]},
             "run": {"operation": {"entity": "fpm_matchrule", "key": "enable", "ids": [1, 2]}}}
            """);
        JSONArray errors = out.getJSONObject("result").getJSONArray("errors");
        assertEquals(1, errors.size());
        // The message quotes the enabled rule's number and name (M3, Rule3) and the bill's name.
        // Rule 3 therefore needs those fields in the data even though it is not among the ids.
        assertEquals("启用失败。系统已存在“可用”状态下的付款单资金计划执行的取数规则“M3”（Rule3）。请确认后再操作。",
                errors.getJSONObject(0).getString("message"));
        // Only rule 2 is written back, so the refused rule 1 keeps its enable value of 0.
        JSONArray changed = out.getJSONObject("changed").getJSONArray("fpm_matchrule");
        assertEquals(1, changed.size());
        assertEquals(2, changed.getJSONObject(0).getIntValue("id"));
    }
}
