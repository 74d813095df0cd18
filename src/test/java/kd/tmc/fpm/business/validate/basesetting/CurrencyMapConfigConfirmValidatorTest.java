/*
 * Runs currency mapping confirm through JobRun and checks the refusal messages and which schemes
 * pass. Each scheme's entry rows pair a summary member with lower-level currencies. The tests show
 * refusals for a repeated member within one scheme, for one currency under two members, and for a
 * name longer than 50 characters.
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
 * Confirming a currency mapping scheme (fpm_currencymapconfig/confirm).
 */
class CurrencyMapConfigConfirmValidatorTest {

    @Test
    void confirmRefusesARepeatedSummaryCurrencyAndAnOverlongName() {
        // Scheme 1 repeats member 1 across two rows. Scheme 2 also uses member 1 with currency 11
        // but only once, and it passes, so the check applies within each scheme. Scheme 3 has a
        // 51-character name.
        JSONObject out = JobRun.run("""
                {"data":{"fpm_currencymapconfig":[
                  {"id":1,"name":"P1","number":"P1","entryentity":[
                    {"sumcurrencymemberid":{"_entity":"fpm_member","id":1},"submainreportcurrencyid":[{"fbasedataid":{"_entity":"bd_currency","id":11}}]},
                    {"sumcurrencymemberid":{"_entity":"fpm_member","id":1},"submainreportcurrencyid":[{"fbasedataid":{"_entity":"bd_currency","id":12}}]}]},
                  {"id":2,"name":"P2","number":"P2","entryentity":[
                    {"sumcurrencymemberid":{"_entity":"fpm_member","id":1},"submainreportcurrencyid":[{"fbasedataid":{"_entity":"bd_currency","id":11}}]}]},
                  {"id":3,"name":"%s","number":"P3"}]},
                 "run":{"operation":{"entity":"fpm_currencymapconfig","key":"confirm","ids":[1,2,3]}}}
                """.formatted("N".repeat(51)));
        assertEquals(List.of("第2行分录“汇总的成员币种”与第1行的“汇总的成员币种”重复。", "方案名称长度不能大于50个字符"), messages(out));
        assertEquals(List.of(2), passed(out));
    }

    @Test
    void confirmRefusesALowerLevelCurrencyInTwoRows() {
        // The members differ (1 and 2), but currency 11 appears in both rows, and the refusal uses
        // the same row 2 against row 1 message.
        JSONObject out = JobRun.run("""
                {"data":{"fpm_currencymapconfig":[
                  {"id":1,"name":"P1","number":"P1","entryentity":[
                    {"sumcurrencymemberid":{"_entity":"fpm_member","id":1},"submainreportcurrencyid":[{"fbasedataid":{"_entity":"bd_currency","id":11}}]},
                    {"sumcurrencymemberid":{"_entity":"fpm_member","id":2},"submainreportcurrencyid":[{"fbasedataid":{"_entity":"bd_currency","id":11}}]}]}]},
                 "run":{"operation":{"entity":"fpm_currencymapconfig","key":"confirm","ids":[1]}}}
                """);
        assertEquals(List.of("第2行分录“汇总的成员币种”与第1行的“汇总的成员币种”重复。"), messages(out));
        // The only scheme is refused, so nothing passes.
        assertEquals(List.of(), passed(out));
    }
}
