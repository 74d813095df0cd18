/*
 * Holds the outcome of checking a balance query request: the resolved system and report type ids,
 * a map from system to plan organization id, the loaded bill, the accurate flag and a failure
 * message. Any non-empty message marks the check as failed, so a caller can test isFailed before
 * it uses the other fields.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BalanceQueryParamCheckResult {

    // 体系
    private Set<Long> systemIds;
    // 编报类型
    private Set<Long> reportTypeIds;
    // 计划组织
    private Map<Long, Long> systemReportOrgMap;
    // 业务单据
    private DynamicObject dynamicObject;
    // 是否精确查询
    private boolean accurate;
    // 校验失败信息
    private String message;

    /**
     * Only the map is created here; systemIds and dynamicObject stay null until set, and the
     * report type set is created lazily.
     */
    public BalanceQueryParamCheckResult(boolean accurate) {
        this.systemReportOrgMap = new HashMap<>(16);
        this.accurate = accurate;
    }

    public Set<Long> getSystemIds() {
        return systemIds;
    }

    public void setSystemIds(Set<Long> systemIds) {
        this.systemIds = systemIds;
    }

    /**
     * Creates the set on first access so callers can add ids without a null check; a set passed to
     * setReportTypeIds is returned as it is.
     */
    public Set<Long> getReportTypeIds() {
        if (Objects.isNull(reportTypeIds)) {
            this.reportTypeIds = new HashSet<>(2);
        }
        return reportTypeIds;
    }

    public void setReportTypeIds(Set<Long> reportTypeIds) {
        this.reportTypeIds = reportTypeIds;
    }

    public Map<Long, Long> getSystemReportOrgMap() {
        return systemReportOrgMap;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Failure depends on the message alone, so any non-empty text fails the check and an empty or
     * null message passes.
     */
    public boolean isFailed() {
        return EmptyUtil.isNoEmpty(message);
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    /**
     * The bill must be set first, because a null dynamicObject makes this throw; the value
     * returned is the name of the bill's entity type.
     */
    public String getBizObjectNo() {
        return dynamicObject.getDynamicObjectType().getName();
    }

    public boolean isAccurate() {
        return accurate;
    }

    public void setAccurate(boolean accurate) {
        this.accurate = accurate;
    }

}
