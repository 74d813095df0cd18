/*
 * Imports a body system from uploaded files, taking its name, duty organization, duty organization
 * currency and rate table from the fields of an open form page. These values are copied into a
 * BodySysImportInfo, which is handed with the deserialized file list to the import service. After
 * the upload, the service's status and messages are written to the task result.
 */
package kd.tmc.fpm.business.task;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.tmc.fpm.business.domain.model.bodysysimport.BodySysImportInfo;
import kd.tmc.fpm.business.service.fundsys.exportandimport.impl.BodySysImportServiceImpl;
import kd.tmc.fpm.business.task.result.TaskResult;

public class SystemImportTask extends AbstractTraceIdTask {

    /**
     * Field keys read from the form model of the page identified by pageId.
     */
    public static final String BODY_NAME = "name";
    public static final String DUTY_ORG = "dutyorg";
    public static final String DUTY_ORG_CURRENCY = "dutyorgcurrency";
    public static final String RATE_TABLE = "ratetable";

    @Override
    void doExecute(RequestContext requestContext, Map<String, Object> params, TaskResult taskResult) {
        // uploadFileName holds a JSON array, deserialized into a List when the import service is
        // built below.
        String uploadFileName = (String) params.get("uploadFileName");
        String pageId = (String) params.get("pageId");
        IFormView view = SessionManager.getCurrent().getView(pageId);
        BodySysImportInfo info = new BodySysImportInfo();
        info.setBodySysName((OrmLocaleValue) view.getModel().getValue(BODY_NAME));
        DynamicObject dutyOrg = (DynamicObject) view.getModel().getValue(DUTY_ORG);
        // Duty org, currency and rate table are optional: a null field leaves its info setter
        // uncalled.
        if (Objects.nonNull(dutyOrg)) {
            info.setDutyOrgId(dutyOrg);
        }
        DynamicObject dutyOrgCurrency = (DynamicObject) view.getModel().getValue(DUTY_ORG_CURRENCY);
        if (Objects.nonNull(dutyOrgCurrency)) {
            info.setDutyOrgCurrencyId(dutyOrgCurrency);
        }
        DynamicObject rateTable = (DynamicObject) view.getModel().getValue(RATE_TABLE);
        if (Objects.nonNull(rateTable)) {
            info.setRateTableId(rateTable);
        }
        BodySysImportServiceImpl bodySysImportService = new BodySysImportServiceImpl(info, SerializationUtils.fromJsonString(uploadFileName, List.class));

        bodySysImportService.upload();
        taskResult.addResultInfo("status", bodySysImportService.getStatus());
        // All service messages are joined with CRLF into one string.
        taskResult.addResultInfo("message", String.join("\r\n", bodySysImportService.getMessage()));
    }
}
