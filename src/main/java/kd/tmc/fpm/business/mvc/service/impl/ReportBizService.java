/*
 * Manages fund-plan reports for one planning system: it generates empty report headers from a
 * preparation setting, loads a report with rolled-over, reference-period and merged detail-input
 * rows, submits and saves reports while pushing sub-report amounts into their main report, fills
 * cells from matched business bills, audits and un-audits reports along with their summary plans
 * and in/out collect rows, and recalculates plan amounts. The public methods load a Report and its
 * FundPlanSystem through the repository fields where they need them, change the report's
 * ReportData list in memory through private helpers, and persist through IReportDataSaveService,
 * batch SQL, or both. The loaders apply their steps in this order: roll data, reference-period
 * rows, detail-input merge, then metric splitting. Writes run inside TX handles, and report
 * generation also holds template mutex locks that it frees in a finally block.
 */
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
import com.google.common.collect.Lists;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import java.math.BigDecimal;
import java.util.Comparator;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportQueryParamDTO;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import java.util.TreeMap;
import kd.bos.context.RequestContext;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.common.utils.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQParam;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.helper.MatchRuleHelper;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.provider.BaseDataByNameProvider;
import org.apache.commons.lang3.StringUtils;
import com.google.common.collect.Maps;
import java.util.LinkedList;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;
import org.apache.commons.collections.MapUtils;
import kd.bos.db.tx.CommitListener;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.helper.FpmAsyncCalculateHelper;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import com.google.common.collect.Sets;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateReportPlanAmtParamDTO;
import kd.tmc.fpm.business.service.smart.getval.service.mapping.strategy.DimMemberMappingStrategy;
import kd.tmc.fpm.common.property.ReportProp;

/**
 * Keeps no per-call state of its own: the fields are collaborators resolved once per instance, and
 * what a call changes lives in the Report, ReportData and FundPlanSystem objects it is given or
 * loads, or in the database. The same tables, t_fpm_report and t_fpm_reportdatamain, are written
 * both through the save services and through raw batch SQL in the audit paths.
 */
public class ReportBizService implements IReportBizService {

	private static Log logger = LogFactory.getLog(ReportBizService.class);

	/**
	 * These collaborators are looked up from FpmServiceFactory as field initializers, which run
	 * before the constructor body; the constructor resolves the remaining ones.
	 */
	private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);
	private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);
	private ITemplateRepository tempRepo = FpmServiceFactory.getBizService(ITemplateRepository.class);
	private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);
	private IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
	/**
	 * Assigned in the constructor; the submit, save and recalculation paths use it to persist a
	 * report's ReportData rows, and sumDataToParent uses its list-and-system overload for the
	 * parent report.
	 */
	private IReportDataSaveService reportDataSaveService;
	private IInoutCollectRepository inoutCollectRep = FpmServiceFactory.getBizService(IInoutCollectRepository.class);
	private ISumPlanRepository sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
	private ISumPlanService sumPlanService = FpmServiceFactory.getBizService(ISumPlanService.class);

	/**
	 * Runs the parameterized single-row update that writes the zero-report flag in
	 * updateZeroReport.
	 */
	private IDataSaveService dataSaveService;

	/**
	 * Called with the report id after audit and un-audit of a main report whose organization has
	 * no summary parent.
	 */
	private ISyncShrekReportDataService shrekReportDataService;

	/**
	 * Persists the SumPlanUpdateInfo produced when a main report is summed into, or removed from,
	 * its summary plan report.
	 */
	private SumPlanDataService sumPlanDataService;

	/**
	 * Saves the TaskRecord queued by asyncUpdateUnCompleteApprovedRecordIfNeed before the task
	 * message is published.
	 */
	private TaskHandleService taskHandleService;

	/**
	 * Recalculates the begin- and end-of-term subject rows after roll data has been appended in
	 * loadRollDataAndAutoPlanAmt.
	 */
	private ReportCalculateService scopeCalculateService;

	/**
	 * Queries the business bills that smartGetVal maps into report cells.
	 */
	private IMatchRuleBizBillQueryService matchRuleBizBillQueryService;
	/**
	 * Stores the links between a report and the bills whose amounts were written into it by
	 * smartGetVal.
	 */
	private IInOutCollectSaveService iInOutCollectSaveService;


	/**
	 * Resolves the remaining collaborators; the task handler is created directly and the scope
	 * calculator comes from ReportCalculateServiceFactory instead of FpmServiceFactory.
	 */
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

	/**
	 * Generates empty report headers for one preparation record and returns their ids. The path
	 * is: load the preparation and system, pick period members whose start date falls in a window,
	 * keep eligible templates with their enabled report orgs, lock the main and child template
	 * ids, build one ReportUniqueCondition per template, period and org, drop combinations already
	 * generated, back up the templates, group the rest into ReportGenerateInfo carrying start,
	 * close and rate dates, drop combinations blocked by effective subordinate plans, generate,
	 * and save in a new transaction. Validation problems return messages rather than throwing.
	 */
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
		// The org dimension is read before the enable check because the duty organization found in
		// it is needed later as the fallback work-calendar source.
		Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
		//组织
		List<DimMember> orgMemberList = orgDim.getAllDimMemberList();
		//体系绑定责任组织
		Optional<DimMember> dimMemberOptional = orgMemberList.stream().filter(dimMember -> dimMember.getSourceId().equals(system.getOrgId())).findFirst();
		// The system's bound organization must appear among the org members, matched on source id;
		// that member is the fallback whose work calendar serves report orgs that have none. This
		// assertion runs before the disabled-system check, so a missing member fails with an
		// exception instead of a message.
		FpmAssertUtil.isTrue(dimMemberOptional.isPresent(), ResManager.loadKDString("当前体系维度不存在关联的责任组织，请查看。", "ReportBizService_18", "tmc-fpm-business"));
		DimMember dutyOrg = dimMemberOptional.get();

		// A disabled system stops here with an error message; nothing has been locked or written
		// yet.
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

		// A system whose period dimension has no members cannot produce any period to report on.
		if (CollectionUtils.isEmpty(periodMemberList)) {
			result.addErrMessage(ResManager.loadKDString("编报类型未查询到期间成员。", "ReportBizService_1", "tmc-fpm-business"));
			return result;
		}

		//编报类型子期间成员
		List<PeriodMember> reportPeriodMemList = new ArrayList<>();
		// Each top-level period member contributes its descendants of this report period type that
		// belong to this report type. For a MONTH_WEEK type the YEAR_WEEK descendants are added as
		// well, so both week schemes yield candidate periods.
		for (PeriodMember periodMember : periodMemberList) {
			reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType.getPeriodType(), reportPeriodId));
			if (PeriodType.MONTH_WEEK == periodType.getPeriodType()) {
				reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodId));
			}
		}
		// No candidate descendant at all ends the call before any date window is applied.
		if (CollectionUtils.isEmpty(reportPeriodMemList)) {
			result.addErrMessage(ResManager.loadKDString("没有符合条件的期间成员。", "ReportBizService_2", "tmc-fpm-business"));
			return result;
		}
		// startDateEnd, set just below, is the latest period start date that may be generated
		// today. With PERIOD_START_BEFORE and a start-date day count of 5 it is today plus 5
		// natural days; the workday type counts calendar workdays forward instead; other start
		// types leave it at the current moment.
		Date nowDate = new Date();

		//编报依据开始时间，默认是当日
		Date startDateEnd = new Date();

		//相对期间开始前几天生成，仅取天数与开始时间
		if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE) {
			startDateEnd = DateUtils.getNextDay(nowDate, prepare.getStartDateDay());
		} else if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE_WORKDAY) {//相对期间开始前几个工作日生成，要考虑节假日与调整的情况
			// The duty organization's calendar is loaded from today to one year ahead with a
			// throwaway cache map, and getStartDateEnd walks forward over it; its result replaces
			// the value assigned on this line.
			startDateEnd = WorkCalenderLoadUtils.getMidnightDateTime();
			Date nextYear = DateUtils.getNextYear(nowDate, 1);
			ReportWorkCalendar workCalendar = getWorkCalendar(new HashMap<>(1), dutyOrg,nowDate, nextYear);
			startDateEnd = getStartDateEnd(prepare, nextYear, workCalendar);
		}

		//只过滤出本月及以后的数据生成
		Date currMonthFirstDay = DateUtils.getFirstDayOfCurMonth();

		// Keeps periods whose start date lies between the first day of the current month and
		// startDateEnd, both inclusive. For example, with startDateEnd ten days from now, a period
		// that began earlier this month is kept, one that began last month is dropped even if it
		// has not ended, and one starting three weeks from now is dropped.
		final Date finalStartDateEnd = startDateEnd;
		//期间开始日期需在本月月初与编报依据开始时间之间
		reportPeriodMemList = reportPeriodMemList.stream().
				filter(member -> currMonthFirstDay.compareTo(member.getStartDate()) <= 0 && finalStartDateEnd.compareTo(member.getStartDate()) >= 0)
				.collect(Collectors.toList());

		//这里需要报出被禁用的期间，只过滤出启用的期间
		List<PeriodMember> unEnableList = reportPeriodMemList.stream().filter(item -> !item.isEnable()).collect(Collectors.toList());
		// Disabled periods inside the window produce a tip message, not an error, and are removed
		// on the next statement so generation continues for the enabled ones.
		if (!CollectionUtils.isEmpty(unEnableList)) {
			List<String> nameList = unEnableList.stream().map(DimMember::getName).collect(Collectors.toList());
			result.addTipsMessage(String.format(ResManager.loadKDString("期间“%1$s”被禁用，数据生成已跳过。", "ReportBizService_3", "tmc-fpm-business"), String.join(",", nameList)));
		}
		reportPeriodMemList = reportPeriodMemList.stream().filter(DimMember::isEnable).collect(Collectors.toList()); //启用的会跳过禁用的。

		// Empty when the window holds no period or only disabled ones.
		if (CollectionUtils.isEmpty(reportPeriodMemList)) {
			result.addErrMessage(ResManager.loadKDString("没有符合条件的期间成员。", "ReportBizService_4", "tmc-fpm-business"));
			return result;
		}

		// A final copy so the lambdas further down can read the filtered list.
		final List<PeriodMember> finalReportPeriodMemList = reportPeriodMemList;

		//根据体系和报表依据类型查询所有资金计划模板
		List<ReportTemplate> templateList = tempRepo.loadTemplateByPeriodType(prepare.getSystemId(), reportPeriodId);

		// An empty template list from the repository ends the call with a message.
		if (templateList.size() == 0) {
			result.addErrMessage(ResManager.loadKDString("所有模板已生成对应的计划单据，无需重复生成。", "ReportBizService_5", "tmc-fpm-business"));
			return result;
		}

		//体系汇总方案
		SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(prepare.getSystemId(), reportPeriodId);

		// The summary configuration loaded above may be absent; orgAndSumMapTep then stays null
		// and the template filter below discards SUMMARY templates, leaving planning templates.
		Map<Long, Boolean> orgAndSumMapTep = null;
		//组织成员和是否参与汇总的对应
		if (sumPlanParamConfig != null) {
			List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
			// Maps each configured org member to whether it is a summary audit node.
			// Collectors.toMap without a merge function throws IllegalStateException if two
			// configuration rows share an org member id.
			orgAndSumMapTep = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId,
					SumPlanParamConfigInfo::isSumAuditNode));
		}

		// A final copy so the filter lambda can read it. The filter keeps released, enabled,
		// main-table templates that have at least one user org and are either planning templates
		// or summary templates with a summary configuration present.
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

		// Empty when no loaded template passes the release, enable, main-table, user and use
		// checks.
		if (templateList.size() == 0) {
			result.addErrMessage(ResManager.loadKDString("没有符合条件的资金计划模板。", "ReportBizService_6", "tmc-fpm-business"));
			return result;
		}

		// Lookup from template id to template for the summary pass below; it is built before that
		// pass removes templates, so it still holds removed ones.
		Map<Long, ReportTemplate> templateMap = templateList.stream().collect(Collectors.toMap(ReportTemplate::getId, Function.identity()));

		//获取所有启用的组织成员
		Dimension dimensionOfOrg = system.getMainDimensionByDimType(DimensionType.ORG);
		//根据参与编制的组织，过滤是已经禁用的
		List<Long> enableOrgIds = dimensionOfOrg.getAllDimMemberList().stream().filter(DimMember::isEnable).map(DimMember::getId).collect(Collectors.toList());
		// For each template, keeps only the user org ids that are enabled members of the system's
		// org dimension; a template whose orgs are all disabled maps to an empty list. Duplicate
		// template ids keep the first entry.
		Map<Long, List<Long>> templateUserMap = templateList.stream().collect(Collectors.toMap(ReportTemplate::getId
				, tpl -> tpl.getUserIdList().stream().filter(userid -> !CollectionUtils.isEmpty(enableOrgIds) && enableOrgIds.contains(userid)).collect(Collectors.toList())
				, (oldValue, newValue) -> oldValue));

		//体系汇总模板只保留参与体系汇总的组织，没有组织时移除该模板
		Iterator<Map.Entry<Long, List<Long>>> itGlobalPrex = templateUserMap.entrySet().iterator();
		// For SUMMARY templates, drops orgs that the configuration marks as not being summary
		// audit nodes. A template left without orgs is removed from templateList, while its
		// now-empty entry stays in templateUserMap.
		while (itGlobalPrex.hasNext()) {
			Map.Entry<Long, List<Long>> next = itGlobalPrex.next();
			Long tplId = next.getKey();
			ReportTemplate template = templateMap.get(tplId);

			if (template.getTemplateUse() == TemplateUseType.SUMMARY) {
				List<Long> orgIdS = templateUserMap.get(tplId);
				List<Long> needRemove = new ArrayList<>(orgIdS.size());
				for (Long orgId : orgIdS) {
					if (orgAndSumMap != null && !orgAndSumMap.get(orgId)) {
						needRemove.add(orgId);
					}
				}
				// The list is edited in place, so later reads of templateUserMap see the reduced
				// org list without putting it back.
				orgIdS.removeAll(needRemove);
				if (orgIdS.size() == 0) {
					templateList.remove(template);
				}
			}
		}

		// Empty when every summary template lost all its orgs and there was no planning template.
		if (templateList.size() == 0) {
			result.addErrMessage(ResManager.loadKDString("没有符合条件的资金计划模板。", "ReportBizService_7", "tmc-fpm-business"));
			return result;
		}

		// Maps each remaining main template id to the child template ids named in its account
		// settings; settings without a child template contribute nothing, so a template without
		// children maps to an empty list.
		Map<Long, List<Long>> templateAndSubMap = templateList.stream().collect(Collectors.toMap(
				ReportTemplate::getId,
				item -> item.getAccountSettings().stream().filter(accountItem -> accountItem.getChildTemplateId() != null).map(TemplateAccountSetting::getChildTemplateId).collect(Collectors.toList()),
				(oldValue, newValue) -> oldValue));


		// errorResult stays null unless the save transaction fails; it is what the method returns
		// after the finally blocks in that case.
		FpmOperateResult errorResult = null;
		List<String> requestIds = new ArrayList<>(10);
		List<String> requestSuccessIds = new ArrayList<>(10);
		List<String> requestFailIds = new ArrayList<>(5);
		// Lock keys are the main template ids followed by the child template ids, as strings, so a
		// child shared by two main templates is requested twice in the batch.
		requestIds.addAll(templateAndSubMap.keySet().stream().map(item -> item.toString()).collect(Collectors.toList()));
		List<String> subValues = templateAndSubMap.values().stream().flatMap(Collection::stream).map(item -> item.toString()).collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(subValues)) {
			requestIds.addAll(subValues);
		}
		// batchRequest reports per key whether the genReport mutex on fpm_template was obtained.
		// Only obtained keys go into requestSuccessIds, which the outer finally releases.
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
			// If any template is locked by another run, the whole call gives up with a retry
			// message; the finally block still frees the locks this call did obtain.
			if (requestFailIds.size() > 0) {
				result.addErrMessage(ResManager.loadKDString("数据正在处理中，请稍后重试。", "ReportBizService_8", "tmc-fpm-business"));
				return result;
			}

			// Builds one condition per main template, enabled period and report org, plus one per
			// child template for the same period and orgs with the parent template id set. For
			// example, one main template with two children, two periods and three orgs yields 2 ×
			// 3 × 3 = 18 conditions.
			List<ReportUniqueCondition> conditionList = new ArrayList<>();
			for (ReportTemplate template : templateList) {

				for (PeriodMember periodMemberItem : finalReportPeriodMemList) {

					//生效日期是在某个期间成员之后的模板跳过生成
					if (template.getEffectiveDate() != null && template.getEffectiveDate().compareTo(periodMemberItem.getStartDate()) > 0) {
						continue;
					}

					List<Long> reportOrgIds = templateUserMap.get(template.getId());
					// An empty org list is only logged; the loops below then add nothing for this
					// template and period.
					if (CollectionUtils.isEmpty(reportOrgIds)) {
						logger.info("No enable reportOrg of Template:{}", template.getId());
					}
					for (Long reportOrgId : reportOrgIds) {
						ReportUniqueCondition reportUniqueCondition = new ReportUniqueCondition();

						reportUniqueCondition.setReportOrgId(reportOrgId);
						reportUniqueCondition.setReportPeriodId(periodMemberItem.getId());
						reportUniqueCondition.setTemplateId(template.getId());
						conditionList.add(reportUniqueCondition);
					}

					// 存在子模板需要生成子模板的信息
					List<Long> subTemplateIds = templateAndSubMap.get(template.getId());
					// Child templates reuse the main template's org list, so a child is generated
					// for exactly the orgs of its parent.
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
			// Returns, for each condition, whether a report already exists for that org, period
			// and template.
			Map<ReportUniqueCondition, Boolean> existResult = reportRepo.loadReportGenInfo(conditionList);

			//全部已生成时不再重复生成
			boolean hasNotExistRecord = existResult.containsValue(false);
			// If every condition already has a report there is nothing to do and an error message
			// is returned; the locks are still released by the finally block.
			if (!hasNotExistRecord) {
				result.addErrMessage(ResManager.loadKDString("所有模板已生成对应的计划单据，不再重复生成。", "ReportBizService_9", "tmc-fpm-business"));
				return result;
			}
			// The remaining work is the conditions marked false, that is, the combinations without
			// a report yet.
			List<ReportUniqueCondition> unGenInfoList = existResult.entrySet().stream().
					filter(item -> !item.getValue()).map(item -> item.getKey()).collect(Collectors.toList());

			//备份待生成的模板，统计分析模板一并备份
			List<Long> needBackupTemplateIdList = unGenInfoList.stream().map(ReportUniqueCondition::getTemplateId).collect(Collectors.toList());

			// The id list above holds one template id per missing condition, so ids repeat when
			// several orgs or periods need the same template; the stat-analysis templates of those
			// templates are appended here so they are backed up too.
			List<Long> anaysisTplIdS = templateList.stream().filter(item -> needBackupTemplateIdList.contains(item.getId()) && item.getStatAnalysisTemplateList() != null)
					.map(ReportTemplate::getStatAnalysisTemplateList).flatMap(Collection::stream).map(ReportTemplate::getId).collect(Collectors.toList());
			needBackupTemplateIdList.addAll(anaysisTplIdS);

			// The backups are keyed below by getCopyId, and the lookups that follow pass source
			// template ids, so a backup is found through the id of the template it was copied
			// from.
			List<ReportTemplate> backupTemplateList = tempRepo.backupTemplateList(needBackupTemplateIdList);
			// Filled as new ReportGenerateInfo objects are created in the loop below; it is the
			// list handed to generation.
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
			// Duplicate copy ids keep the first backup, which matters because the id list passed
			// in can repeat a template.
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
			// and each new info is cached in it when created.
			for (ReportUniqueCondition reportUniqueCondition : unGenInfoList) {
				Long currPeriodMemId = reportUniqueCondition.getReportPeriodId();
				Long currReportOrgId = reportUniqueCondition.getReportOrgId();

				// Start, close and rate dates depend only on org and period, so they are cached
				// under the unordered set {period id, org id}; the main template, its children and
				// other parent templates for the same pair reuse one computed JSONObject.
				Set<Long> periodOrgKey = new HashSet<>();
				periodOrgKey.add(currPeriodMemId);
				periodOrgKey.add(currReportOrgId);


				// A child condition groups under its parent template id and a main condition under
				// its own id, which is why a main template and its children for the same org and
				// period land in one ReportGenerateInfo.
				Long parentTemplateId = reportUniqueCondition.getParentTemplateId() == null ? reportUniqueCondition.getTemplateId() : reportUniqueCondition.getParentTemplateId();

				String reportGenerateInfoKey = String.format("%s#%s#%s", currReportOrgId + "", currPeriodMemId + "", parentTemplateId + "");
				ReportGenerateInfo reportGenerateInfo = reportGenerateInfoMap.get(reportGenerateInfoKey);
				// A cache miss means this org, period and parent template have no info yet; the
				// branch checks the org's dates and fills a new info.
				if (reportGenerateInfo == null) {
					reportGenerateInfo = new ReportGenerateInfo();
					OrgMember orgMember = (OrgMember) orgMap.get(currReportOrgId);
					PeriodMember periodMemberItem = periodMap.get(currPeriodMemId);

					//责任组织在期间结束后才启用，或在期间开始前已禁用时跳过
					if (orgMember.getEnableDate() != null && (orgMember.getEnableDate().compareTo(periodMemberItem.getEndDate()) > 0 || (orgMember.getDisableDate() != null && orgMember.getDisableDate().compareTo(periodMemberItem.getStartDate()) < 0))) {
						// Skipped when the org's enable date is set and either falls after the
						// period end, or the org's disable date falls before the period start.
						// Nothing is cached for the key, so later conditions with the same key
						// reach this check again and are skipped as well.
						continue;
					}

					// A cache hit skips the date calculation entirely for this org and period.
					JSONObject dataInfo = createdDateMap.get(periodOrgKey);
					if (dataInfo == null) {
						//报表生成：开始时间、结束时间、汇率日期

						// 1.编报起始=编报期间期初
						Date periodStartDate = periodMemberItem.getStartDate();
						// The start date defaults to the period start and is moved back for the
						// two relative start types.
						Date startDate = periodStartDate;
						// Natural-day mode: the start date is the period start minus the
						// start-date day count, so a count of 3 and a period starting on a Monday
						// give the Friday before.
						if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE) { // 1.1.按编报期间期初n天
							startDate = DateUtils.getLastDay(periodStartDate, prepare.getStartDateDay());
						} else if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE_WORKDAY) { // 1.2.按编报期间期初n个工作日
							// The report org's calendar is tried first, then the duty org's.
							// Calendars are cached by org source id and cover from 365 days before
							// the first day of the current month up to startDateEnd.
							ReportWorkCalendar workCalendar = getWorkCalendar(reportWorkCalendarMap,orgMember,dateFrom,finalStartDateEnd);
							if (workCalendar == null){
								workCalendar = getWorkCalendar(reportWorkCalendarMap,dutyOrg,dateFrom,finalStartDateEnd);
							}
							// Without a usable calendar, meaning none, no start date, or an empty
							// set, the natural-day rule is used instead.
							if (workCalendar == null || workCalendar.getStartDate() == null ||
									workCalendar.getCalendarSet() == null || workCalendar.getCalendarSet().size() <= 0) {
								startDate = DateUtils.getLastDay(periodStartDate, prepare.getStartDateDay());
							} else {
								// Walks back one day at a time and counts a day only if the
								// calendar set holds it, until the start-date day count is
								// reached. Example with a count of 3, a period starting on a
								// Monday and a calendar of weekdays: Sunday and Saturday are not
								// counted, while Friday, Thursday and Wednesday are, so the start
								// date is the Wednesday before.
								Set<Date> calendarSet = workCalendar.getCalendarSet();
								// 只有工作日才计数
								for (int index = 0; index < prepare.getStartDateDay(); ) {
									if (startDate.compareTo(workCalendar.getStartDate()) < 0) {
										// Once the walk goes below the calendar's start, the days
										// still missing are subtracted as natural days; with a
										// count of 5 and 2 workdays already counted, the date
										// moves back 5 − 2 − 1 = 2 more days and the loop ends.
										startDate = DateUtils.getLastDay(startDate, prepare.getStartDateDay() - index - 1);
										break;
									} else {
										startDate = DateUtils.getLastDay(startDate, 1);
										// A day is counted only when the set holds a Date equal to
										// the stepped value, so days that are not in the set are
										// passed over without being counted.
										if (calendarSet.size() > 0 && calendarSet.contains(startDate)) {
											index++;
										}
									}
								}
							}
						}
						// 2.编报截止，默认为编报期间期末
						Date endDate = periodMemberItem.getEndDate();
						// The close date defaults to the period end. PERIOD_START_BEFORE moves it
						// to the close-date day count before the period start, PERIOD_END_BEFORE
						// to that many days before the period end.
						if (prepare.getCloseDateType() == ReportPreCloseType.PERIOD_START_BEFORE) {
							// 2.1.按照期间期初往前n天
							endDate = DateUtils.getLastDay(periodStartDate, prepare.getCloseDateDay());
						} else if (prepare.getCloseDateType() == ReportPreCloseType.PERIOD_END_BEFORE) {
							// 2.2.按照期间期末往前n天
							endDate = DateUtils.getLastDay(endDate, prepare.getCloseDateDay());
						}
						// When organization levels are controlled, orgs at or below the chosen
						// level use the sub-level close time; with FOUR_AND_BELOW, an org of level
						// 4 or deeper gets getSubCloseTime while a level-3 org keeps getCloseTime.
						LocalTime closeTime = prepare.getCloseTime();
						// 控制组织级次时，下级组织使用下级截止时间
						if (prepare.isCtrOrgLevel() &&
								((prepare.getReportPreSubLevel() == ReportPreSubLevel.SIX_AND_BELOW && orgMember.getLevel() >= 6)
										|| (prepare.getReportPreSubLevel() == ReportPreSubLevel.FIVE_AND_BELOW && orgMember.getLevel() >= 5)
										|| (prepare.getReportPreSubLevel() == ReportPreSubLevel.FOUR_AND_BELOW && orgMember.getLevel() >= 4)
										|| (prepare.getReportPreSubLevel() == ReportPreSubLevel.THREE_AND_BELOW && orgMember.getLevel() >= 3)
										|| (prepare.getReportPreSubLevel() == ReportPreSubLevel.TWO_AND_BELOW && orgMember.getLevel() >= 2)
								)) {
							// Replaces the ordinary close time for orgs deep enough in the
							// hierarchy.
							closeTime = prepare.getSubCloseTime();
						}
						// Keeps the calendar day of the close date in the JVM's default zone and
						// sets its time to the close time, so a close date at midnight with a
						// close time of 18:00 becomes 18:00 on the same day.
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
						// Rate date by type: the computed start date, the last day of the month
						// before the period start, the period start itself, or the first day of
						// the period's month. An unlisted type leaves it null. For a period
						// starting mid-month, PERIOD_LASTMONTH_END gives the last day of the
						// previous month.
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

						// Stored in a JSONObject and read back with getDate below, so a cache hit
						// and a fresh computation go through the same read.
						dataInfo = new JSONObject();
						dataInfo.put("startDate", startDate);
						dataInfo.put("endDate", endDate);
						dataInfo.put("rateDate", rateDate);

						createdDateMap.put(periodOrgKey, dataInfo);
					}

					// Read from the cached entry, so all templates of this org and period share
					// one start, close and rate date.
					Date startDate = dataInfo.getDate("startDate");
					Date endDate = dataInfo.getDate("endDate");
					Date rateDate = dataInfo.getDate("rateDate");

					// setReportPeriodId receives the preparation's report type id, while the
					// concrete period member goes to setPeriodMemberId.
					reportGenerateInfo.setSystemId(prepare.getSystemId());
					reportGenerateInfo.setCloseDate(endDate);
					reportGenerateInfo.setExchangeRateDate(rateDate);
					reportGenerateInfo.setExchangeRateTableId(prepare.getExchangeRateTableId());
					reportGenerateInfo.setReportOrgId(currReportOrgId);
					reportGenerateInfo.setReportPeriodId(prepare.getReportPeriodId());
					reportGenerateInfo.setPeriodMemberId(currPeriodMemId);
					reportGenerateInfo.setParentTemplateId(parentTemplateId);
					reportGenerateInfo.setStartDate(startDate);

					// Added to both the list and the lookup map, so later conditions with the same
					// org, period and parent template append to this info.
					reportGenerateInfoList.add(reportGenerateInfo);
					reportGenerateInfoMap.put(reportGenerateInfoKey, reportGenerateInfo);
				}
				// Each condition adds its backed-up template to the shared info, so a main
				// template's info collects the backups of its children for the same org and
				// period.
				List<ReportTemplate> reportTemplates = reportGenerateInfo.getTemplateList();
				reportTemplates = reportTemplates == null ? new ArrayList<>(5) : reportTemplates;
				reportGenerateInfo.setTemplateList(reportTemplates);

				// Looks up the backup by the condition's source template id.
				ReportTemplate reportTemplate = backTemplateMap.get(reportUniqueCondition.getTemplateId());
				reportTemplates.add(reportTemplate);
			}

			// Empty when every condition was skipped because of the org enable or disable dates.
			if (CollectionUtils.isEmpty(reportGenerateInfoList)) {
				result.addErrMessage(ResManager.loadKDString("所有模板已生成对应的计划单据，不再重复生成。", "ReportBizService_10", "tmc-fpm-business"));
				return result;
			}

			//查询受影响的下级报表
			BitMap<Long, Long> bitMap = queryEffectedDownReport(templateList, sumPlanParamConfig, system, finalReportPeriodMemList);

            // 过滤待生成信息
            filterReportGenerateInfoList(bitMap, reportGenerateInfoList, result, system);
            // queryEffectedDownReport finds effective planning reports of subordinate orgs for
            // these periods keyed by their summary parent and period, and
            // filterReportGenerateInfoList drops infos on those keys. If that removed everything,
            // its warning becomes the error message and the warning is cleared.
            if (CollectionUtils.isEmpty(reportGenerateInfoList)) {
                result.addErrMessage(result.getWarnMessage());
                result.setWarnMessage("");
                return  result;
            }
            // Builds the Report objects in memory; nothing is stored until the transaction below.
            FpmOperateResult<List<Report>> genResult = reportService.generateReport(system, reportGenerateInfoList);
			List<Report> allReportList = genResult.getData();
			// Builds summary records for SUMPLAN reports and assigns those reports their database
			// ids, which must happen before saving so the records can name the reports.
			List<SumPlanRecord> sumPlanRecords = buildSumPlanRecord(allReportList, system, backTemplateMap);

			// A new transaction, independent of any caller's: headers without data are saved
			// first, then the summary records.
			TXHandle h = TX.requiresNew();
			try {
				logger.info("Generated Report, Saving {} Reports into DB ", allReportList.size());
				// Returns the ids that become the result data.
				List<Long> ids = reportRepo.saveReportWithoutData(allReportList);

				List<Long> sumPlanRecordIdList = null;
				if (!CollectionUtils.isEmpty(sumPlanRecords)) {
					logger.info("Generated Sumplan Record, Saving {} Records into DB ", sumPlanRecords.size());
					// Only present when some generated report is a SUMPLAN report.
					sumPlanRecordIdList = sumPlanRepository.saveSumPlanRecord(sumPlanRecords);
				}
				// The result carries the saved report ids; the messages added earlier, such as
				// skipped-period tips, stay on it.
				result.setData(ids);
				//发送mq
				if (!CollectionUtils.isEmpty(sumPlanRecordIdList)) {
					// The message carries the saved summary record ids on topic fpm.sum_plan_sum
					// and is sent while this transaction is still open.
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
				// A save failure rolls back this transaction and is turned into an error result,
				// which is returned after the finally blocks have released the locks.
				h.markRollback();
				logger.error("生成报表-报表入库异常", e);
				errorResult = FpmOperateResult.error(String.format(ResManager.loadKDString("生成报表-报表入库异常：%1$s。", "ReportBizService_11", "tmc-fpm-business"), e.getMessage()));
			} finally {
				h.close();
			}
		} catch (Exception ex) {
			// Any other failure, including one from generation, is rethrown as KDBizException
			// whose message is the exception serialized to JSON.
			logger.error(ex);
			throw new KDBizException(JSONObject.toJSONString(ex));
		} finally {
			// Releases the locks obtained above whichever way the try block exits.
			MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_template", "genReport");
		}
		// Reached only when the save transaction failed; a successful save returns from inside the
		// try.
		return errorResult;
	}

    /**
     * 移除下级已存在生效单据的生成信息，并提供警告信息。
     * @param result 用于返回警告信息。
     */
    private void filterReportGenerateInfoList(BitMap<Long, Long> bitMap
            , List<ReportGenerateInfo> reportGenerateInfoList
            , FpmOperateResult<List<Long>> result, FundPlanSystem system) {
        // An empty bitmap means no subordinate plan is effective, and the list is left unchanged.
        if (bitMap.isEmpty()) {
            return;
        }

        // Name lookups for the warning: org members by id and period members by id.
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        Map<Long, DimMember> dimMemberMap =
                orgDim.getAllDimMemberList()
                        .stream()
                        .collect(Collectors.toMap(DimMember::getId,
                                Function.identity(),
                                (a, b) -> a));

        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Map<Long, PeriodMember> periodMemberMap =
                periodDim.getAllDimMemberList()
                        .stream()
                        .map(PeriodMember.class::cast)
                        .collect(Collectors.toMap(DimMember::getId
                                , Function.identity()
                                , (a, b) -> a));

        Set<String> periodNames = new LinkedHashSet<>(16);
        Set<String> sumOrgNames = new LinkedHashSet<>(16);

        // Removes an info whose {report org, period} pair is found in the bitmap, whatever
        // template it carries, and records the period and org names for the warning; LinkedHashSet
        // keeps the names in first-seen order without repeats.
        Iterator<ReportGenerateInfo> iterator = reportGenerateInfoList.iterator();
        while (iterator.hasNext()) {
            ReportGenerateInfo reportGenerateInfo = iterator.next();
            Long reportOrgId = reportGenerateInfo.getReportOrgId();
            Long periodMemberId = reportGenerateInfo.getPeriodMemberId();
            Set<Long> keys = ListHelper.asSet(new Long[]{reportOrgId, periodMemberId});
            // A non-null value is the id of an effective subordinate report for that pair.
            Long one = bitMap.findOne(keys);
            if (one != null) {
                periodNames.add(
                        periodMemberMap.get(periodMemberId)
                                .getName()
                );
                sumOrgNames.add(
                        dimMemberMap.get(reportOrgId)
                                .getName()
                );
                iterator.remove();
            }
        }

        // The warning joins names with 、 and is set only when something was removed.
        if (EmptyUtil.isNoEmpty(periodNames) && EmptyUtil.isNoEmpty(sumOrgNames)) {
            String message = String.format(
                    ResManager.loadKDString("%1$s当期存在已生效的下级编报主体资金计划单据，暂不生成汇总主体“%2$s”的汇总单据。",
                            "ReportBizService_20",
                            "tmc-fpm-business", new Object[0]),
                    String.join("、", periodNames),
                    String.join("、", sumOrgNames)
            );
            result.setWarnMessage(message);
        }
    }

    /**
     * 查询当前已生效的下级编报计划单据。
     * @param sumPlanParamConfig 汇总参数
     * @param finalReportPeriodMemList 要生成的期间
     * @return 返回 BitMap，其中 key 为上级主体 id 与期间 id，value 为下级单据 id。
     */
    private BitMap<Long, Long> queryEffectedDownReport(List<ReportTemplate> templateList
            , SumPlanParamConfig sumPlanParamConfig
            , FundPlanSystem system, List<PeriodMember> finalReportPeriodMemList) {

        // Returns an empty bitmap when there is no summary configuration, no period, or no SUMMARY
        // template among the templates; the filter step then removes nothing.
        BitMap<Long, Long> bitMap = new BitMap<>(16);

        if (sumPlanParamConfig == null) {
            return bitMap;
        }

        if (EmptyUtil.isEmpty(finalReportPeriodMemList)) {
            return bitMap;
        }

        // Only SUMMARY templates define which orgs act as summary parents.
        List<ReportTemplate> sumPlanReportTemplateList =
                templateList.stream()
                        .filter(reportTemplate -> reportTemplate.getTemplateUse().isSummary())
                        .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(sumPlanReportTemplateList)) {
            return bitMap;
        }

        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        Map<Long, DimMember> dimMemberMap =
                orgDim.getAllDimMemberList()
                        .stream()
                        .collect(Collectors.toMap(DimMember::getId,
                                Function.identity(),
                                (a, b) -> a));

        // Filled below with subordinate org id → set of summary parent org ids.
        Map<Long, Set<Long>> childParentOrgIdMap = new HashMap<>(16);
        Set<Long> reportPeriodIds = finalReportPeriodMemList.stream()
                .map(DimMember::getId)
                .collect(Collectors.toSet());

        // Configuration rows by org member id; duplicates keep the first row.
        Map<Long, SumPlanParamConfigInfo> sumPlanParamConfigInfoMap =
                sumPlanParamConfig.getConfigInfoList()
                        .stream()
                        .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId,
                                Function.identity(),
                                (a, b) -> a));

        // For each user org of a SUMMARY template that is a summary audit node, each descendant
        // org is mapped to the set of such parents. Example: summary org A with children B and C
        // gives B→{A} and C→{A}; if B is also under summary org D, B→{A, D}.
        for (ReportTemplate sumPlanReportTemplate : sumPlanReportTemplateList) {
            List<Long> userIdList = sumPlanReportTemplate.getUserIdList();
            if (EmptyUtil.isEmpty(userIdList)) {
                continue;
            }
            for (Long userId : userIdList) {
                SumPlanParamConfigInfo sumPlanParamConfigInfo =
                        sumPlanParamConfigInfoMap.get(userId);

                // Orgs configured as non-audit nodes contribute no children.
                if (!sumPlanParamConfigInfo.isSumAuditNode()) {
                    continue;
                }
                DimMember orgMember = dimMemberMap.get(userId);
                if (orgMember == null) {
                    continue;
                }
                // getAllChildMember supplies the descendants; each one gains this parent in its
                // set.
                orgMember.getAllChildMember()
                        .stream()
                        .map(DimMember::getId)
                        .forEach(cId ->
                                childParentOrgIdMap.computeIfAbsent(cId
                                        , k -> new HashSet<>(16))
                                        .add(orgMember.getId()));
            }
        }
        // 查询生效的下级
        return getEffectedReportBitMap(childParentOrgIdMap, reportPeriodIds);
    }

    /**
     * 获取下级已生效的单据集合。
     * @param childParentOrgIdMap key 下级 id, value 父级 id。
     * @param reportPeriodIds 期间 id 集合。
     * @return 返回 BitMap，其中 key 为上级主体 id 与期间 id，value 为下级单据 id。
     */
    private BitMap<Long, Long> getEffectedReportBitMap(
            Map<Long, Set<Long>> childParentOrgIdMap
            , Set<Long> reportPeriodIds) {

        // Reads id, period and org of effective main-table planning reports whose org is one of
        // the subordinate orgs and whose period is among those being generated.
        String selectFields = String.join(","
                , "id"
                , "reportperiod"
                , "reportorg"
        );

        Set<Long> allChildren = childParentOrgIdMap.keySet();

        String mainTableProp = String.join(".", "template", "ismaintable");

        String reportPlanUse = String.join(".", "template", "templateuses");

        // The template filters go through the template reference of the report, so only main
        // tables of planning templates qualify.
        QFilter qFilter = new QFilter("reportorg", "in", allChildren)
                .and(new QFilter("reportperiod", "in", reportPeriodIds))

                .and(new QFilter(mainTableProp, "=", true))

                .and(new QFilter(reportPlanUse, "=", TemplateUseType.PLANING.getNumber()))

                .and(new QFilter("planstatus", "=", ReportPlanStatusEnum.EFFECTIVE.getValue()));

        DynamicObjectCollection dynamicObjects =
                QueryServiceHelper.query("fpm_report",
                        selectFields,
                        new QFilter[]{qFilter});

        BitMap<Long, Long> bitMap = new BitMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long reportId = dynamicObject.getLong("id");
            long reportPeriodId = dynamicObject.getLong("reportperiod");
            long reportOrgId = dynamicObject.getLong("reportorg");

            // The bitmap key is a new set holding the subordinate's parent org ids plus the period
            // id, with the report id as value. Example: report 900 of org B for period P, where
            // B→{A}, is stored under {A, P}.
            Set<Long> parentOrgIds =
                    new HashSet<>(childParentOrgIdMap.getOrDefault(reportOrgId, Collections.emptySet()));

            // The copy made above is what gets the period id, so the shared parent sets in
            // childParentOrgIdMap are not modified.
            parentOrgIds.add(reportPeriodId);
            bitMap.addValue(parentOrgIds, reportId);
        }

        return bitMap;
    }

    /**
     * Counts workdays forward from now: each step adds one natural day and advances the counter
     * only if the calendar set contains that Date. Once the date passes nextYear, the days still
     * missing are added as natural days. Example with a count of 4: if the first two steps are not
     * in the set and the next four are, the result is six days ahead. Without a usable calendar
     * the result is now plus the count in natural days.
     */
    private Date getStartDateEnd(ReportPrepare prepare, Date nextYear, ReportWorkCalendar workCalendar) {
        Date nowDate = new Date();
        Date startDateEnd = nowDate;
        //使用工作日历计算
        if (workCalendar != null && workCalendar.getStartDate() != null
                && workCalendar.getCalendarSet() != null && workCalendar.getCalendarSet().size() > 0) {
            Set<Date> calendarSet = workCalendar.getCalendarSet();
            //按工作日累计天数，超过 nextYear 后按自然日补足
            int index = 0;
            while (index < prepare.getStartDateDay()) {
                // Past nextYear the calendar has no data, so the remaining count is added in one
                // step and returned.
                if (startDateEnd.compareTo(nextYear) > 0) {
                    startDateEnd = DateUtils.getNextDay(startDateEnd, prepare.getStartDateDay() - index - 1);
                    return startDateEnd;
                }
                startDateEnd = DateUtils.getNextDay(startDateEnd, 1);
                if (calendarSet.size() > 0 && calendarSet.contains(startDateEnd)) {
                    index++;
                }
            }
            return startDateEnd;
        }
        // Fallback when the calendar is missing, lacks a start date or has an empty set.
        startDateEnd = DateUtils.getNextDay(nowDate, prepare.getStartDateDay());
        return startDateEnd;
    }

    /**
     * Returns the cached calendar for the org's source id if one was loaded, null for a null org
     * or a source without a calendar, and otherwise loads and caches it. A cache hit ignores
     * dateFrom and dateTo, so later callers get the range of the first load for that source; a
     * missing calendar is not cached and is checked again each time.
     */
    private ReportWorkCalendar getWorkCalendar(Map<Long, ReportWorkCalendar> reportWorkCalendarMap,
                                               DimMember orgMember, Date dateFrom, Date dateTo) {
        if (orgMember == null) {
            return null;
        }
        Long sourceId = orgMember.getSourceId();
        // containsKey is used rather than a null check on get, so a cached null calendar would
        // also count as a hit.
        if (reportWorkCalendarMap.containsKey(sourceId)) {
            return reportWorkCalendarMap.get(sourceId);
        }
        if (!WorkCalenderLoadUtils.existCalendar(sourceId)) {
            return null;
        }

        ReportWorkCalendar reportWorkCalendar = WorkCalenderLoadUtils.loadWorkCalendar(orgMember, dateFrom, dateTo);
        // Cached by source id, the same key that the lookup above uses.
        reportWorkCalendarMap.put(orgMember.getSourceId(), reportWorkCalendar);
        return reportWorkCalendar;
    }


    /**
     * Only SUMPLAN reports produce records. One record is built per main-table SUMPLAN report and
     * grouped with its sub reports of the same org and period; an empty list comes back when no
     * SUMPLAN report was generated.
     */
    private List<SumPlanRecord> buildSumPlanRecord(List<Report> reportList
            , FundPlanSystem system, Map<Long, ReportTemplate> backTemplateMap) {
        List<Report> sumPlanReportList =
                reportList.stream()
                        .filter(item -> item.getReportPlanType() == ReportPlanType.SUMPLAN)
                        .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(sumPlanReportList)) {
            return Lists.newArrayListWithCapacity(0);
        }
        // Ids are drawn from the fpm_report sequence, one per SUMPLAN report in list order, so the
        // records built below can list report ids before the reports are saved.
        long[] newIdS = DB.genLongIds("fpm_report", sumPlanReportList.size());
        for (int i = 0; i < sumPlanReportList.size(); ++i) {
            Report report = sumPlanReportList.get(i);
            report.setId(newIdS[i]);
        }
        List<Report> mainReportList =
                sumPlanReportList.stream()
                        .filter(item -> item.getTemplate().isMainTable())
                        .collect(Collectors.toList());

        List<SumPlanRecord> sumPlanRecordList = new ArrayList<>(mainReportList.size());
        // A main report is grouped with the SUMPLAN sub reports whose parent template id equals
        // its template's copy id and that share its first org and first period.
        for (Report report : mainReportList) {
            List<Report> currSameReportList = new ArrayList<>(16);
            currSameReportList.add(report);
            ReportTemplate template = report.getTemplate();
            // The template must have a currency dimension; its member scope becomes the record's
            // currency list, and get throws NoSuchElementException if there is none.
            TemplateDim currencyTplDim =
                    template.getAllTemplateDim()
                            .stream()
                            .filter(item -> item.getDimType() == DimensionType.CURRENCY)
                            .findFirst().get();
            List<ReportTemplate> statAnalysisTemplateList = template.getStatAnalysisTemplateList();
            // Stat-analysis template ids are mapped to their backup ids, which become the record's
            // attached template ids; each analysis template must have been backed up.
            List<Long> anaBakTplIdList =
                    statAnalysisTemplateList.stream()
                            .map(item -> backTemplateMap.get(item.getId()).getId())
                            .collect(Collectors.toList());
            int analysisSize = anaBakTplIdList.size();

            List<OrgMember> companyMemberList = report.getCompanyMemberList();
            List<PeriodMember> periodMemberList = report.getPeriodMemberList();
            // The first period member and first company member identify the report for grouping
            // and for the record.
            Long reportPeriodId = periodMemberList.get(0).getId();
            Long reportOrgId = companyMemberList.get(0).getId();
            logger.info("当前汇总主表：id:{}，reportOrgId:{}，reportPeriodId:{}",
                    report.getId(),
                    reportOrgId,
                    reportPeriodId);

            // Sub reports are matched by parent template against the main template's copy id,
            // which is the source template id the children were generated under.
            currSameReportList.addAll(
                    sumPlanReportList.stream()
                            .filter(item -> item.getParentTemplateId() != null
                                    && item.getParentTemplateId().equals(template.getCopyId())
                                    && item.getCompanyMemberList().get(0).getId().equals(reportOrgId)
                                    && item.getPeriodMemberList().get(0).getId().equals(reportPeriodId))
                            .collect(Collectors.toList())
            );
            logger.info("当前汇总主表+子表数量：{}", currSameReportList.size());
            // The record's report count is the main report plus its sub reports plus its analysis
            // templates; one main, two subs and one analysis template give 4.
            SumPlanRecord sumPlanRecord = new SumPlanRecord();
            sumPlanRecord.setSumPlanReportIdList(
                    report.getPeriodMemberList()
                            .stream()
                            .map(DimMember::getId)
                            .collect(Collectors.toList()));
            sumPlanRecord.setSystemId(report.getSystemId());
            sumPlanRecord.setName(report.getName());

            // New summary records start in the DISABLE status.
            sumPlanRecord.setReportStatus(ReportStatus.DISABLE);
            sumPlanRecord.setReportOrg(reportOrgId);
            sumPlanRecord.setReportType(periodMemberList.get(0).getPeriodTypeId());
            sumPlanRecord.setReportPeriod(reportPeriodId);
            sumPlanRecord.setOriginalReportIdList(
                    currSameReportList
                            .stream()
                            .map(Report::getId)
                            .collect(Collectors.toList())
            );
            sumPlanRecord.setSumPlanSumType(SumPlanSumType.REPORTPLAN);
            sumPlanRecord.setOrgId(reportOrgId);
            sumPlanRecord.setReportPeriodTypeId(report.getReportPeriodType().getReportPeriodId());
            sumPlanRecord.setReportPeriodId(reportPeriodId);

            sumPlanRecord.setCurrencyIdList(currencyTplDim.getMemberScope());

            //sumPlanCount
            sumPlanRecord.setReportCount(currSameReportList.size() + analysisSize);

            sumPlanRecord.setExchangeRateTableId(report.getExchangeRateTableId());
            sumPlanRecord.setRateDate(report.getExchangeRateDate());
            sumPlanRecord.setAmountUnit(template.getAmountUnit());
            // This call replaces the period member ids set when the record was created, so the
            // record ends up listing the ids of the main report and its sub reports.
            sumPlanRecord.setSumPlanReportIdList(
                    currSameReportList.stream()
                            .map(Report::getId)
                            .collect(Collectors.toList())
            );
            sumPlanRecord.setAttachtplIdList(anaBakTplIdList);
            sumPlanRecord.setDeclareStartDate(report.getStartDate());
            sumPlanRecord.setDeclareEndDate(report.getCloseDate());
            sumPlanRecord.setPeriodMemberIdList(
                    report.getPeriodMemberList()
                            .stream()
                            .map(DimMember::getId)
                            .collect(Collectors.toList()));
            sumPlanRecordList.add(sumPlanRecord);
        }

        return sumPlanRecordList;
    }

    /**
     * Loads with reference-period data and with the system read from the report.
     */
    @Override
    public FpmOperateResult<Report> loadReport(Long reportId) {
        return loadReport(reportId,true, null);
    }

    /**
     * Forwards with the arguments reordered to the private loader.
     */
    @Override
    public FpmOperateResult<Report> loadReport(Long reportId, FundPlanSystem system, boolean isQueryRefData) {
        return loadReport(reportId, isQueryRefData, system);
    }

    /**
     * Same as the single-argument form, but reuses the caller's system instead of loading it.
     */
    @Override
    public FpmOperateResult<Report> loadReportContainRefData(Long reportId, FundPlanSystem system){
        return loadReport(reportId,true, system);
    }


    /**
     * Order matters: roll data and automatic plan amounts first (skipped for initialized reports),
     * then reference-period rows appended to the same list, then detail-input rows merged into one
     * row per index node, then metric splitting, which separates current and reference rows by
     * period. Only KDBizException is turned into an error result; other exceptions propagate.
     */
    private FpmOperateResult<Report> loadReport(Long reportId,
                                                boolean isQueryRefData,
                                                FundPlanSystem system) {
        try {
            Report report = this.reportRepo.loadReport(reportId.longValue());
            // A null system is loaded from the report's own system id.
            if (system == null) {
                // 未传入体系时按报表体系加载
                system = this.dimRepo.loadSystem(report.getSystemId());
            }
            logger.info("报表初始化标识，{},{}", report.getId(), report.getInitFlag());
            // A failed roll-data step returns its messages and skips every later step.
            FpmOperateResult<Report> rollDataResult = this.loadRollDataAndAutoPlanAmt(report, system); //滚存数据并自动带出计划金额
            if (!rollDataResult.isSuccess()) {
                return FpmOperateResult.error(rollDataResult.getMessageList());
            }
            PeriodMember referencePeriodMember = report.getReferencePeriodMember();

            // True only when the caller asked for it and the report has a reference period;
            // trySplitReportData uses it to know that the list mixes both periods.
            boolean queryRefData = isQueryRefData && referencePeriodMember != null;
            // 需要查询参照期间数据，且报表配置了参照期间
            if (queryRefData) {
                List<ReportData> reportData =
                        this.loadReferencePeriodReportData(system,report);

                // Reference rows are appended to the report's live list, so the merge step below
                // sees them too.
                report.getReportDataList().addAll(reportData);
            }

            //明细手录指标合并 手录穿透
            this.mergeDetailInputReportData(system,report);

            // Splitting runs after the merge so the merged detail-input rows are split rather than
            // the originals.
            this.trySplitReportData(report, queryRefData);
            TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(report.getTemplate(), system);

            return FpmOperateResult.success(report);

        } catch (KDBizException kdBizException) {
            return FpmOperateResult.error(kdBizException.getMessage());
        }
    }



    /**
     * Does nothing unless the report needs splitting. Auxiliary rows are held aside;
     * current-period rows are split through MetricValueUtils.splitMetric(report); reference rows
     * are split separately with the reference metric ids of the template report type matching this
     * report's type and appended; the auxiliary rows are appended last.
     */
    private void trySplitReportData(Report report, boolean queryRefData) {

        if (report.needSplit()) {

            ReportTemplate template = report.getTemplate();

            // A copy, because setReportDataList below replaces the report's list while this one is
            // still read.
            List<ReportData> reportDataList = new ArrayList<>(report.getReportDataList());

            List<ReportData> auxiliaryReportData =
                    reportDataList.stream()
                            .filter(ReportData::isAuxiliaryInfo)
                            .collect(Collectors.toList());

            List<ReportData> reportData =
                    reportDataList.stream()
                            .filter(item -> !item.isAuxiliaryInfo())
                            .collect(Collectors.toList());

            // 当前期间数据，此时报表列表数据为 当前期间 + 参照期间
            if (queryRefData) {
                // Current rows are those whose period value is not the reference period id.
                List<ReportData> currentPeriodReportData =
                        reportData.stream()
                                .filter(item ->
                                        !item.getDimValByDimType(DimensionType.PERIOD)
                                                .equals(report.getReferencePeriodMember().getId()))
                                .collect(Collectors.toList());

                // Without reference data the report's list is left as it was before splitting.
                report.setReportDataList(currentPeriodReportData);
            }

            // splitMetric works on the report's current list, so reference rows are not part of
            // this pass.
            MetricValueUtils.splitMetric(report);

            // 填充参照期间数据
            if (queryRefData) {
                List<ReportData> refReportData =
                        reportData.stream()
                                .filter(item ->
                                        item.getDimValByDimType(DimensionType.PERIOD)
                                                .equals(report.getReferencePeriodMember().getId()))
                                .collect(Collectors.toList());

                // Reference metric ids come from the template report types whose id equals the
                // report's report period id.
                List<Long> metricIdList =
                        template.getReportTypeList()
                                .stream()
                                .filter(rt ->
                                        Objects.equals(rt.getReportTypeId(),
                                                report.getReportPeriodType().getReportPeriodId()))
                                .map(TemplateReportType::getReferencePosList)
                                .flatMap(Collection::stream)
                                .map(DimMember::getId)
                                .collect(Collectors.toList());

                // The reference rows are split against the template with those metric ids and then
                // added to the report.
                List<ReportData> newReportDataList = MetricValueUtils.splitMetric(refReportData, report.getTemplate(), metricIdList);
                report.getReportDataList().addAll(newReportDataList);
            }
            // Auxiliary rows come back after both splits so they are not split themselves.
            report.getReportDataList().addAll(auxiliaryReportData);
        }
    }

    /**
     * 合并输入式数据，将输入式明细模板的数据合并为汇总节点数据
     *
     * @param system 体系
     * @param report 报表详情（数据需要合并）
     */
    private void mergeDetailInputReportData(FundPlanSystem system, Report report) {
        // Only main tables have detail-input rows merged; sub tables return at once.
        if (!report.getTemplate().isMainTable()){
            return;
        }
        // The result list starts as a copy, so removals below do not disturb the report's list
        // while it is being read.
        List<ReportData> resultReportData = new ArrayList<>(report.getReportDataList());
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        DimensionIndexTree indexTree = report.getIndexTree(system);
        ReportTemplate template = report.getTemplate();
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        // Accounts filled through detail input; rows on these subjects are combined below.
        Set<Long> detailInputSubjects = accountSettings.stream().filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
                .map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toSet());
        // Non-auxiliary rows whose subject value is one of those accounts; rows without a subject
        // value are left out.
        List<ReportData> detailInputRdList = report.getReportDataList().stream().filter(item->!item.isAuxiliaryInfo())
                .filter(item -> {
                 Object subjectMemId = item.getDimValByDimensionId(subjectDim.getId());
                 if (subjectMemId == null){
                     return false;
                 }
                 return detailInputSubjects.contains((Long)subjectMemId);
         }).collect(Collectors.toList());

        // Each distinct dimension combination of those rows becomes one DimensionInfoBean; the Set
        // removes repeats so each index node is merged once.
        Set<DimensionInfoBean> dimBeanList = detailInputRdList.stream()
                .map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, template))
                .collect(Collectors.toSet());
         for (DimensionInfoBean dimensionInfoBean : dimBeanList){
             // A combination absent from the index tree, or a node with no rows, is logged and
             // left as it is.
             TreeNode treeNode = indexTree.find(dimensionInfoBean);
             if (treeNode == null) {
                 logger.info("ReportBizService treeNode is null");
                 continue;
             }
             List<Object> dataList = treeNode.getDataList();
             if (CollectionUtils.isEmpty(dataList)) {
                 logger.info("ReportBizService treeNode dataList is empty");
                 continue;
             }
             // The summed row is a copy of the node's first row with amounts cleared, then the
             // plan, actual, lock, plan-reference, report-plan and original-plan amounts of each
             // row on the node are added and the originals removed from the result. Example: node
             // rows with plan 100 and 50 become one row with plan 150.
             ReportData sumReportData = new ReportData((ReportData) dataList.get(0));
             sumReportData.clearAmt();
             dataList.forEach(item -> {
                 ReportData reportData = (ReportData) item;
                 sumReportData.addPlanAmt(reportData.getPlanAmt());
                 sumReportData.addActAmt(reportData.getActAmt());
                 sumReportData.addLockAmt(reportData.getLockAmt());
                 sumReportData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
                 sumReportData.addReportPlanAmt(reportData.getReportPlanAmt());
                 sumReportData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
                 resultReportData.remove(reportData);
             });
             resultReportData.add(sumReportData);
         }
        // The index tree was built from the old rows, so it is cleared for the next caller to
        // rebuild.
        report.setReportDataList(resultReportData);
        report.clearIndexTree();
    }


    /**
     * Loads and aggregates the reference period's data for the same org and system, returning one
     * row per dimension combination. It also appends begin-of-term rows and reference auxiliary
     * rows straight into the report, which is why a caller that ignores the return value still
     * gets those rows.
     */
    private List<ReportData> loadReferencePeriodReportData(FundPlanSystem system, Report report) {
        ReportTemplate template = report.getTemplate();

        PeriodMember referencePeriodMember = report.getReferencePeriodMember();

        //查询参考期间的报表
        ReportQDTO reportQDTO = new ReportQDTO();
        reportQDTO.setReportOrgId(report.getCompanyMemberList().get(0).getId());
        reportQDTO.setBodySysId(system.getId());
        reportQDTO.setReportPeriodId(referencePeriodMember.getId());

        // Headers of the reports for the same org, system and reference period, with templates
        // loaded so main and sub tables can be told apart.
        List<Report> reports = reportRepo.loadSimpleReport(reportQDTO,
                prop -> prop.setNeedTemplate(true));
        // No report in the reference period yields an empty list and no side effects on the
        // report.
        if (CollectionUtils.isEmpty(reports)) {
            return Lists.newArrayListWithCapacity(0);
        }

        List<Long> reportIds = null;
        // For a sub table, the first reference sub report whose subject scope contains every
        // subject of this template supplies the data; reference reports without a subject
        // dimension are passed over.
        if (!report.getTemplate().isMainTable()){
            List<TemplateDim> subjectDim = report.getTemplate().getAllTemplateDim().stream()
                    .filter(item -> item.getDimType() == DimensionType.SUBJECTS)
                    .collect(Collectors.toList());
            Set<Long> subjectMemIds = subjectDim.stream().map(TemplateDim::getMemberScope).flatMap(Collection::stream).collect(Collectors.toSet());
            for (Report refReport : reports) {
                if (refReport.getTemplate().isMainTable()){
                    continue;
                }
               Optional<TemplateDim> subjectDimOp =  refReport.getTemplate().getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS)
                        .findFirst();
               if (!subjectDimOp.isPresent()){
                   continue;
               }
               TemplateDim templateDim = subjectDimOp.get();
               boolean containsAll = templateDim.getMemberScope().containsAll(subjectMemIds);
               if (containsAll){
                   reportIds = Lists.newArrayList(refReport.getId());
                   break;
               }
            }
        } else {
            // For a main table, every main report of the reference period supplies data.
            reportIds = reports.stream().filter(item->item.getTemplate().isMainTable()).map(Report::getId).collect(Collectors.toList());
        }

        // No suitable reference report yields an empty list.
        if (CollectionUtils.isEmpty(reportIds)) {
            return Lists.newArrayListWithCapacity(0);
        }

        //查询参考期间报表的数据
        ReportDataQueryObject queryDTO = new ReportDataQueryObject();
        // Only effective rows of the chosen reports are read, from the main or sub data table
        // according to the current template.
        queryDTO.setReportIdS(reportIds);
        queryDTO.setEffectFlag(true);
        queryDTO.setMainTable(report.getTemplate().isMainTable());
        // Filters on each non-period template dimension with its member scope; the capacity of
        // size minus one reflects the skipped period dimension.
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        List<Dimension> dimIdList = new ArrayList<>(allTemplateDim.size() - 1);
        List<List<Object>> dimValList = new ArrayList<>(allTemplateDim.size() - 1);
        for (TemplateDim templateDim : allTemplateDim) {
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                continue;
            }
            //查询参考维度数据
            Dimension periodDim = system.getMainDimensionByDimType(templateDim.getDimType());
            dimIdList.add(periodDim);
            dimValList.add(new ArrayList(templateDim.getMemberScope()));
        }
        //参考期间维度数据
        dimIdList.add(system.getMainDimensionByDimType(DimensionType.PERIOD));
        // The period dimension goes last with the reference period id as its only value;
        // addCustomMemberIfNeed then merges the custom dimensions' values before the query.
        List<Object> periodValList = new ArrayList<>(1);
        periodValList.add(referencePeriodMember.getId());
        dimValList.add(periodValList);
        //补充自定义维度成员
        addCustomMemberIfNeed(dimIdList, dimValList);
        queryDTO.setReportPeriodId(referencePeriodMember.getId());
        queryDTO.setDimIdList(dimIdList);
        queryDTO.setDimValList(dimValList);
        //维度有成员时才加入查询维度
        queryDTO.setNeedDimIfValueIsNotEmpty(true);
        // The query leaves out dimensions whose value list is empty; no rows means an empty
        // result.
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryDTO);
        if (CollectionUtils.isEmpty(resultList)) {
            return Lists.newArrayListWithCapacity(0);
        }
        List<ReportData> reportDataList = ReportHelper.convert(resultList);
        // Rows from several reference reports with the same dimension combination are grouped so
        // each combination yields one row.
        Map<EvalDimensionCombination, List<ReportData>> dimValMap = reportDataList.stream().collect(Collectors.groupingBy(EvalDimensionCombination::getEvalDimensionCombinationByReportData));
        List<ReportData> finalAddReportDataList = new ArrayList<>(reportDataList.size());
        Collection<List<ReportData>> values = dimValMap.values();
        for (List<ReportData> currReportDataList : values) {
            // The first row of a group is the template for the copy; each amount is summed with
            // nulls skipped starting from zero, so plan amounts 100, null and 30 give 130, and an
            // all-null group gives zero.
            ReportData needCopyData = currReportDataList.get(0);
            //计划
            BigDecimal reduce = currReportDataList.stream().map(ReportData::getPlanAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            //实际
            BigDecimal actAmt = currReportDataList.stream().map(ReportData::getActAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            //锁定
            BigDecimal lockAmt = currReportDataList.stream().map(ReportData::getLockAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);

            BigDecimal reportPlanAmt = currReportDataList.stream().map(ReportData::getReportPlanAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);

            BigDecimal originalPlanAmt = currReportDataList.stream().map(ReportData::getOriginalPlanAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);

            BigDecimal planReferenceAmt = currReportDataList.stream().map(ReportData::getPlanReferenceAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);

            // The copy keeps the first row's id, and its row and column are reset to 0 because
            // grouped rows may come from different grid positions.
            ReportData reportData = new ReportData(needCopyData);
            reportData.setId(needCopyData.getId());
            //行列重置为0
            reportData.setRow(0);
            reportData.setCol(0);
            reportData.setPlanAmt(reduce);
            reportData.setLockAmt(lockAmt);
            reportData.setActAmt(actAmt);
            reportData.setReportPlanAmt(reportPlanAmt);
            reportData.setOriginalPlanAmt(originalPlanAmt);
            reportData.setPlanReferenceAmt(planReferenceAmt);
            finalAddReportDataList.add(reportData);
        }
        // Carries reference-period end balances into the current report's begin-of-term subjects,
        // writing into the report's own list.
        obtainBeginOfTermData(report, finalAddReportDataList, system);
        //取当前报表的显示属性列
        List<Long> auxIdList = template.getReportTypeList()
                .stream()
                .filter(rt -> Objects.equals(rt.getReportTypeId(), report.getReportPeriodType().getReportPeriodId()))
                .map(TemplateReportType::getAuxiliaryFieldList)
                .flatMap(Collection::stream)
                .map(AuxiliaryField::getId)
                .collect(Collectors.toList());
        // Reference auxiliary rows are loaded only when the template report type matching this
        // report shows auxiliary fields.
        if(!CollectionUtils.isEmpty(auxIdList)){
            List<ReportData> refAuxDataList = queryRefAuxData(template,system,referencePeriodMember);
            // Reference auxiliary rows are added to the report directly and are not returned.
            report.getReportDataList().addAll(refAuxDataList);
        }
        return finalAddReportDataList;
    }

    /**
     * 补充自定义维度成员
     */
    protected void addCustomMemberIfNeed(List<Dimension> dimensionList, List<List<Object>> dimValList){
        // Each custom dimension ends up with the same list object holding the values of all custom
        // dimensions in dimension order. Example: custom X with [1, 2] and custom Y with [3] both
        // become [1, 2, 3]. Other dimensions keep their lists.
        List<Object> allCusMemberId = new ArrayList<>();
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension =  dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()){
                allCusMemberId.addAll(dimValList.get(i));
            }
        }
        // The merged list is built completely in the first pass before any slot is replaced in
        // this one.
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension =  dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()){
                dimValList.set(i,allCusMemberId);
            }
        }

    }

    /**
     * 获取期初余额数据
     */
    private void obtainBeginOfTermData(Report report, List<ReportData> finalAddReportDataList, FundPlanSystem system) {
        //非初始化、且是常规规划
        if (report.getInitFlag() || report.getReportPlanType() != ReportPlanType.REPORTPLAN) {
            // Nothing is carried for initialized reports or for reports other than REPORTPLAN.
            return;
        }
        // For each reference row on an end-of-term subject with an actual amount, the subject is
        // swapped for its mapped begin-of-term subject and the period for the current report's
        // earliest period; the begin subject must be a manual-input account. That actual amount
        // becomes the plan amount of the matching current row, or of a new row with other amounts
        // zero. Example: a reference end balance with actual 500 gives a plan of 500 on the begin
        // balance in the first period.
        ReportTemplate template = report.getTemplate();
        //手工输入科目
        Set<Long> manualInputSubjects = template.getAccountSettings().stream().filter(i -> ReportInputType
                .isManualInput(i.getInputType().getNumber())).map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());
        //期末和期初的科目映射关系
        Map<Long, Long> endToBeginOfTermMap = DimensionInfoHelper.getAutoPlanAmtBeginEndSubjectReverseMap(system);
        // An empty end-to-begin mapping means the system defines no balance pairs.
        if (endToBeginOfTermMap.isEmpty()) {
            return;
        }
        // Keeps reference rows whose subject is a key of the end-to-begin map, that is, an
        // end-of-term subject.
        List<ReportData> endOfTermDataList = finalAddReportDataList.stream().filter(reportData1 -> {
            Long dimVal = (Long) reportData1.getDimValByDimType(DimensionType.SUBJECTS);
            //期末科目
            return endToBeginOfTermMap.containsKey(dimVal);
        }).collect(Collectors.toList());
        //期间
        List<PeriodMember> sortedPeriodList = report.getCurrentAllPeriodMembers().stream().map(PeriodMember.class::cast).sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        // Periods are sorted by start date so the first element is the earliest; the report must
        // have at least one current period.
        PeriodMember firstPeriodMember = sortedPeriodList.get(0);
        for (ReportData reportData : endOfTermDataList) {
            //参考期间可能没数据
            if (reportData.getActAmt() == null) {
                continue;
            }
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            List<Object> targetDimValList = new ArrayList<>(dimValList);
            // Position of the subject value in the row's dimension list; the row must carry a
            // subject dimension.
            int accountIndex = dimList.indexOf(dimList.stream().filter(item->item.getDimType()== DimensionType.SUBJECTS).findFirst().get());
            Long removeId = (Long) targetDimValList.remove(accountIndex);
            Long beginId = endToBeginOfTermMap.get(removeId);
            //期初科目不是手工输入科目则跳过
            if (!manualInputSubjects.contains(beginId)) {
                // Begin-of-term subjects that are not manual input are left to the report's own
                // calculation.
                continue;
            }

            // The begin subject takes the end subject's position so the value list keeps the
            // dimension order.
            targetDimValList.add(accountIndex,beginId);
            //期初期间放到所有期间的头部
            int periodIndex =  dimList.indexOf(dimList.stream().filter(item->item.getDimType()== DimensionType.PERIOD).findFirst().get());
            // The period value is swapped for the report's earliest period at the same position.
            targetDimValList.remove(periodIndex);
            targetDimValList.add(periodIndex,firstPeriodMember.getId());
            // Matches an existing row by equal value count and set containment, so the order of
            // values does not matter.
            Optional<ReportData> first = report.getReportDataList().stream()
                    .filter(item -> item.getDimValList().size() == targetDimValList.size() && new HashSet<>(item.getDimValList()).containsAll(targetDimValList))
                    .findFirst();
            if (first.isPresent()){
                ReportData targetReportData = first.get();
                // An existing row only has its plan amount replaced; its other amounts stay.
                targetReportData.setPlanAmt(reportData.getActAmt());
                continue;
            }
            //期初科目
            ReportData newReportData = new ReportData();
            // New begin-of-term rows start at version 1 in row 0, column 0, with the report's
            // first period as report period.
            newReportData.setActAmt(BigDecimal.ZERO);
            newReportData.setPlanAmt(reportData.getActAmt());
            newReportData.setLockAmt(BigDecimal.ZERO);
            newReportData.setOriginalPlanAmt(BigDecimal.ZERO);
            newReportData.setOffsetAmt(BigDecimal.ZERO);
            newReportData.setReportPlanAmt(BigDecimal.ZERO);
            newReportData.setVersion(1);
            newReportData.setDimValList(targetDimValList);
            newReportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
            newReportData.setAmountUnit(report.getTemplate().getAmountUnit());
            newReportData.setMainTable(report.getTemplate().isMainTable());
            newReportData.setCol(0);
            newReportData.setRow(0);
            newReportData.setDimList(dimList);
            report.getReportDataList().add(newReportData);
        }
    }

    /**
     * Queries effective rows of the reference period over the template's non-column dimensions and
     * keeps the auxiliary-information rows, converted to ReportData.
     */
    @Override
    public List<ReportData> queryRefAuxData(ReportTemplate template,
                                            FundPlanSystem system,
                                            PeriodMember referencePeriodMember) {
        ReportDataQueryObject auxDataQueryDTO = new ReportDataQueryObject();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // Capacity counts the dimensions that are not column dimensions, matching the filter
        // below.
        int size = allTemplateDim.size() - template.getColDimList().size();
        List<Dimension> dimIdList = new ArrayList<>(size);
        List<List<Object>> dimValList = new ArrayList<>(size);
        for (TemplateDim templateDim : allTemplateDim) {
            if (templateDim.getLocation() == DimLocation.COL) {
                continue;
            }
            //查询参考维度数据
            Dimension periodDim = system.getMainDimensionByDimType(templateDim.getDimType());
            dimIdList.add(periodDim);
            dimValList.add(new ArrayList(templateDim.getMemberScope()));
        }
        // The period filter comes from the reference period id, separate from the dimension lists.
        auxDataQueryDTO.setReportPeriodId(referencePeriodMember.getId());
        auxDataQueryDTO.setMainTable(template.isMainTable());
        auxDataQueryDTO.setDimIdList(dimIdList);
        auxDataQueryDTO.setDimValList(dimValList);
        auxDataQueryDTO.setEffectFlag(true);
        List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(auxDataQueryDTO);
        // Plain amount rows are discarded here; removeIf needs the returned list to be mutable.
        resultList.removeIf(result -> !result.isAuxiliaryInfo());
        return ReportHelper.convert(resultList);
    }

    /**
     * Loads without splitting metrics.
     */
    @Override
    public FpmOperateResult<Report> loadReportNotContRefData(Long reportId, MetricHeader metricHeader) {
        return loadReportNotContRefData(reportId, false, metricHeader);
    }

    /**
     * Unlike loadReport, no reference data and no automatic plan amounts: a non-initialized report
     * gets its roll data appended, then detail-input rows are merged and, if asked, metrics are
     * split.
     */
    @Override
    public FpmOperateResult<Report> loadReportNotContRefData(Long reportId, boolean isSplit, MetricHeader metricHeader) {
        try {
            Report report = reportRepo.loadReport(reportId);
            FundPlanSystem system = dimRepo.loadSystem(report.getSystemId());
            logger.info("报表初始化标识，{},{}", report.getId(), report.getInitFlag());
            // Initialized reports already hold their own data, so nothing is rolled into them.
            if (!report.getInitFlag()) {
                FpmOperateResult<List<ReportData>> rollDataResult = loadRollReportData(report, system, false);
                if (!rollDataResult.isSuccess()) {
                    return FpmOperateResult.error(rollDataResult.getMessageList());
                }
                report.getReportDataList().addAll(rollDataResult.getData());
            }
            mergeDetailInputReportData(system, report);
            if (isSplit) {
                MetricValueUtils.splitMetric(report);
            }
            return FpmOperateResult.success(report);
        } catch (KDBizException kdBizException) {
            return FpmOperateResult.error(kdBizException.getMessage());
        }
    }

    /**
     * Both Boolean flags of the DTO are unboxed, so they must be non-null. Roll data and reference
     * data are loaded only when their flags ask, and the same merge, split and subject-flow steps
     * as loadReport follow.
     */
    @Override
    public FpmOperateResult<Report> loadReportByParam(ReportQueryParamDTO queryParamDTO) {
        FpmAssertUtil.isNotNull(queryParamDTO, "param dto is null");
        FpmAssertUtil.isNotNull(queryParamDTO.getReportId(), "param report id is null");
        Long reportId = queryParamDTO.getReportId();
        Boolean queryRefData = queryParamDTO.getQueryRefData();
        Boolean queryRollData = queryParamDTO.getQueryRollData();
        // Loaded before the system so the system id can come from the report when the DTO has
        // none.
        Report report = reportRepo.loadReport(reportId);
        FundPlanSystem system = null;
        if ((system = queryParamDTO.getSystem()) == null) {
            system = dimRepo.loadSystem(report.getSystemId());
        }
        if (queryRollData) {
            FpmOperateResult<Report> rollDataResult = loadRollDataAndAutoPlanAmt(report, system);
            if (!rollDataResult.isSuccess()) {
                return FpmOperateResult.error(rollDataResult.getMessageList());
            }
        }
        PeriodMember referencePeriodMember = report.getReferencePeriodMember();
        // Reference rows are added only if the report actually has a reference period.
        if (queryRefData && Objects.nonNull(referencePeriodMember)) {
            //(1)查询参考期间报表
            List<ReportData> reportData = loadReferencePeriodReportData(system, report);
            report.getReportDataList().addAll(reportData);
        }

        mergeDetailInputReportData(system, report);
        // The split receives the caller's flag as given.
        trySplitReportData(report, queryRefData);
        //明细模板需要时添加科目流向列
        TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(report.getTemplate(), system);
        return FpmOperateResult.success(report);
    }

    /**
     * Initialized reports are returned unchanged. Otherwise roll data is appended, rows of the
     * first period whose subject is a key of the begin/end subject map have their amounts cleared,
     * and the rows on either side of each pair are recalculated by the scope calculator.
     */
    private FpmOperateResult<Report> loadRollDataAndAutoPlanAmt(Report report, FundPlanSystem system) {
        if (report.getInitFlag()) {
            return FpmOperateResult.success();
        }

        FpmOperateResult<List<ReportData>> rollDataResult = this.loadRollReportData(report, system, false);
        if (!rollDataResult.isSuccess()) {
            return FpmOperateResult.error(rollDataResult.getMessageList());
        }

        // Roll data joins the live list so the clearing and calculation below also cover rolled
        // rows.
        report.getReportDataList().addAll(rollDataResult.getData());

        //自动带入计划数|自动计划金额
        if (!CollectionUtils.isEmpty(report.getReportDataList())) {
            // The first period is where opening balances sit, so only its rows are cleared.
            PeriodMember firstPeriod = ReportHelper.getFirstPeriod(report);
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            Map<Long, Long> beginEndSubjectMap = DimensionInfoHelper.getBeginEndSubjectMap(system, false);
            List<ReportData> reportDataList = report.getReportDataList();
            // A row qualifies only if its subject value is a Long key of the map and its period
            // value is the first period's id.
            reportDataList.stream().filter(item -> {
                Object dimVal = item.getDimValByDimensionId(subjectDim.getId());
                if (!(dimVal instanceof Long)) {
                    return false;
                }
                boolean offAutoPlanAmt = !beginEndSubjectMap.containsKey((Long) dimVal);
                if (offAutoPlanAmt) {
                    return false;
                }
                Object periodId = item.getDimValByDimType(DimensionType.PERIOD);
                if (!(periodId instanceof Long)) {
                    return false;
                }
                return Objects.equals(periodId, firstPeriod.getId());
            }).forEach(ReportData::clearAmt);

            // Collects both sides of each begin/end pair; rows on any of them form the scope
            // handed to the calculator.
            Set<Long> beginEndSet = new HashSet<>(16);
            beginEndSubjectMap.forEach((k, v) -> {
                beginEndSet.add(k);
                beginEndSet.add(v);
            });

            List<ReportData> beginEndData = reportDataList.stream().filter(item -> {
                Object dimVal = item.getDimValByDimensionId(subjectDim.getId());
                return beginEndSet.contains((Long) dimVal);
            }).collect(Collectors.toList());

            // The calculator runs only when some row is on a begin or end subject.
            if (!EmptyUtil.isEmpty(beginEndData)) {
                ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
                reportCalculateDTO.setReport(report);
                reportCalculateDTO.setSystem(system);
                reportCalculateDTO.setScopeData(beginEndData);
                scopeCalculateService.calculateReport(reportCalculateDTO);
            }
        }

        return FpmOperateResult.success();
    }

    /**
     * Convenience overload without metric splitting.
     */
    @Override
    public FpmOperateResult<List<ReportData>> loadRollReportData(Report report, FundPlanSystem system) {
        return this.loadRollReportData(report, system, false);
    }


    /**
     * Copies rows from the previous period's report into the current one for rolling report types
     * with planning templates. The previous period is the latest period of the same report type
     * that starts before the report's first period. Rows come from effective data of the report
     * built from the same source template for the same org.
     */
    @Override
    public FpmOperateResult<List<ReportData>> loadRollReportData(Report report, FundPlanSystem system, boolean isSplit) {

        List<ReportData> reportDataList = new ArrayList<>(16);

        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        ReportTemplate template = report.getTemplate();

        logger.info("计划编制滚动编报-是否滚动数据查询，{}|{}", reportPeriodType.isRoll(), template.getTemplateUse() == TemplateUseType.PLANING);

        //仅滚动的计划编制模板支持滚动数据
        if (!reportPeriodType.isRoll() || (template.getTemplateUse() != TemplateUseType.PLANING)) {
            // Non-rolling types and non-planning templates get an empty, successful result.
            return FpmOperateResult.success(reportDataList);
        }

        List<PeriodMember> periodMemberList = report.getPeriodMemberList();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);

        // The first period member of the report is its current period for the comparison below.
        PeriodMember currPeriod = periodMemberList.get(0);

        // Candidate periods are gathered as in report generation, including YEAR_WEEK members for
        // MONTH_WEEK types.
        List<PeriodMember> periodDimMemberList = periodDim.getMemberList(PeriodMember.class);
        PeriodType periodType = reportPeriodType.getPeriodType();
        List<PeriodMember> reportPeriodMemList = new ArrayList<>(8);
        for (PeriodMember periodMember : periodDimMemberList) {
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
            if (PeriodType.MONTH_WEEK == periodType) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodType.getReportPeriodId()));
            }
        }

        // Latest start before the current first period; none means this is the first period and
        // nothing is rolled.
        Optional<PeriodMember> prePeriodOp = reportPeriodMemList.stream().filter(item -> item.getStartDate().compareTo(currPeriod.getStartDate()) < 0)
                .max(Comparator.comparing(PeriodMember::getStartDate));
        logger.info("存在上一期间，则需要查询滚动数据，{}", prePeriodOp.isPresent());

        if (prePeriodOp.isPresent()) {

            DimensionIndexTree indexTree = report.getIndexTree(system);

            ReportDataQueryObject queryDTO = new ReportDataQueryObject();
            queryDTO.setEffectFlag(true);
            PeriodMember prePeriodMember = prePeriodOp.get();
            // Matches the previous report through the source template id, because each generated
            // report has its own template backup.
            queryDTO.setOrgTemplateId(template.getCopyId());
            queryDTO.setReportOrgId(report.getCompanyMemberList().get(0).getId());
            queryDTO.setReportPeriodId(prePeriodMember.getId());
            queryDTO.setSplit(isSplit);

            // 编制金额的指标设置记录也需要加上
            TemplateDim metricTplDim = template.getMetricTplDim();
            // When the template has a metric dimension its scope is added, so rows for plan-amount
            // metric settings are read too.
            if (EmptyUtil.isNoEmpty(metricTplDim)) {
                queryDTO.setMetricMemberScope(metricTplDim.getMemberScope());
            }

            // Query filters: the period, plus the subject for fixed templates.
            List<Dimension> dimIdList = new ArrayList<>(1);
            dimIdList.add(periodDim);
            if (template.getTemplateType() == TemplateType.FIXED) {
                dimIdList.add(subjectDim);
            }
            queryDTO.setDimIdList(dimIdList);

            ReportPeriodType reportType = report.getReportPeriodType();
            List<List<Object>> dimValList = new ArrayList<>(1);

            List<Object> periDimValList;
            // With a detail period type, rows are read either for the current periods after the
            // first (when roll does not contain detail) or for the child periods of the current
            // periods. Example: current periods [P1, P2, P3] without detail give [P2, P3]. Without
            // a detail period type, the ids of the current periods are used.
            if (Objects.nonNull(reportType.getDetailPeriodType())) {
                if (!report.isRollContainsDetail()) {
                    periDimValList = periodMemberList.subList(1, periodMemberList.size()).stream().map(DimMember::getId).collect(Collectors.toList());
                } else {
                    periDimValList = periodMemberList.stream().map(DimMember::getAllChildMember)
                            .flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
                }
            } else {
                periDimValList = periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
            }

            dimValList.add(periDimValList);

            if (template.getTemplateType() == TemplateType.FIXED) {
                // Fixed templates restrict rows to the template's account subjects.
                List<Object> accountIdList = template.getAccountSettings().stream().map(item -> item.getAccountMemId()).collect(Collectors.toList());
                dimValList.add(accountIdList);
            }

            queryDTO.setDimValList(dimValList);

            // The query returns the previous report's rows limited to the current periods; rows
            // whose plan amount equals zero are then dropped and not rolled.
            List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryDTO);

            //过滤掉计划金额为零的数据
            resultList = resultList.stream().filter(item -> !NumberUtils.equals(item.getPlanAmt(), BigDecimal.ZERO)).collect(Collectors.toList());

            List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            // 这里需要过滤掉明细录入的数据
            Set<Long> detailInputSubjectIds = accountSettings.stream().filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType()).map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());
            // For main tables, a row is dropped if any of its dimension values equals a
            // detail-input subject id.
            if (template.isMainTable() && !CollectionUtils.isEmpty(detailInputSubjectIds)) {
                resultList = resultList.stream().filter(item -> item.getDimValList().stream().filter(Objects::nonNull).noneMatch(detailInputSubjectIds::contains)).collect(Collectors.toList());
            }

            for (ReportDataQueryResult reportDataQueryResult : resultList) {
                List<Object> currDimValList = reportDataQueryResult.getDimValList();

                // 将metric模板维度也放进去获取
                if (EmptyUtil.isNoEmpty(metricTplDim)) {
                    // The metric template dimension is added to the template dimension list so
                    // result dimensions on the metric can be resolved.
                    allTemplateDim.add(metricTplDim);
                }

                List<TemplateDim> dimList = new ArrayList<>(reportDataQueryResult.getDimIdList().size());
                for (Long dimId : reportDataQueryResult.getDimIdList()) {
                    // Each result dimension must be among the template dimensions; get throws
                    // otherwise.
                    TemplateDim templateDim = allTemplateDim.stream().filter(item -> dimId.equals(item.getDimensionId())).findFirst().get();
                    dimList.add(templateDim);
                }

                //查询的数据已经存在当期的方案中，则不需要滚动
                if (template.getTemplateType() == TemplateType.FIXED) {
                    // For fixed templates, a rolled row is skipped when the current report already
                    // has data on the same index node. The metric dimension is part of the key
                    // only when splitting.
                    TreeNode treeNode = indexTree.find(DimensionInfoHelper.getDimensionInfoBean(dimList, currDimValList, td -> {
                        if (isSplit) {
                            //拆分时包含计量维度
                            return true;
                        }
                        return td.getDimType() != DimensionType.METRIC;
                    }));
                    if (Objects.nonNull(treeNode) && (!CollectionUtils.isEmpty(treeNode.getDataList()))) {
                        continue;
                    }
                }

                // The rolled row copies the previous amounts, value lists, grid position, source
                // bills, metric values and auxiliary values.
                ReportData reportData = new ReportData();
                reportData.setActAmt(reportDataQueryResult.getActAmt());
                reportData.setPlanAmt(reportDataQueryResult.getPlanAmt());
                reportData.setLockAmt(reportDataQueryResult.getLockAmt());
                reportData.setOriginalPlanAmt(reportDataQueryResult.getOriginalPlanAmt());
                reportData.setOffsetAmt(reportDataQueryResult.getOffsetAmt());
                reportData.setReportPlanAmt(reportDataQueryResult.getReportPlanAmt());
                // Rolled rows carry the previous version plus one.
                reportData.setVersion(reportDataQueryResult.getVersion() + 1);
                reportData.setBigDecimalValueOrDefault(reportDataQueryResult.getBigDecimalValue());
                reportData.setDimValList(currDimValList);
                // The row is attached to the current report's first period.
                reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
                reportData.setMainTable(template.isMainTable());
                reportData.setCol(reportDataQueryResult.getCol());
                reportData.setRow(reportDataQueryResult.getRow());
                reportData.setSourceIdList(reportDataQueryResult.getSourceIdList());
                reportData.setDimList(dimList);
                reportData.putAllMetricVal(reportDataQueryResult.getMetricValMap());
                reportData.setAuxiliaryValMap(reportDataQueryResult.getAuxiliaryValMap());
                // A row with auxiliary values is flagged as auxiliary information.
                reportData.setAuxiliaryInfo(!CollectionUtils.isEmpty(reportDataQueryResult.getAuxiliaryValMap()));
                reportDataList.add(reportData);
            }

            // The index tree was built for the existence check and is cleared.
            report.clearIndexTree();
        }
        // Detail templates need their rolled rows repacked into this report's grid.
        if (template.getTemplateType() == TemplateType.DETAIL) {
            rollDataResetPosition(reportDataList, template, reportPeriodType.getDetailPeriodType() != null);
        }
        return FpmOperateResult.success(reportDataList);
    }

    /**
     * Packs detail rows upward page by page. Within a page, distinct row numbers are visited in
     * ascending order and given consecutive slots starting after the header and total rows; a row
     * moves only if its number is above its slot. Example with a first slot of 5: rows 9 and 12
     * become 5 and 6, while rows 3 and 9 become 3 and 6 because row 3 still takes slot 5.
     */
    private void rollDataResetPosition(List<ReportData> reportDataList, ReportTemplate template, boolean hasDetailPeriod) {
        Report tempReport = new Report();
        tempReport.setReportDataList(reportDataList);
        // The first data row depends on whether a detail period is shown; the total rows are then
        // skipped.
        int dataStartRow = template.getDataStartRow(hasDetailPeriod);
        //跳过合计行
        dataStartRow += template.getTotalRow();
        // Left side: page dimension ids; right side: one value combination per page.
        Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = template.buildPageDimAndValGroup();
        List<Long> pageDimList = pageDimAndValGroup.getLeft();
        List<List<Long>> right = pageDimAndValGroup.getRight();
        for (List<Long> pageDimIdList : right) {
            List<Object> pageDimValList = pageDimIdList.stream().map(item -> (Object) item).collect(Collectors.toList());
            List<ReportData> currPageDataList = tempReport.getReportDataByDimInfo(pageDimList, pageDimValList);
            int currPageMinRow = dataStartRow;
            // TreeMap orders rows ascending so lower rows get earlier slots.
            Map<Integer, List<ReportData>> rowAndDataMap = currPageDataList.stream().collect(Collectors.groupingBy(ReportData::getRow, TreeMap::new, Collectors.toList()));
            Iterator<Map.Entry<Integer, List<ReportData>>> iterator = rowAndDataMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, List<ReportData>> next = iterator.next();
                Integer row = next.getKey();
                List<ReportData> currRowDataList = next.getValue();
                // Rows at or below their slot stay, but the slot is still consumed.
                if (row > currPageMinRow) {
                    for (ReportData reportData : currRowDataList) {
                        reportData.setRow(currPageMinRow);
                    }
                }
                currPageMinRow++;
            }
        }
    }

    /**
     * Detail reports are handled before fixed ones, and the system of the first loaded report is
     * used for all of them.
     */
    @Override
    public void batchSubmitReport(Set<Long> reportIds) {
        FpmAssertUtil.isNotEmpty(reportIds, "reportIds is empty");
        List<Report> reports = reportRepo.loadReportWithAllDimension(reportIds);
        if (CollectionUtils.isEmpty(reports)) {
            return;
        }
        FundPlanSystem system = dimRepo.loadSystem(reports.get(0).getSystemId());
        handleDetailReports(reports, system);
        handleFixedReport(reports, system);
    }

    /**
     * Handles the non-detail reports of the batch in three cases: an initialized sub table, an
     * initialized main table, or a report submitted for the first time.
     */
    private void handleFixedReport(List<Report> reports, FundPlanSystem system) {
        List<Report> reportList = reports.stream().filter(item -> !item.getTemplate().getTemplateType().isDetail()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(reportList)) {
            return;
        }
        for (Report report : reportList) {
            // An initialized sub table only has its zero-report flag recomputed and written by
            // SQL.
            if ((!report.getTemplate().isMainTable()) && report.getInitFlag()) {
                setZeroReport(report);
                updateZeroReport(report.getId(), report.isZeroReport());
                continue;
            }

            // An initialized main table gets empty cells generated and is saved with its zero
            // flag.
            if (report.getTemplate().isMainTable() && report.getInitFlag()) {
                reportService.genEmptyReportData(report, system, false);
                setZeroReport(report);
                reportDataSaveService.saveReportData(report);
                continue;
            }

            // A first submission builds data from roll and reference periods, calculates and
            // rebuilds it, pushes a sub table's amounts to its main table, records the submitter
            // if none is set, and marks the report initialized before saving.
            createReportData(report, system);
            reportService.calculateReport(report, system);
            reportService.reBuildReportData(report, system);
            sumDataToParent(report, system);
            if (EmptyUtil.isEmpty(report.getInformantErId())) {
                report.setInformantErId(RequestContext.get().getCurrUserId());
                report.setInformanStr(RequestContext.get().getUserName());
            }
            report.setInitFlag(Boolean.TRUE);
            setZeroReport(report);
            reportDataSaveService.saveReportData(report);
        }
    }

    /**
     * Detail reports that are not initialized have their rolled rows cleared and passed to
     * sumDataToParent, then are saved as initialized with the current user as submitter, no rows
     * and the zero-report flag set. Initialized ones only have their zero flag refreshed.
     */
    private void handleDetailReports(List<Report> reports, FundPlanSystem system) {
        List<Report> detailReport = reports.stream().filter(item -> item.getTemplate().getTemplateType().isDetail()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(detailReport)) {
            return;
        }
        detailReport.forEach(item -> {
            if (item.getInitFlag()) {
                setZeroReport(item);
                updateZeroReport(item.getId(), item.isZeroReport());
                return;
            }
            FpmOperateResult<List<ReportData>> operateResult = this.loadRollReportData(item, system);
            List<ReportData> dataList = operateResult.getData();
            if (!CollectionUtils.isEmpty(dataList)) {
                // Amounts are cleared first, so the rows passed to sumDataToParent carry zero
                // amounts on the rolled dimension combinations.
                dataList.forEach(ReportData::clearAmt);
                item.setReportDataList(dataList);
                sumDataToParent(item, system);
            }
            item.setInitFlag(Boolean.TRUE);
            item.setInformantErId(RequestContext.get().getCurrUserId());
            item.setInformanStr(RequestContext.get().getUserName());
            // The detail report itself is saved without rows.
            item.setReportDataList(Lists.newArrayList());
            item.setZeroReport(true);
            reportDataSaveService.saveReportData(item);
        });

    }

    /**
     * A report is zero when it has no rows or no row's plan amount differs from zero.
     */
    private void setZeroReport(Report report) {
        List<ReportData> reportDataList = report.getReportDataList();
        if (EmptyUtil.isEmpty(reportDataList)) {
            report.setZeroReport(true);
            return;
        }

        Optional<ReportData> any = reportDataList.stream().filter(rd -> !NumberUtils.equalsZero(rd.getPlanAmt())).findAny();
        report.setZeroReport(!any.isPresent());
    }

    /**
     * Updates one report row; the parameter consumer adds the flag first and the id second to
     * match the two placeholders.
     */
    private void updateZeroReport(Long reportId, boolean zeroReport) {
        dataSaveService.updateAndCheckResult(
                () -> "update t_fpm_report set fzeroreport=? where fid= ?",
                Collections.singletonList(reportId),
                (t, d) -> {
                    d.add(zeroReport ? "1" : "0");
                    d.add(t);
                });
    }

    /**
     * Fills a report before its first calculation: roll data and automatic plan amounts, then
     * reference-period data, then empty cells. The reference call's return value is dropped; only
     * the begin-of-term and auxiliary rows it adds to the report remain.
     */
    private void createReportData(Report report, FundPlanSystem system) {
        loadRollDataAndAutoPlanAmt(report, system);

        if (Objects.nonNull(report.getReferencePeriodMember())) {
            loadReferencePeriodReportData(system, report);
        }

        reportService.genEmptyReportData(report, system);
    }

    /**
     * Joins or opens a transaction. Stored detail-input values replace the main table's cells
     * first, then the report is calculated, rebuilt and amount-checked, a sub table's amounts are
     * summed into its main table, and the data is saved. Any exception marks rollback and becomes
     * an error result.
     */
    @Override
    public FpmOperateResult<Boolean> saveReport(Report report, FundPlanSystem system) {
        logger.info(String.format("报表保存，%s", report.getId()));
        try (TXHandle tx = TX.required()) {
            try {
                replaceMainTableData(report, system);
                reportService.calculateReport(report, system);
                reportService.reBuildReportData(report, system);
                ReportHelper.checkReportDataAmt(report);//校验报表计划金额
                sumDataToParent(report, system);
                return reportDataSaveService.saveReportData(report);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    /**
     * Only sub tables are summed; the main report must be found through the stored parent link.
     * When the sub report has no rows in memory, its stored rows are loaded with amounts cleared
     * for the summing step and the empty list is restored afterwards. The main report's data is
     * then checked and saved on its own.
     */
    private void sumDataToParent(Report report, FundPlanSystem system) {
        if (!report.getTemplate().isMainTable()) {
            Long parentReportId = reportRepo.queryParentReportId(report.getId());
            FpmAssertUtil.isNotNull(parentReportId, ResManager.loadKDString("未找到关联的主表", "ReportBizService_17", "tmc-fpm-business", new Object[0]));

            // 查询上级报表，用于汇总数据
            ReportNeedPropDTO propDTO = new ReportNeedPropDTO();
            Set<Long> reportIdSet = new HashSet<>(1);
            reportIdSet.add(parentReportId);
            propDTO.setNeedTemplate(true);
            propDTO.setNeedCompanyMember(true);
            propDTO.setNeedPeriodMember(true);
            // get(0) needs the loaded list to be non-empty.
            Report parentReport = reportRepo.loadSimpleReport(reportIdSet, propDTO).get(0);
            FpmAssertUtil.isNotNull(parentReport, ResManager.loadKDString("未找到关联的主表", "ReportBizService_17", "tmc-fpm-business", new Object[0]));
            // Remembered so the empty list can be put back after summing.
            boolean subDataEmpty = CollectionUtils.isEmpty(report.getReportDataList());
            if (subDataEmpty) {
                ReportDataQueryObject queryObject = new ReportDataQueryObject();
                queryObject.setReportIdS(Lists.newArrayList(report.getId()));
                // 查询子表 数据 进行反填
                queryObject.setMainTable(false);
                List<ReportDataQueryResult> subReportDataResults = reportDataQueryService.queryReportData(queryObject);
                if (!CollectionUtils.isEmpty(subReportDataResults)) {
                    List<ReportData> subReportDataList = ReportHelper.convert(subReportDataResults);
                    // 数据进行清空
                    subReportDataList.forEach(ReportData::clearAmt);
                    report.setReportDataList(subReportDataList);
                    logger.info("summarySubData2Main 子表数据清空，清空主表数据");
                }
            }
            // Sums the sub report into the loaded main report in memory.
            reportService.sumToParent(parentReport, report, system);
            if (subDataEmpty) {
                report.setReportDataList(new ArrayList<>(0));
            }

            // 汇总后检查主表数据
            ReportHelper.checkReportDataAmt(parentReport);
            // 保存主表数据
            reportDataSaveService.saveReportData(parentReport.getReportDataList(), parentReport.getSystemId());
        }
    }

    /**
     * 用明细填报科目的库内计划数据替换主表数据
     */
    private void replaceMainTableData(Report report, FundPlanSystem system) {
        // For main tables with detail-input subjects, the stored split rows on those subjects
        // replace the in-memory rows on the same index nodes, and the formula manager is updated
        // with the new nodes so calculation starts from stored values.
        if (report.getTemplate().isMainTable()) {
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            ReportTemplate template = report.getTemplate();
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            List<List<Object>> dimValList = new ArrayList<>();
            List<Object> subjectIds = accountSettings.stream().filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
                    .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
            // Without detail-input subjects there is nothing to replace.
            if(CollectionUtils.isEmpty(subjectIds)) {
                return;
            }
            dimValList.add(subjectIds);
            ReportDataQueryObject queryObject = new ReportDataQueryObject();
            queryObject.setReportIdS(Lists.newArrayList(report.getId()));
            queryObject.setDimIdList(Lists.newArrayList(subjectDim));
            queryObject.setDimValList(dimValList);
            queryObject.setMainTable(true);
            // Split rows are requested so they line up with the in-memory rows, which are split
            // when loaded.
            queryObject.setSplit(true);
            queryObject.setNeedDimIfValueIsNotEmpty(true);
            TemplateDim metricTplDim = template.getMetricTplDim();
            if (EmptyUtil.isNoEmpty(metricTplDim)) {
                queryObject.setMetricMemberScope(metricTplDim.getMemberScope());
            }
            List<ReportDataQueryResult> reportDataQueryResults = reportDataQueryService.queryReportData(queryObject);
            if (CollectionUtils.isEmpty(reportDataQueryResults)) {
                return;
            }
            // Builds the index tree that getTreeNodeDataList reads.
            report.getIndexTree(system);
            // 查询的数据
            List<ReportData> dbRDList = ReportHelper.convert(reportDataQueryResults);
            Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
            MetricMember metricMember = metricDim.getAllDimMemberList().stream().map(item -> (MetricMember)item)
                    .filter(item -> TemplateMetricType.PLANAMT == item.getTemplateMetricType()).findFirst().get();
            dbRDList = dbRDList.stream().filter(item -> item.getDimValList().contains(metricMember.getId()))
                    .filter(item -> !item.isAuxiliaryInfo()).collect(Collectors.toList());
            List<ReportData> treeNodeDataList = report.getTreeNodeDataList(dbRDList);
            Set<Long> treeNodeDataIdSet = treeNodeDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
            // Drops the in-memory rows whose ids belong to rows on the affected nodes, then the
            // stored rows are mounted and added.
            List<ReportData> filterReportData = report.getReportDataList().stream().filter(item -> !treeNodeDataIdSet.contains(item.getId()))
                    .collect(Collectors.toList());
            // 查询的数据和报表上的数据合并
            report.clearTreeNodeData(dbRDList);
            report.mountReportData(dbRDList);
            filterReportData.addAll(dbRDList);
            report.setReportDataList(filterReportData);
            // The formula manager is rebound to the replaced nodes so formulas read the new rows.
            ReportTreeNodeFormulaManager formulaManager = report.getFormulaManager(system);
            // 更新数据要和节点值绑定
            formulaManager.updateData(report.getTreeNodeList(dbRDList));
        }
    }


    /**
     * Fills the report from business bills that match a rule. For fixed templates only
     * manual-input subjects of the subject scope are filled, and with none the call returns
     * success with a message. The match mappings become bill query filters, the bills are mapped
     * onto rows by bizBillInReport, then the tree is rebuilt and the bill links and report are
     * saved in one transaction.
     */
    @Override
    public FpmOperateResult<Void> smartGetVal(BillMatchRule matchRule, Report report, FundPlanSystem system, List<TemplateDim> tplDimList, boolean isSyncPlanAmt) {
        logger.info("计划编制-智能取值");
        report.getId();
        // The given template dimensions must include a subject dimension.
        TemplateDim subjectTplDim = tplDimList.stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get();
        List<Long> subjectMemberScope = subjectTplDim.getMemberScope();
        ReportTemplate template = report.getTemplate();
        // Subjects filled by calculation or detail input are not targets in a fixed template.
        if (template.getTemplateType() == TemplateType.FIXED) {
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            List<Long> inputMemIdList = accountSettings.stream().filter(item -> item.getInputType() == ReportInputType.MANUAL_INPUT).map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
            subjectMemberScope = subjectMemberScope.stream().filter(item -> inputMemIdList.contains(item)).collect(Collectors.toList());
        }
        if (CollectionUtils.isEmpty(subjectMemberScope)) {
            FpmOperateResult<Void> success = FpmOperateResult.success();
            success.setSuccessMessage(ResManager.loadKDString("执行成功，对应计划编制表没有需要手工填报的计划科目。",
                    "ReportBizService_12", "tmc-fpm-business", new Object[0]));
            return success;
        }
        // The rule's entity type and apply condition become the base of the bill query.
        MatchRuleBizBillQParam matchRuleBizBillQParam = new MatchRuleBizBillQParam();
        matchRuleBizBillQParam.setEntityType(matchRule.getEntityType());
        matchRuleBizBillQParam.setBaseCondition(matchRule.getApplyCondition());
        // 维度关联申请字段（不包含金额）
        Map<String, List<Object>> bizPropNameAndVal = new HashMap<>(16);
        Map<String, MatchPropType> bizPropAndPropType = new HashMap<>(16);
        matchRuleBizBillQParam.setBizPropNameAndVal(bizPropNameAndVal);
        matchRuleBizBillQParam.setBizPropAndPropType(bizPropAndPropType);
        matchRuleBizBillQParam.setBizPropAndDimMemberMapping(new HashMap<>(8, 1));
        matchRuleBizBillQParam.setBizPropAndAssistBizProp(new HashMap<>(8, 1));
        matchRuleBizBillQParam.setBizPropDimMemberMappingOptionalValMap(new HashMap<>(8, 1));
        List<String> otherQueryPropS = new ArrayList<>(1);
        matchRuleBizBillQParam.setOtherQueryPropS(otherQueryPropS);
        List<Dimension> dimList = system.getDimList();
        Map<Long, Dimension> dimMap = dimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        Map<Long, TemplateDim> tplDimMap = tplDimList.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        List<MatchMapping> mappings = matchRule.getMappings();
        // Mappings without a business property are ignored.
        mappings = mappings.stream().filter(item -> StringUtils.isNoneEmpty(item.getBizProp())).collect(Collectors.toList());
        // 模板维度与业务单据关联属性信息
        Map<Long, String> dimAndPropMap = mappings.stream().collect(Collectors.toMap(MatchMapping::getDimId, MatchMapping::getBizProp));
        Map<String, Long> propAndDimMap = mappings.stream().collect(Collectors.toMap(MatchMapping::getBizProp, MatchMapping::getDimId));
        // 金额字段名称
        String amtFiled = "";
        // The mapping on a PLAN_AMOUNT dimension names the amount field, which is fetched as an
        // extra property. Mappings on dimensions absent from the template are skipped.
        for (MatchMapping mapping : mappings) {
            Dimension currDim = dimMap.get(mapping.getDimId());
            if (currDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                amtFiled = mapping.getBizProp();
                otherQueryPropS.add(amtFiled);
                continue;
            }
            TemplateDim templateDim = tplDimMap.get(mapping.getDimId());
            if(templateDim == null) {
                continue;
            }
            String bizProp = mapping.getBizProp();
            List<Long> memberScopeTemp = templateDim.getMemberScope();
            // The subject filter uses the narrowed subject scope instead of the template scope.
            if (currDim.getDimType() == DimensionType.SUBJECTS) {
                memberScopeTemp = subjectMemberScope;
            }
            List<Long> memberScope = memberScopeTemp;
            List<Object> memberObjScope = memberScope.stream().map(item -> (Object) item).collect(Collectors.toList());
            if (templateDim.getDimType() != DimensionType.DETAILDIM) {
                // Period values are converted by the bill field's type: a date field gets the
                // earliest start and latest end of the scope periods as a range, a text field
                // their names, a base-data field their numbers; other field types keep member ids.
                if (currDim.getDimType() == DimensionType.PERIOD) {
                    // 处理期间
                    IDataEntityProperty property = new MatchRuleHelper().getFieldType(mapping.getBizProp(), matchRule.getEntityType());
                    List<PeriodMember> periodMemberList = currDim.getAllDimMemberList().stream().filter(item -> memberScope.contains(item.getId())).map(item -> (PeriodMember)item).collect(Collectors.toList());
                    if (property instanceof DateProp) {
                        Date startDate = periodMemberList.stream().map(PeriodMember::getStartDate).min(Date::compareTo).get();
                        Date endDate = periodMemberList.stream().map(PeriodMember::getEndDate).max(Date::compareTo).get();
                        memberObjScope = new ArrayList<>(2);
                        memberObjScope.add(startDate);
                        memberObjScope.add(endDate);
                    } else if (property instanceof TextProp) {
                        memberObjScope = periodMemberList.stream().map(DimMember::getName).collect(Collectors.toList());
                    } else if (property instanceof BasedataProp) {
                        memberObjScope = periodMemberList.stream().map(DimMember::getNumber).collect(Collectors.toList());
                    }
                } else if (mapping.getMatchPropType() == MatchPropType.NAME) {
                    memberObjScope = currDim.getAllDimMemberList().stream().filter(item -> memberScope.contains(item.getId()))
                            .map(DimMember::getName).collect(Collectors.toList());
                } else if (mapping.getMatchPropType() == MatchPropType.NUMBER) {
                    memberObjScope = currDim.getAllDimMemberList().stream().filter(item -> memberScope.contains(item.getId()))
                            .map(DimMember::getNumber).collect(Collectors.toList());
                }
                bizPropNameAndVal.put(bizProp, memberObjScope);
                bizPropAndPropType.put(bizProp, mapping.getMatchPropType());
                // A dimension member mapping is passed on together with the template scope ids as
                // its allowed values.
                if (Objects.nonNull(mapping.getDimMapping())) {
                    // 该字段有维度成员映射
                    matchRuleBizBillQParam.getBizPropAndDimMemberMapping().put(bizProp,
                            mapping.getDimMapping());
                    matchRuleBizBillQParam.getBizPropDimMemberMappingOptionalValMap().put(bizProp,
                            memberScope);
                }
                // An assisting property, when configured, is passed on keyed by the main property.
                if (EmptyUtil.isNoEmpty(mapping.getAssistBizProp())) {
                    // 该字段有辅助字段
                    matchRuleBizBillQParam.getBizPropAndAssistBizProp().put(bizProp,
                            mapping.getAssistBizProp());

                }
            } else {
                // Detail dimensions are not filtered; their properties are only read back from the
                // bills.
                otherQueryPropS.add(bizProp);
            }
        }
        logger.info("计划编制-智能取值-查询业务单据信息");
        List<BillBizInfo> billBizInfoS = matchRuleBizBillQueryService.queryBillBizInfoS(matchRuleBizBillQParam);
        Map<Long, List<ReportData>> bizBillAndRDMap = new HashMap<>();
        logger.info("计划编制-智能取值-业务单据数量：{}", CollectionUtils.isEmpty(billBizInfoS) ? 0 : billBizInfoS.size());
        if (!CollectionUtils.isEmpty(billBizInfoS)) {
            // 处理单据与校验数据
            BaseDataByNameProvider baseDataByNameProvider = getBaseDataProvider(billBizInfoS, dimMap, propAndDimMap);
            FpmOperateResult<Void> mappingReportDataResult = bizBillInReport(
                    baseDataByNameProvider,
                    report, mappings, dimList, tplDimList, dimAndPropMap, bizBillAndRDMap, dimMap,
                    billBizInfoS, amtFiled, isSyncPlanAmt, system);
            // A failed mapping, such as a missing exchange rate, returns before anything is saved.
            if (!mappingReportDataResult.isSuccess()) {
                return mappingReportDataResult;
            }
        }

        logger.info("计划编制-智能取值-取数的单据量：{}", bizBillAndRDMap.size());
        // 智能取值之后的方法
        if (EmptyUtil.isEmpty(bizBillAndRDMap.keySet())) {
            // When no bill was mapped, the post-processing still runs with an empty set, which
            // zeroes reference amounts of fixed manual-input rows or drops sourced rows of detail
            // reports; the tree is then rebuilt after these in-memory changes.
            afterSmartGelReportData(report, Collections.EMPTY_SET, system);
        }

        // 重新构建模型树，上面的操作，没有重新构建模型树
        report.rebuildTree(system);

        // The relations and the report are saved in one transaction; saveReport joins it.
        try (TXHandle h = TX.required()) {
            try {
                // 保存报表与业务单据的关联关系
                iInOutCollectSaveService.saveOrUpdateReportRelation(report, bizBillAndRDMap);
                // 保存报表
                FpmOperateResult<Boolean> saveReportResult = saveReport(report, system);
                // A failed or false save result is returned as an error.
                if (!saveReportResult.isSuccess() || !saveReportResult.getData()) {
                    return FpmOperateResult.error(saveReportResult.getMessageList());
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error("智能取值异常异常", e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * Maps each bill onto one report row: builds the row's dimension values from the bill, finds
     * the existing row or adds a new one, records the bill as a source and writes the converted
     * amount. Bills that fail a dimension match or lack an exchange rate are skipped. Afterwards
     * missing rates turn into an error, new detail rows are sorted, and the post-processing step
     * runs over the rows touched.
     */
    private FpmOperateResult<Void> bizBillInReport(final BaseDataByNameProvider baseDataByNameProvider, Report report,
                                                   List<MatchMapping> matchingMappingList, List<Dimension> dimList,
                                                   List<TemplateDim> templateDimList, Map<Long, String> dimAndPropMap,
                                                   Map<Long, List<ReportData>> bizBillAndReportDataMap, Map<Long, Dimension> dimMap,
                                                   List<BillBizInfo> billBizInfoS,
                                                   String amtFiled, boolean isSyncPlanAmt, FundPlanSystem system) {
        List<DimMemberMapping> dimMemberMappingList = matchingMappingList.stream().filter(Objects::nonNull).map(MatchMapping::getDimMapping).filter(Objects::nonNull).collect(Collectors.toList());
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList, false);

        ReportTemplate reportTemplate = report.getTemplate();
        // 获取智能灌值设置类型
        TemplateSmartGetValSetType smartGetValSetType = reportTemplate.getSmartGetValSetType();
        Map<String, Integer> maxRowMap = Maps.newHashMapWithExpectedSize(8);
        // For detail templates this also seeds maxRowMap with the highest existing row per page;
        // the column layout for detail templates is prepared next.
        List<Long> pageDimList = this.getPageDimList(report, reportTemplate, maxRowMap);
        // 明细表模板数据处理和初始化
        Pair<TemplateDim, Map<Long, Integer>> detailColSortNumMap = this.getTemplateDimMapPairByDetail(report, reportTemplate);
        Map<Long, MatchMapping> dimMappingMap = matchingMappingList.stream().collect(Collectors.toMap(MatchMapping::getDimId, Function.identity()));
        // The counterparty-type dimension, if any, supplies the entity used to resolve
        // counterparty names.
        Optional<Dimension> opTypeOptional = dimList.stream().filter(item -> (DetailDimType.CONNTERPARTY_TYPE == item.getDetailDimType())).findFirst();
        Dimension opTypeDim = opTypeOptional.orElse(null);
        String opTypeProp = opTypeDim == null ? null : dimAndPropMap.get(opTypeDim.getId());

        // 判断报表期间是否细化到明细期间，数据起始行减1
        boolean hasDetailPeriod = report.getReportPeriodType().getDetailPeriodType() != null;
        // Row bookkeeping for detail templates: with a data start row of 5 and one total row,
        // templateDataStartRow is 4 and totalRow 5, so the first new row on an empty page is 6.
        // Rows beyond max line count plus totalRow are not added.
        int templateDataStartRow = reportTemplate.getDataStartRow(hasDetailPeriod) - 1;
        int totalRow = reportTemplate.getTotalRow() + templateDataStartRow;
        // Rows touched in this call; a second bill landing on a touched row adds to its amount
        // instead of replacing it.
        Set<ReportData> reportDataSet = new HashSet<>(billBizInfoS.size());
        LinkedList<ReportData> detailReportNewDataList = new LinkedList<>();
        // Caches exchange rates by 'source#target' currency ids; a null value marks a missing
        // rate.
        Map<String, BigDecimal> exchangeRateMap = Maps.newHashMapWithExpectedSize(4);
        // 当前报表的期间成员，做更精确的校验
        Set<Long> currPeriodMemberIdSet = report.getCurrentAllPeriodMembers().stream().map(DimMember::getId).collect(Collectors.toSet());
        // 业务单据信息处理赋值
        billLabel:
        for (BillBizInfo billBizInfo : billBizInfoS) {
            List<BizProps> bizProps = billBizInfo.getBizProps();
            // Collected with HashMap.put rather than toMap so null property values are allowed.
            Map<String, Object> bizValMap = bizProps.stream().collect(HashMap::new, (m, v) -> m.put(v.getBizProp(), v.getValue()), HashMap::putAll);
            Object opTypeVal = opTypeProp != null ? bizValMap.get(opTypeProp) : null;
            Object amtObj = bizValMap.get(amtFiled);
            // A missing amount counts as zero.
            BigDecimal amt = (amtObj != null ? new BigDecimal(amtObj.toString()) : BigDecimal.ZERO);
            List<Object> targetDimValList = new ArrayList<>(templateDimList.size());
            for (TemplateDim templateDim : templateDimList) {
                String bizProp = dimAndPropMap.get(templateDim.getDimensionId());
                Object bizVal = bizValMap.get(bizProp);
                Dimension currDim = dimMap.get(templateDim.getDimensionId());

                if (templateDim.getDimType() != DimensionType.DETAILDIM) {
                    // 如果模板上的维度是指标维度，优先找计划维，没有，选择第一个
                    if (currDim.getDimType() == DimensionType.METRIC) {
                        // The metric value is the PLANAMT member if the dimension has one, else
                        // the first member of the template scope.
                        Optional<MetricMember> first = currDim.getMemberList().stream().map(MetricMember.class::cast)
                                .filter(metricMember -> metricMember.getTemplateMetricType() == TemplateMetricType.PLANAMT)
                                .findFirst();
                        if (first.isPresent()) {
                            targetDimValList.add(first.get().getId());
                        } else {
                            // 取模板的范围值
                            targetDimValList.add(templateDim.getMemberScope().get(0));
                        }
                    } else {
                        // 找导入映射配置
                        MatchMapping matchMapping = dimMappingMap.get(templateDim.getDimensionId());
                        // Dimensions without a mapping contribute no value.
                        if (Objects.isNull(matchMapping)) {
                            continue;
                        }
                        MatchPropType matchPropType = matchMapping.getMatchPropType();
                        List<DimMember> allDimMemberList = currDim.getAllDimMemberList();
                        Optional<DimMember> first;
                        // Periods match only the report's own period members: a null value matches
                        // nothing, a string matches by name or number, and any other value is
                        // parsed from its text as yyyy-MM-dd and matches the period whose start
                        // and end enclose it.
                        if (templateDim.getDimType() == DimensionType.PERIOD) {
                            // 精确到具体期间维度行比较
                            first = allDimMemberList.stream().filter(item -> {
                                if (currPeriodMemberIdSet.contains(item.getId())) {
                                    PeriodMember periodMember = (PeriodMember) item;
                                    if (bizVal == null) {
                                        return false;
                                    } else if (bizVal instanceof String) {
                                        return periodMember.getName().equals(bizVal.toString())
                                                || periodMember.getNumber().equals(bizVal.toString());
                                    } else {
                                        // 默认是yyyy-MM-dd
                                        Date date = DateUtils.stringToDate(bizVal.toString(), "yyyy-MM-dd");
                                        // 只要时间在成员的时间范围内，就返回该成员
                                        return periodMember.getStartDate().compareTo(date) <= 0 && periodMember.getEndDate().compareTo(date) >= 0;
                                    }
                                }
                                return false;
                            }).findFirst();
                        } else {
                            // The mapping strategy runs against the template scope first and its
                            // result also carries the bill's currency; convertCurrencyAmtIfNeed
                            // then converts the amount when the matched member is a currency.
                            Set<Long> currMemberScopeSet = new HashSet<>(templateDim.getMemberScope());
                            // 业务单据信息和计划维度的映射值
                            MappingInfo matchedMappingInfo = this.matchingDimMemberMapping(matchMapping, billBizInfo, currMemberScopeSet, dimMappingBaseDataProvider);
                            // 根据映射结果过滤和业务单据匹配上的成员
                            first = matchedMappingInfo != null ? allDimMemberList.stream().filter(member -> Objects.equals(matchedMappingInfo.getMemberId(), member.getId())).findAny() : Optional.empty();
                            // 业务单据货币和计划成员货币不同需要校验 标准化货币开关字段
                            amt = this.convertCurrencyAmtIfNeed(first.orElse(null), matchedMappingInfo, dimMap, exchangeRateMap, amt, report);
                            // 跳过当前单据
                            if (Objects.isNull(amt)) {
                                // A null amount means a missing exchange rate, and the whole bill
                                // is skipped.
                                continue billLabel;
                            }
                            // 如果没有单据匹配到结果，再根据 名称、编码 等方式去成员内匹配
                            first = first.isPresent() ? first : allDimMemberList.stream().filter(item -> {
                                // Without a mapped member, the raw value is matched against
                                // in-scope members by number or by name depending on the match
                                // type.
                                if (currMemberScopeSet.contains(item.getId())) {
                                    // 映射匹配方式：按编码匹配取编码，否则取名称
                                    if (matchPropType == MatchPropType.NUMBER) {
                                        return item.getNumber().equals(bizVal);
                                    }
                                    return item.getName().equals(bizVal);
                                }
                                return false;
                            }).findFirst();
                        }
                        // A bill whose value matches no member is skipped entirely.
                        if (!first.isPresent()) {
                            continue billLabel;
                        }
                        DimMember dimMember = first.get();
                        targetDimValList.add(dimMember.getId());
                    }
                } else {
                    // Detail dimensions take the converted bill value; a PLAN_AMOUNT column yields
                    // false and adds nothing.
                    Pair<Boolean, Object> transferResult = this.transferDetailDimVal4SmartGel(currDim, bizVal, opTypeVal, baseDataByNameProvider);
                    if (!transferResult.getLeft()) {
                        continue;
                    }
                    Object finalBizVal = transferResult.getRight();
                    targetDimValList.add(finalBizVal);
                }
            }
            // 取模板上的行列维度，排除计划金额和虚拟维度
            List<TemplateDim> finalTplDimList = templateDimList.stream().filter(item -> DetailDimType.PLAN_AMOUNT != item.getDetailDimType())
                    .filter(item -> !item.getDimType().isVirtualDim()).collect(Collectors.toList());
            // 查询智能灌值的目标报表数据
            List<Long> dimIdList = finalTplDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
            // The lookup keys are the template dimensions other than the plan amount and virtual
            // dimensions.
            ReportData reportData = null;
            // 模板类型：固定模板需要看下业务数据和报表数据在行列的维度值是否一致，来判断是修改，还是新增
            if (reportTemplate.getTemplateType() == TemplateType.FIXED) {
                // In a fixed template a bill updates a row only when exactly one row has the same
                // values; otherwise a new row is created.
                List<ReportData> dbDataList = report.getReportDataByDimInfo(dimIdList, targetDimValList);
                if (dbDataList.size() == 1) {
                    reportData = dbDataList.get(0);
                }
            } else {
                // 明细表处理，先按单据Id查找已有的报表数据
                Optional<ReportData> first = report.getReportDataList().stream().filter(item -> (item.getSourceIdList() != null) && item.getSourceIdList().contains(billBizInfo.getBillId())).findFirst();
                // In a detail template a row already sourced from this bill is reused, and its
                // dimensions are overwritten with the current values.
                if (first.isPresent()) {
                    reportData = first.get();
                    // 通过单据Id找到报表数据时，将报表数据的行列数据与当前设置保持一致
                    reportData.setDimList(finalTplDimList);
                    reportData.setDimValList(targetDimValList);
                }
            }
            // New rows belong to this report and its first period with the template's amount unit.
            if (reportData == null) {
                // 新增报表数据处理
                reportData = new ReportData();
                reportData.setReportId(report.getId());
                reportData.setDimList(finalTplDimList);
                reportData.setDimValList(targetDimValList);
                reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                reportData.setMainTable(reportTemplate.isMainTable());
                reportData.setAmountUnit(reportTemplate.getAmountUnit());
                // 处理明细表的单据行行列赋值问题
                if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
                    // 取页面维度的维度值，拼接成字符串，作为该页数据最大行的Map的key
                    List<String> dimMemIdStrList = new ArrayList<>(pageDimList.size());
                    for (Long pageDimId : pageDimList) {
                        // The page key joins the page dimensions' values with '#', the same format
                        // getPageDimList used for the initial maxima; each page dimension must be
                        // among the lookup dimensions.
                        dimMemIdStrList.add(targetDimValList.get(dimIdList.indexOf(pageDimId)).toString());
                    }
                    // 最大行取maxMap与表头总行数较大的
                    int currMaxRow = Math.max(maxRowMap.getOrDefault(String.join("#", dimMemIdStrList), 0), totalRow);
                    // 如果当前已经超出最大行数越界，则跳过当前这条导入数据
                    if (currMaxRow > reportTemplate.getMaxLineCount() + totalRow) {
                        // The page's current maximum or the header end, whichever is larger, must
                        // not pass max line count plus totalRow, or the bill is skipped.
                        continue;
                    }
                    currMaxRow += 1;
                    reportData.setRow(currMaxRow);
                    // 处理明细表上面的列
                    if (detailColSortNumMap != null) {
                        // With an expanded column dimension the column comes from the member's
                        // slot, falling back to the row's current column; otherwise it is the
                        // plan-amount column.
                        TemplateDim left = detailColSortNumMap.getLeft();
                        if (left.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                            reportData.setCol(detailColSortNumMap.getRight().get(left.getDimensionId()));
                        } else {
                            Object dimValByDimType = reportData.getDimValByDimType(left.getDimType(), null);
                            Integer colNum = detailColSortNumMap.getRight().get((Long) dimValByDimType);
                            int col = Objects.nonNull(colNum) ? colNum : reportData.getCol();
                            reportData.setCol(col);
                        }
                    }
                    // The page maximum advances so the next bill on this page gets the following
                    // row.
                    maxRowMap.put(String.join("#", dimMemIdStrList), currMaxRow);
                    detailReportNewDataList.add(reportData);
                }
                report.getReportDataList().add(reportData);
            }
            // A bill id is recorded once per row even if the same row is hit again.
            List<Long> sourceIdList = reportData.getSourceIdList();
            sourceIdList = sourceIdList == null ? new ArrayList<>(16) : sourceIdList;
            if (!sourceIdList.contains(billBizInfo.getBillId())) {
                sourceIdList.add(billBizInfo.getBillId());
            }
            reportData.setSourceIdList(sourceIdList);
            reportData.setSmartGelFlag(true);
            // 值转换成模板的金额单位
            AmountUnit amountUnit = reportTemplate.getAmountUnit();
            // Bill amounts are treated as units of one and converted to the template's amount
            // unit.
            BigDecimal finalPlanAmt = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), amt);
            BigDecimal finalReferenceAmt = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), amt);
            // 如果该次导入循环已经导入了当前值，需要叠加处理
            if (reportDataSet.contains(reportData)) {
                // The row was touched earlier in this call, so the new amount is added to the one
                // written then.
                finalPlanAmt = reportData.getPlanAmt() != null ? reportData.getPlanAmt().add(finalPlanAmt) : finalPlanAmt;
                finalReferenceAmt = reportData.getPlanReferenceAmt() != null ? reportData.getPlanReferenceAmt().add(finalReferenceAmt) : finalReferenceAmt;
            } else {
                reportDataSet.add(reportData);
            }
            // Records which rows each bill fed, for the relation save in smartGetVal.
            bizBillAndReportDataMap.computeIfAbsent(billBizInfo.getBillId(), o1 -> new ArrayList<>()).add(reportData);
            reportData.setDirty(true);
            reportData.setPlanReferenceAmt(finalReferenceAmt);
            if (smartGetValSetType == TemplateSmartGetValSetType.FILLPLANAMT || isSyncPlanAmt) {
                // The reference amount is set each time; the plan amount only for FILLPLANAMT
                // templates or when syncing is requested.
                reportData.setPlanAmt(finalPlanAmt);
            }
        }
        // Any missing rate fails the call even though other bills were mapped in memory;
        // smartGetVal then returns before saving.
        List<String> errorMsgList = this.buildNonExistRateErrorMsgIfNeed(exchangeRateMap);
        if (!CollectionUtils.isEmpty(errorMsgList)) {
            return FpmOperateResult.error(errorMsgList);
        }
        // 明细数据按照行列维度排序
        ReportHelper.sortDetailReportDataRowByDim(reportTemplate, detailReportNewDataList, system);
        // Post-processing sees the set of rows touched in this call.
        this.afterSmartGelReportData(report, reportDataSet, system);
        return FpmOperateResult.success();
    }

    /**
     * For detail templates, records the highest existing row of each page, 0 for an empty page,
     * under the '#'-joined page values; other templates return an empty list.
     */
    private List<Long> getPageDimList(Report report, ReportTemplate reportTemplate, Map<String, Integer> maxRowMap) {
        List<Long> pageDimList = new ArrayList<>(3);
        if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
            Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = reportTemplate.buildPageDimAndValGroup();
            pageDimList = pageDimAndValGroup.getLeft();
            List<List<Long>> right = pageDimAndValGroup.getRight();
            for (List<Long> pageDimIdList : right) {
                List<Object> collect = pageDimIdList.stream().map((item) -> item).collect(Collectors.toList());
                Optional<Integer> max = report.getReportDataByDimInfo(pageDimList, collect).stream().map(ReportData::getRow).max(Integer::compareTo);
                int currMaxRow = max.orElse(0);
                String pageDimIdStr = pageDimIdList.stream().map(Object::toString).collect(Collectors.joining("#"));
                maxRowMap.put(pageDimIdStr, currMaxRow);
            }
        }
        return pageDimList;
    }

    /**
     * 明细表模板数据处理和初始化
     */
    private Pair<TemplateDim, Map<Long, Integer>> getTemplateDimMapPairByDetail(Report report, ReportTemplate reportTemplate) {
        // Returns null for non-detail templates. Otherwise returns the column dimension that
        // places bill values and a column number per key.
        if (reportTemplate.getTemplateType() != TemplateType.DETAIL) {
            return null;
        }
        Optional<TemplateDim> first = reportTemplate.getColDimList().stream().filter(TemplateDim::isExpand).findFirst();
        // 取列维度中，可见维度的顺序值, 用于计算列Col，是按照排序过的值
        List<TemplateDim> sortedDimList = reportTemplate.getColDimList().stream().filter(TemplateDim::isVisible).sorted(Comparator.comparing(TemplateDim::getSequence, Integer::compareTo)).collect(Collectors.toList());
        // The visible column dimensions sorted by sequence give column indexes.
        Pair<TemplateDim, Map<Long, Integer>> detailColMap;
        // 是否有展开维度列维度
        boolean hasExpend = first.isPresent();
        // Expanded column members get consecutive columns from the expanded dimension's index
        // among the sorted visible column dimensions. Example: index 2 with scope [a, b, c] gives
        // a→2, b→3, c→4. A period dimension uses the report's detail periods instead of the scope
        // when it has any.
        if (hasExpend) {
            TemplateDim templateDim = first.get();
            int col = sortedDimList.indexOf(templateDim);
            List<Long> memberScope = templateDim.getMemberScope();
            Map<Long, Integer> colMap = new HashMap<>(16);
            // 期间维，先展开当前报表的明细期间
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                List<Long> detailPeriodIds = report.getCurrentReportPeriodDetail().stream().map(DimMember::getId).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(detailPeriodIds)) {
                    for (Long memberId : detailPeriodIds) {
                        colMap.put(memberId, col++);
                    }
                }
            }
            // 如果期间维处理没结果，则直接按照成员范围赋值
            if (MapUtils.isEmpty(colMap)) {
                // Fallback when the period branch produced no columns or the dimension is not a
                // period.
                for (Long memberId : memberScope) {
                    colMap.put(memberId, col++);
                }
            }
            detailColMap = Pair.of(templateDim, colMap);
        } else {
            // Without an expanded dimension the plan-amount column dimension must exist; its index
            // is stored under its dimension id.
            TemplateDim templateDim = reportTemplate.getColDimList().stream().filter(item -> DetailDimType.PLAN_AMOUNT == item.getDetailDimType()).findFirst().get();
            int col = sortedDimList.indexOf(templateDim);
            Map<Long, Integer> colMap = new HashMap<>(16);
            colMap.put(templateDim.getDimensionId(), col);
            detailColMap = Pair.of(templateDim, colMap);
        }
        return detailColMap;
    }

    /**
     * 按基础资料实体收集业务单据中明细维度的名称，构建按名称查询基础资料的提供者
     */
    private BaseDataByNameProvider getBaseDataProvider(List<BillBizInfo> billBizInfoS, Map<Long, Dimension> dimMap, Map<String, Long> propAndDimMap) {
        // Collects, per base-data entity, the names found in bills for single base-data detail
        // dimensions, skipping nulls and multi-select dimensions. Counterparty names are grouped
        // under the same bill's counterparty type value; other names under the detail type's
        // extension value or the dimension's base data type.
        List<List<BizProps>> bizPropsList = billBizInfoS.stream().map(BillBizInfo::getBizProps).collect(Collectors.toList());
        Map<String, List<String>> entityAndNameListMap = new HashMap<>();
        Dimension currDim;
        // 预处理收集所有的详细维度的数据信息
        for (List<BizProps> bizProps : bizPropsList) {
            // 取所有基础资料类型的明细维度信息
            List<BizProps> needHandleList = bizProps.stream().filter(item -> {
                Dimension currDim1 = dimMap.get(propAndDimMap.get(item.getBizProp()));
                if (currDim1 == null) {
                    return false;
                }
                if (currDim1.getDimType() != DimensionType.DETAILDIM) {
                    return false;
                }
                // 不是基础资料或者多选基础资料表、都需要剔除掉
                return MemberType.BASE_DATA == currDim1.getMemberType() || MemberType.MUTI_BASE_DATA == currDim1.getMemberType();
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(needHandleList)) {
                continue;
            }
            // 取对方类型的维度
            Optional<BizProps> first = needHandleList.stream().filter(item -> {
                Dimension currDim1 = dimMap.get(propAndDimMap.get(item.getBizProp()));
                return currDim1.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE;
            }).findFirst();
            BizProps opTypeInfo = null;
            if (first.isPresent()) {
                opTypeInfo = first.get();
            }

            for (BizProps props : needHandleList) {
                currDim = dimMap.get(propAndDimMap.get(props.getBizProp()));
                // Multi-select values and null values are not collected.
                if (MemberType.MUTI_BASE_DATA == currDim.getMemberType() || props.getValue() == null) {
                    continue;
                }
                DetailDimType detailDimType = currDim.getDetailDimType();
                // A counterparty name without a counterparty type on the same bill is not
                // collected.
                if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
                    if (opTypeInfo != null) {
                        entityAndNameListMap.computeIfAbsent(opTypeInfo.getValue().toString(), o -> new ArrayList<>(16)).add(props.getValue().toString());
                    }
                } else {
                    // The extension value of the detail type wins over the dimension's base data
                    // type.
                    String entity = Objects.isNull(detailDimType.getExtVal()) ? currDim.getBaseDataType() : detailDimType.getExtVal().toString();
                    entityAndNameListMap.computeIfAbsent(entity, o -> new ArrayList<>(16)).add(props.getValue().toString());
                }
            }
        }
        return new BaseDataByNameProvider(entityAndNameListMap);
    }

    /**
     * Runs inside a tracing span and reads the member map, system and period id from FpmContext,
     * which the caller must fill. For a main table, the report and its subs become effective, or
     * REPORTING when a summary parent org is given, which also sums the report into that org's
     * summary plan. In/out collect rows are marked applied and audited, plan status is written,
     * and an enabled report schedules an asynchronous real-amount fill after commit. A sub table
     * only copies its plan amount to the report plan amount.
     */
    @Override
    public FpmOperateResult<Void> auditReport(Long reportId, List<Long> subReportIdList, Long sumOrgId, boolean mainTable) {
        return CommonUtils.traceInTracer("auditReport", span -> {
            FpmContext fpmContext = FpmContext.get();
            Map<Long, DimMember> dimMemberMap = (Map<Long, DimMember>) fpmContext.get("dimMemberMap");
            FundPlanSystem fundPlanSystem = (FundPlanSystem) fpmContext.get("fundSystem");
            Long periodId = (Long)fpmContext.get("periodId");
            span.addTag("start audit report");
            if (mainTable) {
                // A given summary org makes the status REPORTING and leaves the data not effective
                // (flag 0); without one the status is ENABLE and the flag is 1.
                OrgMember sumOrgMember = sumOrgId != null ? (OrgMember) dimMemberMap.get(sumOrgId) : null;
                ReportStatus tempFinalStatus = sumOrgMember == null ? ReportStatus.ENABLE :
                        ReportStatus.REPORTING;
                // Copies plan amount into org plan and report plan amounts; the parameters are the
                // effect flag, then the id.
                String reportMainDataUpdateSql = "update t_fpm_reportdatamain set forgplanamt=fplanamt,freportplanamt=fplanamt, feffectflag =? where fid=?";
                String reportUpdateSql = "update t_fpm_report set fplanstatus=? where fid=?";
                List<Object[]> mainDataExeParams = new LinkedList<>();
                List<Object[]> dataExeParams = new LinkedList<>();
                mainDataExeParams.add(new Object[]{tempFinalStatus == ReportStatus.ENABLE ? "1" : "0", reportId});
                dataExeParams.add(new Object[]{tempFinalStatus.getVal(), reportId});
                // The sub reports get the same flag and status as the main report.
                for (Long subReportId : subReportIdList) {
                    mainDataExeParams.add(new Object[]{tempFinalStatus == ReportStatus.ENABLE ? "1" : "0", subReportId});
                    dataExeParams.add(new Object[]{tempFinalStatus.getVal(), subReportId});
                }
                logger.info("主表审核-汇总编报，更新计划编制表，{}", reportId);
                DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
                span.addTag("executeBatch reportMainDataUpdateSql");
                if (sumOrgMember != null) {
                    ReportQDTO reportQDTO = new ReportQDTO();
                    reportQDTO.setReportOrgId(sumOrgMember.getId());
                    reportQDTO.setReportPeriodId(periodId);
                    reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                    // Looks up the SUMPLAN report of the summary org for this period.
                    List<Report> sumPlanReportList = reportRepo.loadReport(reportQDTO);
                    span.addTag("load sumplan Report");
                    if (!CollectionUtils.isEmpty(sumPlanReportList)) {
                        List<SumPlanReport> finalSumPlanReportList = sumPlanReportList.stream().map(item -> (SumPlanReport) item).collect(Collectors.toList());
                        Set<Long> reportIdSet = new HashSet<>();
                        reportIdSet.add(reportId);
                        List<Report> reportList = reportRepo.loadReportWithAllDimension(reportIdSet);
                        span.addTag("load sumplan sub Report ");
                        // The first summary plan report found is the one updated.
                        logger.info("主表审核-汇总编报，数据汇总，{}", finalSumPlanReportList.get(0).getId());
                        FundPlanSystem system = (FundPlanSystem) fpmContext.get("fundSystem");
                        SumPlanReport sumPlanReport = finalSumPlanReportList.get(0);
                        // Sums the main report, loaded with all dimensions, into the summary plan
                        // report.
                        FpmOperateResult<SumPlanUpdateInfo> sumPlanResult = sumPlanService.sumPlanReportUpper(reportList,
                                sumPlanReport, system);
                        span.addTag("sumPlanReportSum");
                        if (!sumPlanResult.isSuccess()) {
                            return FpmOperateResult.error(sumPlanResult.getMessageList());
                        }
                        // 汇总表更新
                        logger.info("主表审核-汇总编报，更新汇总表-before，{}", sumPlanReport.getId());
                        // A failed summing step returned above, so only successful updates are
                        // saved.
                        sumPlanDataService.batchSaveSumPlanUpdateInfo(sumPlanResult.getData());
                        span.addTag("update sumPlanReportSum result");
                        logger.info("主表审核-汇总编报，更新汇总表-after，{}", sumPlanReport.getId());

                        // 刷新异步的调整表
                        asyncUpdateUnCompleteApprovedRecordIfNeed(sumOrgMember.getId(), periodId, sumPlanReport);
                    }
                }
                // 处理收支封闭池
                Set<Long> reportIdS = new HashSet<>();
                // The in/out collect rows of the main report and its subs are marked applied and
                // audited.
                reportIdS.add(reportId);
                reportIdS.addAll(subReportIdList);
                List<InoutCollect> inoutCollectList = inoutCollectRep.loadByReportId(reportIdS);
                if (!CollectionUtils.isEmpty(inoutCollectList)) {
                    inoutCollectList.forEach(item -> {
                        item.setApplyStatus(ApplyStatus.APPLIED);
                        // 将单据状态设为已审核
                        item.setBillStatus(BillStatus.AUDITED);
                    });
                    inoutCollectRep.save(inoutCollectList);
                }
                span.addTag("save inoutCollect");

                logger.info("主表审核-汇总编报，更新计划编制表reportUpdateSql，{}", reportId);
                // Plan status is written after the summary and collect updates.
                DB.executeBatch(DBRouteConst.TMC, reportUpdateSql, dataExeParams);
                // 启用状态，审核填充实际发生数
                if (tempFinalStatus == ReportStatus.ENABLE) {
                    // 事务提交后异步填充实际发生数
                    TX.addCommitListener(new CommitListener() {
                        // The calculation job is queued after the surrounding transaction commits,
                        // in its own transaction, with the main and sub report ids and the system.
                        @Override
                        public void onCommitted() {
                            try (TXHandle tx = TX.requiresNew()) {
                                Set reportIds = new HashSet<>(subReportIdList);
                                reportIds.add(reportId);
                                Map param = new HashMap<>(4);
                                param.put("reportIds", reportIds);
                                param.put("system", fundPlanSystem);
                                FpmAsyncCalculateHelper.asyncCalculate(String.valueOf(reportId), "updateBeginEndSubjectRealAmount", param);
                            }
                        }
                    });
                }
                // Reports without a summary parent are synced through shrekReportDataService.
                if (sumOrgMember == null) {
                    shrekReportDataService.syncReport(reportId);
                }
            } else {
                // Non-main tables only set report plan amount to plan amount.
                String reportMainDataUpdateSql = "update t_fpm_reportdatamain set freportplanamt=fplanamt where fid=?";
                List<Object[]> mainDataExeParams = new LinkedList<>();
                mainDataExeParams.add(new Object[]{reportId});
                DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
            }
            span.addTag("audit report end");
            return FpmOperateResult.success();
        });
    }

    /**
     * Only main tables are un-audited; a sub table returns success without change. A failed result
     * or an exception marks the transaction for rollback.
     */
    @Override
    public FpmOperateResult unAuditReport(Report report, ReportOpType opType) {
        try (IFpmTraceSpan unAuditSpan = IFpmTracer.getInstance().createSpan(String.format("%s-%s", ReportBizService.class.getSimpleName(), "unAuditReport"))) {
            logger.info(String.format("报表反审核，%s", report.getId()));
            unAuditSpan.addTag("unAuditReport-loadSystem");
            FundPlanSystem fundPlanSystem = dimRepo.loadSystem(report.getSystemId());
            unAuditSpan.addTag("unAuditReport-checkReport");

            try (TXHandle h = TX.required()) {
                try {
                    ReportTemplate template = report.getTemplate();
                    if (template.isMainTable()) {
                        FpmOperateResult<Void> mainReportUnAudit = mainReportUnAudit(report, fundPlanSystem);
                        if (!mainReportUnAudit.isSuccess()) {
                            // The transaction is rolled back when the main report un-audit reports
                            // failure.
                            h.markRollback();
                            return mainReportUnAudit;
                        }
                    }
                } catch (Exception e) {
                    h.markRollback();
                    logger.error("报表反审核异常", e);
                    return FpmOperateResult.error(e.toString());
                }
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * Reverses an audit: the main report and its subs are set to DISABLE with data not effective,
     * both in memory and in the database; when the org has a summary parent, the reports are
     * removed from that parent's summary plan; reports without a parent are synced; in/out collect
     * rows go back to applying unless tied to an enabled report.
     */
    private FpmOperateResult<Void> mainReportUnAudit(Report report, FundPlanSystem fundPlanSystem) {
        try (IFpmTraceSpan auditSpan = IFpmTracer.getInstance().createSpan(String.format("%s-%s", ReportBizService.class.getSimpleName(), "mainReportUnAudit"))) {
            auditSpan.addTag("mainReportUnAudit-querySubReport");
            List<Long> subReportIdS = reportRepo.querySubReportId(report.getId());
            List<Report> subReports = new ArrayList<>(16);
            if (!CollectionUtils.isEmpty(subReportIdS)) {
                subReports = reportRepo.loadReport(new HashSet<>(subReportIdS));
            }

            auditSpan.addTag("mainReportAudit-bizHandle");
            OrgMember reportOrg = report.getCompanyMemberList().get(0);
            SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(report.getSystemId(),
                    report.getReportPeriodType().getReportPeriodId());
            // The summary parent is resolved from the system's summary configuration for the
            // report type.
            OrgMember sumOrgMember = SumPlanRelationHelper.getParentSumOrg(reportOrg, sumPlanParamConfig, fundPlanSystem);

            ReportStatus finalStatus = ReportStatus.DISABLE;
            String reportMainDataUpdateSql = "update t_fpm_reportdatamain set feffectflag =? where fid=?";
            String reportUpdateSql = "update t_fpm_report set fplanstatus=? where fid=?";
            List<Object[]> mainDataExeParams = new LinkedList<>();
            List<Object[]> dataExeParams = new LinkedList<>();
            // The parameters are the effect flag '0' and the id, matching the update's
            // placeholders.
            mainDataExeParams.add(new Object[]{"0", report.getId()});
            dataExeParams.add(new Object[]{finalStatus.getVal(), report.getId()});
            report.setReportStatus(finalStatus);
            report.getReportDataList().forEach(item -> item.setEffectFlag(false));
            for (Report subReport : subReports) {
                mainDataExeParams.add(new Object[]{"0", subReport.getId()});
                dataExeParams.add(new Object[]{finalStatus.getVal(), subReport.getId()});
                subReport.setReportStatus(finalStatus);
                subReport.getReportDataList().forEach(item -> item.setEffectFlag(false));
            }
            auditSpan.addTag("mainReportUAudit-loadInoutColl");
            Set<Long> reportIdS = new HashSet<>();
            reportIdS.add(report.getId());
            reportIdS.addAll(subReports.stream().map(Report::getId).collect(Collectors.toList()));
            // The summary parent's SUMPLAN report for the same period has the un-audited reports
            // taken out.
            if (sumOrgMember != null) {
                List<Report> reportList = new ArrayList<>(reportIdS.size());
                reportList.add(report);
                reportList.addAll(subReports);
                auditSpan.addTag("mainReportAudit-sumOrgSum");
                ReportQDTO reportQDTO = new ReportQDTO();
                reportQDTO.setReportOrgId(sumOrgMember.getId());
                reportQDTO.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                auditSpan.addTag("mainReportAudit-loadSumOrgData");
                List<Report> sumPlanReportList = reportRepo.loadReportWithAllDimensionByParam(reportQDTO);
                if (!CollectionUtils.isEmpty(sumPlanReportList)) {
                    List<SumPlanReport> finalSumPlanReportList = sumPlanReportList.stream().map(item -> (SumPlanReport) item).collect(Collectors.toList());
                    auditSpan.addTag("mainReportAudit-sumPlanReportSum");
                    FpmOperateResult<SumPlanUpdateInfo> sumPlanResult = sumPlanService.cancelSumPlanReportUpper(reportList, finalSumPlanReportList.get(0), fundPlanSystem);
                    if (!sumPlanResult.isSuccess()) {
                        return FpmOperateResult.error(sumPlanResult.getMessageList());
                    }
                    sumPlanDataService.batchSaveSumPlanUpdateInfo(sumPlanResult.getData());
                }
            }
            // The SQL runs after the summary plan update, so a failed cancel returns before these
            // updates.
            auditSpan.addTag("mainReportAudit-db");
            DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
            DB.executeBatch(DBRouteConst.TMC, reportUpdateSql, dataExeParams);
            if (sumOrgMember == null) {
                shrekReportDataService.syncReport(report.getId());
            }

            // Collect rows of the main report and its subs are updated in memory and then saved.
            List<InoutCollect> inoutCollectList = inoutCollectRep.loadByReportId(reportIdS);
            auditSpan.addTag("mainReportUAudit-handleInoutColl");
            FpmOperateResult<Void> inOutHandel = reportUnAuditInOutHandel(inoutCollectList, reportIdS);
            if (!inOutHandel.isSuccess()) {
                return inOutHandel;
            }
            if (!CollectionUtils.isEmpty(inoutCollectList)) {
                inoutCollectRep.save(inoutCollectList);
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * Sets in/out collect rows back to APPLYING. Rows whose relations reach outside the current
     * report set are gathered, the statuses of the reports they relate to are loaded, and a row
     * related to one of those ENABLE reports is left as it is. Example: a row linked to report 1,
     * being un-audited, and to enabled report 7 stays; a row linked only to report 1 is reset.
     * Returns success in every case.
     */
    private FpmOperateResult<Void> reportUnAuditInOutHandel(List<InoutCollect> inoutCollectList, Set<Long> reportIdS) {
        // 获取当前组合外是否已审核报表，若有则不更新
        List<InoutCollect> otherInOutList = inoutCollectList.stream().filter(item -> {
            List<InoutCollect.InoutReportRelation> inoutReportRelationList = item.getInoutReportRelationList();
            return inoutReportRelationList.stream().anyMatch(o -> !reportIdS.contains(o.getPlanReportId()));
        }).collect(Collectors.toList());
        List<Long> otherEnableReportIdS = null;
        if (!CollectionUtils.isEmpty(otherInOutList)) {
            Set<Long> reportIdSet = otherInOutList.stream().map(InoutCollect::getInoutReportRelationList)
                    .flatMap(Collection::stream).map(InoutCollect.InoutReportRelation::getPlanReportId).collect(Collectors.toSet());
            ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
            reportNeedPropDTO.setNeedReportStatus(true);
            List<Report> reports = reportRepo.loadSimpleReport(reportIdSet, reportNeedPropDTO);
            // Ids of the related reports whose status is ENABLE.
            otherEnableReportIdS = reports.stream().filter(item -> item.getReportStatus() == ReportStatus.ENABLE).map(Report::getId).collect(Collectors.toList());
        }
        List<Long> finalOtherEnableReportIdS = otherEnableReportIdS;
        // Without such ids, every row is reset.
        inoutCollectList.stream().filter(item -> {
            if (CollectionUtils.isEmpty(finalOtherEnableReportIdS)) {
                return true;
            }
            List<InoutCollect.InoutReportRelation> inoutReportRelationList = item.getInoutReportRelationList();
            return inoutReportRelationList.stream().noneMatch(o -> finalOtherEnableReportIdS.contains(o.getPlanReportId()));
        }).forEach(item -> item.setApplyStatus(ApplyStatus.APPLYING));
        return FpmOperateResult.success();
    }

    /**
     * Only the SERVICE op type clears the submission in the repository; other types return success
     * without change.
     */
    @Override
    public FpmOperateResult unSubmitReport(Report report, ReportOpType opType) {
        if (ReportOpType.SERVICE.getNumber().equals(opType.getNumber())) {
            reportRepo.unSubmit(report.getId());
        }
        return FpmOperateResult.success();
    }

    /**
     * 将业务值转换为明细维度的值，计划金额维度不处理
     */
    private Pair<Boolean, Object> transferDetailDimVal4SmartGel(Dimension currDim, Object bizVal,
            Object counterpartyTypeVal, BaseDataByNameProvider baseDataByNameProvider) {
        // Returns false for a PLAN_AMOUNT dimension so no value is added. Otherwise converts by
        // member type: date text parsed as yyyy-MM-dd, amount to BigDecimal or zero, text to
        // string or empty string, base data resolved by name through the provider to its id; other
        // member types keep the raw value.
        MemberType memberType = currDim.getMemberType();
        if (currDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
            return Pair.of(Boolean.FALSE, null);
        }
        Object finalBizVal = bizVal;
        if (memberType == MemberType.DATE) {
            finalBizVal = Objects.isNull(bizVal) ? null : DateUtils.stringToDate(bizVal.toString(), "yyyy-MM-dd");
        } else if (memberType == MemberType.AMOUNT) {
            finalBizVal = bizVal != null ? new BigDecimal(bizVal.toString()) : BigDecimal.ZERO;
        } else if (memberType == MemberType.TEXT) {
            finalBizVal = bizVal != null ? bizVal.toString() : "";
        } else if (memberType == MemberType.BASE_DATA) {
            DetailDimType detailDimType = currDim.getDetailDimType();
            DynamicObject baseData;
            // Bank category, bank account and business partner use the entity in the detail type's
            // extension value; counterparty names use the bill's counterparty type as entity and
            // resolve to nothing without it; others use the dimension's base data type.
            switch (detailDimType) {
                case BANK_CATE:
                case BANK_ACCOUNT:
                case BUSINESS_PARTNER:
                    baseData = baseDataByNameProvider.getBaseData(detailDimType.getExtVal().toString(), bizVal);
                    break;
                case COUNTERPARTY_NAME:
                    //对手方名称依赖对手方类型
                    baseData = Objects.isNull(counterpartyTypeVal) ? null
                            : baseDataByNameProvider.getBaseData(counterpartyTypeVal.toString(), bizVal);
                    break;
                default:
                    baseData = baseDataByNameProvider.getBaseData(currDim.getBaseDataType(), bizVal);
                    break;
            }
            // An unresolved base-data name becomes 0L rather than null.
            finalBizVal = Objects.nonNull(baseData) ? baseData.getLong("id") : 0L;
        }
        return Pair.of(Boolean.TRUE, finalBizVal);
    }

    /**
     * Runs the member mapping strategy for one bill against the template scope and returns its
     * result; callers treat null as no match.
     */
    private MappingInfo matchingDimMemberMapping(MatchMapping matchMapping, BillBizInfo billBizInfo,
            Set<Long> tplMemberScope, DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        DimMemberMappingStrategy iMappingStrategy = new DimMemberMappingStrategy(matchMapping, billBizInfo, true,
                tplMemberScope, dimMappingBaseDataProvider);
        iMappingStrategy.process();
        return iMappingStrategy.getResult();
    }

    /**
     * 币种维度时按汇率折算金额，缺少汇率时返回null并在汇率缓存中记录
     */
    private BigDecimal convertCurrencyAmtIfNeed(DimMember matchedDimMember, MappingInfo matchedMappingInfo,
            Map<Long, Dimension> dimList, Map<String, BigDecimal> exchangeRateMap, BigDecimal matchedPlanAmt,
            Report report) {
        // Converts only when a member was matched, mapping info exists and the member's dimension
        // is a currency dimension. The target currency is the member's source id and the source
        // currency the mapping's main id; equal ids leave the amount unchanged. Rates come from
        // the report's rate table and rate date. Example: 100 at rate 7.1 gives 710.0.
        if (matchedDimMember != null && matchedMappingInfo != null
                && dimList.containsKey(matchedDimMember.getDimensionId())
                && dimList.get(matchedDimMember.getDimensionId()).getDimType().isCurrencyDim()) {
            Long targetCurrencyId = matchedDimMember.getSourceId();
            Long sourceCurrencyId = matchedMappingInfo.getMainId();
            if (Objects.equals(sourceCurrencyId, targetCurrencyId)) {
                return matchedPlanAmt;
            }
            String rateKey = sourceCurrencyId + "#" + targetCurrencyId;
            BigDecimal rate;
            // A cached pair is reused; a cached null means the rate was already found missing.
            if (exchangeRateMap.containsKey(rateKey)) {
                rate = exchangeRateMap.get(rateKey);
                if (rate == null) {
                    return null;
                }
            } else {
                rate = BaseDataServiceHelper.getExchangeRate(report.getExchangeRateTableId(), sourceCurrencyId,
                        targetCurrencyId, report.getExchangeRateDate());
                // A missing rate is cached as null so the error builder can report the pair, and
                // null is returned.
                if (rate == null) {
                    exchangeRateMap.put(rateKey, null);
                    return null;
                }
                exchangeRateMap.put(rateKey, rate);
            }
            matchedPlanAmt = matchedPlanAmt.multiply(rate);
            return matchedPlanAmt;
        }
        return matchedPlanAmt;
    }

    /**
     * Builds one message per pair cached with a null rate, splitting the key back into the two
     * currency ids and naming them from bd_currency.
     */
    private List<String> buildNonExistRateErrorMsgIfNeed(Map<String, BigDecimal> exchangeRateMap) {
        List<String> errorMsgList = new LinkedList<>();
        exchangeRateMap.forEach((rateKey, rate) -> {
            if (rate == null) {
                String[] currencyId = rateKey.split("#");
                DynamicObject sourceCurrency = TmcDataServiceHelper.loadSingleFromCache(Long.valueOf(currencyId[0]),
                        "bd_currency", "name");
                DynamicObject targetCurrency = TmcDataServiceHelper.loadSingleFromCache(Long.valueOf(currencyId[1]),
                        "bd_currency", "name");
                errorMsgList.add(String.format(ResManager.loadKDString("%1$s和%2$s币种之间缺少转换汇率，请先进行维护。",
                        "ReportPoConverter_1", "tmc-fpm-business"), sourceCurrency.getString("name"),
                        targetCurrency.getString("name")));
            }
        });
        return errorMsgList;
    }

    /**
     * For fixed templates, manual-input rows not touched in this run get their reference amount
     * zeroed and are marked dirty. For detail templates, rows touched now or rows without a source
     * bill are kept and the rows are renumbered.
     */
    private void afterSmartGelReportData(Report report, Set<ReportData> currBatchGelDataSet, FundPlanSystem system) {
        ReportTemplate template = report.getTemplate();
        if (template.getTemplateType() == TemplateType.FIXED) {
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            List<Long> inputMemIdList = accountSettings.stream()
                    .filter(item -> item.getInputType() == ReportInputType.MANUAL_INPUT)
                    .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
            //本次未取到数的手工录入科目，参考金额清零
            report.getReportDataList().stream().forEach(item -> {
                Object subjectId = item.getDimValByDimType(DimensionType.SUBJECTS);
                if (!currBatchGelDataSet.contains(item) && inputMemIdList.contains(subjectId)) {
                    item.setPlanReferenceAmt(BigDecimal.ZERO);
                    item.setDirty(true);
                }
            });
        }
        // Detail rows from bills not matched this time are dropped.
        if (template.getTemplateType() == TemplateType.DETAIL) {
            //保留本次取数的数据和无来源的数据
            List<ReportData> finalList = report.getReportDataList().stream()
                    .filter(item -> currBatchGelDataSet.contains(item)
                            || CollectionUtils.isEmpty(item.getSourceIdList())).collect(Collectors.toList());
            report.setReportDataList(finalList);
            ReportHelper.resetDetailReportRow(report, system);
        }
    }

    /**
     * Looks up the summary record of the org and period; if it has an approved amount record,
     * queues a WAITING task holding the record id and system id, grouped by system id, then
     * publishes the task as a local sequential task message. Only the first record found is used.
     */
    private void asyncUpdateUnCompleteApprovedRecordIfNeed(Long sumOrgId, Long reportPeriodId,
            SumPlanReport sumPlanReport) {
        QFilter qFilter = new QFilter("reportorg", "=", sumOrgId).and("reportperiod", "=", reportPeriodId);
        List<Object> sumPlanRecordIds = QueryServiceHelper.queryPrimaryKeys("fpm_reportplansum", qFilter.toArray(),
                null, -1);
        if (EmptyUtil.isEmpty(sumPlanRecordIds)) {
            return;
        }
        Long sumPlanRecordId = (Long) sumPlanRecordIds.get(0);
        ApprovedAmountRecord approvedAmountRecord = sumPlanRepository.loadApprovedAmtBySumId(sumPlanRecordId);
        if (EmptyUtil.isEmpty(approvedAmountRecord)) {
            return;
        }
        // A global id becomes the task id and is logged with the records it concerns.
        Long taskId = DB.genGlobalLongId();
        logger.info("主表追加上汇汇总表[{}]-需要更新汇总记录[{}]-未完全核定的核定记录[{}]-异步更新任务ID[{}]",
                sumPlanReport.getId(), sumPlanRecordId, approvedAmountRecord.getId(), taskId);
        TaskRecord taskRecord = new TaskRecord();
        taskRecord.setId(taskId);
        taskRecord.setTaskType(TaskType.UN_COMPLETE_APPROVED_RECORD_UPDATE_TASK.name());
        taskRecord.setStatus(TaskStatus.WAITING.name());
        taskRecord.setGroupId(String.valueOf(sumPlanReport.getSystemId()));
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(2);
        param.put("sumPlanRecordId", sumPlanRecordId);
        param.put("systemId", sumPlanReport.getSystemId());
        taskRecord.setTaskInfo(SerializationUtils.toJsonString(param));
        taskHandleService.saveTask(taskRecord);
        // The message carries the serialized task record; the task is saved first.
        TMCMQPublisher.sendFpmDefaultMsg(MQBusinessTypeEnum.LOCAL_SEQUENT_TASK,
                SerializationUtils.toJsonString(taskRecord));
    }

    /**
     * Classifies the requested reports by org into one main report, detail sub reports and fixed
     * sub reports; ids not returned by the query are ignored. Per org, detail subs then fixed subs
     * are recalculated and saved, each then summed into the loaded main report after its summed
     * subjects are cleared; finally the main report sums its other subs and is saved.
     */
    @Override
    public FpmOperateResult<Void> recalculateReportPlanAmt(RecalculateReportPlanAmtParamDTO qParam) {
        //1.加载相应的报表
        QFilter[] filters = {new QFilter("id", "in", qParam.getReportIds())};
        // Header fields come from a fixed property list; the map keeps the first row per id.
        DynamicObjectCollection reportDyColl = QueryServiceHelper.query("fpm_report", String.join(",", ReportProp.loadRecalculateAmtProps()), filters);
        Map<Long, DynamicObject> reportDyMap = reportDyColl.stream().collect(Collectors.toMap(key -> key.getLong("id"), Function.identity(), (a, b) -> a));
        //包含所有的汇总组织
        Set<Long> reportOrgIdSet = Sets.newHashSetWithExpectedSize(16);
        //按汇总组织区分的明细的子报表
        Map<Long, List<Long>> detailSubReportMap = Maps.newHashMapWithExpectedSize(16);
        //按汇总组织区分的固定的子报表
        Map<Long, List<Long>> fixSubReportMap = Maps.newHashMapWithExpectedSize(16);
        //按汇总组织区分的主报表
        Map<Long, Long> mainReportMap = Maps.newHashMapWithExpectedSize(16);
        qParam.getReportIds().stream().filter(reportDyMap::containsKey).forEach(reportId -> {
            DynamicObject reportDy = reportDyMap.get(reportId);
            Long reportOrgId = reportDy.getLong("reportorg.id");
            reportOrgIdSet.add(reportOrgId);
            boolean isMainTable = reportDy.getBoolean("templatebak.ismaintable");
            if (isMainTable) {
                // A second main report for the same org replaces the first in this map.
                mainReportMap.put(reportOrgId, reportId);
                return;
            }
            String templateType = reportDy.getString("templatebak.templatetype");
            // Template type decides between the detail and fixed groups; other types join neither.
            if (TemplateType.DETAIL == TemplateType.getByNumber(templateType)) {
                List<Long> detailSubReportIds = detailSubReportMap.computeIfAbsent(reportOrgId, val -> new LinkedList<>());
                detailSubReportIds.add(reportId);
                return;
            }

            if (TemplateType.FIXED == TemplateType.getByNumber(templateType)) {
                List<Long> fixSubReportIds = fixSubReportMap.computeIfAbsent(reportOrgId, val -> new LinkedList<>());
                fixSubReportIds.add(reportId);
            }
        });
        //加载资金计划系统
        FundPlanSystem fundPlanSystem = dimRepo.loadSystem(qParam.getSystemId());
        // Orgs without a main report in the request still have their sub reports recalculated and
        // saved.
        for (Long reportOrgId : reportOrgIdSet) {
            Report mainReport = null;
            Set<Long> successSubReportIdSet = Sets.newHashSetWithExpectedSize(4);
            if (mainReportMap.containsKey(reportOrgId)) {
                mainReport = reportRepo.loadReportWithAllDimension(mainReportMap.get(reportOrgId));
            }
            if (detailSubReportMap.containsKey(reportOrgId)) {
                //明细表重算
                List<Long> detailSubReportIds = detailSubReportMap.get(reportOrgId);
                Set<Long> successDetailSubReportIdSet = recalculateDetailSubReportAmt(detailSubReportIds, fundPlanSystem, mainReport);
                successSubReportIdSet.addAll(successDetailSubReportIdSet);
            }
            if (fixSubReportMap.containsKey(reportOrgId)) {
                List<Long> fixSubReportIds = fixSubReportMap.get(reportOrgId);
                //固定表重算
                Set<Long> successFixSubReportIdSet = recalculateFixSubReportAmt(fixSubReportIds, fundPlanSystem, mainReport);
                successSubReportIdSet.addAll(successFixSubReportIdSet);
            }
            if (mainReport != null) {
                //主表
                recalculateMainReportAmt(mainReport, fundPlanSystem, successSubReportIdSet);
            }
        }
        return FpmOperateResult.success();
    }


    /**
     * 保存报表，不进行上卷汇总
     *
     * @param report 报表对象
     */
    private FpmOperateResult saveReportWithoutSumToParent(Report report, FundPlanSystem system) {
        //1 - 计算 2 - 同步明细子表， 3 - 保存
        logger.info(String.format("报表保存，%s", report.getId()));
        // Joins or opens a transaction, calculates, rebuilds with the extra flag set, marks rows
        // not yet effective as effective and dirty, checks amounts and saves; nothing is pushed to
        // a parent. Exceptions roll back and become an error result.
        try (TXHandle tx = TX.required()) {
            try {
                //0 - 计算
                reportService.calculateReport(report, system);
                //1 - 同步明细子表
                reportService.reBuildReportData(report, system, true);
                // Rows become effective here, so the saved data counts as effective without a
                // separate audit.
                report.getReportDataList().stream().filter(rd -> !rd.isEffectFlag())
                        .forEach(rd -> {
                            rd.setEffectFlag(true);
                            rd.setDirty(Boolean.TRUE);
                        });
                //校验报表金额
                ReportHelper.checkReportDataAmt(report);
                //2-保存
                return reportDataSaveService.saveReportData(report);
            } catch (Exception e) {
                logger.error("报表[{}]保存异常, {}", report.getId(), e.getMessage(), e);
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }


    /**
     * 重算明细子报表
     *
     * @param detailSubReportIds 明细子报表ID
     */
    private Set<Long> recalculateDetailSubReportAmt(List<Long> detailSubReportIds, FundPlanSystem fundPlanSystem, Report mainReport) {
        //成功的报表ID
        Set<Long> successReportIdSet = new HashSet<>(detailSubReportIds);
        // The result starts with every requested id and loses those whose save failed; the main
        // report, if loaded, receives each saved sub report's amounts after its summed subjects
        // are cleared.
        List<Report> detailSubReports = reportRepo.loadReport(successReportIdSet);
        for (Report detailReport : detailSubReports) {
            FpmOperateResult<Void> saveResult = saveReportWithoutSumToParent(detailReport, fundPlanSystem);
            if (!saveResult.isSuccess()) {
                successReportIdSet.remove(detailReport.getId());
                continue;
            }
            // Clearing before summing keeps the sum from adding onto amounts left from an earlier
            // summing.
            if (mainReport != null) {
                //先清理原来的金额，再重算
                clearMainReportDetailInputSubjectAmt(mainReport, detailReport, fundPlanSystem);
                reportService.sumToParent(mainReport, detailReport, fundPlanSystem, MetricValueUtils.listAllBaseMetricMember(fundPlanSystem));
            }
        }
        return successReportIdSet;
    }


    /**
     * 重算固定的子报表
     *
     * @param fixSubReportIds 固定的子报表ID
     */
    private Set<Long> recalculateFixSubReportAmt(List<Long> fixSubReportIds, FundPlanSystem fundPlanSystem, Report mainReport) {
        //成功的固定报表ID
        Set<Long> successFixSubReportIdSet = new HashSet<>(fixSubReportIds);
        // Fixed sub reports get empty cells generated before saving; otherwise the same as the
        // detail case.
        List<Report> fixSubReports = reportRepo.loadReport(successFixSubReportIdSet);
        for (Report fixReport : fixSubReports) {
            reportService.genEmptyReportData(fixReport, fundPlanSystem, false);
            FpmOperateResult<Void> saveResult = saveReportWithoutSumToParent(fixReport, fundPlanSystem);
            if (!saveResult.isSuccess()) {
                successFixSubReportIdSet.remove(fixReport.getId());
                continue;
            }
            if (mainReport != null) {
                //先清理原来的金额，再重算
                clearMainReportDetailInputSubjectAmt(mainReport, fixReport, fundPlanSystem);
                reportService.sumToParent(mainReport, fixReport, fundPlanSystem, MetricValueUtils.listAllBaseMetricMember(fundPlanSystem));
            }
        }
        return successFixSubReportIdSet;
    }


    /**
     * 重算主表金额
     *
     * @param mainReport       主表
     * @param upperSumSubReportIdSet 已经上卷汇总的子报表ID
     */
    private void recalculateMainReportAmt(Report mainReport, FundPlanSystem fundPlanSystem, Set<Long> upperSumSubReportIdSet) {
        // Sub reports of the main report that are not in the given set are summed into it as
        // stored, so the main report reflects its other subs too; then empty cells are generated
        // and it is saved without pushing further.
        List<Long> allSubReportIds = reportRepo.querySubReportId(mainReport.getId());
        //移除已经上卷汇总的子报表
        Set<Long> noneUpperSumSubReportIdSet = allSubReportIds.stream().filter(reportId -> !upperSumSubReportIdSet.contains(reportId)).collect(Collectors.toSet());
        // When every sub report was already summed, the main report is only filled and saved.
        if (!CollectionUtils.isEmpty(noneUpperSumSubReportIdSet)) {
            List<Report> subReports = reportRepo.loadReport(noneUpperSumSubReportIdSet);
            //需要上卷汇总
            for (Report subReport : subReports) {
                reportService.sumToParent(mainReport, subReport, fundPlanSystem, MetricValueUtils.listAllBaseMetricMember(fundPlanSystem));
            }
        }
        //补齐空数据后保存主表
        reportService.genEmptyReportData(mainReport, fundPlanSystem, false);
        saveReportWithoutSumToParent(mainReport, fundPlanSystem);
    }

    //清空主表中需由子表汇总的科目金额
    private void clearMainReportDetailInputSubjectAmt(Report mainReport, Report subReport, FundPlanSystem fundPlanSystem) {
        // Clears the amounts of the main report's non-auxiliary rows on subjects that the helper
        // lists as summarized from this sub template into the main template; nothing happens when
        // that set is empty.
        ReportTemplate parentTemplate = mainReport.getTemplate();
        ReportTemplate subTemplate = subReport.getTemplate();
        Set<Long> detailInputSubjectIdSet = TemplateInfoHelper.loadNeedSummaryToMainReportAllSubjectIds(parentTemplate, subTemplate);

        if (detailInputSubjectIdSet.isEmpty()) {
            return;
        }
        // Subject values are read by the subject dimension id, and rows whose value is in the set
        // are cleared.
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        mainReport.getReportDataList().stream()
                .filter(rd -> !rd.isAuxiliaryInfo())
                .filter(rd -> {
                    Object subjectId = rd.getDimValByDimensionId(subjectDim.getId());
                    return detailInputSubjectIdSet.contains(subjectId);
                }).forEach(ReportData::clearAmt);
    }
}
