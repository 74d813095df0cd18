package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSONObject;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.dataproc.query.IMatchRuleBizBillQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IInOutCollectSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.domain.model.report.ReportWorkCalendar;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mq.TMCMQSendDTO;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IInoutCollectRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateServiceFactory;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskHandleServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.WorkCalenderLoadUtils;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class ReportBizService implements IReportBizService {

	private static Log logger = LogFactory.getLog(ReportBizService.class);

	private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);
	private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);
	private ITemplateRepository tempRepo = FpmServiceFactory.getBizService(ITemplateRepository.class);
	private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);
	private IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
	private IReportDataSaveService reportDataSaveService;
	private IInoutCollectRepository inoutCollectRep = FpmServiceFactory.getBizService(IInoutCollectRepository.class);
	private ISumPlanRepository sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
	private ISumPlanService sumPlanService = FpmServiceFactory.getBizService(ISumPlanService.class);

	private IDataSaveService dataSaveService;

	private ISyncShrekReportDataService shrekReportDataService;

	private SumPlanDataService sumPlanDataService;

	private TaskHandleService taskHandleService;

	private ReportCalculateService scopeCalculateService;

	private IMatchRuleBizBillQueryService matchRuleBizBillQueryService;
	private IInOutCollectSaveService iInOutCollectSaveService;


	public ReportBizService() {
		reportDataSaveService = FpmServiceFactory.getBizService(IReportDataSaveService.class);
		dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
		shrekReportDataService = FpmServiceFactory.getBizService(ISyncShrekReportDataService.class);
		sumPlanDataService = FpmServiceFactory.getBizService(SumPlanDataService.class);
		taskHandleService = new TaskHandleServiceImpl();
		scopeCalculateService = ReportCalculateServiceFactory.getScopeService();
		matchRuleBizBillQueryService = FpmServiceFactory.getBizService(IMatchRuleBizBillQueryService.class);
		iInOutCollectSaveService = FpmServiceFactory.getBizService(IInOutCollectSaveService.class);
	}

	@Override
	public FpmOperateResult<List<Long>> generateReportByPrepareId(Long prepareId) {
		logger.info("Start Generating Report ...");
		FpmOperateResult<List<Long>> result = new FpmOperateResult<>();
		// 计划编制准备信息
		ReportPrepare prepare = reportRepo.loadReportPrepare(prepareId);
		// 编报类型id
		Long reportPeriodId = prepare.getReportPeriodId();

		//工作日历
		Map<Long, ReportWorkCalendar> reportWorkCalendarMap = new HashMap<>(8);
		//资金计划编制-体系
		FundPlanSystem system = dimRepo.loadSystem(prepare.getSystemId());
		Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
		//组织
		List<DimMember> orgMemberList = orgDim.getAllDimMemberList();
		//体系绑定责任组织
		Optional<DimMember> dimMemberOptional = orgMemberList.stream().filter(dimMember -> dimMember.getSourceId().equals(system.getOrgId())).findFirst();
		// The system's own responsible org must be among the org members. It supplies the fallback
		// work calendar.
		FpmAssertUtil.isTrue(dimMemberOptional.isPresent(), ResManager.loadKDString("当前体系维度不存在关联的责任组织，请查看。", "ReportBizService_18", "tmc-fpm-business"));
		DimMember dutyOrg = dimMemberOptional.get();

		if (!system.isEnable()) {
			result.addErrMessage(ResManager.loadKDString("当前体系已被禁用，无法生成报表。", "ReportBizService_0", "tmc-fpm-business"));
			return result;
		}

		//编报类型
		ReportPeriodType periodType = system.getPeriodTypeByPeriodTypeId(reportPeriodId);
		//期间
		Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
		//所有期间成员
		List<PeriodMember> periodMemberList = periodDim.getMemberList(PeriodMember.class);

		if (CollectionUtils.isEmpty(periodMemberList)) {
			result.addErrMessage(ResManager.loadKDString("编报类型未查询到期间成员。", "ReportBizService_1", "tmc-fpm-business"));
			return result;
		}

		//编报类型子期间成员
		List<PeriodMember> reportPeriodMemList = new ArrayList<>();
		for (PeriodMember periodMember : periodMemberList) {
			reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType.getPeriodType(), reportPeriodId));
			// Month-week reports also pull year-week children so weekly periods of either
			// numbering are included.
			if (PeriodType.MONTH_WEEK == periodType.getPeriodType()) {
				reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodId));
			}
		}
		if (CollectionUtils.isEmpty(reportPeriodMemList)) {
			result.addErrMessage(ResManager.loadKDString("没有符合条件的期间成员。", "ReportBizService_2", "tmc-fpm-business"));
			return result;
		}
		Date nowDate = new Date();

		//编报依据开始时间，默认是当日
		Date startDateEnd = new Date();

		//相对期间开始前几天生成，仅取天数与开始时间
		if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE) {
			// For the plain-days option, only periods starting within the next configured number
			// of days from now are eligible. For example, with 5 days, periods starting up to five
			// days ahead qualify.
			startDateEnd = DateUtils.getNextDay(nowDate, prepare.getStartDateDay());
		} else if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE_WORKDAY) {//相对期间开始前几个工作日生成，要考虑节假日与调整的情况
			startDateEnd = WorkCalenderLoadUtils.getMidnightDateTime();
			// Workday mode loads the duty org's calendar for one year ahead to find how far in the
			// future a period may start and still be generated now.
			Date nextYear = DateUtils.getNextYear(nowDate, 1);
			ReportWorkCalendar workCalendar = getWorkCalendar(reportWorkCalendarMap, dutyOrg,nowDate, nextYear);
			startDateEnd = getStartDateEnd(prepare, nextYear, workCalendar);
		}

		//只过滤出本月及以后的数据生成
		Date currMonthFirstDay = DateUtils.getFirstDayOfCurMonth();

		final Date finalStartDateEnd = startDateEnd;
		//期间开始日期需在本月月初与编报依据开始时间之间
		reportPeriodMemList = reportPeriodMemList.stream().
				filter(member -> currMonthFirstDay.compareTo(member.getStartDate()) <= 0 && finalStartDateEnd.compareTo(member.getStartDate()) >= 0)
				.collect(Collectors.toList());

		//这里需要报出被禁用的期间，只过滤出启用的期间
		List<PeriodMember> unEnableList = reportPeriodMemList.stream().filter(item -> !item.isEnable()).collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(unEnableList)) {
			List<String> nameList = unEnableList.stream().map(DimMember::getName).collect(Collectors.toList());
			result.addTipsMessage(String.format(ResManager.loadKDString("期间“%1$s”被禁用，数据生成已跳过。", "ReportBizService_3", "tmc-fpm-business"), String.join(",", nameList)));
		}
		reportPeriodMemList = reportPeriodMemList.stream().filter(DimMember::isEnable).collect(Collectors.toList()); //启用的会跳过禁用的。

		if (CollectionUtils.isEmpty(reportPeriodMemList)) {
			result.addErrMessage(ResManager.loadKDString("没有符合条件的期间成员。", "ReportBizService_4", "tmc-fpm-business"));
			return result;
		}

		final List<PeriodMember> finalReportPeriodMemList = reportPeriodMemList;

		//根据体系和报表依据类型查询所有资金计划模板
		List<ReportTemplate> templateList = tempRepo.loadTemplateByPeriodType(prepare.getSystemId(), reportPeriodId);

		if (templateList.size() == 0) {
			result.addErrMessage(ResManager.loadKDString("所有模板已生成对应的计划单据，无需重复生成。", "ReportBizService_5", "tmc-fpm-business"));
			return result;
		}

		//体系汇总方案
		SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(prepare.getSystemId(), reportPeriodId);

		Map<Long, Boolean> orgAndSumMapTep = null;
		//组织成员和是否参与汇总的对应
		if (sumPlanParamConfig != null) {
			List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
			orgAndSumMapTep = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId,
					SumPlanParamConfigInfo::isSumAuditNode));
		}

		final Map<Long, Boolean> orgAndSumMap = orgAndSumMapTep;

		//过滤出启用的和发布的
		templateList = templateList.stream().filter(item ->
				item.isRelease() &&
						item.isEnable() &&
						item.isMainTable() &&
						!CollectionUtils.isEmpty(item.getUserIdList())
						&&
						(item.getTemplateUse() == TemplateUseType.PLANING
								||
								item.getTemplateUse() == TemplateUseType.SUMMARY && orgAndSumMap != null)
		).collect(Collectors.toList());

		if (templateList.size() == 0) {
			result.addErrMessage(ResManager.loadKDString("没有符合条件的资金计划模板。", "ReportBizService_6", "tmc-fpm-business"));
			return result;
		}

		Map<Long, ReportTemplate> templateMap = templateList.stream().collect(Collectors.toMap(ReportTemplate::getId, Function.identity()));

		//获取所有启用的组织成员
		Dimension dimensionOfOrg = system.getMainDimensionByDimType(DimensionType.ORG);
		//根据参与编制的组织，过滤是已经禁用的
		List<Long> enableOrgIds = dimensionOfOrg.getAllDimMemberList().stream().filter(DimMember::isEnable).map(DimMember::getId).collect(Collectors.toList());
		// Only enabled org members are kept as template users. On a duplicate template id, the
		// first entry wins.
		Map<Long, List<Long>> templateUserMap = templateList.stream().collect(Collectors.toMap(ReportTemplate::getId
				, tpl -> tpl.getUserIdList().stream().filter(userid -> !CollectionUtils.isEmpty(enableOrgIds) && enableOrgIds.contains(userid)).collect(Collectors.toList())
				, (oldValue, newValue) -> oldValue));

		//体系汇总模板只保留参与体系汇总的组织，没有组织时移除该模板
		Iterator<Map.Entry<Long, List<Long>>> itGlobalPrex = templateUserMap.entrySet().iterator();
		while (itGlobalPrex.hasNext()) {
			Map.Entry<Long, List<Long>> next = itGlobalPrex.next();
			Long tplId = next.getKey();
			ReportTemplate template = templateMap.get(tplId);

			if (template.getTemplateUse() == TemplateUseType.SUMMARY) {
				List<Long> orgIdS = templateUserMap.get(tplId);
				List<Long> needRemove = new ArrayList<>(orgIdS.size());
				for (Long orgId : orgIdS) {
					// Unboxing assumes every remaining org appears in the summary config. An org
					// missing from it would throw here.
					if (orgAndSumMap != null && !orgAndSumMap.get(orgId)) {
						needRemove.add(orgId);
					}
				}
				orgIdS.removeAll(needRemove);
				if (orgIdS.size() == 0) {
					// Removing from the list while iterating the map is fine, since only the map
					// is being iterated. The emptied template's map entry stays, but later loops
					// iterate the list.
					templateList.remove(template);
				}
			}
		}

		if (templateList.size() == 0) {
			result.addErrMessage(ResManager.loadKDString("没有符合条件的资金计划模板。", "ReportBizService_7", "tmc-fpm-business"));
			return result;
		}

		Map<Long, List<Long>> templateAndSubMap = templateList.stream().collect(Collectors.toMap(
				ReportTemplate::getId,
				item -> item.getAccountSettings().stream().filter(accountItem -> accountItem.getChildTemplateId() != null).map(TemplateAccountSetting::getChildTemplateId).collect(Collectors.toList()),
				(oldValue, newValue) -> oldValue));


		FpmOperateResult errorResult = null;
		List<String> requestIds = new ArrayList<>(10);
		List<String> requestSuccessIds = new ArrayList<>(10);
		List<String> requestFailIds = new ArrayList<>(5);
		requestIds.addAll(templateAndSubMap.keySet().stream().map(item -> item.toString()).collect(Collectors.toList()));
		List<String> subValues = templateAndSubMap.values().stream().flatMap(Collection::stream).map(item -> item.toString()).collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(subValues)) {
			requestIds.addAll(subValues);
		}
		// Locks every main and sub template id before generating, so concurrent runs on the same
		// templates are refused rather than producing duplicates. Only the locks that were granted
		// are released in the outer finally block.
		Map<String, Boolean> request = MutexServiceHelper.batchRequest(requestIds, "fpm_template", "genReport");
		try {
			for (Map.Entry<String, Boolean> entry : request.entrySet()) {
				String key = entry.getKey();
				if (entry.getValue()) {
					requestSuccessIds.add(key);
				} else {
					requestFailIds.add(key);
				}
			}
			// If any single lock fails, the whole run aborts, and the locks already granted are
			// released by the finally block.
			if (requestFailIds.size() > 0) {
				result.addErrMessage(ResManager.loadKDString("数据正在处理中，请稍后重试。", "ReportBizService_8", "tmc-fpm-business"));
				return result;
			}

			List<ReportUniqueCondition> conditionList = new ArrayList<>();
			for (ReportTemplate template : templateList) {

				for (PeriodMember periodMemberItem : finalReportPeriodMemList) {

					//生效日期是在某个期间成员之后的模板跳过生成
					if (template.getEffectiveDate() != null && template.getEffectiveDate().compareTo(periodMemberItem.getStartDate()) > 0) {
						continue;
					}

					List<Long> reportOrgIds = templateUserMap.get(template.getId());
					if (CollectionUtils.isEmpty(reportOrgIds)) {
						logger.info("No enable reportOrg of Template:{}", template.getId());
					}
					// reportOrgIds is only logged when empty. A null value would fail in this
					// loop.
					for (Long reportOrgId : reportOrgIds) {
						ReportUniqueCondition reportUniqueCondition = new ReportUniqueCondition();

						reportUniqueCondition.setReportOrgId(reportOrgId);
						reportUniqueCondition.setReportPeriodId(periodMemberItem.getId());
						reportUniqueCondition.setTemplateId(template.getId());
						conditionList.add(reportUniqueCondition);
					}

					// 存在子模板需要生成子模板的信息
					List<Long> subTemplateIds = templateAndSubMap.get(template.getId());
					if (!CollectionUtils.isEmpty(subTemplateIds)) {
						for (Long subTemplateId : subTemplateIds) {
							for (Long reportOrgId : reportOrgIds) {
								ReportUniqueCondition reportUniqueCondition = new ReportUniqueCondition();
								reportUniqueCondition.setReportOrgId(reportOrgId);
								reportUniqueCondition.setReportPeriodId(periodMemberItem.getId());
								reportUniqueCondition.setTemplateId(subTemplateId);
								reportUniqueCondition.setParentTemplateId(template.getId());
								conditionList.add(reportUniqueCondition);
							}
						}
					}
				}
			}
			// The existence check runs over every template, period and org combination. Only
			// combinations mapped to false are generated, which makes repeated runs idempotent.
			Map<ReportUniqueCondition, Boolean> existResult = reportRepo.loadReportGenInfo(conditionList);

			//全部已生成时不再重复生成
			boolean hasNotExistRecord = existResult.containsValue(false);
			if (!hasNotExistRecord) {
				result.addErrMessage(ResManager.loadKDString("所有模板已生成对应的计划单据，不再重复生成。", "ReportBizService_9", "tmc-fpm-business"));
				return result;
			}
			List<ReportUniqueCondition> unGenInfoList = existResult.entrySet().stream().
					filter(item -> !item.getValue()).map(item -> item.getKey()).collect(Collectors.toList());

			//备份待生成的模板，统计分析模板一并备份
			List<Long> needBackupTemplateIdList = unGenInfoList.stream().map(ReportUniqueCondition::getTemplateId).collect(Collectors.toList());

			// Statistical-analysis templates of the templates being generated are backed up too.
			// Reports then reference the backup copies, looked up by copy id below, not the live
			// templates.
			List<Long> anaysisTplIdS = templateList.stream().filter(item -> needBackupTemplateIdList.contains(item.getId()) && item.getStatAnalysisTemplateList() != null)
					.map(ReportTemplate::getStatAnalysisTemplateList).flatMap(Collection::stream).map(ReportTemplate::getId).collect(Collectors.toList());
			needBackupTemplateIdList.addAll(anaysisTplIdS);

			List<ReportTemplate> backupTemplateList = tempRepo.backupTemplateList(needBackupTemplateIdList);
			List<ReportGenerateInfo> reportGenerateInfoList = new ArrayList<>(5);

			/**
			 * key: reportOrgId + periodMemberId + parentTemplateId
			 */
			Map<String, ReportGenerateInfo> reportGenerateInfoMap =
					reportGenerateInfoList.stream().collect(Collectors.toMap(item -> String.join("#", item.getReportOrgId() + "", item.getPeriodMemberId() + "", item.getParentTemplateId() + ""),
							Function.identity(),
							(k1, k2) -> k1));

			//责任组织map，方便后续获取启停用等信息
			Map<Long, DimMember> orgMap = orgMemberList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (k1, k2) -> k1));
			Map<Long, PeriodMember> periodMap = finalReportPeriodMemList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (k1, k2) -> k1));
			Map<Long, ReportTemplate> backTemplateMap = backupTemplateList.stream().collect(Collectors.toMap(ReportTemplate::getCopyId, Function.identity(), (k1, k2) -> k1));
			//生成报表的日期信息缓存，同一组织和期间下的日期信息一致
			/**
			 * key:period + reportOrg
			 * value: startDate + endDate + rateDate
			 */
			Map<Set<Long>, JSONObject> createdDateMap = new HashMap<>(16);
			//工作日历查询起始日期
			Date dateFrom = DateUtils.getLastDay(currMonthFirstDay, 365);

			// Each ungenerated condition is grouped into one ReportGenerateInfo per report org,
			// period member and parent template, so a main template and its sub-templates for the
			// same org and period share a single generate info and its dates. The map starts empty
			// because it is built from a list that is still empty, so in practice grouping only
			// happens through the null check below creating and caching nothing; each condition
			// with a null lookup gets its own new info.
			for (ReportUniqueCondition reportUniqueCondition : unGenInfoList) {
				Long currPeriodMemId = reportUniqueCondition.getReportPeriodId();
				Long currReportOrgId = reportUniqueCondition.getReportOrgId();

				// The date cache key is a set of period id and org id, so it is unordered; if a
				// period id ever equals an org id, the set holds one element and different pairs
				// could collide.
				Set<Long> periodOrgKey = new HashSet<>();
				periodOrgKey.add(currPeriodMemId);
				periodOrgKey.add(currReportOrgId);


				// Sub-template conditions carry the main template as parent; main-template
				// conditions have no parent and use their own id, so both resolve to the same
				// grouping key.
				Long parentTemplateId = reportUniqueCondition.getParentTemplateId() == null ? reportUniqueCondition.getTemplateId() : reportUniqueCondition.getParentTemplateId();

				String reportGenerateInfoKey = String.format("%s#%s#%s", currReportOrgId + "", currPeriodMemId + "", parentTemplateId + "");
				ReportGenerateInfo reportGenerateInfo = reportGenerateInfoMap.get(reportGenerateInfoKey);
				if (reportGenerateInfo == null) {
					reportGenerateInfo = new ReportGenerateInfo();
					OrgMember orgMember = (OrgMember) orgMap.get(currReportOrgId);
					PeriodMember periodMemberItem = periodMap.get(currPeriodMemId);

					//责任组织在期间结束后才启用，或在期间开始前已禁用时跳过
					if (orgMember.getEnableDate() != null && (orgMember.getEnableDate().compareTo(periodMemberItem.getEndDate()) > 0 || (orgMember.getDisableDate() != null && orgMember.getDisableDate().compareTo(periodMemberItem.getStartDate()) < 0))) {
						continue;
					}

					// Dates depend only on period and org, so they are computed once per pair and
					// reused for the sub-templates.
					JSONObject dataInfo = createdDateMap.get(periodOrgKey);
					if (dataInfo == null) {
						//报表生成：开始时间、结束时间、汇率日期

						// 1.编报起始=编报期间期初
						Date periodStartDate = periodMemberItem.getStartDate();
						Date startDate = periodStartDate;
						if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE) { // 1.1.按编报期间期初n天
							startDate = DateUtils.getLastDay(periodStartDate, prepare.getStartDateDay());
						} else if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE_WORKDAY) { // 1.2.按编报期间期初n个工作日
							ReportWorkCalendar workCalendar = getWorkCalendar(reportWorkCalendarMap,orgMember,dateFrom,finalStartDateEnd);
							// Falls back to the duty org's calendar when the report org has none.
							if (workCalendar == null){
								workCalendar = getWorkCalendar(reportWorkCalendarMap,dutyOrg,dateFrom,finalStartDateEnd);
							}
							// Without a usable calendar, the start date falls back to plain
							// calendar days before the period start, the same as the non-workday
							// option.
							if (workCalendar == null || workCalendar.getStartDate() == null ||
									workCalendar.getCalendarSet() == null || workCalendar.getCalendarSet().size() <= 0) {
								startDate = DateUtils.getLastDay(periodStartDate, prepare.getStartDateDay());
							} else {
								Set<Date> calendarSet = workCalendar.getCalendarSet();
								// 只有工作日才计数
								for (int index = 0; index < prepare.getStartDateDay(); ) {
									// Once the walk passes the first date the calendar covers, the
									// remaining workdays are taken as plain days. With 5 required
									// and 2 already counted, it steps back 5 - 2 - 1 = 2 more
									// days, after the 1 already taken when the loop entered that
									// range.
									if (startDate.compareTo(workCalendar.getStartDate()) < 0) {
										startDate = DateUtils.getLastDay(startDate, prepare.getStartDateDay() - index - 1);
										break;
									} else {
										startDate = DateUtils.getLastDay(startDate, 1);
										if (calendarSet.size() > 0 && calendarSet.contains(startDate)) {
											index++;
										}
									}
								}
							}
						}
						// 2.编报截止，默认为编报期间期末
						Date endDate = periodMemberItem.getEndDate();
						if (prepare.getCloseDateType() == ReportPreCloseType.PERIOD_START_BEFORE) {
							// 2.1.按照期间期初往前n天
							endDate = DateUtils.getLastDay(periodStartDate, prepare.getCloseDateDay());
						} else if (prepare.getCloseDateType() == ReportPreCloseType.PERIOD_END_BEFORE) {
							// 2.2.按照期间期末往前n天
							endDate = DateUtils.getLastDay(endDate, prepare.getCloseDateDay());
						}
						LocalTime closeTime = prepare.getCloseTime();
						// 控制组织级次时，下级组织使用下级截止时间
						if (prepare.isCtrOrgLevel() &&
								((prepare.getReportPreSubLevel() == ReportPreSubLevel.SIX_AND_BELOW && orgMember.getLevel() >= 6)
										|| (prepare.getReportPreSubLevel() == ReportPreSubLevel.FIVE_AND_BELOW && orgMember.getLevel() >= 5)
										|| (prepare.getReportPreSubLevel() == ReportPreSubLevel.FOUR_AND_BELOW && orgMember.getLevel() >= 4)
										|| (prepare.getReportPreSubLevel() == ReportPreSubLevel.THREE_AND_BELOW && orgMember.getLevel() >= 3)
										|| (prepare.getReportPreSubLevel() == ReportPreSubLevel.TWO_AND_BELOW && orgMember.getLevel() >= 2)
								)) {
							closeTime = prepare.getSubCloseTime();
						}
						// The close date keeps only its day in the server's default time zone and
						// takes the configured close time. The sub-level close time replaces it
						// when the org level reaches the configured threshold.
						Instant instant = endDate.toInstant();
						ZoneId zoneId = ZoneId.systemDefault();
						LocalDate localDate = instant.atZone(zoneId).toLocalDate();
						LocalDateTime localDateTime = LocalDateTime.of(localDate, closeTime);
						endDate = Date.from(localDateTime.atZone(zoneId).toInstant());

						//3.汇率日期
						// 3.1.报表起始日期当天
						// 3.2.期间期初上个月期末(周/月度类型的等同于前一个月末日)
						// 3.3.期间的期初
						// 3.4.期间所在月份的月初日期
						ReportPreRateDateType rateDateType = prepare.getRateDateType();
						Date rateDate = null;
						if (ReportPreRateDateType.REPORT_START_CUR == rateDateType) { // 3.1.报表起始日期当天
							rateDate = startDate;
						} else if (ReportPreRateDateType.PERIOD_LASTMONTH_END == rateDateType) { // 3.2.期间期初上个月期末(周/月度类型的等同于前一个月末日)
							Date lastMonth = DateUtils.getLastMonth(periodStartDate, 1);
							rateDate = DateUtils.getLastDayOfMonth(lastMonth);
						} else if (ReportPreRateDateType.PERIOD_STARTDAY_CUR == rateDateType) { // 3.3.期间的期初
							rateDate = periodStartDate;
						} else if (ReportPreRateDateType.PERIOD_MONTHFIRST_FIRST == rateDateType) { // 3.4.期间所在月份的月初日期
							rateDate = DateUtils.getFirstDayOfMonth(periodStartDate);
						}

						dataInfo = new JSONObject();
						dataInfo.put("startDate", startDate);
						dataInfo.put("endDate", endDate);
						dataInfo.put("rateDate", rateDate);

						createdDateMap.put(periodOrgKey, dataInfo);
					}

					Date startDate = dataInfo.getDate("startDate");
					Date endDate = dataInfo.getDate("endDate");
					Date rateDate = dataInfo.getDate("rateDate");

					reportGenerateInfo.setSystemId(prepare.getSystemId());
					reportGenerateInfo.setCloseDate(endDate);
					reportGenerateInfo.setExchangeRateDate(rateDate);
					reportGenerateInfo.setExchangeRateTableId(prepare.getExchangeRateTableId());
					reportGenerateInfo.setReportOrgId(currReportOrgId);
					reportGenerateInfo.setReportPeriodId(prepare.getReportPeriodId());
					reportGenerateInfo.setPeriodMemberId(currPeriodMemId);
					reportGenerateInfo.setParentTemplateId(parentTemplateId);
					reportGenerateInfo.setStartDate(startDate);

					reportGenerateInfoList.add(reportGenerateInfo);
				}
				List<ReportTemplate> reportTemplates = reportGenerateInfo.getTemplateList();
				reportTemplates = reportTemplates == null ? new ArrayList<>(5) : reportTemplates;
				reportGenerateInfo.setTemplateList(reportTemplates);

				ReportTemplate reportTemplate = backTemplateMap.get(reportUniqueCondition.getTemplateId());
				reportTemplates.add(reportTemplate);
			}

			if (CollectionUtils.isEmpty(reportGenerateInfoList)) {
				result.addErrMessage(ResManager.loadKDString("所有模板已生成对应的计划单据，不再重复生成。", "ReportBizService_10", "tmc-fpm-business"));
				return result;
			}

			//查询受影响的下级报表
			BitMap<Long, Long> bitMap = queryEffectedDownReport(templateList, sumPlanParamConfig, system, finalReportPeriodMemList);

            // 过滤待生成信息
            filterReportGenerateInfoList(bitMap, reportGenerateInfoList, result, system);
            if (CollectionUtils.isEmpty(reportGenerateInfoList)) {
                result.addErrMessage(result.getWarnMessage());
                result.setWarnMessage("");
                return  result;
            }
            FpmOperateResult<List<Report>> genResult = reportService.generateReport(system, reportGenerateInfoList);
			List<Report> allReportList = genResult.getData();
			List<SumPlanRecord> sumPlanRecords = buildSumPlanRecord(allReportList, system, backTemplateMap);

			// Report and sum-plan record inserts share a new transaction. On any failure it is
			// marked for rollback and an error result is returned instead of throwing. The MQ
			// message is sent inside this transaction, so it can go out even if a later rollback
			// occurs.
			TXHandle h = TX.requiresNew();
			try {
				logger.info("Generated Report, Saving {} Reports into DB ", allReportList.size());
				List<Long> ids = reportRepo.saveReportWithoutData(allReportList);

				List<Long> sumPlanRecordIdList = null;
				if (!CollectionUtils.isEmpty(sumPlanRecords)) {
					logger.info("Generated Sumplan Record, Saving {} Records into DB ", sumPlanRecords.size());
					sumPlanRecordIdList = sumPlanRepository.saveSumPlanRecord(sumPlanRecords);
				}
				result.setData(ids);
				//发送mq
				if (!CollectionUtils.isEmpty(sumPlanRecordIdList)) {
					TMCMQPublisher tmcmqPublisher = new TMCMQPublisher();
					TMCMQSendDTO tmcmqSendDTO = new TMCMQSendDTO();
					tmcmqSendDTO.setAppId("fpm");
					tmcmqSendDTO.setBusinessType(MQBusinessTypeEnum.FPM_SUMPLAN_SUM);
					tmcmqSendDTO.setMsgContent(sumPlanRecordIdList);
					tmcmqSendDTO.setTopicName("fpm.sum_plan_sum");
					tmcmqPublisher.sendMsg(tmcmqSendDTO);
				}
				logger.info("Finish Generating Report ...");
				return result;
			} catch (Exception e) {
				h.markRollback();
				logger.error("生成报表-报表入库异常", e);
				errorResult = FpmOperateResult.error(String.format(ResManager.loadKDString("生成报表-报表入库异常：%1$s。", "ReportBizService_11", "tmc-fpm-business"), e.getMessage()));
			} finally {
				h.close();
			}
		} catch (Exception ex) {
			logger.error(ex);
			throw new KDBizException(JSONObject.toJSONString(ex));
		} finally {
			MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_template", "genReport");
		}
		return errorResult;
	}

}
