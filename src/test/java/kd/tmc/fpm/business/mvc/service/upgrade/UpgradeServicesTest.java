/*
 * Runs each upgrade service of the package through JobRun, mostly with upgrade() wrapping seed
 * rows and the service's class name into one run request, then checks the outcome either in the
 * changed rows the run returns or by reading tables back with column() or DB.query. Seed rows are
 * given as entity data, as raw table rows where a service reads tables directly, or both. The
 * execute-record recover tests share recoverExecuteRecords, which seeds one report data row and
 * passes batch size, systems and a date range as upgrade parameters.
 */
package kd.tmc.fpm.business.mvc.service.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.JobRun;

/**
 * The upgrade services of this package, each run as the host runs an upgrade over rows that need it.
 */
class UpgradeServicesTest {

    private static String upgrade(String data, Class<?> service) {
        // The data text is spliced in unquoted, so it must be a JSON object; the context runs as
        // user 1 in org 1.
        return """
                {"context": {"userId": 1, "orgId": 1}, "data": %s, "run": {"upgrade": {"class": "%s"}}}
                """.formatted(data, service.getName());
    }

    /**
     * Both dimensions are currency dimensions; only id 1, still carrying the default name, may
     * change, and id 2 with its own name must not appear in the changed rows.
     */
    @Test
    void currencyDimensionStillNamedByDefaultIsRenamed() {
        JSONObject out = JobRun.run(upgrade("""
                {"fpm_dimension": [{"id": 1, "name": "币别", "basedata": "Currency"},
                                   {"id": 2, "name": "我的币别", "basedata": "Currency"}]}
                """, CurrencyNameUpgradeServiceImpl.class));
        JSONArray changed = out.getJSONObject("changed").getJSONArray("fpm_dimension");
        assertEquals(1, changed.size());
        assertEquals(1L, changed.getJSONObject(0).getLongValue("id"));
        // The name comes back as a localized map, so the new text is read from its zh_CN entry.
        assertEquals("币种", changed.getJSONObject(0).getJSONObject("name").getString("zh_CN"));
    }

    /**
     * Both reports are completed and every entry falls in the report's own period 7; report 101
     * has only zero amounts, while 102 has a report plan amount of 5.
     */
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
                    // The second argument seeds a t_fpm_report row per report, each with
                    // fzeroreport '0', so the flag column has rows for the service to write into.
                    DB.execute(DBRouteConst.TMC, "insert into t_fpm_report (fid, fzeroreport) values (?, ?)", new Object[]{101L, "0"});
                    DB.execute(DBRouteConst.TMC, "insert into t_fpm_report (fid, fzeroreport) values (?, ?)", new Object[]{102L, "0"});
                });
        // Ordered by fid: 101 becomes 1, and 102 keeps 0 because of its amount of 5.
        assertEquals("1,0", column("select fzeroreport from t_fpm_report order by fid"));
    }

    /**
     * @return the first column of the rows, joined by commas
     */
    private static String column(String sql) {
        // Returns an empty string when the query yields no rows, and values in query order
        // otherwise.
        return DB.query(DBRouteConst.TMC, sql, rs -> {
            StringBuilder values = new StringBuilder();
            while (rs.next()) {
                // The comma goes before every value except the first, giving "1,0" rather than
                // ",1,0".
                values.append(values.length() == 0 ? "" : ",").append(rs.getString(1));
            }
            return values.toString();
        });
    }

    @Test
    void systemWithFewerThanSixteenExtraFieldsGetsEightMore() {
        // Ids 101 to 108 go to system 1 and 201 to 216 to system 2, so the two systems never share
        // an id.
        StringBuilder fields = new StringBuilder();
        for (int i = 1; i <= 16; i++) {
            // system 1 has extra_1..extra_8, system 2 all sixteen, stored as the module stores them
            fields.append(i > 8 ? "" : "{\"id\": %d, \"bodysys\": {\"_entity\": \"fpm_bodysysmanage\", \"id\": 1}, \"detaildimtype\": \"extra_%d\"},".formatted(100 + i, i))
                    .append("{\"id\": %d, \"bodysys\": {\"_entity\": \"fpm_bodysysmanage\", \"id\": 2}, \"detaildimtype\": \"extra_%d\"},".formatted(200 + i, i));
        }
        // The substring drops the comma left after the last entry, which would make the array
        // invalid JSON.
        JSONObject out = JobRun.run(upgrade("""
                {"fpm_bodysysmanage": [{"id": 1}, {"id": 2}], "fpm_detailplanfields": [%s]}
                """.formatted(fields.substring(0, fields.length() - 1)), DetailExtraFieldsUpgradeServiceImpl.class));
        JSONArray added = out.getJSONObject("changed").getJSONArray("fpm_detailplanfields");
        // Only system 1 is short, so exactly eight rows are added and none for system 2, which
        // already has sixteen.
        assertEquals(8, added.size());
        for (int i = 0; i < 8; i++) {
            assertEquals(1L, added.getJSONObject(i).getLongValue("bodysys"));
            // For i = 0 the new row sorts at 17 and holds extra_9; for i = 7 it sorts at 24 and
            // holds extra_16.
            assertEquals(17 + i, added.getJSONObject(i).getIntValue("sort"));
            assertEquals("extra_" + (9 + i), added.getJSONObject(i).getString("detaildimtype"));
        }
    }

    @Test
    void unsetColumnLevelOfStatisticDetailTemplatesBecomesOne() {
        // Template 1 is a statistic detail template, 2 a planning one, and backup 3 an analysis
        // one; the unset levels are given as "0", an empty string and a single space.
        JobRun.run(upgrade("""
                {"t_fpm_templateinfo": [{"fid": 1, "ftemplatetype": "DET", "ftemplateuses": "statistic"},
                                        {"fid": 2, "ftemplatetype": "DET", "ftemplateuses": "planing"}],
                 "t_fpm_templateinfo_bak": [{"fid": 3, "ftemplatetype": "DET", "ftemplateuses": "analysis"}],
                 "t_fpm_template_dimset": [{"fid": 1, "fentryid": 11, "ftype": "col", "flevel": "0"},
                                           {"fid": 1, "fentryid": 12, "ftype": "row", "flevel": "0"},
                                           {"fid": 2, "fentryid": 21, "ftype": "col", "flevel": "0"}],
                 "t_fpm_template_layout": [{"fid": 1, "fentryid": 13, "ftype": "col", "fdimtype": "col", "fdimlevel": ""}],
                 "t_fpm_templatebak_dimset": [{"fid": 3, "fentryid": 31, "ftype": "col", "flevel": " "}],
                 "t_fpm_templatebak_layout": [{"fid": 3, "fentryid": 32, "ftype": "col", "fdimtype": "col", "fdimlevel": "0"}]}
                """, DetailTemplateDimSetLevelUpgradeServiceImpl.class));
        // Ordered by entry id: 11, a column on template 1, becomes 1; 12 is a row and 21 belongs
        // to the planning template, so both keep 0.
        assertEquals("1,0,0", column("select flevel from t_fpm_template_dimset order by fentryid"));
        assertEquals("1", column("select fdimlevel from t_fpm_template_layout"));
        // The backup tables are upgraded too, for both the blank-space level and the "0" layout
        // level.
        assertEquals("1", column("select flevel from t_fpm_templatebak_dimset"));
        assertEquals("1", column("select fdimlevel from t_fpm_templatebak_layout"));
    }

    @Test
    void actualOccupyRemainAmountRunsDownThroughItsReleasesOldestFirst() {
        // Record 1 is an actual occupy of 100; records 2 and 3 are releases of 30 and 20 that
        // point back to it, with 2 created before 3. Each is given both as an entity row and as
        // raw table rows.
        JobRun.run(upgrade("""
                {"fpm_executeplan": [
                  {"id": 2, "planexecuteop": "F", "executeoperatorstatus": "C", "deleteflag": "0", "realamt": -30, "originalrecordid": 1, "createtime": 1704160800000},
                  {"id": 3, "planexecuteop": "F", "executeoperatorstatus": "C", "deleteflag": "0", "realamt": -20, "originalrecordid": 1, "createtime": 1704247200000}],
                 "t_fpm_executeplan": [
                  {"fid": 1, "fplanexecuteop": "A", "fexecuteoperatorstatus": "C", "fdeleteflag": "0", "frealamt": 100},
                  {"fid": 2, "fplanexecuteop": "F", "fexecuteoperatorstatus": "C", "fdeleteflag": "0", "frealamt": -30},
                  {"fid": 3, "fplanexecuteop": "F", "fexecuteoperatorstatus": "C", "fdeleteflag": "0", "frealamt": -20}],
                 "t_fpm_executeplan_e": [{"fid": 2, "foriginalrecordid": 1}, {"fid": 3, "foriginalrecordid": 1}]}
                """, ExecutePlanRecordActUpdateUpgradeServiceImpl.class));
        // Ordered by fid: record 2 leaves 100 − 30 = 70, record 3 leaves 70 − 20 = 50, and record
        // 1 ends at the final 50.
        assertEquals("50.0000000000,70.0000000000,50.0000000000", column("select faclremainamt from t_fpm_executeplan order by fid"));
    }

    @Test
    void actualOccupyBatchThatFailsIsReportedToTheCaller() {
        // the second release has no create time, so its batch cannot be ordered and rolls back
        IllegalStateException failed = assertThrows(IllegalStateException.class, () -> JobRun.run(upgrade("""
                {"fpm_executeplan": [
                  {"id": 2, "planexecuteop": "F", "executeoperatorstatus": "C", "deleteflag": "0", "realamt": -30, "originalrecordid": 1, "createtime": 1704160800000},
                  {"id": 3, "planexecuteop": "F", "executeoperatorstatus": "C", "deleteflag": "0", "realamt": -20, "originalrecordid": 1}],
                 "t_fpm_executeplan": [
                  {"fid": 1, "fplanexecuteop": "A", "fexecuteoperatorstatus": "C", "fdeleteflag": "0", "frealamt": 100},
                  {"fid": 2, "fplanexecuteop": "F", "fexecuteoperatorstatus": "C", "fdeleteflag": "0", "frealamt": -30},
                  {"fid": 3, "fplanexecuteop": "F", "fexecuteoperatorstatus": "C", "fdeleteflag": "0", "frealamt": -20}],
                 "t_fpm_executeplan_e": [{"fid": 2, "foriginalrecordid": 1}, {"fid": 3, "foriginalrecordid": 1}]}
                """, ExecutePlanRecordActUpdateUpgradeServiceImpl.class)));
        // The run surfaces the failure as an IllegalStateException with the business exception two
        // causes deep.
        assertInstanceOf(KDBizException.class, failed.getCause().getCause());
    }

    @Test
    void subjectFlowTotalSetWhereTotalRowOpenAndSubjectNotOpen() {
        // Dimension 50 is the subjects dimension and 51 the org dimension; the four row settings
        // vary the dimension, the open flag and the total row flag one at a time.
        JSONObject out = JobRun.run(upgrade("""
                {"t_fpm_templateinfo": [{"fid": 1, "ftemplatetype": "DET"}, {"fid": 2, "ftemplatetype": "DET"}, {"fid": 3, "ftemplatetype": "DET"}],
                 "t_fpm_dimadd": [{"fid": 50, "fbasedata": "Subjects"}, {"fid": 51, "fbasedata": "Org"}],
                 "t_fpm_template_dimset": [
                  {"fid": 1, "fentryid": 11, "ftype": "row", "fdimid": 50, "fdimbdtype": "fpm_dimension", "fisopen": "0", "ftotalrow": "1"},
                  {"fid": 1, "fentryid": 12, "ftype": "row", "fdimid": 51, "fdimbdtype": "fpm_dimension", "fisopen": "0", "ftotalrow": "1"},
                  {"fid": 2, "fentryid": 21, "ftype": "row", "fdimid": 50, "fdimbdtype": "fpm_dimension", "fisopen": "1", "ftotalrow": "1"},
                  {"fid": 3, "fentryid": 31, "ftype": "row", "fdimid": 50, "fdimbdtype": "fpm_dimension", "fisopen": "0", "ftotalrow": "0"}]}
                """, TemplateSubjectFlowTotalUpgradeServiceImpl.class));
        // The first result entry reports the run as successful.
        assertEquals(true, out.getJSONArray("result").getJSONObject(0).getBoolean("success"));
        // Only entry 11 qualifies: a subjects row with a total row and not open. 12 is the org
        // dimension, 21 is open and 31 has no total row.
        assertEquals("1,0,0,0", column("select fsubjectflowtotal from t_fpm_template_dimset order by fentryid"));
    }

    @Test
    void subjectFlowTotalSetOnATemplateSavedBeforeTheUpgrade() {
        // The template is stored through the save operation with subjectflowtotal false, so the
        // upgrade meets a template saved before it ran.
        JobRun.run("""
                {"context": {"userId": 1, "orgId": 1}, "data": {"fpm_dimension": [{"id": 50, "basedata": "Subjects"}]},
                 "run": {"operation": {"entity": "fpm_template", "key": "save", "rows": [{"id": 1, "templatetype": "DET",
                   "templateuses": "planing", "dimsettingentry": [{"id": 11, "type": "row", "dim": 50, "dimbdtype": "fpm_dimension",
                   "isopen": false, "totalrow": true, "subjectflowtotal": false}]}]}}}""");
        // The upgrade runs with no extra data via JobRun.then, so it sees the template the save
        // left in the same run.
        JSONObject template = JobRun.then(upgrade("{}", TemplateSubjectFlowTotalUpgradeServiceImpl.class))
                .getJSONObject("changed").getJSONArray("fpm_template").getJSONObject(0);
        assertEquals(true, template.getJSONArray("dimsettingentry").getJSONObject(0).getBoolean("subjectflowtotal"));
    }

    /** Runs the execute-record recover upgrade over one report data row (251, lock and actual 9) and the given records. */
    private static void recoverExecuteRecords(String plans, int batchSize) {
        // Stands for the system reference wherever SYS appears, including inside the plans text.
        String system = "{\"_entity\": \"fpm_bodysysmanage\", \"id\": 101}";
        // The placeholders are swapped with String.replace before formatted fills the class name:
        // PLANS first, so the SYS marks inside the plans text are replaced too. A percent sign in
        // the plans text would upset formatted. Report 201's main row 251 starts with lock and
        // actual amounts of 9.
        JobRun.run("""
                {"context": {"userId": 1, "orgId": 1}, "data": {
                 "fpm_orgreporttype": [{"id": 121, "orgreportcycle": "M"}],
                 "fpm_bodysysmanage": [{"id": 101, "org": {"_entity": "bos_org", "id": 1}, "currency": {"_entity": "bd_currency", "id": 1},
                   "ratetype": {"_entity": "bd_exratetable", "id": 1}, "applyrereportentry": [{"id": 111, "rerporttype": {"_entity": "fpm_orgreporttype", "id": 121}}]}],
                 "fpm_dimension": [{"id": 131, "number": "Org", "basedata": "Org", "bodysystem": SYS},
                   {"id": 132, "number": "Period", "basedata": "Period", "bodysystem": SYS},
                   {"id": 133, "number": "Subjects", "basedata": "Subjects", "bodysystem": SYS}],
                 "fpm_member": [{"id": 141}, {"id": 146, "level": 1, "dimtype": "Period", "periodtype": "Y", "bodysystem": SYS},
                   {"id": 142, "parent": {"_entity": "fpm_member", "id": 146}, "dimtype": "Period", "periodtype": "M",
                    "reporttype": {"_entity": "fpm_orgreporttype", "id": 121}, "bodysystem": SYS}],
                 "fpm_template": [{"id": 300, "model": SYS}],
                 "fpm_template_bak": [{"id": 301, "templatetype": "FIX", "model": SYS, "dimsettingentry": [
                   {"id": 311, "dim": 131, "type": "page"}, {"id": 312, "dim": 132, "type": "page"}, {"id": 314, "dim": 133, "type": "row"}]}],
                 "fpm_report": [{"id": 201, "zeroreport": "0", "bodysys": SYS, "reportorg": {"_entity": "fpm_member", "id": 141},
                   "reportperiod": {"_entity": "fpm_member", "id": 142}, "template": {"_entity": "fpm_template", "id": 300},
                   "templatebak": {"_entity": "fpm_template_bak", "id": 301},
                   "maindimentry": [{"id": 251, "system": 101, "maintable": true, "version": 1, "subjectmem": 143, "origindatarow": 0, "smartgelflag": false,
                     "lockamt": 9, "realamt": 9}],
                   "detailentry": [{"id": 271, "maindimdataid": 251}]}],
                 "t_fpm_report_period": [{"fid": 201, "fbasedataid": 142}],
                 "fpm_executeplan": [
                   PLANS]},
                 "run": {"upgrade": {"class": "%s",
                   "params": {"batchSize": BATCH, "systemIds": [101], "startDate": 1704067200000, "endDate": 1735689600000}}}}
                """.replace("PLANS", plans).replace("BATCH", String.valueOf(batchSize)).replace("SYS", system).formatted(ExecutePlanRecordRecoverUpgradeService.class.getName()));
    }

    @Test
    void executeRecordsReplayedOntoTheirReportDataAmountsAcrossBatches() {
        // All three records match row 251: an actual write of 30, a pre-occupy of 40 and another
        // actual write of 20, in creation order; a batch size of 2 splits them into records 1 and
        // 2, then record 3.
        recoverExecuteRecords("""
                   {"id": 1, "bodysys": SYS, "deleteflag": "0", "executeoperatorstatus": "C", "planexecuteop": "A", "realamt": 30,
                    "matchedreportdataids": "251", "createtime": 1704074401000},
                   {"id": 2, "bodysys": SYS, "deleteflag": "0", "executeoperatorstatus": "C", "planexecuteop": "C", "realamt": 40,
                    "matchedreportdataids": "251", "createtime": 1704074402000},
                   {"id": 3, "bodysys": SYS, "deleteflag": "0", "executeoperatorstatus": "C", "planexecuteop": "A", "realamt": 20,
                    "matchedreportdataids": "251", "createtime": 1704074403000}""", 2);
        // the writes give the actual amount, the pre-occupy write the lock amount, over both batches
        assertEquals("40.0000000000,50.0000000000", DB.query(DBRouteConst.TMC, "select flockamt, frealamt from t_fpm_reportdatamain",
                rs -> rs.next() ? rs.getString(1) + "," + rs.getString(2) : null));
    }

    @Test
    void enabledPeriodBatchGetsASnapshotOfItsBestMatchingConfig() {
        // Stands for the system reference in the seed text, replaced before it is passed to
        // upgrade().
        String system = "{\"_entity\": \"fpm_bodysysmanage\", \"id\": 101}";
        String reportType = "{\"_entity\": \"fpm_orgreporttype\", \"id\": 121}";
        // Configs 601 and 602 both cover system 101 and report type 121; 601 has a single node 141
        // with status D and sublimit check "1", while 602 with status A adds node 147. Reports 201
        // and 202 are both for org 141 in period 142.
        JSONObject out = JobRun.run(upgrade("""
                {"fpm_orgreporttype": [{"id": 121}],
                 "fpm_bodysysmanage": [{"id": 101, "enable": "1", "applyrereportentry": [{"id": 111, "rerporttype": TYPE, "rereporttypestatus": "enable"}]}],
                 "fpm_member": [{"id": 141, "level": 1}, {"id": 147, "level": 1},
                   {"id": 142, "enable": "1", "dimtype": "Period", "bodysystem": SYS, "reporttype": TYPE}],
                 "fpm_summaryconfig": [
                   {"id": 601, "enable": "1", "sumrepulsestatus": "D", "bodysys": SYS, "sumreporttype": [{"fbasedataid": TYPE}],
                    "treeentryentity": [{"id": 611, "seq": 1, "sum_reportorg": {"_entity": "fpm_member", "id": 141}, "sum_issumaudit": false, "sum_ischecksublimit": "1"}]},
                   {"id": 602, "enable": "1", "sumrepulsestatus": "A", "bodysys": SYS, "sumreporttype": [{"fbasedataid": TYPE}],
                    "treeentryentity": [{"id": 621, "seq": 1, "sum_reportorg": {"_entity": "fpm_member", "id": 141}, "sum_issumaudit": false},
                      {"id": 622, "seq": 2, "sum_reportorg": {"_entity": "fpm_member", "id": 147}, "sum_issumaudit": true}]}],
                 "fpm_report": [
                   {"id": 201, "planstatus": "B", "reportplantype": "reportplan", "bodysys": SYS, "reportperiod": {"_entity": "fpm_member", "id": 142},
                    "reportorg": {"_entity": "fpm_member", "id": 141}},
                   {"id": 202, "planstatus": "A", "reportplantype": "reportplan", "bodysys": SYS, "reportperiod": {"_entity": "fpm_member", "id": 142},
                    "reportorg": {"_entity": "fpm_member", "id": 141}}],
                 "t_fpm_report": [{"fid": 201}, {"fid": 202}]}
                """.replace("SYS", system).replace("TYPE", reportType), SummaryConfigSnapshotInitialUpgradeServiceImpl.class));
        // 602 also declares a summary node 147 with no report, so 601 matches best
        JSONObject snapshot = out.getJSONObject("changed").getJSONArray("fpm_summaryconfig_snp").getJSONObject(0);
        assertEquals(601L, snapshot.getLongValue("summaryconfig"));
        // The snapshot copies 601's status D rather than 602's A.
        assertEquals("D", snapshot.getString("sumrepulsestatus"));
        // The tree entry is copied with its sublimit check flag.
        assertEquals("1", snapshot.getJSONArray("treeentryentity").getJSONObject(0).getString("sum_ischecksublimit"));
        String id = snapshot.getString("id");
        // Both reports point at the one snapshot, so reports sharing a best match share a single
        // snapshot row.
        assertEquals(id + "," + id, column("select fsummaryconfigsnpid from t_fpm_report order by fid"));
    }

    @Test
    void renamedCurrencyDimensionKeepsItsOtherLanguages() {
        // The name is a localized map with both a zh_CN and an en_US entry.
        JSONObject out = JobRun.run(upgrade("""
                {"fpm_dimension": [{"id": 1, "name": {"zh_CN": "币别", "en_US": "Currency"}, "basedata": "Currency"}]}
                """, CurrencyNameUpgradeServiceImpl.class));
        JSONObject name = out.getJSONObject("changed").getJSONArray("fpm_dimension").getJSONObject(0).getJSONObject("name");
        assertEquals("币种", name.getString("zh_CN"));
        // Only the zh_CN entry is replaced; the en_US entry keeps its text.
        assertEquals("Currency", name.getString("en_US"));
    }

    @Test
    void executeRecordWithoutMatchedReportDataIsPassedOver() {
        // One batch of three: record 1 matches row 251 with 30, record 2 has no matched ids, and
        // record 3 names 259, which is not a stored row.
        recoverExecuteRecords("""
                   {"id": 1, "bodysys": SYS, "deleteflag": "0", "executeoperatorstatus": "C", "planexecuteop": "A", "realamt": 30,
                    "matchedreportdataids": "251", "createtime": 1704074401000},
                   {"id": 2, "bodysys": SYS, "deleteflag": "0", "executeoperatorstatus": "C", "planexecuteop": "A", "realamt": 20,
                    "createtime": 1704074402000},
                   {"id": 3, "bodysys": SYS, "deleteflag": "0", "executeoperatorstatus": "C", "planexecuteop": "A", "realamt": 5,
                    "matchedreportdataids": "259", "createtime": 1704074403000}""", 3);
        // the records that matched no stored report data change no amount
        assertEquals("30.0000000000", DB.query(DBRouteConst.TMC, "select frealamt from t_fpm_reportdatamain",
                rs -> rs.next() ? rs.getString(1) : null));
    }
}
