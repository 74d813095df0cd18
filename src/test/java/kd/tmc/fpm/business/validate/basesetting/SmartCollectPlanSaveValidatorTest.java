/*
 * Runs the smart-collect save operation through JobRun and checks that a watched formula mapping
 * row without a source field is refused.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Saving a smart collect plan (fpm_smartcollect/save).
 */
class SmartCollectPlanSaveValidatorTest {

    @Test
    void refusesAWatchedFormulaRowWithoutSourceField() {
        // Row 1 has a calc_formula mapping with sync true but no syncprop. Row 2 names syncprop
        // amount and an audit sync strategy, and passes. The message counts mapping rows from 1.
        JSONObject result = JobRun.run("""
            {"data": {"fpm_smartcollect": [
               {"id": 1, "entry_fieldmapping": [{"valtype": "calc_formula", "sync": true}]},
               {"id": 2, "entry_fieldmapping": [{"valtype": "calc_formula", "sync": true, "syncprop": "amount"}],
                "entry_syncstrategy": [{"entry_syncopkey": "audit"}]}]},
             "run": {"operation": {"entity": "fpm_smartcollect", "key": "save", "ids": [1, 2]}}}
            """).getJSONObject("result");
        JSONArray errors = result.getJSONArray("errors");
        assertEquals(1, errors.size());
        assertEquals("字段映射单据体第1行保存失败，请配置已开启源单字段值变化监听对应的【监听源单字段】值",
                errors.getJSONObject(0).getString("message"));
        assertEquals(List.of(2), result.getJSONArray("successPkIds"));
    }
}
