/*
 * Holds one dimension's settings and its member trees, and answers lookups over those members.
 * memberList holds only the top members. getAllDimMemberList flattens each top member followed by
 * its descendants from DimMember.getAllChildMember, and the id lookups search that flattened list.
 * The id lists and getMemberList read only the top members. copy keeps the settings but starts
 * with an empty member list, so callers fill in members of their own.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

public class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    private Long systemId;
    private DimensionType dimType;

    private DetailDimType detailDimType;

    /**
     * 成员类型
     */
    private MemberType memberType;

    /**
     * Top members of the dimension only; descendants are reached through each member's children
     * and are not stored here.
     */
    private List<DimMember> memberList;
    private List<String> memberValList;
    /**
     * 是否必录
     */
    private boolean mustInput;
    /**
     * 是否可见
     */
    private boolean visible;
    private String baseDataType;

    private String dimensionRel;

    private String shrekKey;

    /**
     * Searches the top members and all their descendants and returns the first whose id equals
     * dimId, or null when none does. dimId must not be null, since equals is called on it. A match
     * of another subclass makes the cast throw ClassCastException.
     */
    public <T extends DimMember> T getDimMemberByDimId(Class<T> dimClz, Long dimId) {
        return dimClz.cast(getAllDimMemberList().stream().filter(o -> dimId.equals(o.getId())).findFirst().orElse(null));
    }

    /**
     * Reads only the top members, so descendant ids are absent. An empty or null memberList gives
     * a new empty list.
     */
    public List<Long> getDimMemberIds() {
        if (EmptyUtil.isEmpty(memberList)) return new ArrayList<>(0);
        return memberList.stream().map(DimMember::getId).collect(Collectors.toList());
    }

    /**
     * Reads the same top members as getDimMemberIds but returns each member's sourceId, which may
     * be null.
     */
    public List<Long> getMemberSourceIds() {
        if (EmptyUtil.isEmpty(memberList)) return new ArrayList<>(0);
        return memberList.stream().map(DimMember::getSourceId).collect(Collectors.toList());
    }

    /**
     * Casts every top member to dimClz, and one member of another class throws ClassCastException.
     * Descendants are not included.
     */
    public <T extends DimMember> List<T> getMemberList(Class<T> dimClz) {
        if (EmptyUtil.isEmpty(memberList)) return new ArrayList<>(0);
        return memberList.stream().map(dimClz::cast).collect(Collectors.toList());
    }


    /**
     * The list is built depth first: each top member, then its descendants in pre-order. For
     * example, top members A (with child B) and C give [A, B, C]. A member listed at the top and
     * also under another top member appears twice. Descendants below a member flagged as leaf are
     * not reached.
     */
    public List<DimMember> getAllDimMemberList(){
        List<DimMember> allDimMemberList = new ArrayList<>();
      if (EmptyUtil.isEmpty(memberList)) return allDimMemberList;
        for(DimMember dimMember:memberList){
            allDimMemberList.add(dimMember);
            allDimMemberList.addAll(dimMember.getAllChildMember());
        }
        return allDimMemberList;
    }

    /**
     * Uses the same order as getAllDimMemberList() and casts every member, descendants included,
     * to tClass.
     */
    public <T extends DimMember> List<T> getAllDimMemberList(Class<T> tClass) {
        List<T> allDimMemberList = new ArrayList<>(16);
        if (EmptyUtil.isEmpty(memberList)) {
            return allDimMemberList;
        }

        for (DimMember dimMember : memberList) {
            allDimMemberList.add(tClass.cast(dimMember));
            List<DimMember> allChildMember = dimMember.getAllChildMember();
            if (CollectionUtils.isEmpty(allChildMember)) continue;
            List<T> castList = allChildMember.stream().map(tClass::cast).collect(Collectors.toList());
            allDimMemberList.addAll(castList);

        }
        return allDimMemberList;
    }

    /**
     * Returns the first member in the flattened order whose id compares equal, or null when there
     * are no members or no match. memberId and the id of each member checked before the match must
     * be non-null, because compareTo is called on them.
     */
    public DimMember getDimMemberById(Long memberId) {
        List<DimMember> allDimMemberList = getAllDimMemberList();
        if(EmptyUtil.isEmpty(allDimMemberList)){
            return null;
        }
        return allDimMemberList.stream().filter(Objects::nonNull).filter(member ->member.getId().compareTo(memberId) ==0).findFirst().orElseGet(() -> null);
    }

    /**
     * Returns null when no member has the id. Otherwise the cast throws ClassCastException if the
     * member is not a dimClz.
     */
    public <T extends DimMember> T getDimMemberById(Long memberId,Class<T> dimClz) {
        DimMember dimMemberById = getDimMemberById(memberId);
        if (Objects.isNull(dimMemberById)) {
            return null;
        }
        return dimClz.cast(dimMemberById);
    }
    /**
     * True only for ORG, CURRENCY, PERIOD and SUBJECTS. The null check comes first because a
     * switch on a null enum throws NullPointerException.
     */
    public boolean isFixedDim(){
        if (dimType == null) {
            return false;
        }
        switch (dimType){
            case ORG:
            case CURRENCY:
            case PERIOD:
            case SUBJECTS:return true;
            default:
                return false;
        }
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

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public DetailDimType getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(DetailDimType detailDimType) {
        this.detailDimType = detailDimType;
    }

    public MemberType getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = memberType;
    }

    public List<DimMember> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<DimMember> memberList) {
        this.memberList = memberList;
    }

    public List<String> getMemberValList() {
        return memberValList;
    }

    public void setMemberValList(List<String> memberValList) {
        this.memberValList = memberValList;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getBaseDataType() {
        return baseDataType;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    public String getShrekKey() {
        return shrekKey;
    }

    public void setShrekKey(String shrekKey) {
        this.shrekKey = shrekKey;
    }

    public String getDimensionRel() {
        return dimensionRel;
    }

    public void setDimensionRel(String dimensionRel) {
        this.dimensionRel = dimensionRel;
    }

    /**
     * Gives the copy a fresh empty member list, so it shares no members with this dimension.
     * memberValList and dimensionRel are not carried over and stay null.
     */
    public Dimension copy(){
        Dimension dimension = new Dimension();
        dimension.setId(id);
        dimension.setShrekKey(shrekKey);
        dimension.setMemberList(new ArrayList<>(2));
        dimension.setDimType(getDimType());
        dimension.setDetailDimType(detailDimType);
        dimension.setNumber(number);
        dimension.setMemberType(memberType);
        dimension.setMustInput(mustInput);
        dimension.setName(name);
        dimension.setSystemId(systemId);
        dimension.setVisible(visible);
        dimension.setBaseDataType(baseDataType);
        return dimension;
    }

    @Override
    public String toString() {
        // Enum fields print their getNumber value, or an empty string when null. Members are left
        // out.
        return "Dimension{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", systemId=" + systemId +
                ", dimType=" + (Objects.isNull(dimType)?"":dimType.getNumber()) +
                ", detailDimType=" + (Objects.isNull(detailDimType)?"":detailDimType.getNumber()) +
                ", mustInput=" + mustInput +
                ", visible=" + visible +
                '}';
    }
}
