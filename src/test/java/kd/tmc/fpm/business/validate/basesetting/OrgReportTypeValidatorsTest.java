/*
 * Runs the report-type delete and disable operations against one shared data set. In it, system
 * SysA lists type 1 with status enable, type 2 with status disable, and type 3 not at all. Each
 * test wraps DATA in braces and appends its own run section.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Deleting (fpm_orgreporttype/delete) and disabling (fpm_orgreporttype/disable) a report type.
 */
class OrgReportTypeValidatorsTest {

    /**
     * A JSON fragment with no outer braces, which starts at the data key and has no trailing
     * comma. Callers must add the braces and a comma-led run section.
     */
    private static final String DATA = """
            "data": {
              "fpm_orgreporttype": [{"id": 1, "name": "月报", "enable": "1"}, {"id": 2, "name": "周报", "enable": "1"},
                {"id": 3, "name": "年报", "enable": "1"}],
              "fpm_bodysysmanage": [{"id": 9, "name": "SysA", "enable": "1", "applyrereportentry": [
                {"rerporttype": {"_entity": "fpm_orgreporttype", "id": 1}, "rereporttypestatus": "enable"},
                {"rerporttype": {"_entity": "fpm_orgreporttype", "id": 2}, "rereporttypestatus": "disable"}]}]}
            """;

    @Test
    void deleteRefusesATypeThatASystemUsesAndDeletesTheOther() {
        // Type 1 is referenced by SysA and is refused. Type 3 has no reference, so it is the only
        // id under deleted.
        JSONObject out = JobRun.run("{" + DATA + """
            , "run": {"operation": {"entity": "fpm_orgreporttype", "key": "delete", "ids": [1, 3]}}}
            """);
        JSONArray errors = out.getJSONObject("result").getJSONArray("errors");
        assertEquals("月报已被体系“SysA”引用，暂不允许删除。", errors.getJSONObject(0).getString("message"));
        assertEquals(1, errors.size());
        assertEquals(List.of(3), out.getJSONObject("deleted").getJSONArray("fpm_orgreporttype"));
    }

    @Test
    void disableRefusesATypeEnabledInAnEnabledSystemAndDisablesTheOther() {
        // Type 1 is enabled inside the enabled SysA and is refused. Type 2 is listed in SysA with
        // status disable, so it passes.
        JSONObject out = JobRun.run("{" + DATA + """
            , "run": {"operation": {"entity": "fpm_orgreporttype", "key": "disable", "ids": [1, 2]}}}
            """);
        JSONArray errors = out.getJSONObject("result").getJSONArray("errors");
        assertEquals(1, errors.size());
        assertEquals("请先在体系管理功能中禁用SysA内所引用的月报，再进行编报类型的禁用处理。", errors.getJSONObject(0).getString("message"));
        assertEquals(List.of(2), out.getJSONObject("result").getJSONArray("successPkIds"));
        // The changed array is expected to hold only type 2, so its first element is checked for
        // enable 0.
        assertEquals("0", out.getJSONObject("changed").getJSONArray("fpm_orgreporttype").getJSONObject(0).getString("enable"));
    }
}
