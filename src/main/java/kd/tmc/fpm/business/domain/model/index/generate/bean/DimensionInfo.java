package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;

public class DimensionInfo implements Serializable {
    private Object allDimMemberList;
    private Long dimensionId;
    private List<MemberInfo> memberList;
    private DimensionType dimType;

    public Object getAllDimMemberList() {
        return allDimMemberList;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public List<MemberInfo> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<MemberInfo> memberList) {
        this.memberList = memberList;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }
}
