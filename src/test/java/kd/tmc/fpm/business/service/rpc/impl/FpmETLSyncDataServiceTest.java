package kd.tmc.fpm.business.service.rpc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.ext.tmc.bizrule.fpm.sync.SyncData;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncDataManager;
import kd.tmc.fpm.JobRun;

/**
 * The ETL sync service discards the gathered data of a discarded source bill and marks its queue
 * entry discarded.
 */
class FpmETLSyncDataServiceTest {

    @Test
    void discardMarksQueueEntryDiscarded() {
        SyncData queued = new SyncData(3000000100L, 2);
        queued.setOperateType("DISCARD");
        SyncDataManager.put("cas_paybill", queued);

        JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "data": {"fpm_inoutcollect": [{"id": 3000000001, "sourcebillid": 3000000100, "sourcebill": "cas_paybill"}]},
                 "run": {"rpc": {"service": "FpmETLSyncDataService", "method": "execute",
                   "args": [{"@type": "kd.bos.kdtx.common.CommonParam", "__ENTITY_TYPE": "cas_paybill", "__OPERATE_TYPE": "DISCARD",
                             "__DATA": [{"__KEY_DATA_ID": 3000000100, "__KEY_VERSION": 2}]}, null]}}}
                """);

        assertEquals("DISCARD", queued.getOperateType());
        assertEquals(3, queued.getStatus());
    }
}
