/*
 * Calls queryBillBizInfoS of MatchRuleBizBillQueryService on payment bills, where the org property
 * is matched by NUMBER through dimension member mapping 9. The result holds only bill 100, the
 * bill of organisation 1.
 */
package kd.tmc.fpm.business.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * The fetch-rule bill query turns the mapped organisation of a dimension member mapping into its
 * number through the provider, and finds only the bills of that organisation.
 */
class DimMappingBaseDataProviderTest {

    @Test
    void mappedBaseDataNumberSelectsTheBills() {
        // The org value list is empty. Mapping 9 maps main id 1 (org O1, number O1) to member 141,
        // and the NUMBER property type makes the org compare by number. O1 therefore selects P1
        // and leaves out P2 of O2.
        JSONObject out = JobRun.run("""
                {"context": {"userId": 1, "orgId": 1},
                 "data": {"bos_org": [{"id": 1, "number": "O1", "name": "Head"}, {"id": 2, "number": "O2", "name": "Branch"}],
                  "cas_paybill": [{"id": 100, "billno": "P1", "org": {"_entity": "bos_org", "id": 1, "number": "O1"}},
                                  {"id": 101, "billno": "P2", "org": {"_entity": "bos_org", "id": 2, "number": "O2"}}]},
                 "run": {"call": {"class": "kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQueryService", "method": "queryBillBizInfoS",
                   "args": [{"entityType": "cas_paybill", "bizPropNameAndVal": {"org": []}, "bizPropAndPropType": {"org": "NUMBER"},
                     "bizPropDimMemberMappingOptionalValMap": {}, "bizPropAndAssistBizProp": {}, "otherQueryPropS": ["billno"],
                     "bizPropAndDimMemberMapping": {"org": {"id": 9, "mainEntityType": "bos_org", "mappings": [{"mainId": 1, "memberId": 141}]}}}]}}}
                """);

        JSONArray bills = out.getJSONArray("result");
        assertEquals(1, bills.size());
        // Each result row carries the bill's id as billId.
        assertEquals(100L, bills.getJSONObject(0).getLongValue("billId"));
    }
}
