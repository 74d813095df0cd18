package kd.tmc.fpm.common.helper;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.DetailTemplateColDimTypeEnum;

/**
 * Checks of the detail plan fields of a system.
 */
public class DetailPlanFieldsHelper {

    private DetailPlanFieldsHelper() {
    }

    /**
     * Whether the detail field may be made invisible: false when a template of the system has it
     * as a selected detail column.
     */
    public static Boolean showChangeValidator(Object systemId, Object fieldId) {
        // The filter finds templates with any column for the field, but the query returns one row
        // per column entry, so each row is checked again below.
        QFilter filter = new QFilter("model", "=", systemId).and(new QFilter("colentry.dimid", "=", fieldId));
        DynamicObjectCollection columns = QueryServiceHelper.query("fpm_template",
                "id,colentry.dimid,colentry.coldimtype,colentry.colselect", new QFilter[]{filter});
        // Both ids are compared as strings, so a Long from the query matches a fieldId given as
        // another type.
        boolean selected = columns.stream().anyMatch(column ->
                Objects.equals(String.valueOf(column.get("colentry.dimid")), String.valueOf(fieldId))
                        && DetailTemplateColDimTypeEnum.DETAIL.getValue().equals(column.getString("colentry.coldimtype"))
                        && column.getBoolean("colentry.colselect"));
        // When no template of the system has the field, the result is true.
        return !selected;
    }
}
