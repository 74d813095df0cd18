/*
 * Checks plan adjustment records when they are submitted. All records are loaded by bill primary
 * key in one call, along with the reports behind their main-table change reports. Each bill is
 * then checked in order. It is rejected if its only original report is a main table with no
 * manual-input account, or if any change report has no non-auxiliary data. A record still in
 * staged status must also pass the helper's available-amount check on its main table.
 * Within-amount adjustments must then have zero inflow and outflow sums. Fund plan systems are
 * loaded on first use and cached in one map shared by all bills in the call.
 */
package kd.tmc.fpm.business.validate.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportChangeCheckHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;

import org.apache.commons.collections.CollectionUtils;

/**
 * 计划调整单提交操作校验器
 */
public class ReportChangeSubmitValidator extends AbstractTmcBizOppValidator {

	private Log logger = LogFactory.getLog(ReportChangeSubmitValidator.class);

	private IPlanChangeRepository repository = new PlanChangeRepository();

	private IReportRepository reportRepository = new ReportRepository();

	private IDimensionRepository dimensionRepository = new DimensionRepository();


	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		// Bill primary keys are cast to Long, and the set drops duplicates before the single
		// repository load.
		Set<Long> idSet = Arrays.stream(dataEntity).map(item -> item.getBillPkId()).map(id -> (Long)id).collect(Collectors.toSet());
		List<PlanChangeRecord> records = repository.load(idSet, true);
		// If two records share an id, the merge function keeps the first.
		Map<Long, PlanChangeRecord> changeRecordMap = records.stream().collect(Collectors.toMap(PlanChangeRecord::getId, Function.identity(), (a, b) -> a));
		// Only main-table change reports contribute ids, so reportMap holds main reports only;
		// checkAdjustedAvailableAmt looks up exactly those.
		Set<Long> mainReportIds = records.stream().flatMap(record -> record.getChangeReportList().stream())
				.filter(report -> report.getTemplate().isMainTable())
				.map(PlanChangeReport::getReportId)
				.collect(Collectors.toSet());
		List<Report> reports = reportRepository.loadReport(mainReportIds);
		// toMap has no merge function here, so two loaded reports with the same id would throw
		// IllegalStateException.
		Map<Long, Report> reportMap = reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
		// Filled lazily through computeIfAbsent in both amount checks, so each system is loaded at
		// most once per validate call.
		Map<Long, FundPlanSystem> systemMap = new HashMap<>(reports.size());
		//循环进行校验
		for (ExtendedDataEntity extendedDataEntity : dataEntity) {
			Object billPkId = extendedDataEntity.getBillPkId();
			PlanChangeRecord planChangeRecord = changeRecordMap.get(billPkId);
			// 只调整了主表且主表没有手工录入项科目时不允许提交
			ReportTemplate firstReportTemplate;
			// The template assignment runs only when the record has exactly one original report,
			// so for original ids [A] whose first change report is a main table with no
			// MANUAL_INPUT account the flag is true.
			boolean nonExistManualInputIfOnlyAdjustMainTable = planChangeRecord.getOriginalReportIdList().size() == 1
					&& (firstReportTemplate = planChangeRecord.getChangeReportList().get(0).getTemplate()).isMainTable()
					&& firstReportTemplate.getAccountSettings().stream().noneMatch(item -> ReportInputType.MANUAL_INPUT == item.getInputType());
			if (nonExistManualInputIfOnlyAdjustMainTable) {
				this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("“%1$s”提交失败，主表没有手工录入项计划科目时，不可只调整主表。请删除计划调整单后，重新调整主表和子表。",
						"ReportChangeSubmitValidator_2", "tmc-fpm-business", new Object[]{}), planChangeRecord.getNumber()));
			} else {
				// True when any change report has an empty data list or only auxiliary-info rows;
				// noneMatch of the non-auxiliary test means every row is auxiliary.
				boolean nonExistAdjustData = planChangeRecord.getChangeReportList().stream().anyMatch(rt ->
						EmptyUtil.isEmpty(rt.getReportDataList()) || rt.getReportDataList().stream().noneMatch(rd -> !rd.isAuxiliaryInfo()));
				if (nonExistAdjustData) {
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("提交失败。请先录入本次调整额度。", "ReportChangeSubmitValidator_0",
							"tmc-fpm-business", new Object[]{}));
					// Without adjustment data the amount checks below are skipped for this bill.
					continue;
				}
				// 仅暂存状态的单据进行额度校验
				if (planChangeRecord.getStatus() != BillStatus.STAGE) {
					// Records not in STAGE status pass without any amount check.
					continue;
				}
				// A false result means an error was already added, and the inflow and outflow
				// check is then skipped.
				if (!checkAdjustedAvailableAmt(planChangeRecord, extendedDataEntity, reportMap, systemMap)) {
					continue;
				}
				if (checkFlowInOrOutSum(planChangeRecord, extendedDataEntity, systemMap)) {
					continue;
				}
			}
		}
	}

	/**
	 * Returns false once an error has been added, and true otherwise, including when there is no
	 * amount info or the type is not AMOUNT_WITHIN. If no info carries custom page dimension
	 * member 1, every info is checked. Otherwise every info is checked only when the record has
	 * page dimension type 1, and none are checked without it. The loop stops at the first failing
	 * info, so each record gets at most one such error.
	 */
	private boolean checkFlowInOrOutSum(PlanChangeRecord planChangeRecord, ExtendedDataEntity extendedDataEntity,
																			Map<Long, FundPlanSystem> systemMap) {
		List<AdjustAmtInfo> adjustAmtInfoList = planChangeRecord.getAdjustAmtInfoList();
		if (CollectionUtils.isEmpty(adjustAmtInfoList)) {
			return true;
		}
		if (planChangeRecord.getAdjustType() != AdjustType.AMOUNT_WITHIN) {
			return true;
		}
		List<AdjustAmtInfo> adjustAmtInfos = adjustAmtInfoList.stream()
				.filter(adjustAmtInfo -> EmptyUtil.isNoEmpty(adjustAmtInfo.getCombinationKey().getCustomPageDimensionMember1()))
				.collect(Collectors.toList());
		// The system is loaded here, before the branch, because both branches may need it to build
		// dimension names.
		FundPlanSystem fundPlanSystem = systemMap.computeIfAbsent(planChangeRecord.getSystemId(), key -> dimensionRepository.loadSystem(planChangeRecord.getSystemId()));
		if (CollectionUtils.isEmpty(adjustAmtInfos)) {
			for (AdjustAmtInfo adjustAmtInfo : adjustAmtInfoList) {
				if (checkInAndOutAmt(planChangeRecord, extendedDataEntity, adjustAmtInfo, fundPlanSystem)) {
					return false;
				}
			}
			return true;
		}
		for (AdjustAmtInfo adjustAmtInfo : adjustAmtInfoList) {
			if (StringUtils.isBlank(planChangeRecord.getPageDimensionType1())) {
				continue;
			}
			if (checkInAndOutAmt(planChangeRecord, extendedDataEntity, adjustAmtInfo, fundPlanSystem)) {
				return false;
			}
		}
		return true;
	}

	private boolean checkInAndOutAmt(PlanChangeRecord planChangeRecord, ExtendedDataEntity extendedDataEntity,
																			AdjustAmtInfo adjustAmtInfo, FundPlanSystem fundPlanSystem) {
		// Each sum must be zero on its own: inflow 100 with outflow -100 fails, while 0.00 passes
		// because compareTo ignores scale. Here true means an error was added.
		if (isZero(adjustAmtInfo.getAdjustSumAmtIn()) && isZero(adjustAmtInfo.getAdjustSumAmtOut())) {
			return false;
		} else {
			String dimensionName = getDimensionName(planChangeRecord, adjustAmtInfo.getCombinationKey().getCurrencyId(), fundPlanSystem);
			String errorMessage = String.format(
				ResManager.loadKDString("额度内调剂的校验不通过，请确认计划调整单“%1$s”、“%2$s”下的额度调整信息，确保流入调整总额（%3$s）、流出调整总额（%4$s）必须为0。",
						"ReportChangeSubmitValidator_1", "tmc-fpm-business", new Object[]{}),
				planChangeRecord.getNumber(), dimensionName, getAmtValue(adjustAmtInfo.getAdjustSumAmtIn()), getAmtValue(adjustAmtInfo.getAdjustSumAmtOut()));
			addErrorMessage(extendedDataEntity, errorMessage);
			return true;
		}
	}

	/**
	 * 调整额度需特殊处理：0.00显示为0
	 *
	 * @param bigDecimal 调整额度
	 * @return value
	 */
	private String getAmtValue(BigDecimal bigDecimal) {
		// Zero in any scale prints as "0"; other values are rounded HALF_UP to two places, so
		// 12.345 gives "12.35" and 5 gives "5.00".
		if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
			return "0";
		}
		return bigDecimal.divide(BigDecimal.ONE, 2, RoundingMode.HALF_UP).toString();
	}

	/**
	 * Builds a label such as "dim1/dim2/currency", leaving out blank page dimension types and a
	 * currency id with no matching member; a slash comes before the currency only when something
	 * precedes it.
	 */
	private String getDimensionName(PlanChangeRecord planChangeRecord, Long currencyId, FundPlanSystem fundPlanSystem) {
		StringBuilder sb = new StringBuilder();
		if (StringUtils.isNotBlank(planChangeRecord.getPageDimensionType1())) {
			sb.append(fundPlanSystem.getMainDimensionByDimType(DimensionType.getDimsionByNumber(planChangeRecord.getPageDimensionType1())).getName());
		}
		if (StringUtils.isNotBlank(planChangeRecord.getPageDimensionType2())) {
			sb.append("/").append(fundPlanSystem.getMainDimensionByDimType(DimensionType.getDimsionByNumber(planChangeRecord.getPageDimensionType2())).getName());
		}
		Dimension dimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
		Optional<DimMember> first = dimension.getMemberList().stream().filter(dimMember -> Objects.equals(dimMember.getId(), currencyId)).findFirst();
		if (first.isPresent()) {
			if (sb.length() != 0) {
				sb.append("/");
			}
			sb.append(first.get().getName());
		}
		return sb.toString();
	}

	private boolean isZero(BigDecimal bigDecimal) {
		return BigDecimal.ZERO.compareTo(bigDecimal) == 0;
	}

	/**
	 * Overrides the base flag with false; messages in this class that need the record number
	 * format it into the text themselves.
	 */
	@Override
	public boolean isAddBillNoForContent() {
		return false;
	}

	/**
	 * 校验主表调整后的可用额度
	 */
	private boolean checkAdjustedAvailableAmt(PlanChangeRecord planChangeRecord, ExtendedDataEntity extendedDataEntity,
																						Map<Long, Report> reportMap, Map<Long, FundPlanSystem> systemMap){
		List<PlanChangeReport> changeReportList = planChangeRecord.getChangeReportList();
		// Expects each record to hold a main-table change report, because Optional.get throws
		// NoSuchElementException otherwise.
		PlanChangeReport planChangeReport = changeReportList.stream().filter(report -> report.getTemplate().isMainTable()).findFirst().get();
		Report report = reportMap.get(planChangeReport.getReportId());
		// The cache is keyed by the report's system id, the same map checkFlowInOrOutSum keys by
		// the record's system id.
		FundPlanSystem fundPlanSystem = systemMap.computeIfAbsent(report.getSystemId(), key -> dimensionRepository.loadSystem(report.getSystemId()));
		FpmOperateResult<Void> result = ReportChangeCheckHelper.checkAdjustedAvailableAmt(planChangeRecord, planChangeReport, report, fundPlanSystem);
		if (result.isSuccess()) {
			return true;
		}
		// All helper messages are joined with ";" into a single error for the bill.
		this.addErrorMessage(extendedDataEntity, result.getMessageList().stream().collect(Collectors.joining(";")));
		return false;
	}

	/**
	 * Ranks a template dimension by type: subjects 0, currency 1, period 3, company 4, settlement
	 * type 5, and any other type 10.
	 */
	public static int getScore(TemplateDim templateDim) {
		switch(templateDim.getDimType()) {
			case SUBJECTS:
				return 0;
			case CURRENCY:
				return 1;
			case PERIOD:
				return 3;
			case COMPANY:
				return 4;
			case SETTLEMENT_TYPE:
				return 5;
			default:
				return 10;
		}
	}

	/**
	 * Wraps report data so that readers of it see the adjusted plan amount as the plan amount and
	 * the original report data id as the id.
	 */
	public static class ReportCheckData extends ReportChangeData {
		public ReportCheckData(ReportData reportChangeData) {
			super(reportChangeData);
		}

		@Override
		public BigDecimal getPlanAmt() {
			return this.getAdjustedPlanAmt();
		}

		@Override
		public Long getId() {
			return getOriginalReportDataId();
		}
	}

}
