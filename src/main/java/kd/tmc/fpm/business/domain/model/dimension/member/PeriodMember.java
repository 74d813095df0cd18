/*
 * A member of a period tree that carries a period type, its id, and start and end dates. Both
 * lookups pick a starting list, either this member or its children, and pass it to getChildMember.
 * getChildMember descends through members of other period types and collects those of the
 * requested type whose periodTypeId matches. copy extends the base copy with the period fields and
 * keeps the children.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.PeriodType;

public class PeriodMember extends DimMember {
    private Long periodTypeId;
    private Date startDate;
    private Date endDate;
    private PeriodType periodType;

    /**
     * The cast holds because create returns a PeriodMember. Unlike the base copy, children are
     * carried over in a new list that holds the same child objects.
     */
    @Override
    public PeriodMember copy(){
        PeriodMember newMember = (PeriodMember)super.copy();
        newMember.setPeriodType(this.getPeriodType());
        newMember.setStartDate(this.getStartDate());
        newMember.setEndDate(this.getEndDate());
        newMember.setPeriodTypeId(this.getPeriodTypeId());
        newMember.setChildren(new ArrayList<>(this.getChildren()));
        return  newMember;
    }

    /**
     * For YEAR the search includes this member itself. For any other type it starts at the
     * children, so this member is never returned.
     */
    public List<PeriodMember> getChildMemberByPeriodTypeAndPeriodId(PeriodType periodType, Long periodTypeId){

        List<PeriodMember> targetList = new ArrayList<>(10);
        List<DimMember> children;
        if(periodType == PeriodType.YEAR){
            children = new ArrayList<>(1);
            children.add(this);
        } else {
            children = this.getChildren();
        }
        getChildMember(targetList, children, periodType, periodTypeId);
        return targetList;
    }

    /**
     * This member is returned itself only when both its type and periodTypeId match; otherwise the
     * search starts at its children.
     */
    public List<PeriodMember> getAllMemberByPeriodTypeAndPeriodId(PeriodType periodType, Long periodTypeId){

        List<PeriodMember> targetList = new ArrayList<>(10);
        List<DimMember> children;
        if(this.getPeriodType() == periodType && this.getPeriodTypeId().equals(periodTypeId)){
            children = new ArrayList<>(1);
            children.add(this);
        } else {
            children = this.getChildren();
        }
        getChildMember(targetList, children, periodType, periodTypeId);
        return targetList;
    }

    /**
     * A member of the requested type is a stopping point: it is added when its periodTypeId equals
     * the one given, and its children are not searched. Members of other types pass the search on
     * to their children. Every member reached must be a PeriodMember or the cast throws, and
     * isLeaf is not consulted.
     */
    private void getChildMember(List<PeriodMember> targetList, List<DimMember> memberList,
                                PeriodType periodType, Long periodTypeId){
        if(memberList == null || memberList.size() == 0){
            return;
        }
        for(DimMember member: memberList){
            PeriodMember periodMember = (PeriodMember)member;
            if(periodMember.getPeriodType() != periodType){
                getChildMember(targetList, member.getChildren(), periodType, periodTypeId);
            } else {
                if(periodMember.getPeriodTypeId().equals(periodTypeId)){
                    targetList.add(periodMember);
                }
            }
        }
    }


    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    @Override
    protected  DimMember create(){
        return new PeriodMember();
    }
}
