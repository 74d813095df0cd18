package kd.tmc.fpm.business.mvc.service.report.generate.strategy;

import java.util.List;

import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;

/**
 * <p>
 * 编报期间策略，提供要编报的期间列表
 * </p>
 *
 */
public interface IReportGeneratePeriodStrategy {

    /**
     * 获取要编报的期间列表
     *
     * @return 待生成的编报期间列表
     */
    List<ReportGeneratePeriod> getReportGeneratePeriodList();

}
