/*
 * Holds everything one inspection run needs, filled by InspectContextFactory through its setters
 * and then handed to the inspect service. The org scope falls back to an empty list when set to
 * null, and the match rules are read one at a time by id. The execute record cache is created once
 * with the context and shared by the whole run, so callers reset it between batches of bills.
 */
package kd.tmc.fpm.business.mvc.service.inspection.context;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;

/**
 * 一次数据巡检的上下文：体系、巡检配置、时间与组织范围、控制时点及匹配规则
 */
public class InspectContext {

    private FundPlanSystem system;

    private ITypeEnum inspectionType;

    private InspectionScope inspectionScope;

    private InspectionConfig inspectionConfig;

    private InspectDateRange inspectDateRange;

    /**
     * 巡检的编报主体id，为空时表示全部组织
     */
    private List<Long> inspectReportOrgScope = Collections.emptyList();

    /**
     * Null when the system has no enabled control time.
     */
    private ControlTime controlTime;

    /**
     * key: 匹配规则id
     */
    private Map<Long, BillMatchRule> matchRuleMap = Collections.emptyMap();

    /**
     * Null until set; InspectContextFactory does not set it.
     */
    private List<OrgMember> orgMemberList;

    /**
     * Final, so every caller of the getter works on this same cache for the life of the context.
     */
    private final BusinessBillExecuteRecordInfo businessBillExecuteRecordInfo = new BusinessBillExecuteRecordInfo();

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public ITypeEnum getInspectionType() {
        return inspectionType;
    }

    public void setInspectionType(ITypeEnum inspectionType) {
        this.inspectionType = inspectionType;
    }

    public InspectionScope getInspectionScope() {
        return inspectionScope;
    }

    public void setInspectionScope(InspectionScope inspectionScope) {
        this.inspectionScope = inspectionScope;
    }

    public InspectionConfig getInspectionConfig() {
        return inspectionConfig;
    }

    public void setInspectionConfig(InspectionConfig inspectionConfig) {
        this.inspectionConfig = inspectionConfig;
    }

    public InspectDateRange getInspectDateRange() {
        return inspectDateRange;
    }

    public void setInspectDateRange(InspectDateRange inspectDateRange) {
        this.inspectDateRange = inspectDateRange;
    }

    public List<Long> getInspectReportOrgScope() {
        return inspectReportOrgScope;
    }

    public void setInspectReportOrgScope(List<Long> inspectReportOrgScope) {
        // A null scope becomes an empty list, so callers can test isEmpty without a null check.
        this.inspectReportOrgScope = inspectReportOrgScope == null ? Collections.emptyList() : inspectReportOrgScope;
    }

    public ControlTime getControlTime() {
        return controlTime;
    }

    public void setControlTime(ControlTime controlTime) {
        this.controlTime = controlTime;
    }

    /**
     * Returns null for an unknown id, and for any id when no rules were loaded, because the map
     * starts empty.
     */
    public BillMatchRule getMatchRule(Long matchRuleId) {
        return matchRuleMap.get(matchRuleId);
    }

    public void setMatchRuleMap(Map<Long, BillMatchRule> matchRuleMap) {
        // The map is stored as given and read only through getMatchRule.
        this.matchRuleMap = matchRuleMap;
    }

    public List<OrgMember> getOrgMemberList() {
        return orgMemberList;
    }

    public void setOrgMemberList(List<OrgMember> orgMemberList) {
        this.orgMemberList = orgMemberList;
    }

    public BusinessBillExecuteRecordInfo getBusinessBillExecuteRecordInfo() {
        return businessBillExecuteRecordInfo;
    }
}
