/*
 * Handles clicks on a scheduled task's entry. When the task has ended, it asks the platform to
 * clear it and shows a message. Otherwise it opens a modal progress form on the parent view, or
 * reports that the page is closed. showProgressForm opens the sch_taskprogress form only when none
 * exists yet. It passes the job caption, app id, serialized client job info, task id and close
 * callback, then records the new form's page id.
 */
package kd.tmc.fpm.business.task;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.schedule.form.event.ItemClickEventArgs;

public class ReportImportDataClickTask extends AbstractTaskClick {
	@Override
	public void click(ClickEventArgs e) {
		TaskInfo taskInfo = queryTask();
		IFormView parentView = getParentView();
		// An ended task is cleared from the queue through setClearTask and gets only a message,
		// never the progress form.
		if (taskInfo.isTaskEnd()) {
			// 结束时调用队列退出清队列
			e.setClearTask(true);
			getMainView().showMessage(ResManager.loadKDString("任务已经结束", "ReportImportDataClickTask_0", "tmc-fpm-business"));
		} else {
			if (parentView == null) {
				getMainView().showMessage(ResManager.loadKDString("任务页面已关闭，无法打开进度界面。", "ReportImportDataClickTask_1", "tmc-fpm-business"));
			} else {
				showProgressForm(parentView);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEventArgs e) {
		System.out.println(1);
	}

	@Override
	public boolean release() {
		return true;
	}

	private void showProgressForm(IFormView view) {
		// Opening is skipped when a progress form already exists, so repeated clicks do not open a
		// second one.
		if (!isExistProgressForm()) {
			FormShowParameter showParameter = new FormShowParameter();
			// 进度条动态表单标识
			showParameter.setFormId("sch_taskprogress");
			// 模态模式弹出
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// 进度条页面标题,可以是当前计划任务的标题
			if (StringUtils.isNotBlank(this.getJobFormInfo().getCaption())) {
				showParameter.setCaption(this.getJobFormInfo().getCaption());
			}
			// 进度条服务应用
			showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
			// 任务客户端状态信息
			String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
			showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);

			// 指定计划任务实例的id
			showParameter.getCustomParams().put("sch_taskid", this.getTaskId());

			// 设置回调
			showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());
			view.showForm(showParameter);
			// After showing the form on the parent view, the view's actions are sent through the
			// main view, and the new page id is stored with setProgressPageId.
			getMainView().sendFormAction(view);
			setProgressPageId(showParameter.getPageId());
		}
	}

}
