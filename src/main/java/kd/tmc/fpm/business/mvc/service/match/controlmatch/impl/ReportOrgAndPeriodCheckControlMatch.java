/*
 * Wraps another control match, runs it first and steps in only when its result carries an
 * exception, replacing that exception with one that names the dimension judged to be at fault. It
 * queries effective fpm_report records for the document's report org and period members, loads
 * them through the report repository, and inspects the template of one loaded report. If that
 * template's currency dimension scope contains the document's currency, the subjects dimension is
 * blamed; otherwise the currency dimension is blamed. When no effective report is found or loaded,
 * the wrapped result is returned as it is.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

/**
 * 描述: 合并
 *匹配不到，入口进行兜底，判断是哪个维度不匹配
 */
public class ReportOrgAndPeriodCheckControlMatch extends AbstractControlMatch {

    private AbstractControlMatch controlMatch;
    private IReportRepository reportRepository;

    public ReportOrgAndPeriodCheckControlMatch(AbstractControlMatch controlMatch) {
        this.controlMatch = controlMatch;
        reportRepository = new ReportRepository();
    }

    @Override
    MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
        MatchResultInfo matchResultInfo = controlMatch.doMatch(matchInfo, groupReportDataList);
        //只判断没匹配上的
        if (!matchResultInfo.hasException()) {
            return matchResultInfo;
        }
        //找到当前的计划编制主题,看看是否存在生效的
        QFilter qFilter = new QFilter("reportorg", "=", matchInfo.getReportOrgId())
                .and("reportperiod", "in", matchInfo.getPeriodMemIds())
                .and("planstatus", "=", ReportPlanStatusEnum.EFFECTIVE.getValue());
        // Only the ids are read here. The full reports, including their templates, come from
        // getReportForControl.
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_report", "id", new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(query)) {
            return matchResultInfo;
        }
        //加载编制主体
        List<Long> reportIds = query.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        Map<Long, Report> reportMap = reportRepository.getReportForControl(reportIds);
        if (reportMap.isEmpty()) {
            return matchResultInfo;
        }
        //取编制主体模板中的币别维度
        Report report = reportMap.values().iterator().next();
        Dimension currencyDim = matchInfo.getDimensionByType(DimensionType.CURRENCY);
        // Requires the template to include the document's currency dimension; otherwise get()
        // throws NoSuchElementException.
        TemplateDim dimension = report.getTemplate().getAllTemplateDim().stream()
                .filter(templateDim -> Objects.equals(templateDim.getDimensionId(), currencyDim.getId()))
                .findFirst().get();
        //编制主体中包含这个币别
        boolean match = dimension.getMemberScope().contains(matchInfo.getCurrencyId());
        //币别能匹配上则判定科目维度不匹配，否则判定币别维度不匹配
        Dimension notMatchDimension;
        if (match) {
            notMatchDimension = matchInfo.getDimensionByType(DimensionType.SUBJECTS);
        } else {
            notMatchDimension = currencyDim;
        }
        MatchException matchException = new MatchException(matchInfo, notMatchDimension);
        // Logs the new exception and then replaces the one produced by the wrapped match.
        logger.error(matchException.getErrorMsg(), matchException);
        matchResultInfo.setMatchException(matchException);
        return matchResultInfo;
    }
}
