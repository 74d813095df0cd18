/*
 * Holds the outcome of one matching step. hasException only tests the exception for null, so a
 * result can carry both a list and an exception, and the list stays null when never set.
 */
package kd.tmc.fpm.business.domain.model.match;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.mvc.exception.match.MatchException;

/**
 * What one step of control matching leaves: the grouped report data still matched, or the exception.
 */
public class MatchResultInfo implements Serializable {
    private MatchException matchException;
    private List<GroupReportData> groupReportDataList;

    public boolean hasException() {
        return matchException != null;
    }

    public MatchException getMatchException() {
        return matchException;
    }

    public void setMatchException(MatchException matchException) {
        this.matchException = matchException;
    }

    public List<GroupReportData> getGroupReportDataList() {
        return groupReportDataList;
    }

    public void setGroupReportDataList(List<GroupReportData> groupReportDataList) {
        this.groupReportDataList = groupReportDataList;
    }
}
