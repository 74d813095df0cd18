/*
 * Builds the report generation entries by pairing every reporting org and main template with every
 * usable period from the period strategy. The org-template pairs come from templates loaded for
 * the fund plan system and report period. Only enabled, released main templates are kept, and the
 * pairs then pass through the registered filters in the order the filters were added. Disabled
 * periods are dropped with a tip message, and a pair is skipped for any period that starts before
 * its template's effective date. Every "nothing to generate" case comes back as an error result,
 * not an exception.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.report.generate.IReportGenerateInfoGenerate;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportOrgTemplateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.filter.IReportOrgTemplateInfoFilter;
import kd.tmc.fpm.business.mvc.service.report.generate.strategy.IReportGeneratePeriodStrategy;
import kd.tmc.fpm.business.utils.LogHelper;

/**
 * description: 默认实现
 *
 */
public class DefaultReportGenerateInfoGenerateImpl implements IReportGenerateInfoGenerate {
    private static final Log logger = LogFactory.getLog(DefaultReportGenerateInfoGenerateImpl.class);
    private final ITemplateRepository templateRepository;
    private final ReportPrepare reportPrepare;
    private final FundPlanSystem fundPlanSystem;
    private final IReportGeneratePeriodStrategy reportGeneratePeriodStrategy;
    private final List<IReportOrgTemplateInfoFilter> reportOrgTemplateInfoFilterList;

    public DefaultReportGenerateInfoGenerateImpl(ReportPrepare reportPrepare, FundPlanSystem fundPlanSystem, IReportGeneratePeriodStrategy reportGeneratePeriodStrategy) {
        this.reportPrepare = reportPrepare;
        this.fundPlanSystem = fundPlanSystem;
        // The repository is created here rather than passed in, so every instance loads templates
        // through TemplateRepository.
        this.templateRepository = new TemplateRepository();
        this.reportGeneratePeriodStrategy = reportGeneratePeriodStrategy;
        this.reportOrgTemplateInfoFilterList = new ArrayList<>(16);
    }

    /**
     * A filter that is already in the list by equals is not added twice. Returning this lets calls
     * be chained.
     */
    public DefaultReportGenerateInfoGenerateImpl addReportOrgTemplateInfoFilter(IReportOrgTemplateInfoFilter reportOrgTemplateInfoFilter) {
        if (!reportOrgTemplateInfoFilterList.contains(reportOrgTemplateInfoFilter)) {
            this.reportOrgTemplateInfoFilterList.add(reportOrgTemplateInfoFilter);
        }
        return this;
    }

    @Override
    public FpmOperateResult<List<ReportGenerateInfo>> generateReportGenerateInfo() {
        // The filters can remove every pair, so emptiness is checked only after filtering.
        List<ReportOrgTemplateInfo> reportOrgTemplateInfoList = getAndFilterReportOrgTemplateInfoList();
        // 判空，过滤之后可能会为空
        if (EmptyUtil.isEmpty(reportOrgTemplateInfoList)) {
            logger.info("没有符合条件的资金计划模板");
            return FpmOperateResult.error(ResManager.loadKDString("没有符合条件的资金计划模板", "DefaultReportGenerateInfoGenerateImpl_0", "tmc-fpm-business", new Object[0]));
        }

        FpmOperateResult<List<ReportGenerateInfo>> result = new FpmOperateResult<>();
        List<ReportGeneratePeriod> reportGeneratePeriodList = this.reportGeneratePeriodStrategy.getReportGeneratePeriodList();
        // Disabled periods are removed from the strategy's list in place by removeAll, so that
        // list must be mutable.
        List<ReportGeneratePeriod> disabledList = reportGeneratePeriodList.stream().filter(reportGeneratePeriod -> !reportGeneratePeriod.getPeriodMember().isEnable()).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(disabledList)) {
            reportGeneratePeriodList.removeAll(disabledList);
            String disabledPeriodName = disabledList.stream().map(ReportGeneratePeriod::getPeriodMember).map(DimMember::getName).collect(Collectors.joining(","));
            // All disabled period names go into one tip, comma-joined, for example "P1,P2".
            result.addTipsMessage(String.format(ResManager.loadKDString("期间【%1$s】被禁用，数据生成已跳过。", "DefaultReportGenerateInfoGenerateImpl_2", "tmc-fpm-business", new Object[0]), disabledPeriodName));
        }

        // The error is added to the same result that already holds the disabled-period tip, so the
        // tip is kept alongside the error.
        if (EmptyUtil.isEmpty(reportGeneratePeriodList)) {
            logger.info("没有符合条件的期间成员");
            result.addErrMessage(ResManager.loadKDString("没有符合条件的期间成员", "DefaultReportGenerateInfoGenerateImpl_1", "tmc-fpm-business", new Object[0]));
            return result;
        }

        // Capacity is the largest possible count: for example, 3 pairs and 4 periods give at most
        // 12 entries.
        List<ReportGenerateInfo> reportGenerateInfoList = new ArrayList<>(reportOrgTemplateInfoList.size() * reportGeneratePeriodList.size());
        LogHelper logHelper = LogHelper.get(logger);

        for (ReportGeneratePeriod reportGeneratePeriod : reportGeneratePeriodList) {
            PeriodMember periodMember = reportGeneratePeriod.getPeriodMember();
            Date startDate = periodMember.getStartDate();
            for (ReportOrgTemplateInfo reportOrgTemplateInfo : reportOrgTemplateInfoList) {
                // Each entry gets its own result of copy() rather than the shared period.
                // ReportOrgDefineEndTimeReportGenerateInfoGenerateImpl later sets end dates on
                // each entry's period.
                ReportGeneratePeriod copy = reportGeneratePeriod.copy();
                ReportTemplate reportTemplate = reportOrgTemplateInfo.getReportTemplate();
                Date effectiveDate = reportTemplate.getEffectiveDate();
                // A null effective date means no restriction. The test is strictly after, so a
                // period starting on the effective day is kept, while one starting the day before
                // is skipped.
                if (Objects.nonNull(effectiveDate) && effectiveDate.after(startDate)) {
                    // 跳过
                    logHelper.logger("period：{}，startDate：{} less than template:{} effectiveDate：{}",
                            periodMember, DateUtils.formatString(startDate, "yyyy-MM-dd"),
                            reportTemplate.getNumber(), DateUtils.formatString(effectiveDate, "yyyy-MM-dd"));
                    continue;
                }
                reportGenerateInfoList.add(new ReportGenerateInfo(reportOrgTemplateInfo, copy));
            }
        }

        logHelper.info();

        // If every pair was skipped by effective date, this returns a new error result, so the
        // disabled-period tips on result are not carried into it.
        if (EmptyUtil.isEmpty(reportGenerateInfoList)) {
            return FpmOperateResult.error(ResManager.loadKDString("没有符合条件的资金计划模板", "DefaultReportGenerateInfoGenerateImpl_0", "tmc-fpm-business", new Object[0]));
        }

        return FpmOperateResult.success(reportGenerateInfoList);
    }

    /**
     * 获取并过滤报表组织模板信息对象List
     *
     * @return {@code List<ReportOrgTemplateInfo>}
     */
    private List<ReportOrgTemplateInfo> getAndFilterReportOrgTemplateInfoList() {
        // Filters run in sequence, and each receives the previous filter's output.
        List<ReportOrgTemplateInfo> reportOrgTemplateInfoList = this.doGetReportOrgTemplateInfoList();
        for (IReportOrgTemplateInfoFilter reportOrgTemplateInfoFilter : reportOrgTemplateInfoFilterList) {
            reportOrgTemplateInfoList = reportOrgTemplateInfoFilter.filter(reportOrgTemplateInfoList);
        }
        return reportOrgTemplateInfoList;
    }

    private List<ReportOrgTemplateInfo> doGetReportOrgTemplateInfoList() {
        // From the loaded templates, a map is built from each enabled, released main template id
        // to its distinct, non-empty child template ids taken from its account settings. If an id
        // repeats, the first entry wins.
        List<ReportTemplate> templateList = this.templateRepository.loadTemplateByPeriodType(fundPlanSystem.getId(), reportPrepare.getReportPeriodId());
        //should filter core main template
        Map<Long, List<Long>> templateAndSubMap = templateList.stream()
                .filter(ReportTemplate::isEnable)
                .filter(ReportTemplate::isRelease)
                .filter(ReportTemplate::isMainTable)
                .collect(Collectors.toMap(ReportTemplate::getId, item -> item.getAccountSettings()
                                .stream()
                                .map(TemplateAccountSetting::getChildTemplateId)
                                .filter(EmptyUtil::isNoEmpty)
                                .distinct()
                                .collect(Collectors.toList()),
                        (o1, o2) -> o1));
        // This lookup covers every loaded template, not only main ones, so child template ids can
        // be resolved through it too.
        Map<Long, ReportTemplate> reportTemplateMap = templateList.stream().collect(Collectors.toMap(ReportTemplate::getId, Function.identity(), (a, b) -> a));
        List<ReportOrgTemplateInfo> reportOrgTemplateInfoList = new ArrayList<>(16);
        Dimension orgDim = this.fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG);
        List<DimMember> allDimMemberList = orgDim.getAllDimMemberList();
        // Every member of the org dimension is cast to OrgMember. A member of any other type would
        // throw ClassCastException.
        Map<Long, OrgMember> orgMemberMap = allDimMemberList.stream().map(OrgMember.class::cast).collect(Collectors.toMap(OrgMember::getId, Function.identity(), (a, b) -> a));

        for (Map.Entry<Long, List<Long>> entry : templateAndSubMap.entrySet()) {
            Long mainTemplateId = entry.getKey();
            ReportTemplate mainReportTemplate = reportTemplateMap.get(mainTemplateId);
            // The ids in getUserIdList are looked up as org member ids below. A template with none
            // is logged and produces no pairs.
            List<Long> userIdList = mainReportTemplate.getUserIdList();
            if (EmptyUtil.isEmpty(userIdList)) {
                logger.info("模板：{}，id:{}，尚未分配编报主体。", mainReportTemplate.getName(), mainTemplateId);
                continue;
            }

            for (Long userId : userIdList) {
                OrgMember orgMember = orgMemberMap.get(userId);
                // An id with no matching org member is logged and skipped, without stopping the
                // rest of the template's ids.
                if (orgMember == null) {
                    logger.info("模板:{}，id:{}，分配的编报主体id：{},对应的编报主体不存在或已删除",
                            new Object[]{mainReportTemplate.getName(), mainTemplateId, userId});
                    continue;
                }
                ReportOrgTemplateInfo reportOrgTemplateInfo = new ReportOrgTemplateInfo(orgMember, mainReportTemplate);
                // Every pair built from the same main template receives that template's child
                // templates, resolved through reportTemplateMap.
                templateAndSubMap.getOrDefault(mainTemplateId, Collections.emptyList()).stream().map(reportTemplateMap::get).forEach(reportOrgTemplateInfo::addChildTemplate);
                reportOrgTemplateInfoList.add(reportOrgTemplateInfo);
            }
        }
        return reportOrgTemplateInfoList;
    }
}
