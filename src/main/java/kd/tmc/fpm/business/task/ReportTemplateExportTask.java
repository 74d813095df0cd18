/*
 * Background task that exports report templates for a comma-separated list of report ids and
 * reports the outcome as custom data. The export result's flag selects either the task info or the
 * error text, and an exception yields a stack trace under error. The finally block sends the
 * result map on every path, including the early return.
 */
package kd.tmc.fpm.business.task;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportTemplateExportImpl;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ReportTemplateExportTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(ReportTemplateExportTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<String, Object> result = new HashMap<>(4);
        try {
            this.feedbackProgress(0, ResManager.loadKDString("任务已开启，正在并发执行。", "ReportTemplateExportTask_0", "tmc-fpm-business", new Object[0]), null);
            String ids = (String) map.get("ids");
            if (EmptyUtil.isEmpty(ids)) {
                // An empty ids value returns early, so the finally block sends an empty map with
                // no success key.
                return;
            }
            String[] idStr = ids.split(",");
            // The set drops duplicate ids before they reach the exporter.
            Set<String> reportIds = new HashSet<>(Arrays.asList(idStr));
            AbsReportFormsExportExcel exportExcel = new ReportTemplateExportImpl(reportIds);
            Tuple<Boolean, String> exportResult = exportExcel.export();
            // item1 is the success flag; item2 holds the task info on success and the error text
            // on failure.
            if (exportResult.item1){
                result.put("success", Boolean.TRUE);
                result.put("taskinfo", exportResult.item2);
            } else {
                result.put("success", Boolean.FALSE);
                result.put("error", exportResult.item2);
            }
            // The 100% progress update runs only when export finishes without an exception; the
            // catch path sends no progress.
            this.feedbackProgress(100, ResManager.loadKDString("任务执行中，请耐心等待。", "ReportTemplateExportTask_1", "tmc-fpm-business", new Object[0]), result);
        } catch (Exception e){
            logger.error(e);
            result.put("success", Boolean.FALSE);
            // The full stack trace, not just the message, is returned under error.
            result.put("error", ExceptionUtils.getStackTrace(e));
        } finally {
            this.feedbackCustomdata(result);
        }
    }
}
