package kd.tmc.fpm.business.mvc.service.report.generate;

import java.util.List;

import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo;

/**
 * 编报生成基础信息生成器
 */
public interface IReportGenerateInfoGenerate {

    /**
     * 生成报表基础信息
     */
    FpmOperateResult<List<ReportGenerateInfo>> generateReportGenerateInfo();

}
