/*
 * Base for a form operation run by BaseManageController: subclasses supply doOperate, and this
 * class turns its result into messages on the bound view. The view-only constructor leaves all
 * messages null and success display off. The named constructors build "<name>成功。" and "<name>失败。"
 * from localized patterns, treating a null or empty name as "". afterDoThings does nothing unless
 * overridden.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.message.service.pa.util.StringUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.view.IFpmFormView;

public abstract class AbstractFpmFormOperate<T> implements IFpmFormOperate<T> {
    /**
     * 操作所在的view界面
     */
    private IFpmFormView view;

    /**
     * 操作名称，例如："保存"
     */
    private String operateName;

    /**
     * 操作成功的提示语，例如："保存成功"
     */
    private String successMessage;

    /**
     * 操作失败时显示的默认错误提示语，例如："保存失败"
     */
    private String defaultErrMessage;

    /**
     * 操作警告提示语
     */
    private String warnMessage;

    /**
     * 是否显示操作成功的提示语
     */
    private boolean showSuccessMessage;

    public AbstractFpmFormOperate(IFpmFormView view) {
        this.view = view;
        this.showSuccessMessage = false;
    }

    /**
     * 根据操作名称，自动生成成功、失败提示语
     *
     * @param view
     * @param operateName
     */
    public AbstractFpmFormOperate(IFpmFormView view, String operateName) {
        this.view = view;
        operateName = StringUtil.isEmpty(operateName) ? "" : operateName;
        this.operateName = operateName;
        this.successMessage = String.format(ResManager.loadKDString("%1$s成功。", "AbstractFpmFormOperate_0", "tmc-fpm-business"), operateName);
        this.defaultErrMessage = String.format(ResManager.loadKDString("%1$s失败。", "AbstractFpmFormOperate_1", "tmc-fpm-business"), operateName);
        this.showSuccessMessage = true;
    }

    /**
     * Works like the two-argument form, but display follows the argument; it is unboxed, so
     * passing null throws NullPointerException.
     */
    public AbstractFpmFormOperate(IFpmFormView view, String operateName, Boolean showSuccessMessage) {
        this.view = view;
        operateName = StringUtil.isEmpty(operateName) ? "" : operateName;
        this.operateName = operateName;
        this.successMessage = String.format(ResManager.loadKDString("%1$s成功。", "AbstractFpmFormOperate_2", "tmc-fpm-business"), operateName);
        this.defaultErrMessage = String.format(ResManager.loadKDString("%1$s失败。", "AbstractFpmFormOperate_3", "tmc-fpm-business"), operateName);
        this.showSuccessMessage = showSuccessMessage;
    }

    public boolean isShowSuccessMessage() {
        return showSuccessMessage;
    }

    public void setShowSuccessMessage(boolean showSuccessMessage) {
        this.showSuccessMessage = showSuccessMessage;
    }

    public String getOperateName() {
        return this.operateName;
    }

    public void setOperateName(String operateName) {
        this.operateName = operateName;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public void setSuccessMessage(String successMessage) {
        // Supplying a success message also turns success display on.
        this.showSuccessMessage=Boolean.TRUE;
        this.successMessage = successMessage;
    }
    public String getWarnMessage() {
        return warnMessage;
    }

   public void setWarnMessage(String warnMessage) {
       // Supplying a warning turns success display off, so a later success shows no message.
       this.showSuccessMessage=Boolean.FALSE;
       this.warnMessage = warnMessage;
    }
    public String getDefaultErrMessage() {
        return defaultErrMessage;
    }

    public void setDefaultErrMessage(String defaultErrMessage) {
        this.defaultErrMessage = defaultErrMessage;
    }

    @Override
    public void onOperateSuccess(FpmOperateResult<T> result) {
        // A non-empty message from the result replaces the stored one and stays in the field for
        // later calls. It is shown only if it is non-null and display is on.
        this.successMessage = EmptyUtil.isNoEmpty(result.getSuccessMessage()) ? result.getSuccessMessage() : successMessage;
        if (successMessage != null && isShowSuccessMessage()){
            this.view.showSuccessMessage(successMessage);
        }
    }

    @Override
    public void onOperateError(FpmOperateResult<T> result) {
        List<String> messageList = result.getMessageList();
        // The result's messages take precedence; the default is used only when the list is null or
        // empty, and if both are missing nothing is shown.
        if (messageList != null && messageList.size() > 0) {
            this.view.showErrMessage(result.getMessageList());
        } else if (defaultErrMessage != null) {
            this.view.showErrMessage(Collections.singletonList(defaultErrMessage));
        }
    }
    @Override
    public void onOperateWarn(FpmOperateResult<T> result) {
        String warnMessage = result.getWarnMessage();
        // Only the result's warning text is used; the warnMessage field is not read here, and
        // empty text shows nothing.
        if(EmptyUtil.isNoEmpty(warnMessage))
        this.view.showWarnMessage(warnMessage);
    }

    @Override
    public void afterDoThings(FpmOperateResult<T> result) {

    }
}
