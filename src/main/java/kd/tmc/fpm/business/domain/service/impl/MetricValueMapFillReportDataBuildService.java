/*
 * After the inherited rebuild, goes through every report data row. It fills the row's metric value
 * map, then evaluates each metric member that has a formula string against that row. Each result
 * is scaled when the member's data type is a percent, and stored under the member's id.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.MetricValueUtils;

public class MetricValueMapFillReportDataBuildService extends AbstractAnalysisReportDataBuildService{

    public MetricValueMapFillReportDataBuildService(AbstractAnalysisReportDataBuildService abstractAnalysisReportDataBuildService) {
        super(abstractAnalysisReportDataBuildService);
    }

    @Override
    protected void rebuildData() {
        super.rebuildData();
        List<ReportData> reportDataList = this.analysisReport.getReportDataList();



        // Formula members are collected once and reused for every row.
        Dimension metricDimension = system.getMainDimensionByDimType(DimensionType.METRIC);

        // 取出配置了计算公式的指标成员
        List<MetricMember> metricMemberList = metricDimension.getAllDimMemberList().stream()
                .map(MetricMember.class::cast)
                .filter(member -> EmptyUtil.isNoEmpty(member.getValStr()))
                .collect(Collectors.toList());

        for (ReportData reportData : reportDataList) {
            // Runs before any formula of this row is evaluated, and still runs when no member has
            // a formula.
            MetricValueUtils.fillMetricValMap(reportData, this.analysisReport);

            if (EmptyUtil.isEmpty(metricMemberList)) {
                continue;
            }
            for (MetricMember metricMember : metricMemberList) {
                // Formulas run in member-list order, and each result is stored on the row right
                // away.
                BigDecimal evalMetricValue = CommonUtils.getBigDecimalValue(MetricValueUtils.evalMetricValue(metricMember.getValStr(), reportData));
                evalMetricValue = MetricValueUtils.transferScaleIfPercent(metricMember.getDataType().isPercent(), evalMetricValue);
                reportData.putMetricVal(metricMember.getId(), evalMetricValue);
            }
        }

    }

}
