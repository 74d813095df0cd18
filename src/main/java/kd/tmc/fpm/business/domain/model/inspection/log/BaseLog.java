package kd.tmc.fpm.business.domain.model.inspection.log;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class BaseLog implements Serializable {
    private Date execDate;
    private Object execResult;
    private Object execStatus;
    private Date finishDate;
    private Long id;
    private Long inspectionConfigId;
    private Date inspectionEndDate;
    private List<Long> inspectionOrgScope;
    private List<Long> inspectionPeriodScope;
    private Object inspectionRepairResult;
    private Object inspectionScope;
    private Date inspectionStartDate;
    private Object inspectionType;
    private List<Long> notifyStaffIdList;
    private Long systemId;

    public Date getExecDate() {
        return execDate;
    }

    public Object getExecResult() {
        return execResult;
    }

    public Object getExecStatus() {
        return execStatus;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public Long getId() {
        return id;
    }

    public Long getInspectionConfigId() {
        return inspectionConfigId;
    }

    public Date getInspectionEndDate() {
        return inspectionEndDate;
    }

    public List<Long> getInspectionOrgScope() {
        return inspectionOrgScope;
    }

    public List<Long> getInspectionPeriodScope() {
        return inspectionPeriodScope;
    }

    public Object getInspectionRepairResult() {
        return inspectionRepairResult;
    }

    public Object getInspectionScope() {
        return inspectionScope;
    }

    public Date getInspectionStartDate() {
        return inspectionStartDate;
    }

    public Object getInspectionType() {
        return inspectionType;
    }

    public List<Long> getNotifyStaffIdList() {
        return notifyStaffIdList;
    }

    public Long getSystemId() {
        return systemId;
    }
}
