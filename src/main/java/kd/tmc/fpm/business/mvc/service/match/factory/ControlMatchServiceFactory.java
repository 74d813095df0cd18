/*
 * Assembles the two control-dimension matching services as decorator chains around a
 * DefaultControlMatchService. The inner service is configured fluently with a data-preparation
 * strategy, an ordered list of nested control-match checks and a nested result-generator pipeline,
 * and is then wrapped in filtering decorators. Each decorator first calls the service it wraps and
 * only then post-processes the returned list, so the innermost filter acts first on the results.
 * Every call builds new objects, so the services it returns share nothing except the
 * ControlContext passed in.
 */
package kd.tmc.fpm.business.mvc.service.match.factory;

import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.match.IControlMatchService;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.DetailDimControlMatch;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.MainChildReportGroupControlMatch;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.OptionEmptySkipDimControlMatch;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.OtherNotSkipDimControlMatch;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.ReportOrgAndPeriodCheckControlMatch;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.ReportOrgAndPeriodControlMatch;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.ReportTypeHasDetailPeriodFillBackControlMatch;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.SubjectControlMatch;
import kd.tmc.fpm.business.mvc.service.match.controlmatch.impl.SubjectNotMatchControlMatch;
import kd.tmc.fpm.business.mvc.service.match.generate.impl.AccurateMatchResultGenerator;
import kd.tmc.fpm.business.mvc.service.match.generate.impl.DetailPeriodMatchResultGenerator;
import kd.tmc.fpm.business.mvc.service.match.generate.impl.FinalOptionalRdDistinctGenerator;
import kd.tmc.fpm.business.mvc.service.match.generate.impl.MainDetailReportMatchResultGenerator;
import kd.tmc.fpm.business.mvc.service.match.impl.ActualSubjectNotMatchedFilterControlMatchService;
import kd.tmc.fpm.business.mvc.service.match.impl.DataNotFoundFilterControlMatchService;
import kd.tmc.fpm.business.mvc.service.match.impl.DefaultControlMatchService;
import kd.tmc.fpm.business.mvc.service.match.strategy.impl.DefaultControlMatchStrategy;
import kd.tmc.fpm.business.mvc.service.match.strategy.impl.InputReportTypeFilterControlMatchStrategy;
import kd.tmc.fpm.business.mvc.service.match.strategy.impl.ReportTypeFilterControlMatchStrategy;
import kd.tmc.fpm.business.mvc.service.match.strategy.impl.SumReportControlMatchStrategy;

/**
 * 控制维度匹配服务工厂
 */
public class ControlMatchServiceFactory {

    /**
     * 获取默认的控制维度匹配服务
     */
    public static IControlMatchService getDefaultControlMatchService(ControlContext controlContext) {
        // The generators are nested through their constructors, with
        // DetailPeriodMatchResultGenerator innermost and FinalOptionalRdDistinctGenerator
        // outermost. The pipeline is handed to the default service through
        // setMatchResultGenerator. The returned chain applies
        // DataNotFoundFilterControlMatchService to the default service's results first and
        // ActualSubjectNotMatchedFilterControlMatchService second. The second decorator takes no
        // context argument because its constructor copies the context of the decorator it wraps,
        // so it must wrap another decorator rather than the default service directly. The checks
        // are registered in the order addControlMatch is called.
        FinalOptionalRdDistinctGenerator pipeline = new FinalOptionalRdDistinctGenerator(new AccurateMatchResultGenerator(new MainDetailReportMatchResultGenerator(new DetailPeriodMatchResultGenerator())));

        // 构建顺序controlMatchService -> 过滤：业务数据未填报 -> 过滤：科目未匹配;
        return new ActualSubjectNotMatchedFilterControlMatchService(
                new DataNotFoundFilterControlMatchService(
                        // 默认匹配
                        new DefaultControlMatchService()
                                // 数据准备
                                .setControlMatchStrategy(new ReportTypeFilterControlMatchStrategy(new SumReportControlMatchStrategy(new DefaultControlMatchStrategy()), controlContext))
                                // 拦截检查：报表组织和期间，报表类型有明细期间时回填
                                .addControlMatch(new ReportTypeHasDetailPeriodFillBackControlMatch(new ReportOrgAndPeriodCheckControlMatch(new ReportOrgAndPeriodControlMatch())))
                                // 拦截预算的科目不在控制主维度范围内
                                .addControlMatch(new SubjectNotMatchControlMatch(new SubjectControlMatch()))
                                // 其他维度成员不跳过则不校验
                                .addControlMatch(new OtherNotSkipDimControlMatch())
                                // 可选维度成员为空时跳过
                                .addControlMatch(new OptionEmptySkipDimControlMatch())
                                // 拦截非全部成员的维度
                                .addControlMatch(new DetailDimControlMatch())
                                // 拦截主子报表体的组合
                                .addControlMatch(new MainChildReportGroupControlMatch())
                                .setMatchResultGenerator(pipeline),
                        controlContext
                )
        );
    }

    /**
     * 可用余额专用匹配服务：按输入的报表类型筛选
     */
    public static IControlMatchService getAvailableAmtReportTypeFilterControlMatchService(ControlContext controlContext, Long... reportTypeIds) {
        // This uses the same generator pipeline and checks as the default service, with two
        // differences. The strategy is InputReportTypeFilterControlMatchStrategy, built from the
        // caller's reportTypeIds (an empty array when none are passed), in place of the
        // report-type and sum-report strategies. The result is wrapped only in
        // DataNotFoundFilterControlMatchService, so failures caused by an unmatched subject
        // dimension are not removed here.
        FinalOptionalRdDistinctGenerator pipeline = new FinalOptionalRdDistinctGenerator(new AccurateMatchResultGenerator(new MainDetailReportMatchResultGenerator(new DetailPeriodMatchResultGenerator())));

        // 构建顺序controlMatchService -> 过滤：业务数据未填报;
        return new DataNotFoundFilterControlMatchService(
                // 默认匹配
                new DefaultControlMatchService()
                        // 数据准备
                        .setControlMatchStrategy(new InputReportTypeFilterControlMatchStrategy(new DefaultControlMatchStrategy(), reportTypeIds))
                        // 拦截检查：报表组织和期间，报表类型有明细期间时回填
                        .addControlMatch(new ReportTypeHasDetailPeriodFillBackControlMatch(new ReportOrgAndPeriodCheckControlMatch(new ReportOrgAndPeriodControlMatch())))
                        // 拦截预算的科目不在控制主维度范围内
                        .addControlMatch(new SubjectNotMatchControlMatch(new SubjectControlMatch()))
                        // 其他维度成员不跳过则不校验
                        .addControlMatch(new OtherNotSkipDimControlMatch())
                        // 可选维度成员为空时跳过
                        .addControlMatch(new OptionEmptySkipDimControlMatch())
                        // 拦截非全部成员的维度
                        .addControlMatch(new DetailDimControlMatch())
                        // 拦截主子报表体的组合
                        .addControlMatch(new MainChildReportGroupControlMatch())
                        .setMatchResultGenerator(pipeline),
                controlContext
        );
    }


}
