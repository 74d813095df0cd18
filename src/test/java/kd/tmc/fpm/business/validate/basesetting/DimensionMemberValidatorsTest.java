/*
 * Runs dimension member mapping save, delete and disable through JobRun over two enabled stored
 * members, 1 and 2. RUN takes the operation key and its target as one fragment. When
 * useassistbasedata is on, save needs a non-empty detail code. Delete and disable refuse neither
 * member.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static kd.tmc.fpm.business.validate.basesetting.ValidatorResults.messages;
import static kd.tmc.fpm.business.validate.basesetting.ValidatorResults.passed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.JobRun;

/**
 * Saving, deleting and disabling a dimension member mapping (fpm_dimensionmember).
 */
class DimensionMemberValidatorsTest {

    private static final String RUN = """
            {"data":{"fpm_dimensionmember":[{"id":1,"enable":"1"},{"id":2,"enable":"1"}]},
             "run":{"operation":{"entity":"fpm_dimensionmember",%s}}}
            """;

    @Test
    void saveRefusesAnEmptyAssistBaseDataAndStoresAFilledOne() {
        // The detail code is filled in by formatted: an empty string for the refusal and A01 for
        // the save that succeeds.
        String row = "\"key\":\"save\",\"rows\":[{\"useassistbasedata\":true,\"entryentity\":[{\"assistbasedatadetailcode\":\"%s\"}]}]";
        JSONObject refused = JobRun.run(RUN.formatted(row.formatted("")));
        assertEquals(List.of("成员映射>辅助业务基础资料必填。"), messages(refused));

        JSONObject saved = JobRun.run(RUN.formatted(row.formatted("A01")));
        // The one saved row appears under changed.
        assertEquals(1, saved.getJSONObject("changed").getJSONArray("fpm_dimensionmember").size());
    }

    @Test
    void deleteAndDisableLetEveryMemberThrough() {
        JSONObject deleted = JobRun.run(RUN.formatted("\"key\":\"delete\",\"ids\":[1,2]"));
        assertEquals(List.of(1, 2), deleted.getJSONObject("deleted").getJSONArray("fpm_dimensionmember"));

        JSONObject disabled = JobRun.run(RUN.formatted("\"key\":\"disable\",\"ids\":[1,2]"));
        assertEquals(List.of(1, 2), passed(disabled));
    }
}
