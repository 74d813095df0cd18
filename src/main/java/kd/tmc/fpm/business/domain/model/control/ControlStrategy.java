/*
 * Mutable, serializable settings record for one control strategy within a fund plan system. It
 * holds the system id and the system object, the reporting organizations and report types the
 * strategy covers, its per-subject details, the period control type and the settings for the
 * unavailable-amount warning. It runs no logic.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * A control strategy of a system: the report types and organizations it applies to and how each subject is controlled.
 */
public class ControlStrategy implements Serializable {
    /**
     * The lists are stored as passed in and stay null until set.
     */
    private List<ApplyReportOrg> applyReportOrgs;
    private List<ControlStrategyDetail> controlStrategyDetails;
    /**
     * The system object and systemId are set independently, and nothing here keeps the id matching
     * the object.
     */
    private FundPlanSystem fundPlanSystem;
    private Long id;
    private String name;
    private String number;
    private PeriodControlStrategyType periodControlStrategyType;
    /**
     * Holds a list of report types, each stored as passed in.
     */
    private List<ReportType> reportType;
    private Long systemId;
    /**
     * The warning threshold is a plain int that defaults to 0; whether the warning applies is
     * carried separately by needUnAvailableWarn, which defaults to false.
     */
    private int unAvailableWarn;
    private boolean needUnAvailableWarn;
    /**
     * Defaults to false until setEnable is called.
     */
    private boolean enable;

    public List<ApplyReportOrg> getApplyReportOrgs() {
        return applyReportOrgs;
    }

    public void setApplyReportOrgs(List<ApplyReportOrg> applyReportOrgs) {
        this.applyReportOrgs = applyReportOrgs;
    }

    public List<ControlStrategyDetail> getControlStrategyDetails() {
        return controlStrategyDetails;
    }

    public void setControlStrategyDetails(List<ControlStrategyDetail> controlStrategyDetails) {
        this.controlStrategyDetails = controlStrategyDetails;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public PeriodControlStrategyType getPeriodControlStrategyType() {
        return periodControlStrategyType;
    }

    public void setPeriodControlStrategyType(PeriodControlStrategyType periodControlStrategyType) {
        this.periodControlStrategyType = periodControlStrategyType;
    }

    public List<ReportType> getReportType() {
        return reportType;
    }

    public void setReportType(List<ReportType> reportType) {
        this.reportType = reportType;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public int getUnAvailableWarn() {
        return unAvailableWarn;
    }

    public void setUnAvailableWarn(int unAvailableWarn) {
        this.unAvailableWarn = unAvailableWarn;
    }

    public boolean isNeedUnAvailableWarn() {
        return needUnAvailableWarn;
    }

    public void setNeedUnAvailableWarn(boolean needUnAvailableWarn) {
        this.needUnAvailableWarn = needUnAvailableWarn;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
