/*
 * Locks the read-only cells of a plan change report. execute finds the adjustment data type
 * dimension in the fund plan system and picks its members by number. It then disables every data
 * cell whose column carries one of the reference amount members, so the adjustment amount column
 * stays writable. For detail templates it also locks the rows from the end of the column header to
 * the last existing data row, except the adjustment amount and remark columns. Each call changes
 * only the enable flags of cells in the passed model.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * 用于处理预算调整检查金额，当前预算金额、调整金额列的处理
 */
public class PlanChangeSpecialAction implements IReportDataProcessAction {

	private FundPlanSystem system;
	private ReportDataSource report;

	public PlanChangeSpecialAction(FundPlanSystem system, ReportDataSource report) {
		this.system = system;
		this.report = report;
	}

	@Override
	public void execute(ReportModel reportModel) {

		// Try-with-resources closes the span on every exit, including when a lookup below throws.
		// The step tags only mark how far execution got.
		try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("PlanChangeSpecialAction_Execute")) {
			span.addTag("PlanChangeSpecialAction_step1");
			ReportTemplate template = report.getTemplate();
			span.addTag("PlanChangeSpecialAction_step2");
			List<Dimension> dimList = system.getDimList();
			// The adjustment data type dimension, the current plan amount member and the
			// adjustment amount member are required: findFirst().get() throws
			// NoSuchElementException if any of them is missing. The other five members are
			// optional and are matched only when present.
			span.addTag("PlanChangeSpecialAction_step3");
			// 方案调整类型维度
			Dimension adJustDim = dimList.stream().filter(item -> item.getDimType() == DimensionType.ADJUSTDATATYPE)
					.findFirst().get();
			List<DimMember> allDimMemberList = adJustDim.getAllDimMemberList();
			span.addTag("PlanChangeSpecialAction_step4");
			// 原预算金额成员
			DimMember currPlanAmtMember = allDimMemberList.stream()
					.filter(item -> item.getNumber().equals(PlanChangeReferIndex.CURRENTPLANAMT.getValue()))
					.findFirst().get();
			span.addTag("PlanChangeSpecialAction_step5");
			// 调整金额成员
			DimMember justMember = allDimMemberList.stream()
					.filter(item -> item.getNumber().equals(PlanChangeReferIndex.ADJUSTAMT.getValue()))
					.findFirst().get();
			span.addTag("PlanChangeSpecialAction_step6");
			// 申请预算金额成员
			Optional<DimMember> applyPlanAmtOp = allDimMemberList.stream()
					.filter(item -> item.getNumber().equals(PlanChangeReferIndex.PLANAMT.getValue()))
					.findFirst();
			span.addTag("PlanChangeSpecialAction_step6");
			// 已锁定金额成员
			Optional<DimMember> lockAmtOp = allDimMemberList.stream()
					.filter(item -> item.getNumber().equals(PlanChangeReferIndex.LOCKAMT.getValue()))
					.findFirst();
			span.addTag("PlanChangeSpecialAction_step7");
			// 已实占资金成员
			Optional<DimMember> realAmtOp = allDimMemberList.stream()
					.filter(item -> item.getNumber().equals(PlanChangeReferIndex.REALAMT.getValue()))
					.findFirst();
			span.addTag("PlanChangeSpecialAction_step8");
			// 可用金额成员
			Optional<DimMember> availableAmtOp = allDimMemberList.stream()
					.filter(item -> item.getNumber().equals(PlanChangeReferIndex.AVAILABLEAMT.getValue()))
					.findFirst();
			span.addTag("PlanChangeSpecialAction_step9");
			// 调整后可用金额成员
			Optional<DimMember> afterAvailableAmtOp = allDimMemberList.stream()
					.filter(item -> item.getNumber().equals(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue()))
					.findFirst();

			// Each calc model is handled on its own. Disabling by column happens for every
			// template type.
			List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
			span.addTag("PlanChangeSpecialAction_step10");
			// 根据列维度组合过滤
			for (ReportCalcModel reportCalcModel : reportCalcModelList) {
				List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
				// Collects the indexes of columns whose column dimension value equals the ID of
				// the current plan, applied plan, locked, real, available or adjusted available
				// amount member. Null values never match. The adjustment amount member is not in
				// this set, so its column is not disabled here.
				Set<Integer> disableColSet = colDimValList.stream().filter(item -> {
					if (item.getValue() == null) {
						return false;
					}
					if (item.getValue().equals(currPlanAmtMember.getId())) {
						return true;
					}
					if (applyPlanAmtOp.isPresent() && item.getValue().equals(applyPlanAmtOp.get().getId())) {
						return true;
					}
					if (lockAmtOp.isPresent() && item.getValue().equals(lockAmtOp.get().getId())) {
						return true;
					}
					if (realAmtOp.isPresent() && item.getValue().equals(realAmtOp.get().getId())) {
						return true;
					}
					if (availableAmtOp.isPresent() && item.getValue().equals(availableAmtOp.get().getId())) {
						return true;
					}
					if (afterAvailableAmtOp.isPresent() && item.getValue().equals(afterAvailableAmtOp.get().getId())) {
						return true;
					}
					return false;
				}).map(ReportCalcVal::getCol).collect(Collectors.toSet());

				// Disables every data cell in the collected columns, whatever its row.
				reportCalcModel.getDataValList().stream()
						.filter(item -> disableColSet.contains(item.getCol()))
						.forEach(item -> item.setEnable(false));

				// 明细表模板还需要将原预算行开始到最后一条数据之间除调整金额列【备注列】以外的数据进行锁定不可填写
				if (template.getTemplateType() == TemplateType.DETAIL) {
					// Page dimension IDs and values are gathered in the same order, so they pair
					// up when the stored report data for this page is fetched.
					List<ReportCalcVal> pageDimValList = reportCalcModel.getPageDimValList();
					List<Long> pageDimIdList = pageDimValList.stream().map(ReportCalcVal::getDimensionId).collect(Collectors.toList());
					List<Object> pageDimVList = pageDimValList.stream().map(ReportCalcVal::getValue).collect(Collectors.toList());

					// 获取调整金额列及备注列的列索引
					Predicate<ReportCalcVal> adjustAmtColPredicate = item -> item.getValue() != null && item.getValue().equals(justMember.getId());
					// Adjustment amount and remark columns are exempt from the row lock below.
					Set<Integer> changeColSet = colDimValList.stream()
							.filter(item -> adjustAmtColPredicate.or(ReportCalcVal::isRemarkCell).test(item))
							.map(ReportCalcVal::getCol)
							.collect(Collectors.toSet());
					// rowStart is the last header row, taken as the largest row among the column
					// dimension values. get() throws if the model has no column values.
					Integer rowStart = reportCalcModel.getColDimValList().stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();

					List<ReportData> reportDataList = report.getReportDataByDimInfo(pageDimIdList, pageDimVList);
					// The last old data row is the highest row of stored data that is not
					// editable. If there is none, the row before the new data start row is used
					// instead, which requires the report to be a PlanChangeReport, or the cast
					// throws ClassCastException.
					OptionalInt maxOptional = reportDataList.stream().filter(item -> !item.isEditable())
							.mapToInt(ReportData::getRow).max();
					if (!maxOptional.isPresent()) {
						maxOptional = OptionalInt.of(((PlanChangeReport) report).getNewDataStartRow() - 1);
					}
					if (maxOptional.isPresent()) {
						int oldDataMaxLine = maxOptional.getAsInt();

						// Example: with the header ending at row 2 and the last old data row at
						// 10, rows 3 through 10 are disabled in every column except adjustment
						// amount and remark. Rows from 11 on keep their flags.
						reportCalcModel.getDataValList().stream()
								.filter(item -> item.getRow() > rowStart && item.getRow() <= oldDataMaxLine
										&& !changeColSet.contains(item.getCol()))
								.forEach(item -> item.setEnable(false));
					}
				}
			}
		}
	}

}
