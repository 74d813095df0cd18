package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

public class InspectDateRange implements Serializable {
    private Set<Long> allPeriodMemberIdList;
    private List<PeriodMember> allPeriodMemberList;
    private DateRange dateRange;

    public Set<Long> getAllPeriodMemberIdList() {
        return allPeriodMemberIdList;
    }

    public List<PeriodMember> getAllPeriodMemberList() {
        return allPeriodMemberList;
    }

    public DateRange getDateRange() {
        return dateRange;
    }
}
