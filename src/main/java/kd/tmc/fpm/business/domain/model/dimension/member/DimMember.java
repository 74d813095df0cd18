/*
 * A node in a dimension's member tree, linked down through children and up through parent, with
 * parentId, level and isLeaf kept alongside. getAllChildMember collects descendants depth first,
 * and getAllParentMember walks the parent chain. Both assume the links contain no cycles, or the
 * recursion would not end. copy builds the new instance through the overridable create, so
 * subclasses get a copy of their own type without redoing the base fields.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.MemberType;

public class DimMember implements Serializable {

    private Long id;
    private String name;
    private String number;
    private String longNumber;
    private MemberType memberType;

    /**
     * Returns descendants in pre-order, not including this member. For example, this member with
     * children B and C, where B has child D, gives [B, D, C].
     */
    public List<DimMember> getAllChildMember(){
        List<DimMember> allMemberList = new ArrayList<>();
        this.getChildMember(this, allMemberList);
        return allMemberList;
    }

    /**
     * The member != this test drops only the starting member. Recursion stops at any member
     * flagged isLeaf even if its children list is non-empty, and a null children list is skipped.
     */
    private void getChildMember(DimMember member, List<DimMember> outMemberList){
        if(member != this){
            outMemberList.add(member);
        }
        if(!member.isLeaf && member.getChildren() != null){
            for(DimMember child : member.getChildren()){
                getChildMember(child, outMemberList);
            }
        }
    }

    /**
     * Returns the nearest parent first, up to the root, and an empty list for a member with no
     * parent. Only parent references are followed, not parentId.
     */
    public List<DimMember> getAllParentMember(){
        List<DimMember> result = new ArrayList<>(16);
        getParentMember(this, result);
        return result;
    }

    private void getParentMember(DimMember member,List<DimMember> outMemberList){
        DimMember parent = member.getParent();
        if(parent != null){
            outMemberList.add(parent);
            getParentMember(parent,outMemberList);
        }
    }

    /**
     * Starts empty, so a new member reports no children. setChildren can replace it with null,
     * which getChildMember tolerates.
     */
    private List<DimMember> children = new ArrayList<>();
    private DimMember parent;
    private Long parentId;
    private int level;
    private boolean isLeaf;
    private boolean enable;
    private Long sourceId;
    private Long dimensionId;
    private String sortCode;
    /**
     * 在报表中对应的编码
     */
    private String shrekKey;

    /**
     * 汇总类型
     */
    private String sumType;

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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public MemberType getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = memberType;
    }

    public List<DimMember> getChildren() {
        return children;
    }

    public void setChildren(List<DimMember> children) {
        this.children = children;
    }

    public DimMember getParent() {
        return parent;
    }

    public void setParent(DimMember parent) {
        this.parent = parent;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getShrekKey() {
        return shrekKey;
    }

    public void setShrekKey(String shrekKey) {
        this.shrekKey = shrekKey;
    }

    public String getSumType() {
        return sumType;
    }

    public void setSumType(String sumType) {
        this.sumType = sumType;
    }

    public String getSortCode() {
        return sortCode;
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }

    @Override
    public String toString() {
        return "DimMember{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", longNumber='" + longNumber + '\'' +
                ", memberType=" + memberType +
                ", parentId=" + parentId +
                ", level=" + level +
                ", isLeaf=" + isLeaf +
                ", enable=" + enable +
                ", sourceId=" + sourceId +
                '}';
    }


    /**
     * The copy gets a new empty children list but keeps the same parent reference, so it points up
     * to the original parent while that parent's children do not include it. Subclass fields are
     * not copied here; create only decides the runtime type.
     */
    public DimMember copy() {
        DimMember dimMember = create();
        dimMember.setEnable(enable);
        dimMember.setId(id);
        dimMember.setNumber(number);
        dimMember.setName(name);
        dimMember.setLongNumber(longNumber);
        dimMember.setSourceId(sourceId);
        dimMember.setDimensionId(dimensionId);
        dimMember.setChildren(new ArrayList<>(1));
        dimMember.setShrekKey(shrekKey);
        dimMember.setSumType(sumType);
        dimMember.setMemberType(memberType);
        dimMember.setParentId(parentId);
        dimMember.setParent(parent);
        dimMember.setLevel(level);
        dimMember.setLeaf(isLeaf);
        dimMember.setLeaf(isLeaf);
        dimMember.setSortCode(sortCode);
        return dimMember;
    }

    /**
     * Subclasses override this to return their own type, and PeriodMember.copy relies on it for
     * its cast.
     */
    protected DimMember create(){
        return new DimMember();
    }
}
