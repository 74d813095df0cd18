/*
 * Runs the repair-data task with a JSON repair header for system 5, inspection log 71 and execute
 * record 61, whose plan row is flagged deleted. It checks a complete run when the header names an
 * inspection scope, and a thrown exception when it does not.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

class RepairDataTaskTest {

    /**
     * %s inserts the inspectionScope member, or nothing, inside the header JSON. That header is
     * itself a string param, so its quotes appear as \\" here.
     */
    private static final String RUN = """
            {"data":{"fpm_bodysysmanage":[{"id":5,"name":"Sys","org":{"_entity":"bos_org","id":1},
                "currency":{"_entity":"bd_currency","id":1},"ratetype":{"_entity":"bd_exratetable","id":1}}],
              "fpm_executeplan":[{"id":61,"deleteflag":"1","planexecuteop":"A","bizbillid":900,
                "billbizetype":{"_entity":"bos_entityobject","id":"cas_paybill"}}]},
             "run":{"task":{"class":"kd.tmc.fpm.business.task.RepairDataTask","params":{"repairHeader":
               "{\\"systemId\\":5,\\"inspectionLogId\\":71,%s\\"execRecordIdList\\":[61]}"}}}}
            """;

    @Test
    void repairsTheLogOfADeletedBill() {
        // The backslashes in this Java string yield \" after parsing, the same escape the
        // surrounding header string uses.
        JSONObject out = JobRun.run(RUN.formatted("\\\"inspectionScope\\\":\\\"EXEC_RECORD_INSPECTION\\\","));
        assertEquals(true, out.getJSONObject("result").getJSONObject("customData").get("success"));
        // Progress 100 shows the task ran to its end.
        assertEquals(100, out.getJSONObject("result").getIntValue("progress"));
    }

    @Test
    void refusesAHeaderWithoutScope() {
        // An empty insert leaves the header with no inspectionScope, which must make the run
        // throw.
        assertThrows(IllegalStateException.class, () -> JobRun.run(RUN.formatted("")));
    }
}
