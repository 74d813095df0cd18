/*
 * Runs control-strategy enable and save operations through JobRun and checks the refusals, the ids
 * that pass and the rows that are stored. config builds one strategy of system 5 for report type
 * 81 and a single report org, with the enable flag passed as a string. Enable is refused when an
 * enabled strategy already covers the same org and report type. Save is refused once for each tree
 * entry row that lacks a coefficient or a detail basis.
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
 * Saving (fpm_controlwayconfig/save) and enabling (fpm_controlwayconfig/enable) a control strategy.
 */
class ControlWayConfigValidatorsTest {

    /**
     * enable is "1" for an enabled strategy and "0" otherwise, as the enable test uses it.
     */
    private static String config(int id, String number, String enable, int orgId, String orgName) {
        return """
                {"id":%d,"number":"%s","enable":"%s","bodysys":{"_entity":"fpm_bodysysmanage","id":5,"number":"SYS5"},
                 "reporttype":[{"fbasedataid":{"_entity":"fpm_reporttype","id":81,"number":"RT1","name":"Monthly"}}],
                 "entryentity":[{"entry_reportorg":{"_entity":"bos_org","id":%d,"name":"%s"}}]}
                """.formatted(id, number, enable, orgId, orgName);
    }

    @Test
    void enableRefusesAStrategyForAnOrgAndTypeAlreadyControlled() {
        // C1 is enabled for org 71. C2 has the same org 71 and type 81, so it is refused; C3 uses
        // org 72 and passes.
        JSONObject out = JobRun.run("{\"data\":{\"fpm_controlwayconfig\":[" + config(1, "C1", "1", 71, "Org A") + ","
                + config(2, "C2", "0", 71, "Org A") + "," + config(3, "C3", "0", 72, "Org B") + "]},"
                + "\"run\":{\"operation\":{\"entity\":\"fpm_controlwayconfig\",\"key\":\"enable\",\"ids\":[2,3]}}}");
        assertEquals(List.of("启用失败，已存在“可用”状态下的控制策略“C1”。（适用编报主体：Org A，受控编报类型：Monthly）"), messages(out));
        assertEquals(List.of(3), passed(out));
    }

    @Test
    void saveRefusesRowsWithoutCoefficientOrDetailBasisAndStoresAValidOne() {
        String run = """
                {"run":{"operation":{"entity":"fpm_controlwayconfig","key":"save","rows":[{"number":"C1","treeentryentity":[%s]}]}}}
                """;
        // The first row is rigid with no coefficient. The second is soft and has a coefficient,
        // but it turns on detail control without a detail basis, so each row produces one message.
        JSONObject refused = JobRun.run(run.formatted("""
                {"entry_controlintensity":"rigid"},
                {"entry_controlintensity":"soft","entry_controlcoefficient":1,"entry_detailcontrol":true}"""));
        assertEquals(List.of("保存失败，控制强度为“刚性控制”或“柔性控制”控制系数不能为空。",
                "保存失败，按明细项控制开启后，明细项控制依据不能为空"), messages(refused));

        // A rigid row with coefficient 1 and no detail control is saved.
        JSONObject saved = JobRun.run(run.formatted("{\"entry_controlintensity\":\"rigid\",\"entry_controlcoefficient\":1}"));
        assertEquals("C1", saved.getJSONObject("changed").getJSONArray("fpm_controlwayconfig").getJSONObject(0).getString("number"));
    }
}
