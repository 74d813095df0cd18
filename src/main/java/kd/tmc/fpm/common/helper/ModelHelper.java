package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Checks and scopes of the body systems (models) of the module.
 */
public class ModelHelper {

    private ModelHelper() {
    }

    /**
     * The org members (ids of the org dimension members) the current user may see on a form of the
     * app: every org member of the systems the user manages (as creator or user manager), and the
     * org members whose source org the user is granted on that form (perm_userorg rows: user, org,
     * app, entity).
     *
     * @param appId     the app of the form
     * @param entityNum the form
     * @return the member ids, each once; empty when the user may see none
     */
    public static List<Long> getOrgAuthScopeWithCheckManager(String appId, String entityNum) {
        // Both scopes below are worked out for the current user only.
        long userId = RequestContext.get().getCurrUserId();
        QFilter orgMember = new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber());
        // The insertion order is kept, and a member reached through both the managed systems and
        // the grants appears once.
        Set<Long> memberIds = new LinkedHashSet<>(16);

        QFilter managed = new QFilter("creatormanage", "=", userId).or(new QFilter("usermanage", "=", userId));
        List<Object> systemIds = QueryServiceHelper.query("fpm_bodysysmanage", "id", managed.toArray())
                .stream().map(row -> row.get("id")).collect(Collectors.toList());
        // An "in" filter is never built from an empty list, so the member query is skipped when
        // the user manages no system.
        if (!systemIds.isEmpty()) {
            QueryServiceHelper.query("fpm_member", "id", new QFilter[]{orgMember, new QFilter("bodysystem", "in", systemIds)})
                    .forEach(row -> memberIds.add(row.getLong("id")));
        }

        // Only grants for this app and this form count; grants for other forms of the app are
        // ignored.
        QFilter granted = new QFilter("user", "=", userId).and("app", "=", appId).and("entity", "=", entityNum);
        List<Object> orgIds = QueryServiceHelper.query("perm_userorg", "org", granted.toArray())
                .stream().map(row -> row.get("org")).collect(Collectors.toList());
        if (!orgIds.isEmpty()) {
            // sourceid holds the org a member comes from, so granted orgs map to their members
            // here.
            QueryServiceHelper.query("fpm_member", "id", new QFilter[]{orgMember, new QFilter("sourceid", "in", orgIds)})
                    .forEach(row -> memberIds.add(row.getLong("id")));
        }
        return new ArrayList<>(memberIds);
    }

    /**
     * Whether the report types that a system's entry rows disable may be disabled: none of them
     * may still be used by an enabled template of the system.
     *
     * @param systemId     the system saved
     * @param disableRows  its entry rows (applyrereportentry) set to "disable"
     * @return true and null when they may; else false and the message naming the report types used
     */
    public static Pair<Boolean, String> reReportTypeDisableValidator(Object systemId, List<DynamicObject> disableRows) {
        // Rows with no report type are ignored.
        Set<Long> reportTypeIds = disableRows.stream()
                .map(row -> row.getDynamicObject("rerporttype"))
                .filter(Objects::nonNull)
                .map(reportType -> reportType.getLong("id"))
                .collect(Collectors.toSet());
        // Without a report type there is nothing a template could use, so no query is made.
        if (reportTypeIds.isEmpty()) {
            return Pair.of(Boolean.TRUE, null);
        }
        // A template may use a report type through its multi-select field or its entry rows;
        // either counts.
        QFilter usesType = new QFilter("reporttype.fbasedataid.id", "in", reportTypeIds)
                .or(new QFilter("reporttypeentry.e_reporttype.id", "in", reportTypeIds));
        DynamicObjectCollection templates = QueryServiceHelper.query("fpm_template", "id,name",
                new QFilter[]{new QFilter("model", "=", systemId),
                        new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()), usesType});
        // Only enabled templates of this system block the disable.
        if (templates.isEmpty()) {
            return Pair.of(Boolean.TRUE, null);
        }
        String reportTypeNames = disableRows.stream()
                .map(row -> row.getDynamicObject("rerporttype"))
                .filter(Objects::nonNull)
                .map(reportType -> reportType.getString("name"))
                .collect(Collectors.joining(","));
        // Distinct, because a template matching through several entry rows comes back once per
        // row.
        String templateNames = templates.stream().map(row -> row.getString("name")).distinct().collect(Collectors.joining(","));
        // %1$s takes the report type names and %2$s the template names.
        String message = String.format(ResManager.loadKDString("编报类型%1$s已被可用状态的模板%2$s引用，暂不允许禁用，请确认。",
                "ModelHelper_0", "tmc-fpm-common", new Object[0]), reportTypeNames, templateNames);
        return Pair.of(Boolean.FALSE, message);
    }

    /**
     * Whether, among the enabled rows of a system's report-type entry, each report cycle
     * (rerporttype.orgreportcycle) is used once at most.
     *
     * @param rows entry rows (applyrereportentry) of one kind
     */
    public static boolean reReportTypeOpenValidator(List<DynamicObject> rows) {
        // Cycle strings seen so far; a failed add means a cycle is used twice.
        Set<String> cycles = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject reportType = row.getDynamicObject("rerporttype");
            // Only enabled rows that have a report type count; two such rows whose cycle is null
            // count as a duplicate.
            if ("enable".equals(row.getString("rereporttypestatus")) && reportType != null
                    && !cycles.add(reportType.getString("orgreportcycle"))) {
                // This stops at the first cycle used twice.
                return false;
            }
        }
        return true;
    }
}
