/*
 * Runs a platform operation on a list of records in the background for an open page and returns
 * the outcome as task feedback. execute reads pageId, ids, entityNumber and opKey from the
 * parameters. It resolves the page's view from the current session, attaches a PageCache for that
 * page, keeps both in fields, and calls doExecute. doExecute runs the operation through
 * OperationServiceHelper and turns validation errors into display strings. It then feeds back a
 * map with "success" and, on failure, "errorMessages", followed by 100 percent progress.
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportAsyncOpTask extends AbstractTask {

	private static final Log logger = LogFactory.getLog(DimMemberImportTask.class);
	private IFormView formView;
	private IPageCache pageCache;

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		if (map == null) {
			return;
		}
		String pageId = (String) map.get("pageId");
		@SuppressWarnings("unchecked")
		List<Long> ids = (List<Long>) map.get("ids");
		String entityNumber = (String) map.get("entityNumber");
		String opKey = (String) map.get("opKey");
		// The view is looked up by pageId in the current session, and the new page cache is
		// registered on that view as its IPageCache service.
		IFormView view = SessionManager.getCurrent().getView(pageId);
		IPageCache pageCache = new PageCache(pageId);
		view.addService(IPageCache.class, pageCache);

		this.formView = view;
		this.pageCache = pageCache;

		doExecute(ids, entityNumber, opKey);
	}

	private void doExecute(List<Long> ids, String entityNumber, String opKey) {

		Map<String, Object> returnDataMap = new HashMap<>(8);
		returnDataMap.put("success", true);
		try {
			updatePercent(0, ResManager.loadKDString("任务执行中，请耐心等待", "SystemBackupsTask_0", "tmc-fpm-business"), null);

			// A null or empty id list reports success and completion at once, without running the
			// operation.
			if (CollectionUtils.isEmpty(ids)) {
				feedbackCustomdata(returnDataMap);
				updatePercent(100, ResManager.loadKDString("执行完成", "SystemBackupsTask_2", "tmc-fpm-business"), null);
				return;
			}

			// The ids are passed as an Object array together with a default OperateOption.
			OperationResult execOperateResult = OperationServiceHelper.executeOperate(opKey, entityNumber, ids.toArray(new Object[0]), OperateOption.create());
			if (!execOperateResult.isSuccess()) {
				returnDataMap.put("success", false);
				// 取出服务器返回的校验错误信息
				ValidateResultCollection tValidateResult = execOperateResult.getValidateResult();
				List<String> errorMsgList = new ArrayList<>(10);
				// Error messages are gathered in order from the full error info list of every
				// validate error.
				tValidateResult.getValidateErrors().stream()
						.map(AbstractOperationResult::getAllErrorInfo)
						.flatMap(Collection::stream)
						.forEach(operateErrorInfo -> {
							// 按冒号拆分错误消息，格式化为【前缀】内容
							String[] errMsg1 = operateErrorInfo.getMessage().split(":");
							if (errMsg1.length > 1) {
								errorMsgList.add(String.format(ResManager.loadKDString("【%1$s】%2$s",
										"DimensionManagerList_28", "tmc-fpm-formplugin"), errMsg1[0], errMsg1[1].trim()));
							} else {
								errorMsgList.add(operateErrorInfo.getMessage());
							}
						});
				returnDataMap.put("errorMessages", errorMsgList);

			}
		} catch (Exception e) {
			logger.error("导入失败", e);
			returnDataMap.put("success", false);
			String errMsg = StringUtils.isEmpty(e.getMessage())
					? ResManager.loadKDString("维度成员导入失败，请稍后再试或联系管理员。", "DimMemberImportTask_0", "tmc-fpm-business")
					: e.getMessage();
			returnDataMap.put("errorMessages", Collections.singletonList(errMsg));
		}

		// The final feedback and the 100 percent progress update run after the try block on both
		// the success and the failure paths.
		feedbackCustomdata(returnDataMap);
		updatePercent(100, ResManager.loadKDString("执行完成", "SystemBackupsTask_2", "tmc-fpm-business"), null);
	}

	public void updatePercent(int process, String message, Map<String, Object> customData) {
		if (StringUtils.isNotEmpty(message)) {
			feedbackProgress(process, message, customData);
		} else {
			feedbackProgress(process);
		}
	}
}
