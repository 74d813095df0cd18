package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateType;

public class TemplateLayout implements Serializable {
    private List<TemplateLayout.LayoutInfo> colLayout;
    private List<LayoutInfo> dimLayoutInfoList;
    private List<TemplateLayout.LayoutInfo> pageLayout;
    private List<TemplateLayout.LayoutInfo> rowLayout;
    private TemplateType templateType;

    public List<TemplateLayout.LayoutInfo> getColLayout() {
        return colLayout;
    }

    public List<LayoutInfo> getDimLayoutInfoList() {
        return dimLayoutInfoList;
    }

    public void setDimLayoutInfoList(List<LayoutInfo> dimLayoutInfoList) {
        this.dimLayoutInfoList = dimLayoutInfoList;
    }

    public List<TemplateLayout.LayoutInfo> getPageLayout() {
        return pageLayout;
    }

    public List<TemplateLayout.LayoutInfo> getRowLayout() {
        return rowLayout;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public static class LayoutInfo {
        private DimLocation dimLocation;
        private Long dimensionId;
        private String dimensionName;
        private List<Long> expandMembers;
        private int level;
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

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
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
