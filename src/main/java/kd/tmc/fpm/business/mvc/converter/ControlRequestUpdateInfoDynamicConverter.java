/*
 * Turns a control request into a fpm_controlupdateinfo object for saving, either the stored one or
 * a new one keyed by the request's id. Id, initial status and create time are set only when the
 * object is new. Request id, op type and the amount entries are rewritten on every call.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ControlRequestStatus;
import kd.tmc.fpm.business.domain.model.control.ControlRequestUpdateInfo;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * Writes a control request into its fpm_controlupdateinfo row, loaded when it exists, otherwise
 * new; the amounts per report data are rebuilt in the entry.
 */
public class ControlRequestUpdateInfoDynamicConverter implements IConverter<DynamicObject, ControlRequestUpdateInfo> {

    private static final String ENTITY = "fpm_controlupdateinfo";

    @Override
    public DynamicObject convert(ControlRequestUpdateInfo info) {
        // The existence result is kept because it decides both whether to load and whether to set
        // the creation-only fields.
        boolean exists = TmcDataServiceHelper.exists(info.getId(), ENTITY);
        DynamicObject dynamicObject = exists ? TmcDataServiceHelper.loadSingle(info.getId(), ENTITY)
                : TmcDataServiceHelper.newDynamicObject(ENTITY);
        // A loaded row keeps its stored status and create time; only a new object gets them here.
        if (!exists) {
            // A new request is stored in the initial status; the status changes later by SQL.
            dynamicObject.set("id", info.getId());
            dynamicObject.set("controlstatus", ControlRequestStatus.INIT.getNumber());
            dynamicObject.set("createtime", new java.util.Date());
        }
        dynamicObject.set("requestid", info.getRequestId());
        // The op type is stored by its value, and a null type clears the field.
        dynamicObject.set("planexecuteop", Objects.isNull(info.getPlanExecuteOpType()) ? null : info.getPlanExecuteOpType().getValue());
        DynamicObjectCollection entries = dynamicObject.getDynamicObjectCollection("entryentity");
        // Clearing first replaces the entries wholesale, so a report data id dropped from the
        // request loses its entry.
        entries.clear();
        // Writes one entry per report data id, with the report id and both amounts looked up by
        // that id. The amounts are written as returned, zero included.
        for (Long reportDataId : info.getReportDataIds()) {
            DynamicObject entry = entries.addNew();
            entry.set("e_reportdataid", reportDataId);
            entry.set("e_reportid", info.getReportId(reportDataId));
            entry.set("e_lockexecuteamt", info.getLockExecuteAmt(reportDataId));
            entry.set("e_factexecuteamt", info.getFactExecuteAmt(reportDataId));
        }
        return dynamicObject;
    }
}
