package kd.tmc.fpm.business.service.interior.offset.service.datasource.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetGroupData;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;
import kd.tmc.fpm.business.service.interior.offset.service.datasource.IInternalOffsetDataSource;

/**
 * 精确匹配: the data of the rule's inflow and outflow subjects are paired by the fields of the match
 * scheme, so that the data of one side towards the other (our side A, other side B) offset the data of
 * the other side towards it (our side B, other side A).
 */
public class AccurateMatchMode implements IInternalOffsetDataSource {

    /**
     * Used only to read report numbers for the one-side error message.
     */
    private final IReportRepository reportRepository;

    public AccurateMatchMode(IReportRepository reportRepository) {
        this.reportRepository = reportRepository;
    }

    /**
     * Keeps the data of the rule's subjects whose scheme fields all have a value on both sides.
     */
    @Override
    public List<ReportDataQueryResult> dataFilter(InternalOffsetParam internalOffsetParam,
                                                  List<ReportDataQueryResult> reportDataQueryResults) {
        // With no scheme entries allMatch holds on every row, so all subject rows are kept.
        List<ReportDataQueryResult> subjectResults = filterOffsetSubject(internalOffsetParam, reportDataQueryResults);
        List<AccurateMatchScheme.AccurateMatchSchemeEntry> schemeEntrys = getSchemeEntrys(internalOffsetParam);
        FundPlanSystem system = internalOffsetParam.getPlanSystem();
        return subjectResults.stream().filter(data -> schemeEntrys.stream().allMatch(entry ->
                        Objects.nonNull(getFieldVal(system, entry.getOurSideField(), data))
                                && Objects.nonNull(getFieldVal(system, entry.getOtherSideField(), data))))
                .collect(Collectors.toList());
    }

    /**
     * One group per pair of sides; a pair that has data of one flow direction only cannot be offset.
     */
    @Override
    public void dataGroup(InternalOffsetParam internalOffsetParam, List<ReportDataQueryResult> reportDataQueryResults) {
        // A failed validation puts all the data into one failed group under the key generated from
        // "0", and no pairing is done.
        String errMsg = validate(internalOffsetParam, reportDataQueryResults);
        if (errMsg != null) {
            internalOffsetParam.getGroupDatas().add(newGroup(generateGroupKey("0"), reportDataQueryResults, errMsg));
            return;
        }
        List<AccurateMatchScheme.AccurateMatchSchemeEntry> schemeEntrys = getSchemeEntrys(internalOffsetParam);
        FundPlanSystem system = internalOffsetParam.getPlanSystem();
        Map<String, List<ReportDataQueryResult>> pairMap = new LinkedHashMap<>(16);
        for (ReportDataQueryResult data : reportDataQueryResults) {
            // Fields are joined in scheme order, and a missing value becomes "null". With one
            // entry, a row with our side 101 and other side 202 gives "101" and "202", and so the
            // pair key "101|202".
            String ourKey = schemeEntrys.stream().map(entry -> String.valueOf(getFieldVal(system, entry.getOurSideField(), data)))
                    .collect(Collectors.joining(","));
            String otherKey = schemeEntrys.stream().map(entry -> String.valueOf(getFieldVal(system, entry.getOtherSideField(), data)))
                    .collect(Collectors.joining(","));
            // A->B and B->A give the same key, so both directions land in one group.
            String pairKey = ourKey.compareTo(otherKey) <= 0 ? ourKey + "|" + otherKey : otherKey + "|" + ourKey;
            // A LinkedHashMap keeps the first-seen order, so batch numbers follow the order of the
            // rows.
            pairMap.computeIfAbsent(pairKey, key -> new ArrayList<>(4)).add(data);
        }
        int index = 1;
        for (List<ReportDataQueryResult> pairData : pairMap.values()) {
            String groupKey = generateGroupKey(String.valueOf(index++));
            internalOffsetParam.getGroupDatas().add(buildGroup(internalOffsetParam, groupKey, pairData));
        }
    }

    /**
     * A group of the data; it fails when the data hold only inflow or only outflow subjects, with a
     * message naming their reports.
     */
    private InternalOffsetGroupData buildGroup(InternalOffsetParam internalOffsetParam, String groupKey,
                                               List<ReportDataQueryResult> groupData) {
        Boolean inflowOnly = getOneSide(internalOffsetParam, groupData);
        if (inflowOnly == null) {
            return newGroup(groupKey, groupData, null);
        }
        // Rows without a report id add no number to the message.
        Set<Long> reportIds = groupData.stream().map(ReportDataQueryResult::getReportId).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        String reportNumbers = String.join(",", reportRepository.loadReportNumber(reportIds).values());
        String errMsg = String.format(ResManager.loadKDString("抵消批次%1$s中报表[%2$s]的数据只有%3$s方科目，找不到可抵消的对方数据。",
                "AccurateMatchMode_0", "tmc-fpm-business"), groupKey, reportNumbers, getSideName(inflowOnly));
        return newGroup(groupKey, groupData, errMsg);
    }

    /**
     * A group of the data under the key; without an error message it can be offset.
     */
    static InternalOffsetGroupData newGroup(String groupKey, List<ReportDataQueryResult> groupData, String errMsg) {
        InternalOffsetGroupData group = new InternalOffsetGroupData();
        group.setGroupKey(groupKey);
        group.setDataResult(groupData);
        group.setSuccess(errMsg == null);
        group.setErrMsg(errMsg);
        return group;
    }

    /**
     * @return null when the data hold both inflow and outflow subjects; otherwise whether they hold
     * inflow subjects only
     */
    static Boolean getOneSide(InternalOffsetParam internalOffsetParam, List<ReportDataQueryResult> data) {
        InnerRuleSubjectConfig subjectConfig = internalOffsetParam.getAuxiliaryData().getSubjectConfig();
        boolean hasInflow = !filterSubject(subjectConfig.getInSubjectOrderList(), data).isEmpty();
        boolean hasOutflow = !filterSubject(subjectConfig.getOutSubjectOrderList(), data).isEmpty();
        // Data with neither side give false, so they are reported as outflow only; empty data do
        // the same.
        return hasInflow && hasOutflow ? null : hasInflow;
    }

    static String getSideName(boolean inflow) {
        return inflow ? ResManager.loadKDString("流入", "AccurateMatchMode_1", "tmc-fpm-business")
                : ResManager.loadKDString("流出", "AccurateMatchMode_2", "tmc-fpm-business");
    }

    /**
     * The data of the inflow and outflow subjects of the parameter's subject configuration.
     */
    static List<ReportDataQueryResult> filterOffsetSubject(InternalOffsetParam internalOffsetParam,
                                                           List<ReportDataQueryResult> reportDataQueryResults) {
        InnerRuleSubjectConfig subjectConfig = internalOffsetParam.getAuxiliaryData().getSubjectConfig();
        // A copy, so that addAll does not grow the configuration's own inflow list.
        List<InnerRuleSubjectConfig.SubjectOrder> subjectOrders = new ArrayList<>(subjectConfig.getInSubjectOrderList());
        subjectOrders.addAll(subjectConfig.getOutSubjectOrderList());
        return filterSubject(subjectOrders, reportDataQueryResults);
    }

    private static List<ReportDataQueryResult> filterSubject(List<InnerRuleSubjectConfig.SubjectOrder> subjectOrders,
                                                             List<ReportDataQueryResult> reportDataQueryResults) {
        // A row counts when any of its dimension values, of whatever dimension, is one of the
        // subject ids. Null rows are dropped.
        Set<Long> subjectIds = subjectOrders.stream().map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId)
                .collect(Collectors.toSet());
        return reportDataQueryResults.stream().filter(Objects::nonNull)
                .filter(data -> data.getDimValList().stream().anyMatch(subjectIds::contains))
                .collect(Collectors.toList());
    }

    private static List<AccurateMatchScheme.AccurateMatchSchemeEntry> getSchemeEntrys(InternalOffsetParam internalOffsetParam) {
        AccurateMatchScheme scheme = internalOffsetParam.getAuxiliaryData().getSubjectConfig().getScheme();
        // No scheme gives no entries: every subject row passes the filter, and all rows share one
        // empty pair key.
        if (scheme == null || scheme.getSchemeEntrys() == null) {
            return Collections.emptyList();
        }
        return scheme.getSchemeEntrys();
    }

    /**
     * The value of the dimension a scheme field names (a main dimension by its number, a detail
     * dimension by its detail type number) in the data row; null when the row lacks it.
     */
    private static Object getFieldVal(FundPlanSystem system, String fieldNumber, ReportDataQueryResult data) {
        // The dimension list and the value list are parallel by index; the first dimension that
        // matches gives the value.
        for (int i = 0; i < data.getDimList().size(); i++) {
            Long dimensionId = data.getDimList().get(i).getDimensionId();
            boolean match = system.getDimList().stream().filter(dim -> Objects.equals(dim.getId(), dimensionId))
                    .anyMatch(dim -> Objects.equals(fieldNumber, dim.getDimType() == DimensionType.DETAILDIM
                            ? dim.getDetailDimType().getNumber() : dim.getNumber()));
            if (match) {
                return data.getDimValList().get(i);
            }
        }
        return null;
    }
}
