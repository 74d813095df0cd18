/*
 * Runs the enable or the disable operation on one auxiliary field row and checks the new enable
 * value and the stamp. Each CSV row gives the operation key, the enable value before and after,
 * and the user and date fields that must be filled.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * The enable and disable operations of an auxiliary field record who did it and when.
 */
class AuxiliaryFieldsEnableDisableServiceTest {

    @ParameterizedTest
    @CsvSource({"enable,0,1,enabler,enabledate", "disable,1,0,disabler,disabledate"})
    void stampsOperatorAndDate(String key, String before, String after, String userField, String dateField) {
        // The row starts in the opposite state, so the operation has a change to make. User 7 in
        // the context is the operator expected in the stamp.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 7, "orgId": 1},
                 "data": {"fpm_auxiliaryfields": [{"id": 11, "number": "F1", "enable": "%s"}]},
                 "run": {"operation": {"entity": "fpm_auxiliaryfields", "key": "%s", "ids": [11]}}}
                """.formatted(before, key));

        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONObject field = out.getJSONObject("changed").getJSONArray("fpm_auxiliaryfields").getJSONObject(0);
        assertEquals(after, field.getString("enable"));
        // The user field is enabler for enable and disabler for disable, and it must hold the
        // context user.
        assertEquals(7L, field.getLongValue(userField));
        // Only the date's presence is checked, since its value depends on the clock.
        assertNotNull(field.get(dateField));
    }
}
