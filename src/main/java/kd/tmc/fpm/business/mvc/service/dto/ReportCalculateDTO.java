/*
 * Bundles what a report calculation works on: the report data source, a custom dimension index
 * tree, the report data in scope and the plan system. Every field is a separate reference set
 * through its own setter, with no check that the parts belong to the same report or system.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;

public class ReportCalculateDTO implements Serializable {

    /**
     * 核算表
     */
    private ReportDataSource report;

    /**
     * 自定义维度索引树
     */
    private DimensionIndexTree customIndexTree;
    
    /**
     * 范围内的报表数据
     */
    private List<ReportData> scopeData;

    /**
     * 体系
     */
    private FundPlanSystem system;

    public ReportDataSource getReport() {
        return report;
    }

    public void setReport(ReportDataSource report) {
        this.report = report;
    }

    /**
     * Returns the stored list itself, so changes made through it change this object's state; it is
     * null until set.
     */
    public List<ReportData> getScopeData() {
        return scopeData;
    }

    public void setScopeData(List<ReportData> scopeData) {
        this.scopeData = scopeData;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public DimensionIndexTree getCustomIndexTree() {
        return customIndexTree;
    }

    public void setCustomIndexTree(DimensionIndexTree customIndexTree) {
        this.customIndexTree = customIndexTree;
    }

}
