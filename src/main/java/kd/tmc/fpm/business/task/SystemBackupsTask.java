/*
 * Runs a scheduled job that backs up one body system by executing the sys_copy_op operation on
 * fpm_bodysysmanage and reporting to a form page. execute fetches the page view from the current
 * session, registers a page cache on it and calls doExecute. doExecute reports 0%, runs the
 * operation, gathers a success flag and error texts into a map, feeds that map back as custom data
 * and finally reports 100%.
 */
package kd.tmc.fpm.business.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class SystemBackupsTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(SystemBackupsTask.class);
    private IFormView formView;
    private IPageCache pageCache;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A null parameter map ends the job at once, with no progress or result feedback.
        if(map == null){
            return;
        }
        String pageId = (String) map.get("pageId");
        Long systemId = (Long) map.get("systemId");
        IFormView view = SessionManager.getCurrent().getView(pageId);
        IPageCache pageCache = new PageCache(pageId);
        // The page cache is keyed by the same pageId and registered as a service on the view
        // before the backup starts.
        view.addService(IPageCache.class, pageCache);
        this.formView = view;
        this.pageCache = pageCache;
        doExecute(systemId);
    }

    private void doExecute(Long systemId) {
        // 结果
        Map<String, Object> returnDataMap = new HashMap<>(16);
        // Success is assumed up front and is cleared only by a failed operation result or a thrown
        // exception.
        returnDataMap.put("success", true);
        try {
            updatePercent(0, ResManager.loadKDString("任务执行中，请耐心等待", "SystemBackupsTask_0", "tmc-fpm-business", new Object[0]), null);
            OperationResult execOperateResult = OperationServiceHelper.executeOperate("sys_copy_op", "fpm_bodysysmanage", new Object[]{systemId}, OperateOption.create());
            if (!execOperateResult.isSuccess()) {
                returnDataMap.put("success", false);
                // 收集校验错误信息
                ValidateResultCollection tValidateResult = execOperateResult.getValidateResult();
                List<String> errorMsgList = new ArrayList<>(10);
                // Every error info of every validation error is flattened into one list. A message
                // with a colon is rebuilt from its first two parts, e.g. "Code: is empty" becomes
                // "【Code】is empty", and text after a second colon is not kept. Messages without a
                // colon are added unchanged.
                tValidateResult.getValidateErrors().stream().map(AbstractOperationResult::getAllErrorInfo)
                        .flatMap(Collection::stream)
                        .forEach(operateErrorInfo -> {
                            String[] errMsg1 = operateErrorInfo.getMessage().split(":");
                            if(errMsg1.length > 1){
                                errorMsgList.add(String.format(ResManager.loadKDString("【%1$s】%2$s", "DimensionManagerList_28", "tmc-fpm-formplugin", new Object[0]), errMsg1[0], errMsg1[1].trim()));
                            }else {
                                errorMsgList.add(operateErrorInfo.getMessage());
                            }
                        });
                returnDataMap.put("errorMessage", errorMsgList);
            }
        } catch (Exception e) {
            logger.error("导入失败 ", e);
            returnDataMap.put("success", false);
            // An exception without a message falls back to the localized default failure text, so
            // this branch always yields a one-element list.
            String errMsg = StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("体系备份失败，请稍后再试或联系管理员。", "SystemBackupsTask_1", "tmc-fpm-business", new Object[0]) : e.getMessage();
            returnDataMap.put("errorMessage", Collections.singletonList(errMsg));
        }
        // 反馈结果
        feedbackCustomdata(returnDataMap);
        // Reached on both the success and failure paths, after the result map has been fed back.
        updatePercent(100, ResManager.loadKDString("执行完成", "SystemBackupsTask_2", "tmc-fpm-business", new Object[0]), null);
    }


    /**
     * A non-empty message reports percentage, message and custom data together; a null or empty
     * message reports only the percentage, and customData is not sent.
     */
    public void updatePercent(int process, String message, Map<String, Object> customData){
        if (StringUtils.isNotEmpty(message)) {
            feedbackProgress(process, message, customData);
        } else {
            feedbackProgress(process);
        }
    }
    /**
     * Reports a bare percentage through the empty-message branch above.
     */
    public void updatePercent(int process){
        updatePercent(process, null, null);
    }
}
