package kd.tmc.fpm.business.service.interior.offset.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancleTotal;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.service.interior.offset.model.AuxiliaryDataInfo;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetDetailModel;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetGroupData;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;
import kd.tmc.fpm.business.service.interior.offset.model.OptionalDimSetValInfo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Offsets the inflow subjects against the outflow subjects of each batch: the amount offset is the
 * smaller of the two sums, spread over the data rows of each side in their order; what is left over
 * is the difference, on the side with the larger sum.
 */
public class SubjectInternalOffsetStrategy extends AbsInternalOffsetStrategy {

    /**
     * The inflow sum is larger.
     */
    public static final String DIFF_DIRECTION_INFLOW = "1";

    /**
     * The outflow sum is larger.
     */
    public static final String DIFF_DIRECTION_OUTFLOW = "2";

    /**
     * Both sums are equal.
     */
    public static final String DIFF_DIRECTION_NONE = "0";

    public SubjectInternalOffsetStrategy(InternalOffsetParam internalOffsetParam) {
        super(internalOffsetParam);
    }

    @Override
    public InnerCancelRecord offset() {
        // The subject config and its difference mode hold for every batch of the record.
        AuxiliaryDataInfo auxiliaryData = internalOffsetParam.getAuxiliaryData();
        InnerRuleSubjectConfig subjectConfig = auxiliaryData.getSubjectConfig();
        DiffProcessModeType diffProcessModeType = subjectConfig.getDiffProcessMode();
        // One map for the whole record keeps each optional dimension in the same slot on every detail.
        Map<Long, Pair<Integer, OptionalDimSetValInfo>> relationMap = new HashMap<>(4);
        List<InnerCancleTotal> cancelTotals = new ArrayList<>(internalOffsetParam.getGroupDatas().size());
        for (InternalOffsetGroupData groupData : internalOffsetParam.getGroupDatas()) {
            // A batch whose query failed adds neither details nor a total.
            if (!groupData.isSuccess()) {
                continue;
            }
            List<ReportDataQueryResult> dataResult = groupData.getDataResult();
            BigDecimal inflowAmt = calcSumAcctAmt(subjectConfig.getInSubjectOrderList(), dataResult);
            BigDecimal outflowAmt = calcSumAcctAmt(subjectConfig.getOutSubjectOrderList(), dataResult);
            // Each side offsets the smaller sum. For example, inflow 100 and outflow 70 offset 70
            // on each side, leaving a difference of 30 on the inflow side.
            BigDecimal cancelAmt = inflowAmt.min(outflowAmt);

            List<InnerCancelDetail> details = new ArrayList<>(dataResult.size());
            // Inflow details come before outflow details in the record. Both sides spread the same
            // amount.
            details.addAll(buildSideDetails(subjectConfig.getInSubjectOrderList(), dataResult, cancelAmt,
                    groupData.getGroupKey(), auxiliaryData, relationMap));
            details.addAll(buildSideDetails(subjectConfig.getOutSubjectOrderList(), dataResult, cancelAmt,
                    groupData.getGroupKey(), auxiliaryData, relationMap));
            innerCancelRecord.getCancelDetailList().addAll(details);

            InternalOffsetDetailModel detailModel = new InternalOffsetDetailModel();
            int compare = inflowAmt.compareTo(outflowAmt);
            detailModel.setDiffDirection(compare > 0 ? DIFF_DIRECTION_INFLOW
                    : (compare < 0 ? DIFF_DIRECTION_OUTFLOW : DIFF_DIRECTION_NONE));
            // Without a mode no sum amounts are recorded, but the direction and the total are
            // still set.
            if (diffProcessModeType != null) {
                detailModel.putSumCancelAmt(diffProcessModeType, cancelAmt);
                // The difference is never negative; its side is given by the direction.
                detailModel.putSumDiffAmt(diffProcessModeType, inflowAmt.subtract(outflowAmt).abs());
            }
            cancelTotals.add(buildInnerCancleTotal(groupData, detailModel, diffProcessModeType));
        }
        innerCancelRecord.setCancelTotalList(cancelTotals);
        return innerCancelRecord;
    }

    /**
     * The details of one side: the rows of each top subject of the side (a subject whose parent is
     * also listed is counted through its parent) take the offset amount in turn, each at most its own
     * amount, until the amount is used up.
     */
    private List<InnerCancelDetail> buildSideDetails(List<InnerRuleSubjectConfig.SubjectOrder> subjectOrders,
                                                     List<ReportDataQueryResult> dataResult, BigDecimal cancelAmt,
                                                     String groupKey, AuxiliaryDataInfo auxiliaryData,
                                                     Map<Long, Pair<Integer, OptionalDimSetValInfo>> relationMap) {
        Set<Long> subjectIds = subjectOrders.stream().map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId)
                .collect(Collectors.toSet());
        List<InnerCancelDetail> details = new ArrayList<>(8);
        BigDecimal remainAmt = cancelAmt;
        for (InnerRuleSubjectConfig.SubjectOrder subjectOrder : subjectOrders) {
            // A subject whose parent is in the same list is left to the parent, so its amount is
            // not offset twice.
            if (subjectIds.contains(subjectOrder.getParentId())) {
                continue;
            }
            // Null rows are dropped. A row belongs to the subject when any of its dimension values
            // is the subject id.
            List<ReportDataQueryResult> subjectData = dataResult.stream().filter(Objects::nonNull)
                    .filter(data -> data.getDimValList().contains(subjectOrder.getSubjectId()))
                    .collect(Collectors.toList());
            for (ReportDataQueryResult data : subjectData) {
                // The row's plan amount, passed through transferAmt with the row's amount unit.
                BigDecimal avCancelAmt = transferAmt().apply(data.getAmountUnit(), data.getOriginalPlanAmt());
                // The offset is never negative, so a negative row cannot raise the remaining
                // amount. With 70 to spread over rows of 50, 40 and 30, they take 50, 20 and 0.
                // Rows after the amount is used up still get a detail, with 0.
                BigDecimal offsetAmt = remainAmt.min(avCancelAmt).max(BigDecimal.ZERO);
                remainAmt = remainAmt.subtract(offsetAmt);
                details.add(builderInnerCancelDetail(data, subjectOrder.getSubjectId(), offsetAmt, groupKey,
                        auxiliaryData, relationMap));
            }
        }
        return details;
    }
}
