/*
 * Calls execute of FpmETLSyncDataService with a CommonParam that names the source entity, the
 * operation and the ids and versions of the source bills, then checks the fpm_inoutcollect rows
 * that changed. Before each run the test puts a SyncData queue entry into SyncDataManager and
 * keeps the object. After the run it reads that same object's operate type and status, so the
 * service changes the entry in place. A discard ends with status 3, and an update ends with status
 * 1 and the collect row gathered again from the bill.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.tmc.bizrule.fpm.sync.SyncData;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncDataManager;
import kd.tmc.fpm.JobRun;

/**
 * The ETL sync service discards the gathered data of a discarded source bill and marks its queue
 * entry discarded; an updated source bill is gathered again by the enabled schemes of its entity
 * and its queue entry marked synchronized.
 */
class FpmETLSyncDataServiceTest {

    @Test
    void discardMarksQueueEntryDiscarded() {
        // Id 3000000100 and version 2 match __KEY_DATA_ID and __KEY_VERSION in the call, so the
        // service finds this entry.
        SyncData queued = new SyncData(3000000100L, 2);
        queued.setOperateType("DISCARD");
        SyncDataManager.put("cas_paybill", queued);

        // Collect row 3000000001 was gathered from the bill. Only the queue entry is checked
        // afterwards.
        JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "data": {"fpm_inoutcollect": [{"id": 3000000001, "sourcebillid": 3000000100, "sourcebill": "cas_paybill"}]},
                 "run": {"rpc": {"service": "FpmETLSyncDataService", "method": "execute",
                   "args": [{"@type": "kd.bos.kdtx.common.CommonParam", "__ENTITY_TYPE": "cas_paybill", "__OPERATE_TYPE": "DISCARD",
                             "__DATA": [{"__KEY_DATA_ID": 3000000100, "__KEY_VERSION": 2}]}, null]}}}
                """);

        assertEquals("DISCARD", queued.getOperateType());
        // Status 3 marks the entry discarded.
        assertEquals(3, queued.getStatus());
    }

    @Test
    void updateGathersTheBillAgainAndMarksQueueEntrySynced() {
        // No operate type is set here; the UPDATE checked afterwards comes from the call.
        SyncData queued = new SyncData(3000000100L, 2);
        SyncDataManager.put("cas_paybill", queued);

        // The bill pays 500 while its collect row still holds 300. Scheme 61 is enabled for
        // cas_paybill, and its condition actpayamt > 0 takes the bill. The field mapping copies
        // actpayamt into amount, and sourcebillid is the field judged for uniqueness.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "data": {
                  "cas_paybill": [{"id": 3000000100, "billno": "PAY-01", "actpayamt": 500}],
                  "fpm_smartcollect": [{"id": 61, "name": "Pay", "enable": "1", "sourcebill": "cas_paybill", "targetbill": "fpm_inoutcollect",
                     "applycondition_tag": "{\\"filterCondition\\":{\\"filterRow\\":[{\\"fieldName\\":\\"actpayamt\\",\\"compareType\\":\\">\\",\\"value\\":\\"0\\"}]}}",
                     "entry_fieldmapping": [{"id": 611, "targetfield": "amount", "valtype": "source_field", "sourcefield_tag": "actpayamt"}],
                     "entry_judgeunique": [{"id": 621, "judgefield": "sourcebillid"}]}],
                  "fpm_inoutcollect": [{"id": 3000000001, "sourcebillid": 3000000100, "sourcebill": "cas_paybill", "amount": 300}]},
                 "run": {"rpc": {"service": "FpmETLSyncDataService", "method": "execute",
                   "args": [{"@type": "kd.bos.kdtx.common.CommonParam", "__ENTITY_TYPE": "cas_paybill", "__OPERATE_TYPE": "UPDATE",
                             "__DATA": [{"__KEY_DATA_ID": 3000000100, "__KEY_VERSION": 2}]}, null]}}}
                """);

        JSONObject collect = out.getJSONObject("changed").getJSONArray("fpm_inoutcollect").getJSONObject(0);
        // The existing row now holds the bill's 500.
        assertEquals(500, collect.getIntValue("amount"));
        assertEquals("UPDATE", queued.getOperateType());
        // Status 1 marks the entry synchronized.
        assertEquals(1, queued.getStatus());
    }

    @Test
    void aNumericConditionComparesNumbers() {
        // The condition is actpayamt > 100, and the bills pay 640 and 75. A numeric comparison
        // takes only 640. A text comparison would take both, since "75" sorts after "100".
        JSONObject out = JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "data": {
                  "cas_paybill": [{"id": 3000000100, "billno": "PAY-01", "actpayamt": 640}, {"id": 3000000101, "billno": "PAY-02", "actpayamt": 75}],
                  "fpm_smartcollect": [{"id": 61, "name": "Large", "enable": "1", "sourcebill": "cas_paybill", "targetbill": "fpm_inoutcollect",
                     "applycondition_tag": "{\\"filterCondition\\":{\\"filterRow\\":[{\\"fieldName\\":\\"actpayamt\\",\\"compareType\\":\\">\\",\\"value\\":\\"100\\"}]}}",
                     "entry_fieldmapping": [{"id": 611, "targetfield": "amount", "valtype": "source_field", "sourcefield_tag": "actpayamt"}],
                     "entry_judgeunique": [{"id": 621, "judgefield": "sourcebillid"}]}],
                  "fpm_inoutcollect": [{"id": 3000000001, "sourcebillid": 3000000100, "sourcebill": "cas_paybill", "amount": 300},
                                       {"id": 3000000002, "sourcebillid": 3000000101, "sourcebill": "cas_paybill", "amount": 20}]},
                 "run": {"rpc": {"service": "FpmETLSyncDataService", "method": "execute",
                   "args": [{"@type": "kd.bos.kdtx.common.CommonParam", "__ENTITY_TYPE": "cas_paybill", "__OPERATE_TYPE": "UPDATE",
                             "__DATA": [{"__KEY_DATA_ID": 3000000100, "__KEY_VERSION": 2}, {"__KEY_DATA_ID": 3000000101, "__KEY_VERSION": 2}]}, null]}}}
                """);

        JSONArray gathered = out.getJSONObject("changed").getJSONArray("fpm_inoutcollect");
        // Only the row of the 640 bill is regathered. The row of bill 3000000101 keeps its 20 and
        // does not appear among the changed rows.
        assertEquals(List.of(640), gathered.stream().map(c -> ((JSONObject) c).get("amount")).toList());
    }
}
