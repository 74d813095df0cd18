/*
 * Builds the available-amount record for one report data entry. The first overload finds the
 * system's metric member typed as available amount and passes its value string as the formula to
 * the second, which wraps the report data with that formula and, when a control strategy applies
 * to the same subject, also sets its control coefficient.
 */
package kd.tmc.fpm.business.dataproc.openapi.balancequery.factory;

import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.dataproc.openapi.model.AvailableReportData;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class AvailableReportDataFactory {

    public static AvailableReportData getAvailableReportData(ReportData reportData, FundPlanSystem fundPlanSystem,
                                                             ControlStrategyDetail controlStrategyDetail) {
        Dimension metricDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.METRIC);
        // 查询度量维可用额度
        Optional<MetricMember> first = metricDim.getAllDimMemberList().stream().map(MetricMember.class::cast)
                .filter(metric -> metric.getTemplateMetricType() == TemplateMetricType.AVAILABLEAMT).findFirst();
        // A system with no available-amount metric cannot be queried; the thrown message names the
        // system.
        if (!first.isPresent()) {
            String message = String.format(ResManager.loadKDString("体系【%1$s】没有可用额度的度量指标。", "AbstractBalanceQueryResultGenerator_0",
                            "tmc-fpm-business", new Object[0]),
                    fundPlanSystem.getName());
            throw new KDBizException(message);
        }
        return AvailableReportDataFactory.getAvailableReportData(reportData, first.get().getValStr(),
                controlStrategyDetail);
    }

    public static AvailableReportData getAvailableReportData(ReportData reportData, String formula,
                                                             ControlStrategyDetail controlStrategyDetail) {
        AvailableReportData availableReportData = new AvailableReportData(reportData, formula);
        // 计算控制系数
        if (Objects.nonNull(controlStrategyDetail) && Objects.nonNull(controlStrategyDetail.getControlIntensity())) {
            Object dimValByDimType = reportData.getDimValByDimType(DimensionType.SUBJECTS);
            if (Objects.equals(controlStrategyDetail.getSubjectId(), dimValByDimType)) {
                availableReportData.setCoefficient(controlStrategyDetail.getControlCoefficient());
            }
        }
        return availableReportData;
    }
}
