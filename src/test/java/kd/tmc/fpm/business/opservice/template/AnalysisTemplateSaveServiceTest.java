/*
 * Runs the save operation of analysis template 1001 through JobRun, which takes the context, the
 * rows of each entity and the operation to run, and answers with the result and the changed rows.
 * The checks show what the save rebuilt: the levels of the dimension settings are reassigned, the
 * detail dimension gets a sequence, and the stale layout entry is replaced by one row per page or
 * column setting carrying its dimension and members.
 */
package kd.tmc.fpm.business.opservice.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Saving an analysis detail template rebuilds its layout rows from the dimension settings.
 */
class AnalysisTemplateSaveServiceTest {

    @Test
    void rebuildsLayoutFromDimensionSettings() {
        // The page setting starts at level 2 and the Period column at level 0, and the layout
        // holds one old row of type row at level 1. The Detaildim setting has no dimbd and no
        // members.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 7, "orgId": 1},
                 "data": {
                  "fpm_member": [{"id": 301, "number": "O1"}, {"id": 302, "number": "P1"}],
                  "fpm_template": [{"id": 1001, "number": "T1", "templateuses": "analysis", "templatetype": "DET",
                     "dimsettingentry": [
                       {"type": "page", "level": 2, "dimnumber": "Org", "dimbd": {"_entity": "fpm_dimension", "id": 201},
                        "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 301}}]},
                       {"type": "col", "level": 0, "dimnumber": "Period", "dimbd": {"_entity": "fpm_dimension", "id": 202},
                        "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 302}}]},
                       {"type": "col", "level": 0, "dimnumber": "Detaildim", "isdetaildim": true}],
                     "layoutentry": [{"dimtype": "row", "dimlevel": 1}]}]},
                 "run": {"operation": {"entity": "fpm_template", "key": "save", "ids": [1001]}}}
                """);

        assertTrue(out.getJSONObject("result").getBooleanValue("success"));
        JSONObject template = out.getJSONObject("changed").getJSONArray("fpm_template").getJSONObject(0);
        JSONArray dimSets = template.getJSONArray("dimsettingentry");
        // After the save, the page setting's level 2 has become 0 and the column's level 0 has
        // become 1.
        assertEquals(0, dimSets.getJSONObject(0).getIntValue("level"));
        assertEquals(1, dimSets.getJSONObject(1).getIntValue("level"));
        // The detail dimension, the third setting, gets sequence 2, which matches its zero-based
        // index in the entry.
        assertEquals(2, dimSets.getJSONObject(2).getIntValue("sequence"));
        JSONArray layouts = template.getJSONArray("layoutentry");
        // The old row layout is gone, and the detail dimension adds no row, so only the page and
        // the Period settings remain.
        assertEquals(2, layouts.size());
        assertEquals("page", layouts.getJSONObject(0).getString("dimtype"));
        // layoutdim takes the id of the setting's dimbd, 201, and expandmember copies its
        // plantemplatemember, member 301.
        assertEquals(201L, layouts.getJSONObject(0).getLongValue("layoutdim"));
        assertEquals(301L, layouts.getJSONObject(0).getJSONArray("expandmember").getJSONObject(0).getLongValue("fbasedataid"));
        assertEquals("col", layouts.getJSONObject(1).getString("dimtype"));
        // The column layout takes dimlevel 1, the level the save gave the Period setting.
        assertEquals(1, layouts.getJSONObject(1).getIntValue("dimlevel"));
        assertEquals(302L, layouts.getJSONObject(1).getJSONArray("expandmember").getJSONObject(0).getLongValue("fbasedataid"));
    }
}
