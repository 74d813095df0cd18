/*
 * Mutable, serializable settings record for one system's control timing. It holds lists of
 * actual-control and pre-occupy time settings, the ids of the report types that are controlled,
 * and the enable and allow-skip flags.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

/**
 * When plan control takes place in a system: the actual and pre-occupy times of each bill and the report types controlled.
 */
public class ControlTime implements Serializable {
    private List<ControlActTime> controlActTimeList;
    private List<ControlPreTime> controlPreTimeList;
    /**
     * Report type ids are stored as passed in and stay null until set.
     */
    private List<Long> controledReportTypeIds;
    /**
     * Both flags default to false until they are set.
     */
    private boolean enable;
    private Long systemId;
    private boolean allowSkip;
    private Long id;
    private String number;

    public List<ControlActTime> getControlActTimeList() {
        return controlActTimeList;
    }

    public void setControlActTimeList(List<ControlActTime> controlActTimeList) {
        this.controlActTimeList = controlActTimeList;
    }

    public List<ControlPreTime> getControlPreTimeList() {
        return controlPreTimeList;
    }

    public void setControlPreTimeList(List<ControlPreTime> controlPreTimeList) {
        this.controlPreTimeList = controlPreTimeList;
    }

    public List<Long> getControledReportTypeIds() {
        return controledReportTypeIds;
    }

    public void setControledReportTypeIds(List<Long> controledReportTypeIds) {
        this.controledReportTypeIds = controledReportTypeIds;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public boolean isAllowSkip() {
        return allowSkip;
    }

    public void setAllowSkip(boolean allowSkip) {
        this.allowSkip = allowSkip;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
