/*
 * Wraps another generator of report generation info and forwards calls to it, so a subclass can
 * call the inherited method and then post-process the result.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.impl;

import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.report.generate.IReportGenerateInfoGenerate;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo;

/**
 * 抽象实现组合一个具体的生成并可以做额外处理
 *
 */
public abstract class AbstractReportGenerateInfoGenerate implements IReportGenerateInfoGenerate {
    private IReportGenerateInfoGenerate reportGenerateInfoGenerate;

    public AbstractReportGenerateInfoGenerate(IReportGenerateInfoGenerate reportGenerateInfoGenerate) {
        this.reportGenerateInfoGenerate = reportGenerateInfoGenerate;
    }

    @Override
    public FpmOperateResult<List<ReportGenerateInfo>> generateReportGenerateInfo() {
        if (Objects.nonNull(reportGenerateInfoGenerate)) {
            return reportGenerateInfoGenerate.generateReportGenerateInfo();
        }
        // With no wrapped generator there is nothing to delegate to, so the call fails with
        // UnsupportedOperationException rather than returning an empty result.
        throw new UnsupportedOperationException();
    }
}
