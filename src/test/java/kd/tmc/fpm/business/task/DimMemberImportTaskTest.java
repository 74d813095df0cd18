/*
 * Runs the dimension member import task from a page on fpm_dimension, with a tree selection of two
 * nodes. A known dimension number must turn the node flagged new into one stored member. An
 * unknown number must give success false, one error message and no written rows.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class DimMemberImportTaskTest {

    /**
     * %s is the dimension number. The selection JSON is a string inside params, so its quotes are
     * written as \\" to come out as \" in the JSON text.
     */
    private static final String RUN = """
            {"context":{"pages":{"p1":{"_entity":"fpm_dimension"}}},
             "run":{"task":{"class":"kd.tmc.fpm.business.task.DimMemberImportTask","params":{"pageId":"p1","dimNumber":"%s",
               "dimId":10000000007,"systemId":10000000005,
               "treeDataSelectedReturnDataJson":"{\\"rightNodeList\\":[{\\"id\\":\\"501\\",\\"number\\":\\"USD\\",\\"name\\":\\"US dollar\\",\\"new\\":true},{\\"id\\":\\"502\\",\\"number\\":\\"CNY\\",\\"name\\":\\"Yuan\\"}]}"}}}}
            """;

    @Test
    void importsTheNewNodesAsMembers() {
        JSONObject out = JobRun.run(RUN.formatted("Currency"));
        assertEquals(true, out.getJSONObject("result").getJSONObject("customData").get("success"));
        JSONArray members = out.getJSONObject("changed").getJSONArray("fpm_member");
        // Only node 501 carries new true, so one member is expected, USD; node 502 adds none.
        assertEquals(1, members.size());
        assertEquals("USD", members.getJSONObject(0).getString("number"));
        // The member keeps the node id 501 as sourceid and points at dimId from the params.
        assertEquals(501, members.getJSONObject(0).getIntValue("sourceid"));
        assertEquals(10000000007L, members.getJSONObject(0).getLongValue("dimension"));
    }

    @Test
    void refusesAnUnknownDimension() {
        JSONObject out = JobRun.run(RUN.formatted("Colour"));
        JSONObject result = out.getJSONObject("result").getJSONObject("customData");
        assertFalse(result.getBooleanValue("success"));
        assertEquals(1, result.getJSONArray("errorMessages").size());
        // An empty changed object shows the refused run wrote no rows at all.
        assertEquals(0, out.getJSONObject("changed").size());
    }
}
