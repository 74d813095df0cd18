/*
 * Assembles the info generator used for report generation from one ReportGenerateParam. It first
 * picks a RateDateReportGeneratePeriodStrategy, giving it an inner
 * HistoryReportGeneratePeriodStrategy over the param's period members when some are supplied. That
 * strategy, the prepare and the fund plan system go into a DefaultReportGenerateInfoGenerateImpl,
 * which then gets the org enable filter and the summary config filter registered in that order.
 * Last, a prepare at control-org level gets the default generator wrapped in
 * ReportOrgDefineEndTimeReportGenerateInfoGenerateImpl; any other prepare gets the default
 * generator itself.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.factory;

import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.mvc.service.report.generate.IReportGenerateInfoGenerate;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateParam;
import kd.tmc.fpm.business.mvc.service.report.generate.filter.impl.ReportOrgEnableFilterImpl;
import kd.tmc.fpm.business.mvc.service.report.generate.filter.impl.SumPlanConfigFilterImpl;
import kd.tmc.fpm.business.mvc.service.report.generate.impl.DefaultReportGenerateInfoGenerateImpl;
import kd.tmc.fpm.business.mvc.service.report.generate.impl.ReportOrgDefineEndTimeReportGenerateInfoGenerateImpl;
import kd.tmc.fpm.business.mvc.service.report.generate.strategy.IReportGeneratePeriodStrategy;
import kd.tmc.fpm.business.mvc.service.report.generate.strategy.impl.HistoryReportGeneratePeriodStrategy;
import kd.tmc.fpm.business.mvc.service.report.generate.strategy.impl.RateDateReportGeneratePeriodStrategy;

/**
 * 报表对象生成信息生成器工厂
 */
public class ReportGenerateInfoGenerateFactory {

    public static IReportGenerateInfoGenerate getReportGenerateInfoGenerate(ReportGenerateParam reportGenerateParam) {
        List<PeriodMember> periodMemberList = reportGenerateParam.getPeriodMemberList();
        IReportGeneratePeriodStrategy periodStrategy;
        // A non-empty period member list makes the history strategy over that list the inner
        // strategy; an empty list takes the other branch, which builds the rate date strategy from
        // the prepare and system alone.
        if (EmptyUtil.isNoEmpty(periodMemberList)) {
            periodStrategy = new RateDateReportGeneratePeriodStrategy(
                    new HistoryReportGeneratePeriodStrategy(periodMemberList),
                    reportGenerateParam.getReportPrepare(),
                    reportGenerateParam.getFundPlanSystem());
        } else {
            periodStrategy = new RateDateReportGeneratePeriodStrategy(reportGenerateParam.getReportPrepare(),
                                                                      reportGenerateParam.getFundPlanSystem());
        }

        DefaultReportGenerateInfoGenerateImpl defaultReportGenerateInfoGenerate = new DefaultReportGenerateInfoGenerateImpl(reportGenerateParam.getReportPrepare(),
                                                                                                                            reportGenerateParam.getFundPlanSystem(),
                                                                                                                            periodStrategy);
        defaultReportGenerateInfoGenerate.addReportOrgTemplateInfoFilter(new ReportOrgEnableFilterImpl());
        // The prepare's report period id is what the summary config filter receives as its
        // reportTypeId and later passes to loadSumConfigBySystem.
        defaultReportGenerateInfoGenerate.addReportOrgTemplateInfoFilter(new SumPlanConfigFilterImpl(reportGenerateParam.getReportPrepare().getReportPeriodId()));
        return wrapIfNeed(reportGenerateParam, defaultReportGenerateInfoGenerate);
    }

    /**
     * The wrapper receives the already configured default generator, so both registered filters
     * stay in place whichever object is returned.
     */
    private static IReportGenerateInfoGenerate wrapIfNeed(ReportGenerateParam reportGenerateParam, DefaultReportGenerateInfoGenerateImpl defaultReportGenerateInfoGenerate) {
        final ReportPrepare reportPrepare = reportGenerateParam.getReportPrepare();
        if (reportPrepare.isCtrOrgLevel()) {
            return new ReportOrgDefineEndTimeReportGenerateInfoGenerateImpl(reportPrepare, defaultReportGenerateInfoGenerate);
        }
        return defaultReportGenerateInfoGenerate;
    }

}
