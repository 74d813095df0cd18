/*
 * Captures the dimension members of one report data cell so that two cells' combinations can be
 * compared. Both constructors walk the template dimensions of the report data: organization,
 * subject, period and currency members go into dimensionValueMap, with the organization member
 * also kept as the report org, and other dimensions go into detailFieldValueMap only when the
 * caller's match information lists them. isMatch then requires the same report org and checks each
 * entry of the argument's two maps against the same key in this object's maps. Instances share
 * only the static set of system dimension types.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.service.dto.MatchDataResultDTO;

/** 编制信息维度
 * 维度组合
 */
public class DimensionCombination {

    private static Log logger = LogFactory.getLog(DimensionCombination.class);

    /**
     * Organization, subject, period and currency are the system dimensions stored in
     * dimensionValueMap; the set is wrapped unmodifiable, so its contents cannot be changed
     * through it.
     */
    private static Set<DimensionType> SYSTEM_DIMENSION_TYPE;

    static {
        Set<DimensionType> dimensionTypeSet = new HashSet<>(8);
        dimensionTypeSet.add(DimensionType.ORG);
        dimensionTypeSet.add(DimensionType.SUBJECTS);
        dimensionTypeSet.add(DimensionType.PERIOD);
        dimensionTypeSet.add(DimensionType.CURRENCY);
        SYSTEM_DIMENSION_TYPE = Collections.unmodifiableSet(dimensionTypeSet);
    }


    /*
     * 系统维度值
     * */
    private Map<Long, Object> dimensionValueMap;

    /*
     * 信息结构字段
     * */
    private Map<Long, Object> detailFieldValueMap;

    /*
     * 编制主体
     * */
    private Long reportOrgId;

    /*
     * 编制主体维度id
     * */
    private Long reportOrgDimensionId;

    /**
     * Reads members from the report data by dimension id. Detail dimensions are kept only if
     * listed in the record's detail-matched ids, and any other non-system type only if listed in
     * its float-matched ids.
     */
    public DimensionCombination(PlanExecuteRecord planExecuteRecord) {
        this.dimensionValueMap = new HashMap<>(16);
        this.detailFieldValueMap = new HashMap<>(16);
        ReportData reportData = planExecuteRecord.getReportData();
        List<TemplateDim> dimList = reportData.getDimList();
        List<Long> detailMatchedDimIdS = planExecuteRecord.getDetailMatchedDimIdS();
        List<Long> floatMatchedDimIdS = planExecuteRecord.getFloatMatchedDimIdS();

        // Null id lists become empty, so the contains checks below keep no detail or float
        // dimension.
        detailMatchedDimIdS = Objects.isNull(detailMatchedDimIdS) ? Collections.emptyList() : detailMatchedDimIdS;
        floatMatchedDimIdS = Objects.isNull(floatMatchedDimIdS) ? Collections.emptyList() : floatMatchedDimIdS;

        //遍历模板维度
        for (TemplateDim templateDim : dimList) {
            //获取模板维度对应的维度id
            Long dimensionId = templateDim.getDimensionId();
            //获取维度模型对应的配置属性
            DimensionType dimType = templateDim.getDimType();

            //获取编制维度的维度值信息
            Object dimVal = reportData.getDimValByDimensionId(dimensionId);

            //判定编制维度是哪个类型 (系统，信息结构，动态多值)
            if (SYSTEM_DIMENSION_TYPE.contains(dimType)) {
                // The cast expects the organization member to be a Long id; any other type throws
                // ClassCastException.
                if (dimType == DimensionType.ORG) {
                    this.reportOrgId = (Long) dimVal;
                    this.reportOrgDimensionId = dimensionId;
                }
                // The organization is also stored here, so isMatch compares it twice: once through
                // reportOrgId and once by dimension id.
                dimensionValueMap.put(dimensionId, dimVal);
            } else if (dimType == DimensionType.DETAILDIM) {
                if (detailMatchedDimIdS.contains(dimensionId)) {
                    detailFieldValueMap.put(dimensionId, dimVal);
                }
            } else {
                if (floatMatchedDimIdS.contains(dimensionId)) {
                    detailFieldValueMap.put(dimensionId, dimVal);
                }
            }
        }
    }

    /**
     * Unlike the record constructor, system members are read from the report data by dimension
     * type, and non-system values come from the DTO's detail match info rather than from the
     * report data.
     */
    public DimensionCombination(MatchDataResultDTO dataResultDTO) {
        this.dimensionValueMap = new HashMap<>(16);
        this.detailFieldValueMap = new HashMap<>(16);
        ReportData reportData = dataResultDTO.getReportData();
        List<TemplateDim> dimList = reportData.getDimList();

        Map<TemplateDim, Object> detailMatchInfo = dataResultDTO.getDetailMatchInfo();
        // Keys join the dimension type number with the dimension id, e.g. number D and id 12 give
        // "D12", so the same template dimension gives the same key in both places.
        // Collectors.toMap throws IllegalStateException on a duplicate key and
        // NullPointerException on a null value.
        Map<String, Object> objectMap = detailMatchInfo.entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> entry.getKey().getDimType().getNumber()
                        .concat(entry.getKey().getDimensionId().toString()), Map.Entry::getValue));

        for (TemplateDim templateDim : dimList) {
            //获取维度模型对应的配置属性
            DimensionType dimType = templateDim.getDimType();
            Long dimensionId = templateDim.getDimensionId();
            // The value read here is used only for the system dimensions below.
            Object dimVal = reportData.getDimValByDimType(dimType, templateDim.getDetailDimType());
            if (SYSTEM_DIMENSION_TYPE.contains(dimType)) {
                if (dimType == DimensionType.ORG) {
                    this.reportOrgId = (Long) dimVal;
                    this.reportOrgDimensionId = dimensionId;
                }
                dimensionValueMap.put(dimensionId, dimVal);
            } else {
                String key = templateDim.getDimType().getNumber()
                        .concat(templateDim.getDimensionId().toString());
                // A non-system dimension that is missing from the match info is left out of both
                // maps.
                if (!objectMap.containsKey(key)) {
                    continue;
                }
                if (dimType == DimensionType.DETAILDIM) {
                    detailFieldValueMap.put(dimensionId, objectMap.get(key));
                } else {
                    // As in the record constructor, non-detail matched values here go into
                    // detailFieldValueMap, so they are compared as detail field values.
                    detailFieldValueMap.put(dimensionId, objectMap.get(key));
                }
            }
        }
    }



    /*
     * 判定当前维度是否匹配入参维度组合
     * 模板维度相同，具体成员必须一致
     * 是入参待匹配维度组合 小于等于 本维度
     * */
    public boolean isMatch(DimensionCombination dimensionCombination) {
        // Only the argument's entries are checked: this {org 1, period 5, currency 7} matches an
        // argument {org 1, period 5}, but not the reverse, because a key absent here reads as null
        // and fails against 7.
        logger.info("维度匹配，当前维度信息：{}，待匹配维度信息：{}", this, dimensionCombination);

        // Report orgs are compared first, and two null orgs count as equal.
        if (!Objects.equals(dimensionCombination.getReportOrgId(), this.reportOrgId)) {
            logger.info("编报主体不一致，当前编报主体:{},待匹配编报主体{}", this.reportOrgId, dimensionCombination.getReportOrgId());
            return false;
        }
        Map<Long, Object> dimensionValueMap = dimensionCombination.getDimensionValueMap();
        for (Map.Entry<Long, Object> entry : dimensionValueMap.entrySet()) {
            Long dimensionId = entry.getKey();
            Object value = entry.getValue();
            Object currentVal = this.dimensionValueMap.get(dimensionId);
            if (!Objects.equals(currentVal, value)) {
                logger.info("匹配失败,维度：{}，对应的维度成员不一致,当前维度成员{}，待匹配维度成员:{}", dimensionId, currentVal, value);
                return false;
            }
        }
        Map<Long, Object> detailFieldValueMap = dimensionCombination.getDetailFieldValueMap();
        // Detail fields follow the same one-way rule, so an argument with an empty detail map
        // passes this step whatever this object holds.
        for (Map.Entry<Long, Object> entry : detailFieldValueMap.entrySet()) {
            Long dimensionId = entry.getKey();
            Object value = entry.getValue();
            Object currentVal = this.detailFieldValueMap.get(dimensionId);
            if (!Objects.equals(currentVal, value)) {
                logger.info("匹配失败,明细字段：{}，对应的明细字段取值,当前取值{}，待匹配取值:{}", dimensionId, currentVal, value);
                return false;
            }
        }
        return true;
    }

    public Map<Long, Object> getDimensionValueMap() {
        return dimensionValueMap;
    }

    public Map<Long, Object> getDetailFieldValueMap() {
        return detailFieldValueMap;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public Long getReportOrgDimensionId() {
        return reportOrgDimensionId;
    }

    @Override
    public String toString() {
        return "DimensionCombination{" +
                "dimensionValueMap=" + dimensionValueMap +
                ", detailFieldValueMap=" + detailFieldValueMap +
                ", reportOrgId=" + reportOrgId +
                ", reportOrgDimensionId=" + reportOrgDimensionId +
                '}';
    }
}
