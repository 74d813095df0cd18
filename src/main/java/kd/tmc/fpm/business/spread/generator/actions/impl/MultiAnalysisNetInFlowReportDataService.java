/*
 * Extends an analysis report's data with net inflow rows after the wrapped service has built it.
 * The rebuild finds the flow dimension (the first account type dimension of the system) and the
 * main subject dimension, and looks up the inflow, outflow and net inflow members by number. It
 * then groups the non-auxiliary inflow and outflow data by every other dimension value plus
 * period. Each group gets one new data summing its inflows and negated outflows, appended after
 * the existing data in first-seen group order.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.impl.AbstractAnalysisReportDataBuildService;
import kd.tmc.fpm.common.enums.FlowEnum;

/**
 * After the wrapped build, adds for each combination of the other members (and
 * period) a net inflow data: the inflow subjects' amounts less the outflow subjects' ones. It has
 * the net inflow member of the subject flow dimension and, as subject, the net inflow flow's
 * virtual id, as the flow total rows have.
 */
public class MultiAnalysisNetInFlowReportDataService extends AbstractAnalysisReportDataBuildService {

    public MultiAnalysisNetInFlowReportDataService(AbstractAnalysisReportDataBuildService abstractAnalysisReportDataBuildService) {
        super(abstractAnalysisReportDataBuildService);
    }

    @Override
    protected void rebuildData() {
        // The wrapped build runs first so its data is the input; any early return below leaves
        // that data untouched.
        super.rebuildData();
        Optional<Dimension> flowDimOpt = system.getDimList().stream()
                .filter(dim -> dim.getDimType() == DimensionType.ACCOUNTTYPE).findFirst();
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        if (!flowDimOpt.isPresent() || subjectDim == null) {
            return;
        }
        Dimension flowDim = flowDimOpt.get();
        Long inFlowId = getFlowMemberId(flowDim, FlowEnum.INFLOW);
        Long outFlowId = getFlowMemberId(flowDim, FlowEnum.OUTFLOW);
        Long netInFlowId = getFlowMemberId(flowDim, FlowEnum.NETINFLOW);
        // If any of the three flow members cannot be found by number, nothing is added.
        if (inFlowId == null || outFlowId == null || netInFlowId == null) {
            return;
        }

        List<ReportData> reportDataList = analysisReport.getReportDataList();
        Map<List<Object>, ReportData> netInFlowMap = new LinkedHashMap<>();
        for (ReportData reportData : reportDataList) {
            Object flow = reportData.getDimValByDimensionId(flowDim.getId());
            boolean inFlow = Objects.equals(inFlowId, flow);
            // Auxiliary info rows and rows of any other flow member, such as an existing net
            // inflow, are skipped.
            if (reportData.isAuxiliaryInfo() || !inFlow && !Objects.equals(outFlowId, flow)) {
                continue;
            }
            // The first data of a group is the template: its copy keeps the other dimension
            // values, drops the id, source ids and amounts, and takes the net inflow member and
            // the net inflow virtual subject id.
            ReportData netInFlow = netInFlowMap.computeIfAbsent(groupKey(reportData, flowDim.getId(), subjectDim.getId()), key -> {
                ReportData data = new ReportData(reportData);
                data.setId(null);
                data.getSourceIdList().clear();
                data.clearAmt();
                setDimVal(data, flowDim.getId(), netInFlowId);
                setDimVal(data, subjectDim.getId(), FlowType.NETINFLOW.getVirtualId());
                return data;
            });
            // An inflow of 100 and an outflow of 30 in one group are added as 100 and −30.
            netInFlow.add(inFlow ? reportData : negate(reportData));
        }
        if (netInFlowMap.isEmpty()) {
            return;
        }
        // A new list replaces the report's data list; the list read at the start is not changed.
        List<ReportData> allDataList = new ArrayList<>(reportDataList.size() + netInFlowMap.size());
        allDataList.addAll(reportDataList);
        allDataList.addAll(netInFlowMap.values());
        analysisReport.setReportDataList(allDataList);
    }

    private static Long getFlowMemberId(Dimension flowDim, FlowEnum flowEnum) {
        return flowDim.getMemberList().stream().filter(member -> Objects.equals(member.getNumber(), flowEnum.getValue()))
                .map(DimMember::getId).findFirst().orElse(null);
    }

    /**
     * The members of every dimension but the subject and its flow, and the period.
     */
    private static List<Object> groupKey(ReportData reportData, Long flowDimId, Long subjectDimId) {
        // Dimension ids go into the key beside their values, so equal values of different
        // dimensions do not collide; grouping relies on List equality and hashing of the elements.
        List<Object> key = new ArrayList<>(reportData.getDimList().size() + 1);
        for (int i = 0; i < reportData.getDimList().size(); i++) {
            Long dimensionId = reportData.getDimList().get(i).getDimensionId();
            if (!Objects.equals(dimensionId, flowDimId) && !Objects.equals(dimensionId, subjectDimId)) {
                key.add(dimensionId);
                key.add(reportData.getDimValList().get(i));
            }
        }
        key.add(reportData.getReportPeriodId());
        return key;
    }

    private static void setDimVal(ReportData reportData, Long dimensionId, Object dimVal) {
        // Every position of that dimension is set, not just the first.
        for (int i = 0; i < reportData.getDimList().size(); i++) {
            if (Objects.equals(reportData.getDimList().get(i).getDimensionId(), dimensionId)) {
                reportData.getDimValList().set(i, dimVal);
            }
        }
    }

    private static ReportData negate(ReportData reportData) {
        // Negates the six amount fields on the copy through its setters; a null amount stays null.
        ReportData negated = new ReportData(reportData);
        negated.setPlanAmt(negate(reportData.getPlanAmt()));
        negated.setOriginalPlanAmt(negate(reportData.getOriginalPlanAmt()));
        negated.setReportPlanAmt(negate(reportData.getReportPlanAmt()));
        negated.setPlanReferenceAmt(negate(reportData.getPlanReferenceAmt()));
        negated.setActAmt(negate(reportData.getActAmt()));
        negated.setLockAmt(negate(reportData.getLockAmt()));
        return negated;
    }

    private static BigDecimal negate(BigDecimal amt) {
        return amt == null ? null : amt.negate();
    }
}
