package kd.tmc.fpm.business.mvc.service.report.generate;

import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateParam;

/**
 * 报表编制服务
 */
public interface IReportGenerateService {

    /**
     * 生成报表
     *
     * @param reportGenerateParam 编报生成任务数据参数
     */
    void generate(ReportGenerateParam reportGenerateParam);

}
