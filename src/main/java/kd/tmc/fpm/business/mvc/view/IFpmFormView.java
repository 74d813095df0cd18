package kd.tmc.fpm.business.mvc.view;

import java.util.List;

/**
 * @description: form view that a controller reports operation results to
 */
public interface IFpmFormView {

    /**
     * @return the page id of the form
     */
    String getPageId();

    void showSuccessMessage(String message);

    void showErrMessage(List<String> messageList);

    void showWarnMessage(String message);
}
