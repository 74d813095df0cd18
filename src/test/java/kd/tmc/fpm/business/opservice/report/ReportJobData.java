package kd.tmc.fpm.business.opservice.report;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.tmc.fpm.JobRun;

/**
 * The one data set of the report operation tests (report-data.json: a funds system with its
 * dimensions and members, a template and its backup, a report and its table rows), run through
 * the host as the launcher runs it. The reports are also the rows of their process view,
 * fpm_report_process.
 */
public final class ReportJobData {

    private ReportJobData() {
    }

    /**
     * Runs a job on the data set.
     *
     * @param run       the run file's "run" part
     * @param overrides {"entity": [row, ...]}: a row with the id ("fid" for a table) of a row in the
     *                  data set changes those fields of it, another row is added
     */
    public static JSONObject run(String run, String overrides) {
        return run(run, overrides, null);
    }

    /**
     * As {@link #run(String, String)}, with the pages open in the session ({pageId: row}, as a run
     * file's context gives them).
     */
    public static JSONObject run(String run, String overrides, String pages) {
        return run(run, overrides, pages, () -> { });
    }

    /**
     * As {@link #run(String, String, String)}, with the setup done on the fresh host before the run
     * (e.g. what a form keeps in its page cache).
     */
    public static JSONObject run(String run, String overrides, String pages, Runnable setup) {
        // The resource is read afresh on every call, so overrides from one run never carry into
        // the next.
        JSONObject data = data();
        JSONObject changes = JSON.parseObject(overrides == null ? "{}" : overrides);
        for (String entity : changes.keySet()) {
            // "t_" entities are table rows keyed by "fid"; the others are entity rows keyed by
            // "id". An entity missing from the data set starts as an empty list.
            String idKey = entity.startsWith("t_") ? "fid" : "id";
            JSONArray rows = data.getJSONArray(entity) != null ? data.getJSONArray(entity) : new JSONArray();
            data.put(entity, rows);
            for (Object change : changes.getJSONArray(entity)) {
                JSONObject row = (JSONObject) change;
                // Ids are compared as parsed values, so a string "201" does not match a number
                // 201. An override without the id key merges into the first row that also lacks
                // it.
                JSONObject same = rows.stream().map(JSONObject.class::cast)
                        .filter(r -> Objects.equals(r.get(idKey), row.get(idKey))).findFirst().orElse(null);
                if (same != null) {
                    // This is a merge field by field: fields the override does not name keep their
                    // data-set values.
                    same.putAll(row);
                } else {
                    rows.add(row);
                }
            }
        }
        // the process view of the reports reads the same rows
        data.put("fpm_report_process", JSON.parseArray(data.getJSONArray("fpm_report").toJSONString()));
        JSONObject runFile = new JSONObject();
        // User 7 and org 1 are what the tests expect as creator and informant.
        runFile.put("context", JSON.parseObject("{\"userId\": 7, \"orgId\": 1}"));
        // The pages go under context.pages only when given; otherwise the context holds only user
        // and org.
        if (pages != null) {
            runFile.getJSONObject("context").put("pages", JSON.parseObject(pages));
        }
        runFile.put("data", data);
        runFile.put("run", JSON.parseObject(run));
        return JobRun.run(runFile.toJSONString(), setup);
    }

    /**
     * @return overrides of the data set with a report preparation due now: a template of the report
     *         type for org 147 (in force), a monthly period 148 starting this month, and the preparation
     */
    public static String duePreparation(long preparationId, boolean fixedFrequency) {
        // The period starts on the first of this month at midnight in the system zone and ends 27
        // days later. For example, the 1st at 00:00 runs to the 28th at 00:00.
        long start = LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return """
                {"fpm_member": [{"id": 141, "sourceid": 1}, {"id": 147, "enabledate": 0, "disabledate": 4102444800000},
                   {"id": 148, "number": "P-NOW", "name": "This month", "level": 2, "isleaf": true, "enable": "1",
                    "dimtype": "Period", "startdate": %d, "enddate": %d, "periodtype": "M",
                    "parent": {"_entity": "fpm_member", "id": 146}, "reporttype": {"_entity": "fpm_orgreporttype", "id": 121},
                    "dimension": {"_entity": "fpm_dimension", "id": 132}, "bodysystem": {"_entity": "fpm_bodysysmanage", "id": 101}}],
                 "fpm_template": [{"id": 300, "releasestatus": true, "templateuses": "planing",
                   "user": [{"fbasedataid": {"_entity": "fpm_member", "id": 147}}],
                   "reporttype": [{"fbasedataid": {"_entity": "fpm_orgreporttype", "id": 121}}],
                   "currencymember": [{"fbasedataid": {"_entity": "fpm_member", "id": 144}}],
                   "dimsettingentry": [{"id": 351, "dim": 131, "type": "page", "level": 1},
                     {"id": 352, "dim": 134, "type": "page", "level": 2,
                      "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 144}}]},
                     {"id": 353, "dim": 133, "type": "row", "level": 3,
                      "plantemplatemember": [{"fbasedataid": {"_entity": "fpm_member", "id": 143}}]},
                     {"id": 354, "dim": 132, "type": "col", "level": 4}],
                   "layoutentry": [{"id": 361, "layoutdim": {"_entity": "fpm_dimension", "id": 132}, "dimtype": "col", "dimlevel": 1}]}],
                 "fpm_reportpreparation": [{"id": %d, "number": "RP001", "fixedfrequency": %s,
                   "bodysysmanage": {"_entity": "fpm_bodysysmanage", "id": 101}, "orgreporttype": {"_entity": "fpm_orgreporttype", "id": 121},
                   "declarestartdate": "PERIOD_START_BEFORE", "declaredays": 5, "stopreportdate": "PERIOD_END_BEFORE",
                   "stopreportdays": 1, "defaultstopreptime": 61200, "convexratedate": "PERIOD_STARTDAY_CUR"}]}
                """.formatted(start, start + 27 * 86400000L, preparationId, fixedFrequency);
    }

    /**
     * @return the first column of the first row the query gives, from the host's database
     */
    public static Object sql(String sql) {
        // Queries the "tmc" route and returns null when no row matches; the delete test relies on
        // that. Numeric columns come back as the driver's type, so callers cast them.
        return DB.query(DBRoute.of("tmc"), sql, rs -> rs.next() ? rs.getObject(1) : null);
    }

    /**
     * @return overrides that add detail report 204 to the data set (detail-report.json): its template
     *         backup 302, whose columns pick a subject and give the plan amount by currency (expanded,
     *         under a total row; the plan-amount column hidden, as a tiled column hides it), its one
     *         data row planning 40, the system's counterparty and plan-amount fields and its base
     *         metrics
     */
    public static JSONObject detailReport() {
        return read("detail-report.json");
    }

    private static JSONObject data() {
        return read("report-data.json");
    }

    private static JSONObject read(String resource) {
        // The name resolves against this class's package. A missing resource gives a null stream,
        // so readAllBytes throws NullPointerException, not IllegalStateException.
        try (InputStream in = ReportJobData.class.getResourceAsStream(resource)) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Wrapped unchecked so the callers need not declare IOException.
            throw new IllegalStateException(e);
        }
    }
}
