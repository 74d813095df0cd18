/*
 * Builds and reshapes dimension-value combinations for fund plan report data. It turns a
 * ReportData's index-aligned template-dimension and value lists into DimensionInfoBean pairs,
 * which can be filtered, reversed, or have the org value swapped. It formats member names and
 * slash-joined paths, builds predicates that match report data on detail-field values, and expands
 * per-dimension member scopes into every combination. It also builds an index tree over report
 * data, appends a virtual flow dimension to a system's dimension list, and maps period begin/end
 * subject members to their associated accounts. Every method is static, and the only shared state
 * is the logger.
 */
package kd.tmc.fpm.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexTreeGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategy;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategyFactory;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;
import kd.tmc.fpm.business.domain.service.impl.CommonDimMemberStrategy;
import kd.tmc.fpm.business.domain.service.impl.ReportDimensionMemberStrategy;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.utils.DateTimeUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 辅助类，便于查询编制数据
 */
public class DimensionInfoHelper {

    /**
     * Shared by the detail-field match predicate, which logs one line per candidate it tests.
     */
    private static final Log logger = LogFactory.getLog(DimensionInfoHelper.class);

    /**
     * Delegates with filterDetailDim set to true, so detail dimensions never appear in the
     * returned bean.
     */
    public static DimensionInfoBean replaceSumOrgFromDownDimensionInfo(ReportData reportData, Long sumOrgId) {
        return replaceSumOrgFromDownDimensionInfo(reportData, sumOrgId, true);
    }

    /**
     * Writes value at the position where dimensionId appears in the bean's id list, so the id and
     * value lists stay aligned; if the dimension is not in the bean, nothing changes.
     */
    public static void replaceDimValue(DimensionInfoBean dimensionInfoBean, Long dimensionId, Object value) {
        List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
        List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
        // indexOf compares with equals and returns the first match, so a Long id matches by value
        // and only its first occurrence is replaced.
        int index = dimensionIdList.indexOf(dimensionId);
        if (index == -1) {
            return;
        }
        memberIdList.set(index, value);
    }

    /**
     * Unpacks the report data's parallel dimension and value lists; both are read by the same
     * index below.
     */
    public static DimensionInfoBean replaceSumOrgFromDownDimensionInfo(ReportData reportData, Long sumOrgId, boolean filterDetailDim) {
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        return replaceSumOrgFromDownDimensionInfo(dimList, dimValList, sumOrgId, filterDetailDim);
    }

    /**
     * 用于替换下管编制的组织成合并组织
     */
    public static DimensionInfoBean replaceSumOrgFromDownDimensionInfo(List<TemplateDim> dimList, List<Object> dimValList, Long sumOrgId, boolean filterDetailDim) {
        // 维度id列表
        List<Long> dimensionIdList = new ArrayList<>(dimList.size());
        // 维度取值列表
        List<Object> dimensionValueList = new ArrayList<>(dimList.size());
        // Walks backward, so the bean's order is the reverse of the template order. For example,
        // template [ORG, PERIOD, SUBJECTS] with values [o1, p1, s1] and sumOrgId 9 yields ids
        // [SUBJECTS, PERIOD, ORG] and values [s1, p1, 9].
        for (int i = dimList.size() - 1; i >= 0; i--) {
            TemplateDim templateDim = dimList.get(i);
            // Detail dimensions are dropped only when the flag is true; otherwise they are kept
            // with their own value.
            if (templateDim.isDetailDim() && filterDetailDim) {
                continue;
            }

            dimensionIdList.add(templateDim.getDimensionId());

            // Each ORG-type dimension takes sumOrgId whatever its recorded value, and every other
            // dimension keeps the value at the same index. Empty values are not filtered here,
            // unlike in getDimensionInfoBeanByFilter.
            dimensionValueList.add(templateDim.getDimType() == DimensionType.ORG ? sumOrgId : dimValList.get(i));
        }
        return DimensionInfoBean.of(dimensionIdList, dimensionValueList);
    }

    /**
     * The always-true predicate still goes through the filter path, which drops detail dimensions
     * and empty values.
     */
    public static DimensionInfoBean getDimensionInfoBean(ReportData reportData) {
        return getDimensionInfoBeanByFilter(reportData, td -> true);
    }

    /**
     * Same as the ReportData overload but over raw lists, with empty values filtered out.
     */
    public static DimensionInfoBean getDimensionInfoBean(List<TemplateDim> dimList, List<Object> dimValList) {
        return getDimensionInfoBeanByFilter(dimList, dimValList, true, td -> true);
    }

    /**
     * Caller's predicate narrows the dimensions further; detail dimensions and empty values are
     * still removed by the filter method.
     */
    public static DimensionInfoBean getDimensionInfoBean(List<TemplateDim> dimList, List<Object> dimValList, Predicate<TemplateDim> predicate) {
        return getDimensionInfoBeanByFilter(dimList, dimValList, true, predicate);

    }


    /**
     * Default selection keeps only template dimensions that are visible and are not detail
     * dimensions.
     */
    public static DimensionInfoBean getDimensionInfoBean(ReportData reportData, ReportTemplate reportTemplate) {
        return getDimensionInfoBean(reportData, reportTemplate, td -> !td.isDetailDim() && td.isVisible());
    }

    /**
     * Keeps dimensions whose type reports itself as a main dimension type; empty values are
     * dropped as well.
     */
    public static DimensionInfoBean getMainDimensionInfoBean(ReportData reportData) {
        return getDimensionInfoBeanByFilter(reportData, templateDim -> templateDim.getDimType().isMainDimensionType());
    }

    /**
     * 基于模板获取维度信息
     *
     * @param reportData     reportData
     * @param reportTemplate 报表模板
     * @return 维度信息
     */
    public static DimensionInfoBean getDimensionInfoBean(ReportData reportData, ReportTemplate reportTemplate, Predicate<TemplateDim> predicate) {
        // The predicate is tested against the template's dimensions, not the report data's, so a
        // dimension is kept according to its template settings; only the resulting id set is used
        // to filter the report data.
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        Set<Long> dimensionIds = allTemplateDim.stream()
                .filter(predicate::test)
                .map(TemplateDim::getDimensionId).collect(Collectors.toSet());
        // Ids and values of the result come from EvalDimensionCombination, so their order and
        // content follow that class rather than the reversed walk used by the filter methods.
        EvalDimensionCombination evalDimensionCombination = EvalDimensionCombination
                .getEvalDimensionCombinationByReportData(reportData, templateDim -> dimensionIds.contains(templateDim.getDimensionId()));
        List<EvalDimensionVal> evalDimensionValList = evalDimensionCombination.getEvalDimensionValList();
        // Both lists are mapped from the same evalDimensionValList in one order, which keeps ids
        // and values aligned.
        return DimensionInfoBean.of(evalDimensionValList.stream().map(EvalDimensionVal::getDimensionId).collect(Collectors.toList()),
                evalDimensionValList.stream().map(EvalDimensionVal::getValue).collect(Collectors.toList()));
    }

    /**
     * 基于报表过滤维度信息
     *
     * @param reportData reportData
     * @return 维度信息
     */
    public static DimensionInfoBean getDimensionInfoBeanByFilter(ReportData reportData, Predicate<TemplateDim> predicate) {
        // Empty values are filtered out by default.
        return getDimensionInfoBeanByFilter(reportData, true, predicate);
    }

    /**
     * 基于报表过滤维度信息
     *
     * @param reportData reportData
     * @return 维度信息
     */
    public static DimensionInfoBean getDimensionInfoBeanByFilter(ReportData reportData, boolean filterEmptyVale, Predicate<TemplateDim> predicate) {

        //  维度取值列表 从下往上反向取值
        List<Object> dimValList = reportData.getDimValList();
        // Passes the two lists straight through; the callee assumes they are index-aligned.
        List<TemplateDim> dimList = reportData.getDimList();
        return getDimensionInfoBeanByFilter(dimList, dimValList, filterEmptyVale, predicate);

    }

    /**
     * 基于报表过滤维度信息
     *
     * @param dimList    维度模板
     * @return 维度信息
     */
    public static DimensionInfoBean getDimensionInfoBeanByFilter(List<TemplateDim> dimList, List<Object> dimValList, boolean filterEmptyVale, Predicate<TemplateDim> predicate) {

        // 维度id列表
        List<Long> dimensionIdList = new ArrayList<>(dimList.size());
        // 维度取值列表
        List<Object> dimensionValueList = new ArrayList<>(dimList.size());
        // Iterates from last to first, so the bean lists come out in reverse template order, the
        // same as in replaceSumOrgFromDownDimensionInfo.
        for (int i = dimList.size() - 1; i >= 0; i--) {
            TemplateDim templateDim = dimList.get(i);
            // DETAILDIM entries are skipped before the predicate runs, so even an always-true
            // predicate yields only non-detail dimensions.
            if (templateDim.getDimType() == DimensionType.DETAILDIM) {
                continue;
            }
            if (!predicate.test(templateDim)) {
                continue;
            }
            Object val = dimValList.get(i);
            // EmptyUtil.isEmpty decides what counts as empty. When filtering is off, null values
            // are still added, so the id and value lists keep the same length.
            if (filterEmptyVale && EmptyUtil.isEmpty(val)) {
                continue;
            }

            dimensionIdList.add(templateDim.getDimensionId());

            dimensionValueList.add(val);
        }
        return DimensionInfoBean.of(dimensionIdList, dimensionValueList);
    }

    /**
     * 获取维度路径函数
     *
     * @param system 资金计划系统
     * @return 维度路径函数
     */
    public static Function<DimensionInfoBean, String> getDimPathFunction(FundPlanSystem system) {
        // 维度映射表，后面查询需要基于维度来决定查询那个对象, key: 维度id
        Map<Long, Dimension> dimensionMap = system.getMainDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        // 成员映射表
        Map<Long, DimMember> dimMemberMap = system.getMainDimList().stream().map(Dimension::getAllDimMemberList)
                .filter(Objects::nonNull).flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, m -> m, (a, b) -> a));
        // 生成函数
        return dimensionInfoBean -> {
            // 维度id列表
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            // 成员id列表
            List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
            // The two lookup maps are built once when the function is created and reused on every
            // call; each call collects at most one member name per dimension.
            Map<Long, String> dimNameMap = new HashMap<>(dimensionIdList.size());
            for (int i = 0; i < dimensionIdList.size(); i++) {
                Long dimensionId = dimensionIdList.get(i);
                // Dimensions that are not main dimensions of the system are left out of the path.
                if (!dimensionMap.containsKey(dimensionId)) {
                    continue;
                }
                Object memberId = memberIdList.get(i);
                // The value is looked up as an Object in a Long-keyed map, so only a Long equal to
                // a member id finds a match; values of any other type give null, and that
                // dimension is skipped.
                DimMember dimMember = dimMemberMap.get(memberId);
                if (Objects.isNull(dimMember)) {
                    continue;
                }
                // putIfAbsent keeps the first name when the same dimension id appears more than
                // once in the bean.
                dimNameMap.putIfAbsent(dimensionId, dimMember.getName());
            }
            // Path order follows the dimension-type score, not the bean order. For example, a bean
            // holding SUBJECTS "Sales", ORG "HQ" and PERIOD "P1" gives "HQ/P1/Sales". Dimensions
            // with equal scores keep the HashMap key order, and an empty bean gives an empty
            // string.
            return dimNameMap.keySet().stream().map(dimensionMap::get)
                    .sorted(Comparator.comparing(dimension -> getScoreByDimensionType(dimension)))
                    .map(Dimension::getId)
                    .map(dimNameMap::get)
                    .collect(Collectors.joining("/"));
        };
    }


    /**
     * Ranks dimensions for path ordering, lowest first. ORG scores 1, CURRENCY 20, PERIOD 30,
     * SUBJECTS 40, ACCOUNTTYPE, COMPANY and SETTLEMENT_TYPE 50, CUSTOM 60, and detail dimensions
     * 0, 90 or 100 by subtype.
     */
    public static int getScoreByDimensionType(Dimension dimension) {
        switch (dimension.getDimType()) {
            case ORG:
                return 1;
            case CURRENCY:
                return 20;
            case PERIOD:
                return 30;
            case SUBJECTS:
                return 40;
            case ACCOUNTTYPE:
            case COMPANY:
            case SETTLEMENT_TYPE:
                return 50;
            case CUSTOM:
                return 60;
            case DETAILDIM:
                // 计划金额排在最前
                DetailDimType detailDimType = dimension.getDetailDimType();
                // A plan-amount detail dimension scores 0, which puts it before ORG at 1.
                if (detailDimType == DetailDimType.PLAN_AMOUNT) {
                    return 0;
                }
                // Counterparty type scores 90, which places it just before the remaining detail
                // dimensions at 100.
                if (detailDimType == DetailDimType.CONNTERPARTY_TYPE) {
                    return 90;
                }
                return 100;
            // Any other type scores 0 and ties with plan amount, so it also sorts ahead of ORG.
            default:
                return 0;
        }
    }

    /**
     * 获取明细字段维度取值map
     *
     * @param reportData 编制数据
     * @return {@link Map<Long, Object>}
     */
    public static Map<Long, Object> getDetailDimValueMap(ReportData reportData, Set<Long> detailControlBaseDimensionIds) {
        // Empty values are left out by default, so a candidate whose field is blank counts as not
        // having that field.
        return getDetailDimValueMap(reportData, detailControlBaseDimensionIds, true);
    }

    /**
     * 获取明细字段维度取值map
     *
     * @param reportData 编制数据
     * @return {@link Map<Long, Object>}
     */
    public static Map<Long, Object> getDetailDimValueMap(ReportData reportData, Set<Long> detailControlBaseDimensionIds, boolean filterNullOrEmpty) {
        // Scans in template order, keeping only visible dimensions whose id is in the given set.
        // If an id repeats, the later value overwrites the earlier one, and the map can hold fewer
        // entries than the set when dimensions are missing, hidden or empty.
        Map<Long, Object> detailDimValueMap = new HashMap<>(detailControlBaseDimensionIds.size());
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            // A hidden dimension is skipped even if its id is in the requested set.
            if (!templateDim.isVisible()) {
                continue;
            }
            Long dimensionId = templateDim.getDimensionId();
            if (!detailControlBaseDimensionIds.contains(dimensionId)) {
                continue;
            }
            Object val = dimValList.get(i);
            if (filterNullOrEmpty && EmptyUtil.isEmpty(val)) {
                continue;
            }
            detailDimValueMap.put(dimensionId, val);
        }
        return detailDimValueMap;
    }

    /**
     * 获取明细字段维度匹配过滤器
     *
     * @param detailDimValueMap detailDimValueMap
     * @return {@link Predicate<ReportData>}
     */
    public static Predicate<ReportData> getDetailFieldMatchFilter(Map<Long, Object> detailDimValueMap) {
        // Uses the target map's own keys as the dimension set, so each candidate is read over
        // exactly the dimensions the target holds.
        return getDetailFieldMatchFilter(detailDimValueMap, detailDimValueMap.keySet());
    }

    /**
     * 获取编制数据明细字段值与detailDimValueMap匹配过滤器
     *
     * @param detailDimValueMap 明细字段维度取值map
     * @return 过滤器
     */
    public static Predicate<ReportData> getDetailFieldMatchFilter(Map<Long, Object> detailDimValueMap, Set<Long> detailControlBaseDimensionIds) {
        // Each test re-reads the candidate's detail values with empty filtering on, then requires
        // the same entry count and equal values for every target key.
        return rd -> {
            Map<Long, Object> rdDetailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(rd, detailControlBaseDimensionIds);
            // Logs the dimension ids, the candidate id, and both value maps for every candidate
            // tested, at info level.
            logger.info("明细字段匹配,待匹配的明细字段维度id：{}，待匹配的编制数据：{}，对应的明细字段值：{}，目标编制数据的明细字段值：{}",detailControlBaseDimensionIds,rd.getId(),rdDetailDimValueMap,detailDimValueMap);
            // Rejects early when the counts differ; for example, target {A:1, B:2} against
            // candidate {A:1} is false.
            if (detailDimValueMap.size() != rdDetailDimValueMap.size()) {
                return false;
            }
            for (Map.Entry<Long, Object> entry : detailDimValueMap.entrySet()) {
                Long key = entry.getKey();
                Object value = entry.getValue();
                Object val = rdDetailDimValueMap.get(key);

                // Objects.equals is type-sensitive, so a Long 1 and a String "1" do not match.
                if (!Objects.equals(val, value)) {
                    return false;
                }
            }
            return true;
        };
    }

    /**
     * 获取主维度信息
     *
     * @param dimList    维度模板
     * @param dimValList 维度值
     * @param dimType    维度类型
     * @return 维度值
     */
    public static Object getMainDimVal(List<TemplateDim> dimList, List<Object> dimValList, DimensionType dimType) {
        // A detail dimension type always gives null here; for any other type the first matching
        // dimension's value is returned.
        if (dimType == DimensionType.DETAILDIM) {
            return null;
        }
        return getDimVal(dimList, dimValList, dimType, null);
    }

    /**
     * 获取维度信息
     *
     * @param dimList       维度模板
     * @param dimValList    维度值
     * @param dimType       维度类型
     * @param detailDimType 明细维度类型
     * @return 维度值
     */
    public static Object getDimVal(List<TemplateDim> dimList, List<Object> dimValList, DimensionType dimType, DetailDimType detailDimType) {
        // A null detailDimType matches any subtype. The result is null both when no dimension
        // matches and when the matched value itself is null.
        OptionalInt dimValIdxOpt = getDimIdx(dimList, dimType, detailDimType);
        return dimValIdxOpt.isPresent() ? dimValList.get(dimValIdxOpt.getAsInt()) : null;
    }

    /**
     * 获取显示名称
     *
     * @param dimList       维度模板
     * @param dimValList    维度值
     * @param dimType       维度类型
     * @param detailDimType 明细维度类型
     * @return 显示名称
     */
    public static String getDimValDisplayName(List<TemplateDim> dimList, List<Object> dimValList, DimensionType dimType, DetailDimType detailDimType) {
        OptionalInt dimValIdxOpt = getDimIdx(dimList, dimType, detailDimType);
        if (!dimValIdxOpt.isPresent()) {
            return null;
        }
        int idx = dimValIdxOpt.getAsInt();
        Object auxDimVal = null;
        // A counterparty name can only be resolved by also knowing the counterparty type, whose
        // value names the base-data entity to look up.
        if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
            OptionalInt opUserTypeDetailDimIdx = getDimIdx(dimList, DimensionType.DETAILDIM, DetailDimType.CONNTERPARTY_TYPE);
            auxDimVal = opUserTypeDetailDimIdx.isPresent() ? dimValList.get(opUserTypeDetailDimIdx.getAsInt()) : null;
        }
        // Formats the value at the matched index, passing the counterparty type as the auxiliary
        // value when it was found.
        return getDimValDisplayName(dimList.get(idx), dimValList.get(idx), auxDimVal);
    }

    /**
     * findAny is used, so if several dimensions match, the stream contract does not fix which
     * index is returned.
     */
    private static OptionalInt getDimIdx(List<TemplateDim> dimList, DimensionType dimType, DetailDimType detailDimType) {
        return IntStream.range(0, dimList.size())
                .filter(idx -> dimType == dimList.get(idx).getDimType()
                        && (detailDimType == null || detailDimType == dimList.get(idx).getDetailDimType())).findAny();
    }

    /**
     * 根据维度模板、维度值，获取维度的显示名称
     *
     * @param dimTpl  维度模板
     * @param dimVal  维度值
     * @param auxDimVal 辅助维度值
     * @return 维度的显示名称
     */
    public static String getDimValDisplayName(TemplateDim dimTpl, Object dimVal, Object auxDimVal) {
        // Empty values return null before any lookup.
        if (EmptyUtil.isEmpty(dimVal)) {
            return null;
        }
        if (dimTpl.getDimType() != DimensionType.DETAILDIM) {
            // For a non-detail dimension, the value is treated as a member id in fpm_member, and
            // the localized name is read from the cached record.
            DynamicObject dynamicObject = TmcDataServiceHelper.loadSingleFromCache(dimVal, "fpm_member", "name");
            return dynamicObject.getLocaleString("name").getLocaleValue();
        }
        DetailDimType detailDimType = dimTpl.getDetailDimType();
        // Bank category, bank account and business partner use the subtype's extension value as
        // the base-data entity name.
        if (Arrays.asList(DetailDimType.BANK_CATE, DetailDimType.BANK_ACCOUNT, DetailDimType.BUSINESS_PARTNER).contains(detailDimType)) {
            return getDetailDimDataDisplayName(DetailDataType.BASEDATA, dimVal, String.valueOf(detailDimType.getExtVal()));
        } else if (DetailDimType.PLAN_DATE == detailDimType) {
            // Plan dates are formatted through the DATE branch of the helper.
            return getDetailDimDataDisplayName(DetailDataType.DATE, dimVal, null);
        } else if (DetailDimType.COUNTERPARTY_NAME == detailDimType) {
            // The auxiliary value is cast to String and used as the entity name; without it, the
            // raw value is returned as text.
            if (Objects.nonNull(auxDimVal)) {
                String bdEntity = (String) auxDimVal;
                return getDetailDimDataDisplayName(DetailDataType.MUTIBASEDATA, dimVal, bdEntity);
            } else {
                return String.valueOf(dimVal);
            }
        } else if (DetailDimType.isExtraField(detailDimType)) {
            // Extra fields are formatted by the template's own data type and base-data type.
            return getDetailDimDataDisplayName(dimTpl.getDetailDataType(), dimVal, dimTpl.getBaseDataType());
        } else {
            return String.valueOf(dimVal);
        }
    }

    /**
     * A null or empty data type gives null instead of a formatted value.
     */
    private static String getDetailDimDataDisplayName(DetailDataType detailDataType, Object dimVal, String baseDataType) {
        if (EmptyUtil.isEmpty(detailDataType)) {
            return null;
        }
        switch (detailDataType) {
            case DATE:
                // Dates are formatted as yyyy/MM/dd; any other object falls back to
                // String.valueOf.
                return dimVal instanceof Date ? DateTimeUtil.format((Date) dimVal, "yyyy/MM/dd") : String.valueOf(dimVal);
            case AMOUNT:
                // toPlainString avoids exponent notation, so 1E+3 becomes "1000".
                return dimVal instanceof BigDecimal ? ((BigDecimal) dimVal).toPlainString() : String.valueOf(dimVal);
            case BASEDATA:
            case MUTIBASEDATA:
                // Accepts a Long or a numeric string; a non-numeric string makes Long.valueOf
                // throw NumberFormatException.
                Long pkId = (dimVal instanceof Long) ? (Long) dimVal : Long.valueOf(String.valueOf(dimVal));
                DynamicObject dynamicObject = TmcDataServiceHelper.loadSingleFromCache(pkId, baseDataType, "name");
                // When the record cannot be loaded, the result is null.
                return Objects.nonNull(dynamicObject) ? dynamicObject.getLocaleString("name").getLocaleValue() : null;
            default:
                // 非字符串的统一先toString
                return String.valueOf(dimVal);
        }
    }

    /**
     * 获取明细字段值（数据库中）集合
     * 从接口取出的数据, 时间是String，数字是String
     *
     * @param detailDim 明细字段
     * @param valList   明细字段值集合值
     * @return {@link List<Object>}
     */
    public static List<Object> transferDetailFieldDBValList(Dimension detailDim, List<Object> valList) {
        // When the dimension is null, is not a detail dimension, or the list is empty, the same
        // list object is returned unchanged.
        if (Objects.isNull(detailDim) || detailDim.getDimType() != DimensionType.DETAILDIM || CollectionUtils.isEmpty(valList)) {
            return valList;
        }
        DetailDimType detailDimType = detailDim.getDetailDimType();
        MemberType memberType = detailDim.getMemberType();
        List<Object> transferValList = new ArrayList<>(valList.size());
        for (Object value : valList) {
            // Nulls are kept in place so the output stays index-aligned with the input.
            if (Objects.isNull(value)) {
                transferValList.add(null);
                continue;
            }
            // 额外明细字段的值以字符串的格式存储
            if (!DetailDimType.isExtraField(detailDimType)) {
                // 基础字段以实际类型存储
                if (memberType == MemberType.DATE && value instanceof String && DateTimeUtil.isValidDateStr((String) value)) {
                    // Base detail fields are stored as real types, so valid date strings are
                    // parsed into Date.
                    Date date = DateTimeUtil.parseDate((String) value);
                    transferValList.add(date);
                } else if (memberType == MemberType.BASE_DATA && value instanceof String) {
                    // Base-data ids arrive as strings and become Long; a non-numeric string throws
                    // NumberFormatException.
                    Long id = Long.valueOf((String) value);
                    transferValList.add(id);
                } else
                    transferValList.add(value);
            } else {
                // Extra fields are stored as strings, so a Date becomes its epoch milliseconds;
                // for example, a Date 1000 ms after the epoch becomes "1000".
                if (value instanceof Date) {
                    Date date = (Date) value;
                    transferValList.add(String.valueOf(date.getTime()));
                } else if (memberType == MemberType.DATE && value instanceof String && DateTimeUtil.isValidDateStr((String) value)) {
                    // Date strings are parsed first so that they are stored in the same
                    // millisecond form as Date values.
                    Date date = DateTimeUtil.parseDate((String) value);
                    transferValList.add(String.valueOf(date.getTime()));
                } else if (value instanceof BigDecimal) {
                    // Amounts become plain strings without exponent notation, which matches the
                    // formatting used for display.
                    BigDecimal amt = (BigDecimal) value;
                    transferValList.add(amt.toPlainString());
                } else
                    transferValList.add(String.valueOf(value));
            }
        }
        return transferValList;
    }

    /**
     * 穿透维度取值信息查询数据集生成维度数据集合
     *
     * @param dimValueListInfo 穿透维度取值信息查询数据集
     * @return List<DimensionInfoBean>
     */
    public static List<DimensionInfoBean> getDimensionInfoBeanFromDimensionValueInfo(DimValueListInfo dimValueListInfo) {
        // An empty info object yields an empty list.
        if (dimValueListInfo.isEmpty()) {
            return Collections.emptyList();
        }
        List<List<Object>> dimValueList = dimValueListInfo.getDimValueList();
        List<Dimension> dimensionList = dimValueListInfo.getDimensionList();
        // Builds the Cartesian product of member lists in dimension order. For example, A [a1, a2]
        // with B [b1, b2, b3] gives 6 beans, each with ids [A, B]. Both lists of the info object
        // are read by the same index.
        List<DimensionInfoBean> dimensionInfoBeanList = Collections.emptyList();

        for (int i = 0; i < dimensionList.size(); i++) {
            List<Object> objectList = dimValueList.get(i);
            Dimension dimension = dimensionList.get(i);
            Long dimensionId = dimension.getId();
            // While the product is still empty, the current dimension seeds it with one bean per
            // member; if that dimension has no members, the next dimension seeds it instead.
            if (EmptyUtil.isEmpty(dimensionInfoBeanList)) {
                dimensionInfoBeanList = objectList.stream()
                        .map(memberId -> DimensionInfoBean.of(Lists.newArrayList(dimensionId), Lists.newArrayList(memberId))).collect(Collectors.toList());
            } else if (!EmptyUtil.isEmpty(objectList)) {
                dimensionInfoBeanList = dimensionInfoBeanList.stream().map(dimensionInfoBean -> objectList.stream()
                                .map(memberId -> {
                                    // A copy is made for each member so that every combination
                                    // extends its own bean.
                                    DimensionInfoBean copy = dimensionInfoBean.copy();
                                    copy.addDimensionInfo(dimensionId, memberId);
                                    return copy;
                                }
                        ).collect(Collectors.toList()))
                        .flatMap(Collection::stream).collect(Collectors.toList());
            }
        }
        return dimensionInfoBeanList;
    }

    /**
     * 获取维度成员范围策略列表
     *
     * @param report 报表
     * @return {@link List<IDimensionMemberStrategy>}
     */
    public static List<IDimensionMemberStrategy> getDimensionMemberStrategyList(Report report) {
        // Order matters: the report-based strategy is asked first, and the common strategy is the
        // fallback.
        return Lists.newArrayList(new ReportDimensionMemberStrategy(report), new CommonDimMemberStrategy());
    }

    /**
     * 获取模板中维度成员的dimensionInfoBeanList
     *
     * @param system 资金计划系统
     * @param template 模板
     * @param dimensionMemberStrategyList 维度成员策略范围
     * @return {@link List<DimensionInfoBean>}
     */
    public static List<DimensionInfoBean> getDimensionInfoBeanListFromTemplate(FundPlanSystem system, ReportTemplate template, List<IDimensionMemberStrategy> dimensionMemberStrategyList) {
        // Dimensions are keyed by id and the first is kept on duplicates. A template dimension
        // that is not a main dimension is passed to the strategies as null.
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        Map<Long, Dimension> dimensionMap = system.getMainDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a,b) -> a));
        DimValueListInfo dimValueListInfo = new DimValueListInfo();
        for (TemplateDim templateDim : allTemplateDim) {
            Dimension dimension = dimensionMap.get(templateDim.getDimensionId());

            for (IDimensionMemberStrategy dimensionMemberStrategy : dimensionMemberStrategyList) {
                // A null scope means this strategy cannot answer, so the next one is tried; a
                // non-null scope, even an empty one, stops the chain.
                List<?> memberScope = dimensionMemberStrategy.getMemberScope(dimension, templateDim);
                if(memberScope == null){
                    // 不能获取则走下一步
                    continue;
                }
                // Each member value is appended under the dimension. If no strategy answers, the
                // dimension adds nothing and is skipped in the product.
                memberScope.forEach(val -> dimValueListInfo.addDimensionValue(dimension, val));
                break ;
            }
        }
        return getDimensionInfoBeanFromDimensionValueInfo(dimValueListInfo);
    }

    /**
     * The tree is built from a strategy before any data is mounted. Only report data not flagged
     * as auxiliary info is attached to it.
     */
    public static DimensionIndexTree buildIndex(ReportDataSource reportDataSource, FundPlanSystem system) {
        // 树生成策略
        IndexTreeGenerateStrategy strategy = IndexTreeGenerateStrategyFactory.createReportDataStrategy(reportDataSource, system);
        // 树生成器
        DimensionIndexTreeGenerator generator = new DimensionIndexTreeGenerator(strategy);
        // 索引树
        DimensionIndexTree indexTree = generator.build();
        // 挂载报表数据
        List<ReportData> mountReportDataList = reportDataSource.getReportDataList().stream().filter(o -> !o.isAuxiliaryInfo()).collect(Collectors.toList());
        // Mounting happens after build so the data is placed into a finished tree.
        kd.tmc.fpm.business.helper.ReportHelper.mountReportData(indexTree, mountReportDataList);
        return indexTree;
    }

    /**
     * If the system already has an ACCOUNTTYPE dimension, an empty map is returned and nothing is
     * added. Otherwise, each subject member id is mapped to the virtual flow member matching its
     * flow type, and the virtual dimension is appended to the system's dimension list.
     */
    public static Map<Long, Long> createViAccountDim(FundPlanSystem system) {
        if(system.getDimList().stream().anyMatch(dim -> dim.getDimType() == DimensionType.ACCOUNTTYPE)){
            return Maps.newHashMapWithExpectedSize(0);
        }
        // 1. 虚拟流向维度信息
        Dimension viSubjectDim = DimensionInfoHelper.createSubjectFlowDim();
        List<Dimension> dimList = system.getDimList();
        // The first dimension whose type is a subject dimension supplies the members; without one,
        // the freshly built virtual dimension is discarded.
        Optional<Dimension> subjectOptional = dimList.stream().filter(item -> item.getDimType().isSubjectDim()).findFirst();
        if (!subjectOptional.isPresent()) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        List<DimMember> memberList = viSubjectDim.getMemberList();
        // 虚拟流向科目映射表
        Map<String, DimMember> virtualSubjectFlowMemberMap = memberList.stream()
                .collect(Collectors.toMap(DimMember::getNumber, Function.identity(), (a, b) -> a));
        Dimension subject = subjectOptional.get();
        // Each member is cast to AccountMember; a member of any other class throws
        // ClassCastException.
        List<AccountMember> subjectMemberList = subject.getAllDimMemberList().stream().map(AccountMember.class::cast).collect(Collectors.toList());
        // 科目-流向映射表
        Map<Long, Long> subject2SubjectFlowMap = Maps.newHashMapWithExpectedSize(subjectMemberList.size());
        for (AccountMember subjectMember : subjectMemberList) {
            FlowType flowType = subjectMember.getFlowType();
            // Members are matched to a virtual member by flow type number; members with no virtual
            // counterpart are left out of the map.
            DimMember virtualSubjectFlowMember = virtualSubjectFlowMemberMap.get(flowType.getNumber());
            if (Objects.isNull(virtualSubjectFlowMember)) {
                continue;
            }
            subject2SubjectFlowMap.putIfAbsent(subjectMember.getId(), virtualSubjectFlowMember.getId());
        }
        // This changes the system's own dimension list, which must be mutable, and happens only
        // when a subject dimension was found.
        dimList.add(viSubjectDim);
        return subject2SubjectFlowMap;
    }

    /**
     * 创建科目流向虚拟维度
     *
     * @return 虚拟流向维度Dimension
     */
    public static Dimension createSubjectFlowDim() {
        String dimName = ResManager.loadKDString("流向", "ReportTemplateBuildV2Action_9", "tmc-fpm-business", new Object[0]);
        // Built as an ACCOUNTTYPE dimension, which is also the type the caller checks for before
        // adding another.
        Dimension subjectFlowDim = createVirtualDim(DimensionType.ACCOUNTTYPE, dimName);
        // Members are filled after creation, replacing the empty list that createVirtualDim sets.
        fillFlowMember(subjectFlowDim);
        return subjectFlowDim;
    }

    public static Dimension createVirtualDim(DimensionType dimensionType, String dimName) {
        // A new global id is generated on each call, so two virtual dimensions never share an id.
        long dimId = DB.genGlobalLongId();
        Dimension virtualDim = new Dimension();
        virtualDim.setId(dimId);
        virtualDim.setDimType(dimensionType);
        virtualDim.setName(dimName);
        virtualDim.setVisible(true);
        // The number and the shrek key are both the type's number.
        virtualDim.setNumber(dimensionType.getNumber());
        virtualDim.setShrekKey(virtualDim.getNumber());
        // Starts with an empty member list so callers can fill it afterwards.
        virtualDim.setMemberList(new ArrayList<>(0));
        return virtualDim;
    }

    /**
     * Creates one member for each FlowType value. The id is the virtual id, and the number, long
     * number, sort code and shrek key are all set to the flow number.
     */
    private static void fillFlowMember(Dimension virtualDim) {
        FlowType[] values = FlowType.values();
        List<DimMember> memberList = new ArrayList<>(values.length);
        for (FlowType flowType : values) {
            DimMember inDimMember = new DimMember();
            // flowType的枚举值为虚拟的维度成员ID
            inDimMember.setId(flowType.getVirtualId());
            inDimMember.setNumber(flowType.getNumber());
            inDimMember.setLongNumber(flowType.getNumber());
            inDimMember.setSortCode(flowType.getNumber());
            // The name comes from the FlowEnum whose value equals the flow number; with no match,
            // the name is an empty string.
            Optional<FlowEnum> flowEnumOpt = Arrays.stream(FlowEnum.values()).filter(flowEnum -> flowEnum.getValue().equals(flowType.getNumber())).findAny();
            inDimMember.setName(flowEnumOpt.isPresent() ? flowEnumOpt.get().getName() : "");
            inDimMember.setMemberType(MemberType.DIM_MEMBER);
            inDimMember.setShrekKey(flowType.getNumber());
            // Links each member to the virtual dimension's generated id.
            inDimMember.setDimensionId(virtualDim.getId());
            memberList.add(inDimMember);
        }
        virtualDim.setMemberList(memberList);
    }

    /**
     * Collects the values of non-detail dimensions cast to Long, with duplicates merged by the
     * set. A non-Long value throws ClassCastException, and a null value is added as null.
     */
    public static Set<Long> getDimValues(ReportData reportData) {
        Set<Long> set = new HashSet<>(8);
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dataDimValList = reportData.getDimValList();
        for (int i = 0; i < dimList.size(); i++) {
            if(!dimList.get(i).isDetailDim()) {
                set.add((Long) dataDimValList.get(i));
            }
        }
        return set;
    }

    public static Map<Long, Long> getBeginEndSubjectReverseMap(FundPlanSystem system) {
        // A null flag applies no plan-amount filter.
        return getBeginEndSubjectReverseMap(system, null);
    }

    public static Map<Long, Long> getAutoPlanAmtBeginEndSubjectReverseMap(FundPlanSystem system) {
        // Passing true keeps only members whose associated account has automatic plan amounts.
        return getBeginEndSubjectReverseMap(system, true);
    }

    /**
     * 获取期初期末科目map
     * @param autoPlanAmt 计划金额 true表示自动带出金额 false 表示手工填写
     */
    public static Map<Long, Long> getBeginEndSubjectReverseMap(FundPlanSystem system, Boolean autoPlanAmt) {
        // Maps each member id to its associated account id. Only members with both a period
        // direction and an associated account are included, and duplicate keys keep the first.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        if (Objects.isNull(subjectDim)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        List<AccountMember> endMemberList = memberList.stream().map(AccountMember.class::cast)
                .filter(item -> Objects.nonNull(item.getPeriodDirection()) && Objects.nonNull(item.getAssociateAccount()))
                .collect(Collectors.toList());
        // 期初期末科目map
        return endMemberList.stream().filter(item -> isAutoPlanAmt(autoPlanAmt, item))
                .collect(Collectors.toMap(DimMember::getId, accountMember -> accountMember.getAssociateAccount().getId(), (k1, k2) -> k1));
    }

    /**
     * A null flag includes every qualifying member.
     */
    public static Map<Long, Long> getBeginEndSubjectMap(FundPlanSystem system) {
        return getBeginEndSubjectMap(system, null);
    }

    /**
     * 获取期初期末科目map
     * @param autoPlanAmt 计划金额 true表示自动带出金额 false 表示手工填写
     */
    public static Map<Long, Long> getBeginEndSubjectMap(FundPlanSystem system, Boolean autoPlanAmt) {
        // Maps each associated account id to the member id, the reverse of the map above. When
        // several members share one associated account, the first in list order wins.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        if (Objects.isNull(subjectDim)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // 期末科目列表
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        // 期初定向期末科目
        List<AccountMember> endMemberList = memberList.stream().map(AccountMember.class::cast)
                .filter(item -> Objects.nonNull(item.getPeriodDirection()) && Objects.nonNull(item.getAssociateAccount()))
                .collect(Collectors.toList());
        // 期初期末科目map
        return endMemberList.stream().filter(item -> isAutoPlanAmt(autoPlanAmt, item))
                .collect(Collectors.toMap(k -> k.getAssociateAccount().getId(), DimMember::getId, (k1, k2) -> k1));
    }

    /**
     * Returns the ids from both sides of the begin/end pairs as one set, with an empty set when no
     * subject dimension or no qualifying member exists.
     */
    public static Set<Long> listBeginEndSubjectIds(FundPlanSystem system, Boolean autoPlanAmt) {
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        if (Objects.isNull(subjectDim)) {
            return new HashSet<>(0);
        }
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        List<AccountMember> endMemberList = memberList.stream().map(AccountMember.class::cast)
                .filter(item -> Objects.nonNull(item.getPeriodDirection()) && Objects.nonNull(item.getAssociateAccount()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(endMemberList)) {
            return new HashSet<>(0);
        }

        List<AccountMember> endMember = endMemberList.stream().filter(item -> isAutoPlanAmt(autoPlanAmt, item)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(endMember)) {
            return new HashSet<>(0);
        }

        Set<Long> result = new HashSet<>(16);
        result.addAll(endMember.stream().map(DimMember::getId).collect(Collectors.toSet()));
        result.addAll(endMember.stream().map(i -> i.getAssociateAccount().getId()).collect(Collectors.toSet()));
        return result;
    }

    /**
     * A null flag accepts every member. Otherwise, the associated account's plan-amount-auto
     * setting must equal the flag, so the setting is read from the linked account, not from the
     * member itself.
     */
    private static boolean isAutoPlanAmt(Boolean autoPlanAmt, AccountMember item) {
        return Objects.isNull(autoPlanAmt) || Objects.equals(item.getAssociateAccount().isPlanAmtAuto(), autoPlanAmt);
    }

}
