/*
 * Deletes sub-templates 1102 and 1103 of main template 1101 and checks what changed and what was
 * deleted. The main template's sub-template count drops from 2 to 0, and each subject row that
 * pointed to a deleted sub-template loses that link and has reportways reset to "0". Backup 1201
 * of SUB1 is deleted. Backup 1202 of SUB2 stays, because report 1301 with planstatus B still
 * references it.
 */
package kd.tmc.fpm.business.opservice.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Deleting sub-plans clears them from their main plan; their backups go unless an enabled report
 * still uses one.
 */
class TemplateInfoDeleteServiceTest {

    @Test
    void clearsSubPlansAndUnusedBackups() {
        // The third subject row has no sub-template and reportways "1", so it should come through
        // the delete untouched.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 7, "orgId": 1},
                 "data": {
                  "fpm_template": [
                    {"id": 1101, "number": "MAIN", "ismaintable": true, "subtemplatecount": 2, "subjecttentry": [
                       {"subtemplate": {"_entity": "fpm_template", "id": 1102}, "reportways": "2"},
                       {"subtemplate": {"_entity": "fpm_template", "id": 1103}, "reportways": "2"},
                       {"reportways": "1"}]},
                    {"id": 1102, "number": "SUB1", "ismaintable": false},
                    {"id": 1103, "number": "SUB2", "ismaintable": false}],
                  "fpm_template_bak": [{"id": 1201, "templateid": 1102}, {"id": 1202, "templateid": 1103}],
                  "fpm_report": [{"id": 1301, "templatebak": {"_entity": "fpm_template_bak", "id": 1202}, "planstatus": "B"}]},
                 "run": {"operation": {"entity": "fpm_template", "key": "delete", "ids": [1102, 1103]}}}
                """);

        JSONObject main = out.getJSONObject("changed").getJSONArray("fpm_template").getJSONObject(0);
        assertEquals(0, main.getIntValue("subtemplatecount"));
        JSONArray subjects = main.getJSONArray("subjecttentry");
        assertNull(subjects.getJSONObject(0).get("subtemplate"));
        // Both linked rows drop from "2" to "0". The unlinked row checked next keeps its "1".
        assertEquals("0", subjects.getJSONObject(0).getString("reportways"));
        assertEquals("0", subjects.getJSONObject(1).getString("reportways"));
        assertEquals("1", subjects.getJSONObject(2).getString("reportways"));
        JSONObject deleted = out.getJSONObject("deleted");
        // The deleted ids are listed per entity in the order the operation was given.
        assertEquals(List.of(1102, 1103), deleted.getJSONArray("fpm_template"));
        // Only 1201 is listed, because 1202 is still referenced by report 1301.
        assertEquals(List.of(1201), deleted.getJSONArray("fpm_template_bak"));
    }
}
