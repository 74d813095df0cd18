package kd.tmc.fpm.business.mvc.service.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.JobRun;

/**
 * The upgrade services of this package, each run as the host runs an upgrade over rows that need it.
 */
class UpgradeServicesTest {

    private static String upgrade(String data, Class<?> service) {
        return """
                {"context": {"userId": 1, "orgId": 1}, "data": %s, "run": {"upgrade": {"class": "%s"}}}
                """.formatted(data, service.getName());
    }

    @Test
    void currencyDimensionStillNamedByDefaultIsRenamed() {
        JSONObject out = JobRun.run(upgrade("""
                {"fpm_dimension": [{"id": 1, "name": "币别", "basedata": "Currency"},
                                   {"id": 2, "name": "我的币别", "basedata": "Currency"}]}
                """, CurrencyNameUpgradeServiceImpl.class));
        JSONArray changed = out.getJSONObject("changed").getJSONArray("fpm_dimension");
        assertEquals(1, changed.size());
        assertEquals(1L, changed.getJSONObject(0).getLongValue("id"));
        assertEquals("币种", changed.getJSONObject(0).getJSONObject("name").getString("zh_CN"));
    }

    @Test
    void reportWithoutAmountInItsPeriodIsFlaggedZero() {
        JobRun.run(upgrade("""
                {"fpm_report": [
                  {"id": 101, "billstatus": "C", "zeroreport": false, "reportperiod": 7,
                   "template": {"_entity": "fpm_template", "id": 1, "templateuses": "planing"},
                   "maindimentry": [{"entryreportperiod": 7, "reportplanamt": 0, "planamt": 0}]},
                  {"id": 102, "billstatus": "C", "zeroreport": false, "reportperiod": 7,
                   "template": {"_entity": "fpm_template", "id": 1, "templateuses": "planing"},
                   "maindimentry": [{"entryreportperiod": 7, "reportplanamt": 5, "planamt": 0}]}]}
                """, ZeroReportUpgradeServiceImpl.class), () -> {
                    DB.execute(DBRouteConst.TMC, "insert into t_fpm_report (fid, fzeroreport) values (?, ?)", new Object[]{101L, "0"});
                    DB.execute(DBRouteConst.TMC, "insert into t_fpm_report (fid, fzeroreport) values (?, ?)", new Object[]{102L, "0"});
                });
        assertEquals("1,0", DB.query(DBRouteConst.TMC, "select fzeroreport from t_fpm_report order by fid", rs -> {
            StringBuilder flags = new StringBuilder();
            while (rs.next()) {
                flags.append(flags.length() == 0 ? "" : ",").append(rs.getString(1));
            }
            return flags.toString();
        }));
    }
}
