package kd.tmc.fpm.business.mvc.view;

import java.util.List;

/**
 * @description: 表单视图接口，控制器通过它向界面反馈操作结果
 */
public interface IFpmFormView {

    /**
     * 获取界面的页面ID
     * @return 页面ID
     */
    String getPageId();

    void showSuccessMessage(String message);

    void showErrMessage(List<String> messageList);

    void showWarnMessage(String message);
}
