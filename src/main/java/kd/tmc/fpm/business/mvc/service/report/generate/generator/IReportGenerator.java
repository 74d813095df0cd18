package kd.tmc.fpm.business.mvc.service.report.generate.generator;

import java.util.List;

import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateResult;

/**
 * Description: 多个编报中心生成
 */
public interface IReportGenerator {

    /**
     * 生成编报中心模型
     * @param reportGenerateInfoList 编报中心计划生成信息列表
     */
    ReportGenerateResult generateReport(List<ReportGenerateInfo> reportGenerateInfoList);

}
