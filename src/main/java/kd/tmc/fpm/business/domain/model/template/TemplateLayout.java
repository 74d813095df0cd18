/*
 * Keeps a template's type and a flat list of per-dimension layout entries, and offers views of
 * that list split by location. The page, row and column getters each filter the current list
 * through getLayout on every call. Because of that, they always reflect the latest entries, and
 * they return new lists whose changes do not reach the layout. LayoutInfo carries one dimension's
 * placement and display settings.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateType;

/**
 * The layout of a template: where each dimension sits (page, row or column) and how it shows.
 */
public class TemplateLayout implements Serializable {
    /**
     * The no-argument constructor starts this with an empty list. The two-argument constructor and
     * the setter store the given list as is, so later changes to that list show through here, and
     * a null list makes every location getter throw NullPointerException.
     */
    private List<LayoutInfo> dimLayoutInfoList;
    private TemplateType templateType;

    public TemplateLayout() {
        this.dimLayoutInfoList = new ArrayList<>();
    }

    public TemplateLayout(TemplateType templateType, List<LayoutInfo> dimLayoutInfoList) {
        this.templateType = templateType;
        this.dimLayoutInfoList = dimLayoutInfoList;
    }

    /**
     * Matches each entry's location by reference and keeps list order; an entry with a null
     * location appears in none of the three views, and a null entry in the list throws. For
     * example, entries located ROW, COL, ROW give getRowLayout the two ROW entries in their
     * original order.
     */
    private List<LayoutInfo> getLayout(DimLocation dimLocation) {
        return dimLayoutInfoList.stream().filter(info -> info.getDimLocation() == dimLocation)
                .collect(Collectors.toList());
    }

    public List<LayoutInfo> getPageLayout() {
        return getLayout(DimLocation.PAGE);
    }

    public List<LayoutInfo> getRowLayout() {
        return getLayout(DimLocation.ROW);
    }

    public List<LayoutInfo> getColLayout() {
        return getLayout(DimLocation.COL);
    }

    public List<LayoutInfo> getDimLayoutInfoList() {
        return dimLayoutInfoList;
    }

    public void setDimLayoutInfoList(List<LayoutInfo> dimLayoutInfoList) {
        this.dimLayoutInfoList = dimLayoutInfoList;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    /**
     * level is a boxed Integer that may be null, expandMembers is null until set, and the four
     * flags start false.
     */
    public static class LayoutInfo implements Serializable {
        private DimLocation dimLocation;
        private Long dimensionId;
        private String dimensionName;
        private List<Long> expandMembers;
        private Integer level;
        private TemplateDimMemScopeType scopeType;
        private boolean expand;
        private boolean filterDim;
        private boolean includeSum;
        private boolean visible;

        public DimLocation getDimLocation() {
            return dimLocation;
        }

        public void setDimLocation(DimLocation dimLocation) {
            this.dimLocation = dimLocation;
        }

        public Long getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(Long dimensionId) {
            this.dimensionId = dimensionId;
        }

        public String getDimensionName() {
            return dimensionName;
        }

        public void setDimensionName(String dimensionName) {
            this.dimensionName = dimensionName;
        }

        public List<Long> getExpandMembers() {
            return expandMembers;
        }

        public void setExpandMembers(List<Long> expandMembers) {
            this.expandMembers = expandMembers;
        }

        public Integer getLevel() {
            return level;
        }

        public void setLevel(Integer level) {
            this.level = level;
        }

        public TemplateDimMemScopeType getScopeType() {
            return scopeType;
        }

        public void setScopeType(TemplateDimMemScopeType scopeType) {
            this.scopeType = scopeType;
        }

        public boolean isExpand() {
            return expand;
        }

        public void setExpand(boolean expand) {
            this.expand = expand;
        }

        public boolean isFilterDim() {
            return filterDim;
        }

        public void setFilterDim(boolean filterDim) {
            this.filterDim = filterDim;
        }

        public boolean isIncludeSum() {
            return includeSum;
        }

        public void setIncludeSum(boolean includeSum) {
            this.includeSum = includeSum;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }
}
