/*
 * Holds the inputs of a business report refresh: the system id, the page dimension value ids, a
 * smart-version flag, and whether a success prompt is shown afterwards.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

/**
 * 业务报表刷新参数
 *
 */
public class BizReportRefreshParam implements Serializable {
    /**
     * 体系ID
     */
    private Long systemId;

    /**
     * 页面维度值ID集合
     */
    private List<Long> pageDimValList;

    /**
     * 是否是智慧版
     */
    private boolean isSmartVersion;

    /** 刷新成功后是否显示成功提示 */
    private boolean showSuccessMessage = true;

    public BizReportRefreshParam() {
    }

    /**
     * showSuccessMessage is not a parameter here. Its field initializer runs first, so objects
     * from either constructor start with it set to true.
     */
    public BizReportRefreshParam(Long systemId, List<Long> pageDimValList, boolean isSmartVersion) {
        this.systemId = systemId;
        this.pageDimValList = pageDimValList;
        this.isSmartVersion = isSmartVersion;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<Long> getPageDimValList() {
        return pageDimValList;
    }

    public void setPageDimValList(List<Long> pageDimValList) {
        this.pageDimValList = pageDimValList;
    }

    public boolean isSmartVersion() {
        return isSmartVersion;
    }

    public void setSmartVersion(boolean smartVersion) {
        isSmartVersion = smartVersion;
    }

    /**
     * Named without an is or get prefix, so JavaBeans introspection does not report it as a
     * property getter.
     */
    public boolean showSuccessMessage() {
        return showSuccessMessage;
    }

    public void setShowSuccessMessage(boolean showSuccessMessage) {
        this.showSuccessMessage = showSuccessMessage;
    }
}
