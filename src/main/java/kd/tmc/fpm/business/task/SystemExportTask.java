/*
 * Exports the body systems whose ids are passed under systemIds and, only when the export
 * succeeds, stores the export file URL in the task result under exportUrl.
 */
package kd.tmc.fpm.business.task;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.tmc.fpm.business.service.fundsys.exportandimport.impl.BodySystemExportServiceImpl;
import kd.tmc.fpm.business.task.result.TaskResult;

public class SystemExportTask extends AbstractTraceIdTask {

    @Override
    void doExecute(RequestContext requestContext, Map<String, Object> params, TaskResult taskResult) {
        List<Long> systemIds = (List<Long>) params.get("systemIds");
        BodySystemExportServiceImpl bodySystemExportService = new BodySystemExportServiceImpl(systemIds);
        bodySystemExportService.export();
        if (bodySystemExportService.isSuccess()) {
            taskResult.addResultInfo("exportUrl", bodySystemExportService.getUrl());
        }
    }
}
