/*
 * Holds the period members an inspection covers, both as member objects and as a set of their ids,
 * together with the date range it covers.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

/**
 * The periods and dates an inspection covers.
 */
public class InspectDateRange implements Serializable {
    /**
     * A set, so each id appears once; nothing here keeps it in step with the member list below.
     */
    private Set<Long> allPeriodMemberIdList;
    private List<PeriodMember> allPeriodMemberList;
    private DateRange dateRange;

    public Set<Long> getAllPeriodMemberIdList() {
        return allPeriodMemberIdList;
    }

    public void setAllPeriodMemberIdList(Set<Long> allPeriodMemberIdList) {
        this.allPeriodMemberIdList = allPeriodMemberIdList;
    }

    public List<PeriodMember> getAllPeriodMemberList() {
        return allPeriodMemberList;
    }

    public void setAllPeriodMemberList(List<PeriodMember> allPeriodMemberList) {
        this.allPeriodMemberList = allPeriodMemberList;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public void setDateRange(DateRange dateRange) {
        this.dateRange = dateRange;
    }
}
