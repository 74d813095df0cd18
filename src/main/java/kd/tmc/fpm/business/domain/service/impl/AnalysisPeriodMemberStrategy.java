package kd.tmc.fpm.business.domain.service.impl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.ArrayList;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;

/**
 * 分析报表期间成员策略：取分析报表选择的期间，含明细编报类型时连同其下级期间；非期间维度返回null交给下一个策略
 */
public class AnalysisPeriodMemberStrategy implements IDimensionMemberStrategy {

    private final AnalysisReport analysisReport;

    public AnalysisPeriodMemberStrategy(AnalysisReport analysisReport) {
        this.analysisReport = analysisReport;
    }

    @Override
    public List<?> getMemberScope(Dimension dimension, TemplateDim templateDim) {
        if (!dimension.getDimType().isPeriodDim()) {
            return null;
        }
        Set<Long> periodIds = new LinkedHashSet<>(16);
        for (PeriodMember periodMember : analysisReport.getPeriodMemberList()) {
            if (analysisReport.isContainDetailReportType()) {
                periodMember.getAllChildMember().stream().map(DimMember::getId).forEach(periodIds::add);
            }
            periodIds.add(periodMember.getId());
        }
        return new ArrayList<>(periodIds);
    }
}
