package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

public class MemberInfo implements Serializable {
    private List<MemberInfo> children;
    private Long memberId;
    private DimMember parent;
    private Long dimensionId;
    private String name;
    private PeriodType periodType;
    private Long periodTypeId;

    public List<MemberInfo> getChildren() {
        return children;
    }

    public void setChildren(List<MemberInfo> children) {
        this.children = children;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public DimMember getParent() {
        return parent;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }
}
