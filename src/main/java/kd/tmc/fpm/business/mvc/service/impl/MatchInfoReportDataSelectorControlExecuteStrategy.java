/*
 * For pre-occupy or actual-occupy runs, this picks which detail-table report data record each
 * control parameter should act on when several records share its dimensions, then returns the
 * decorated chain's result. validate walks the context's parameter list, narrows the candidates
 * with filter and orders them with getDetailComparator. It prefers a record that an existing
 * unreleased positive execution record of a bill in the same context already used; findSameDim
 * finds that record by comparing DimInfo values. setSuitReportData then swaps the chosen record
 * into the parameter and its match lists. All state lives in the shared controlContext and in the
 * ControlExecuteParam objects it changes.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.DetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections4.MapUtils;

public class MatchInfoReportDataSelectorControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy{

    /**
     * Detail control settings of the current control strategy, read once at construction; filter
     * uses them to find which detail dimensions a parameter must match.
     */
    private ControlStrategyDetailControlInfo controlStrategyDetailControlInfo ;

    public MatchInfoReportDataSelectorControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        // The passed strategy is wrapped in DetailCurrentControlDataFillControlExecuteStrategy
        // before it is handed to the decorator base.
        super(new DetailCurrentControlDataFillControlExecuteStrategy(controlExecuteStrategy));
        // Reads controlContext right after super returns, so the context must already be available
        // at that point.
        this.controlStrategyDetailControlInfo = controlContext.getControlStrategyDetailControlInfo();
    }

    /**
     * Every path ends in super.validate(); the selection only changes parameters as a side effect,
     * and non-positive operations skip it.
     */
    @Override
    public FpmOperateResult<ControlResult> validate() {
        // 仅仅针对预占或实占场景进行这个处理
        if(!this.controlContext.getPlanExecuteOpType().isPositiveOp()){
            return super.validate();
        }
        logger.info("预占或实占，明细表可能匹配到多条同维度数据，准备筛选出最佳记录。。。。");

        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        // 暂时仅仅针对明细表场景进行处理
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            // 如果取不到数据，有可能可以取到父维度数据，父维度数据是没有明细维度数据的
            if(EmptyUtil.isEmpty(controlExecuteParam.getReportData()) || controlExecuteParam.getReportData().isMainTable()){
                continue;
            }

            // Parameters with no other same-dimension matches keep their current report data.
            List<ReportData> matchedSameReportDataList = controlExecuteParam.getMatchedSameReportDataList();
            if(EmptyUtil.isEmpty(matchedSameReportDataList)){
                continue;
            }

            // An empty candidate list leaves the parameter unchanged; filter also returns one when
            // no record covers the required detail dimensions.
            List<ReportData> detailReportDataList = filter(controlExecuteParam);
            if(EmptyUtil.isEmpty(detailReportDataList)){
                continue;
            }

            // 按照优先级进行排序
            detailReportDataList.sort(getDetailComparator(controlExecuteParam));
            // The sort works in place, so when filter returned the parameter's own detail list,
            // that list stays reordered; index 0 is the best-ranked fallback.
            ReportData actualReportData = detailReportDataList.get(0);

            // The amount cache is loaded with every candidate for this system before a record is
            // chosen, not only with the winner.
            controlContext.getControlAmountCache().init(detailReportDataList, controlExecuteParam.getSystemId());
            // Built from the parameter's current, not yet replaced record, so the comparison uses
            // the dimensions and detail values first matched.
            DimInfo dimInfo = DimInfo.getInstance(controlExecuteParam);

            // A record that already holds an unreleased positive execution with identical
            // dimensions wins over the sort order, so later occupations land on the record already
            // in use.
            ReportData sameDim = findSameDim(dimInfo);
            if(sameDim != null){
                Optional<ReportData> first = detailReportDataList.stream().filter(rd -> Objects.equals(rd.getId(), sameDim.getId())).findFirst();
                if(!first.isPresent()){
                    // The earlier record is not among the candidates, so the sorted choice is
                    // applied instead.
                    setSuitReportData(controlExecuteParam, actualReportData);
                    continue;
                }
                ReportData actualRd = first.get();
                // The true flag only changes the log line; the swap itself is the same.
                setSuitReportData(controlExecuteParam, actualRd, true);

                continue;
            }

            // 预占或实占，筛选出最合适的记录,切换当前java对象里面的变量，后续直接复用
            setSuitReportData(controlExecuteParam,actualReportData);
        }

        logger.info("筛选完毕。。。。");
        return super.validate();
    }

    /**
     * Searches the trace records of every bill in the context that has same-dimension matches, not
     * only the current parameter's bill, and returns the first record whose DimInfo equals the
     * given one, or null.
     */
    private ReportData findSameDim(DimInfo dimInfo) {
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        // Bills are grouped by system id because trace lookups are keyed by system id and bill id.
        Map<Long, List<BillBizInfo>> systemBillMap = controlExecuteParamList.stream()
                .filter(controlExecuteParam -> EmptyUtil.isNoEmpty(controlExecuteParam.getMatchedSameReportDataList()))
                .collect(Collectors.groupingBy(ControlExecuteParam::getSystemId, Collectors.mapping(ControlExecuteParam::getBillBizInfo, Collectors.toList())));

        for (Map.Entry<Long, List<BillBizInfo>> entry : systemBillMap.entrySet()) {
            List<BillBizInfo> billBizInfoList = entry.getValue();
            for (BillBizInfo billBizInfo : billBizInfoList) {
                List<ControlTraceInfo> controlTraceInfoList = controlContext.getControlTraceInfo(entry.getKey(), billBizInfo.getBillId());
                if(EmptyUtil.isEmpty(controlTraceInfoList)){
                    continue;
                }
                for (ControlTraceInfo controlTraceInfo : controlTraceInfoList) {
                    List<PlanExecuteRecord> executeRecordList = controlTraceInfo.getExecuteRecordList();
                    if(EmptyUtil.isEmpty(executeRecordList)){
                        continue;
                    }

                    // Only positive executions whose unreleased amount, after getValueIfNull, is
                    // nonzero count; fully released records are ignored.
                    List<PlanExecuteRecord> planExecuteRecordList = executeRecordList.stream()
                            .filter(p -> p.getExecuteOpType().isPositiveOp())
                            .filter(p->CommonUtils.getValueIfNull(p.getUnReleaseAmt()).compareTo(BigDecimal.ZERO)!=0)
                            .collect(Collectors.toList());

                    if(EmptyUtil.isEmpty(planExecuteRecordList)){
                        continue;
                    }

                    for (PlanExecuteRecord planExecuteRecord : planExecuteRecordList) {
                        ReportData reportData = planExecuteRecord.getReportData();
                        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
                        DimInfo dimInfo1 = new DimInfo(dimensionInfoBean);
                        // The stored detail match info is keyed by TemplateDim, so it is rekeyed
                        // by dimension id to line up with the map getInstance builds.
                        Map<TemplateDim, Object> detailMatchInfo = planExecuteRecord.getDetailMatchInfo();
                        if(MapUtils.isNotEmpty(detailMatchInfo)) {
                            detailMatchInfo.forEach((k, v) -> dimInfo1.addDetailDimInfo(k.getDimensionId(), v));
                        }
                        // Both the dimension bean and the whole detail map must match; one extra
                        // or missing detail dimension makes the two differ.
                        if (Objects.equals(dimInfo, dimInfo1)) {
                            return reportData;
                        }
                    }
                }

            }
        }

        return null;
    }

    /**
     * Ranks by how many detail dimensions the bitmap records for each report data id, more first,
     * then by available amount, larger first. Example: A with 2 dims and 100 available, B with 2
     * and 300, and C with 3 and 50 sort as C, B, A.
     */
    private Comparator<ReportData> getDetailComparator(ControlExecuteParam controlExecuteParam) {
        BitMap<Long, Long> detailDimBitMap = controlExecuteParam.getDetailDimBitMap();
        return (o1, o2) -> {
            Integer size = detailDimBitMap.getKeys(o1.getId()).size();
            Integer size2 = detailDimBitMap.getKeys(o2.getId()).size();
            // 优先以匹配到的明细维度多少进行排序。然后按照可用金额进行排序(降序，优先可用金额大的)
            return  size.equals(size2) ? o2.getAvailableAmt().compareTo(o1.getAvailableAmt()) : size2.compareTo(size);
        };
    }

    private void setSuitReportData(ControlExecuteParam controlExecuteParam, ReportData actualRd) {
        setSuitReportData(controlExecuteParam, actualRd, false);
    }

    /**
     * Replaces the parameter's report data with actualRd and keeps the three related lists in
     * step; does nothing when the ids already match.
     */
    private void setSuitReportData(ControlExecuteParam controlExecuteParam, ReportData actualRd, boolean fromParent) {
        ReportData reportData = controlExecuteParam.getReportData();
        if(Objects.equals(reportData.getId(), actualRd.getId())){
            return;
        }
        logger.info("业务单据：{}，体系：{}，匹配维度：{}，匹配到的明细维度：{}，原编制数据id：{}，筛选后的最佳编制数据id：{},是否来自父级筛选：{}",
                controlExecuteParam.getBillBizInfo().getBillNo(),
                controlContext.getSystem(controlExecuteParam.getSystemId()).getName(),
                controlExecuteParam.getDimensionInfoBean(),
                controlExecuteParam.getDetailMatchedDimIdS(),
                reportData.getId(),
                actualRd.getId(),
                fromParent);

        // The rebuild must follow setReportData so that it reads the newly chosen record.
        controlExecuteParam.setReportData(actualRd);
        // 需要重新构建下明细Bitmap。前面已经拿过了
        controlExecuteParam.reBuildDetailDimensionInfo();

        // 在同维度列表与匹配列表中互换原数据与选中的数据
        List<ReportData> matchedSameReportDataList = controlExecuteParam.getMatchedSameReportDataList();
        List<ReportData> matchedReportDataList = controlExecuteParam.getMatchedReportDataList();
        // These removals go through List.remove and so through ReportData equality, while the
        // optional-list check below compares ids.
        matchedSameReportDataList.remove(actualRd);
        matchedSameReportDataList.add(reportData);
        matchedReportDataList.remove(reportData);
        matchedReportDataList.add(actualRd);

        // 原数据若不在可选列表中则加入
        List<ReportData> optionalMaybeNeedReportDataList = controlExecuteParam.getOptionalMaybeNeedReportDataList();
        Set<Long> optionalIds = optionalMaybeNeedReportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        if(!optionalIds.contains(reportData.getId())){
            optionalMaybeNeedReportDataList.add(reportData);
        }
    }

    /**
     * Narrows candidates only for pre-occupy; other operations get the full detail list back
     * unchanged, and so does pre-occupy without detail control settings or detail dimension ids
     * for the parameter's subject.
     */
    private List<ReportData> filter(ControlExecuteParam controlExecuteParam){
        // 仅针对预占进行处理
        if(!controlContext.getPlanExecuteOpType().isOccupy()){
            return controlExecuteParam.getAllDetailReportDataList();
        }

        List<ReportData> detailReportDataList = controlExecuteParam.getAllDetailReportDataList();
        DetailControlInfo detailControlInfo = controlStrategyDetailControlInfo.getDetailControlInfo(controlExecuteParam);
        if(EmptyUtil.isEmpty(detailControlInfo)){
            return detailReportDataList;
        }

        Set<Long> detailDimIds = detailControlInfo.getDetailDimIds(controlExecuteParam.getSubjectId());
        if(EmptyUtil.isEmpty(detailDimIds)){
            return detailReportDataList;
        }

        BitMap<Long, Long> detailDimBitMap = controlExecuteParam.getDetailDimBitMap();
        // Asks the bitmap for the ids of report data linked to the required detail dimension ids.
        List<Long> list = detailDimBitMap.findList(detailDimIds);
        if(EmptyUtil.isEmpty(list)){
            // No record covers the required detail dimensions, so the parameter is flagged as not
            // an accurate match and validate skips it.
            controlExecuteParam.setAccurateMatch(false);
            return Collections.emptyList();
        }
        // Copied into a set so the stream filter below looks ids up in constant time.
        Set<Long> reportDataIds = new HashSet<>(list);

        return detailReportDataList.stream().filter(rd -> reportDataIds.contains(rd.getId())).collect(Collectors.toList());
    }


    /**
     * Value holder for a dimension combination plus detail dimension values keyed by dimension id;
     * findSameDim compares instances only through equals.
     */
    static class DimInfo{
        private DimensionInfoBean dimensionInfoBean;
        private Map<Long, Object> detailDimMap;

        public DimInfo(DimensionInfoBean dimensionInfoBean) {
            this.dimensionInfoBean = dimensionInfoBean;
            this.detailDimMap = new HashMap<>(16);
        }

        public void addDetailDimInfo(Long detailDimId, Object detailDimValue){
            this.detailDimMap.put(detailDimId, detailDimValue);
        }

        public DimensionInfoBean getDimensionInfoBean() {
            return dimensionInfoBean;
        }

        public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
            this.dimensionInfoBean = dimensionInfoBean;
        }

        public Map<Long, Object> getDetailDimMap() {
            return detailDimMap;
        }

        public void setDetailDimMap(Map<Long, Object> detailDimMap) {
            this.detailDimMap = detailDimMap;
        }

        /**
         * Takes the detail dimension ids that the bitmap records against the current report data
         * id and reads their values from that record; with no values the detail map stays empty.
         */
        public static DimInfo getInstance(ControlExecuteParam controlExecuteParam) {
            DimInfo dimInfo = new DimInfo(controlExecuteParam.getDimensionInfoBean());
            ReportData reportData = controlExecuteParam.getReportData();
            BitMap<Long, Long> detailDimBitMap = controlExecuteParam.getDetailDimBitMap();
            Set<Long> keys = detailDimBitMap.getKeys(reportData.getId());
            Map<Long, Object> detailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(reportData, keys);
            if(MapUtils.isEmpty(detailDimValueMap)){
                return dimInfo;
            }

            detailDimValueMap.forEach(dimInfo::addDetailDimInfo);

            return dimInfo;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DimInfo dimInfo = (DimInfo) o;
            return Objects.equals(dimensionInfoBean, dimInfo.dimensionInfoBean) && Objects.equals(detailDimMap, dimInfo.detailDimMap);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dimensionInfoBean, detailDimMap);
        }
    }
}
