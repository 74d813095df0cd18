package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A combination of dimension members: the dimension ids and, at the same positions, the member
 * of each dimension. Two beans are equal when they hold the same member for each dimension,
 * whatever the order of the dimensions.
 */
public class DimensionInfoBean implements Serializable {

    /**
     * Kept parallel to memberIdList: the member at index i belongs to the dimension at index i,
     * and every change below touches the same index in both.
     */
    private List<Long> dimensionIdList;
    private List<Object> memberIdList;

    public DimensionInfoBean() {
        this.dimensionIdList = new ArrayList<>();
        this.memberIdList = new ArrayList<>();
    }

    /**
     * Keeps the lists given, not copies, so later changes to them show in the bean; of() and
     * copy() copy instead.
     */
    public DimensionInfoBean(List<Long> dimensionIdList, List<Object> memberIdList) {
        this.dimensionIdList = dimensionIdList;
        this.memberIdList = memberIdList;
    }

    public static DimensionInfoBean of(List<Long> dimensionIdList, List<?> memberIdList) {
        return new DimensionInfoBean(new ArrayList<>(dimensionIdList), new ArrayList<>(memberIdList));
    }

    /**
     * Joins the given beans into a new one, in the order given.
     */
    public static DimensionInfoBean concat(DimensionInfoBean... beans) {
        DimensionInfoBean result = new DimensionInfoBean();
        for (DimensionInfoBean bean : beans) {
            // Repeats are not checked: a dimension found in two beans is kept twice, lookups by
            // dimension find the first, while equals and hashCode see the last.
            result.dimensionIdList.addAll(bean.getDimensionIdList());
            result.memberIdList.addAll(bean.getMemberIdList());
        }
        return result;
    }

    public void addDimensionInfo(Long dimensionId, Object memberId) {
        dimensionIdList.add(dimensionId);
        memberIdList.add(memberId);
    }

    public void removeDimensionInfo(Long dimensionId) {
        // Only the first occurrence of the dimension is removed.
        int index = dimensionIdList.indexOf(dimensionId);
        if (index >= 0) {
            dimensionIdList.remove(index);
            memberIdList.remove(index);
        }
    }

    /**
     * Replaces the member of the given dimension when the bean holds that dimension.
     *
     * @return the member replaced, or null when the dimension is not in the bean
     */
    public Object replaceValueIfContains(Long dimensionId, Object value) {
        int index = dimensionIdList.indexOf(dimensionId);
        if (index < 0) {
            return null;
        }
        // Returns the previous member, which is null when a null member was stored, so null does
        // not prove the dimension is absent.
        return memberIdList.set(index, value);
    }

    public Object getMemberByDimensionId(Long dimensionId) {
        int index = dimensionIdList.indexOf(dimensionId);
        return index < 0 ? null : memberIdList.get(index);
    }

    /**
     * Matches by equals, so a member stored as an Integer or a String does not match a Long id.
     */
    public boolean containsMemberId(Long memberId) {
        return memberIdList.contains(memberId);
    }

    public Map<Long, Object> getDimValueMap() {
        // Insertion order is kept for toString; map equality ignores order.
        Map<Long, Object> dimValueMap = new LinkedHashMap<>(dimensionIdList.size());
        for (int i = 0; i < dimensionIdList.size(); i++) {
            dimValueMap.put(dimensionIdList.get(i), memberIdList.get(i));
        }
        return dimValueMap;
    }

    public DimensionInfoBean copy() {
        return new DimensionInfoBean(new ArrayList<>(dimensionIdList), new ArrayList<>(memberIdList));
    }

    public List<Long> getDimensionIdList() {
        return dimensionIdList;
    }

    public void setDimensionIdList(List<Long> dimensionIdList) {
        this.dimensionIdList = dimensionIdList;
    }

    public List<Object> getMemberIdList() {
        return memberIdList;
    }

    public void setMemberIdList(List<Object> memberIdList) {
        this.memberIdList = memberIdList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DimensionInfoBean)) {
            return false;
        }
        // Compared as maps, so order does not matter: [d1:m1, d2:m2] equals [d2:m2, d1:m1].
        return Objects.equals(getDimValueMap(), ((DimensionInfoBean) o).getDimValueMap());
    }

    @Override
    public int hashCode() {
        // Built from the same map as equals, so equal beans hash alike; the bean is mutable, and
        // changing it while it is a map key loses it.
        return getDimValueMap().hashCode();
    }

    @Override
    public String toString() {
        return "DimensionInfoBean{" + getDimValueMap() + '}';
    }
}
