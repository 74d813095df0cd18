package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;

/**
 * 报表维度成员策略：编报主体取报表的编报主体，期间取报表的全部期间；其他维度交给下一个策略
 */
public class ReportDimensionMemberStrategy implements IDimensionMemberStrategy {

    private final Report report;

    public ReportDimensionMemberStrategy(Report report) {
        this.report = report;
    }

    @Override
    public List<?> getMemberScope(Dimension dimension, TemplateDim templateDim) {
        if (dimension.getDimType().isOrgDim()) {
            return report.getCompanyMemberList().stream().map(DimMember::getId).collect(Collectors.toList());
        }
        if (dimension.getDimType().isPeriodDim()) {
            return new ArrayList<>(report.getAllPeriodMemberIds());
        }
        return null;
    }
}
