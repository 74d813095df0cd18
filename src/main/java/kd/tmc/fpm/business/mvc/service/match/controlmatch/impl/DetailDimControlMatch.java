/*
 * Narrows a group of report rows to those whose detail-dimension values agree with a business
 * document's match values, and works on a copy of the group. doMatch hands the group back as it is
 * when there are no detail match values, when the report org differs, or when the group is not
 * detail-period data. Otherwise DetailDimValueMatch walks each row and asks a chain of field
 * matchers about each dimension value: string, then base data, then date, then amount, stopping at
 * the first one that accepts. It keeps main-table rows plus the rows that pass. If no sub-table
 * row passes, the copy's row list is left as it was and a MatchException naming a failed dimension
 * is set on the copy.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchValue;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 *  描述: 多表-想要反查多个子表的多个明细维度
 */
public class DetailDimControlMatch extends AbstractSingleGroupControlMatch {

    @Override
    protected GroupReportData doMatch(MatchInfo matchInfo, GroupReportData groupReportData) {
        // 无明细维度配置
        List<MatchValue> detailDimMatchValues = matchInfo.getDetailDimMatchValues();
        // Each early return hands back the original group rather than a copy.
        if (EmptyUtil.isEmpty(detailDimMatchValues)) {
            return groupReportData;
        }
        // 不在当前组织下匹配
        if (!Objects.equals(matchInfo.getReportOrgId(), groupReportData.getReportOrgId())) {
            return groupReportData;
        }
        // 非明细数据，暂不匹配明细维度
        if (!groupReportData.isDetailPeriodData()) {
            return groupReportData;
        }
        // 现在的逻辑全是根据明细维度值 在matchedValue里是否存在 判断明细的匹配性
        List<ReportData> reportDataList = groupReportData.getReportDataList();
        // 复制一份groupReportData，保证单条记录的上下文独立，不会互相影响
        GroupReportData copy = groupReportData.copy();
        DetailDimValueMatch detailDimValueMatch = new DetailDimValueMatch(copy, matchInfo);
        detailDimValueMatch.matchDetail(reportDataList);
        return copy;
    }

    /**
     * 明细维度值匹配回调内部类
     */
    static class DetailDimValueMatch {
        private GroupReportData groupReportData;
        private List<MatchValue> matchValueList;
        private MatchInfo matchInfo;
        private Map<Long, Dimension> dimensionMap;
        //责任链filter
        private DetailFieldMatch detailFieldMatch;

        public DetailDimValueMatch(GroupReportData groupReportData, MatchInfo matchInfo) {
            this.groupReportData = groupReportData;
            this.matchInfo = matchInfo;
            this.matchValueList = matchInfo.getDetailDimMatchValues();
            // Only dimensions flagged as detail dimensions are keyed here, and for a duplicate id
            // the first one is kept. This key set limits which values getDetailDimValueMap reads
            // from each row, so a match value on any other dimension finds no target and is
            // skipped in matchDetail.
            dimensionMap = matchValueList.stream()
                    .map(MatchValue::getDimension)
                    .filter(dimension -> dimension.getDimType().isDetailDim())
                    .collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
            detailFieldMatch = getDetailFieldMatchChain();
        }

        public void matchDetail(List<ReportData> reportDataList) {
            // 优先选中第一条
            ReportData matchedRd = null;
            // 保存匹配中的明细维度值且参与匹配(没空跳过)但最终未匹配的维度
            Map<Long, MatchValue> notMatchedMap = new HashMap<>(16);
            // 可用记录
            List<ReportData> reportDataResult = new ArrayList<>(reportDataList.size());

            // 如果reportDataList里都是原始值就直接不匹配
            if (reportDataList.stream().allMatch(ReportData::isMainTable)) {
                // When every row is a main-table row there is nothing to filter, so the list is
                // set back as it is and no exception is raised, even though no detail dimension
                // was checked.
                groupReportData.setReportDataList(reportDataList);
                return;
            }

            // 遍历所有reportData
            for (ReportData reportData : reportDataList) {
                // Main-table rows are kept without any check and never set matchedRd, so they
                // alone cannot make the group count as matched.
                if (reportData.isMainTable()) {
                    reportDataResult.add(reportData);
                    continue;
                }
                Map<Long, Object> targetDetailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(reportData, dimensionMap.keySet(), false);
                List<MatchValue> matchedMatchValueList = new ArrayList<>(matchValueList.size());
                boolean matched = true;
                //逐个值比较,目标值存在时隐含了不能为空
                for (MatchValue matchValue : matchValueList) {
                    // 状态为 不匹配中，且不允许空的 直接放入指定指标容器
                    Long dimensionId = matchValue.getDimension().getId();
                    Object targetVal = targetDetailDimValueMap.get(dimensionId);
                    //如果找不到 目标值不参与判断 （有可能这条记录不包含这个维度值）
                    if (targetVal == null) {
                        // A row with no value for this dimension neither passes nor fails on it.
                        // This is why a row lacking every configured dimension still counts as
                        // matched.
                        continue;
                    }
                    // 不可用维度 不允许空值明细维度
                    if (!matchValue.isMatched() && matchValue.isNotSkipIfEmpty()) {
                        // A match value already marked as not matched and not skippable is
                        // recorded for the error message, but it does not reject this row; the row
                        // can still pass on the other dimensions.
                        notMatchedMap.put(dimensionId, matchValue);
                        continue;
                    }

                    // A value passes only when some link in the chain accepts it and the target is
                    // non-empty. A failing value marked isNotSkipIfEmpty rejects the whole row,
                    // while a failing skippable one is ignored. Example: for values A (skippable,
                    // unequal) and B (required, equal), the row is kept and only B is recorded for
                    // it.
                    if (detailFieldMatch.isMatch(matchValue, targetVal)
                            && EmptyUtil.isNoEmpty(targetVal)) {
                        matchedMatchValueList.add(matchValue);
                    } else if (matchValue.isNotSkipIfEmpty()) {
                        // 当前明细维度为不允许空且不匹配，则退出整条记录匹配
                        matched = false;
                        // putIfAbsent keeps the first failed match value seen for a dimension
                        // across all rows.
                        notMatchedMap.putIfAbsent(dimensionId, matchValue);
                        break;
                    }
                }
                // 匹配不成功的跳过
                if (matched) {
                    // 匹配成功，记录该报表数据匹配上的明细维度值
                    reportDataResult.add(reportData);
                    // Matched values are recorded on the copy per row, and only for rows that
                    // passed.
                    matchedMatchValueList.forEach(matchValue -> groupReportData.addDetailMatchValue(matchValue, reportData));
                    if (matchedRd == null) {
                        matchedRd = reportData;
                    }
                }
            }
            // The filtered list keeps main-table rows and passing rows in their original order.
            if (matchedRd != null) {
                //确保每一组数据里的第一条都是匹配上的数据
                groupReportData.setReportDataList(reportDataResult);
                return;
            }
            // 无匹配记录
            MatchValue matchValue = notMatchedMap.values().iterator().next();
            String errorMsg = String.format(ResManager.loadKDString("业务单据【%1$s】体系【%2$s】使用业务取数规则【%3$s】匹配不到明细维度【%4$s】",
                    "DetailDimControlMatch_0", "tmc-fpm-business", new Object[0]), matchInfo.getBillBizInfo().getBillNo(), matchInfo.getFundPlanSystem().getName(), matchInfo.getMatchRule().getNumber(),
                    matchValue.getDimension().getName());
            MatchException matchException = new MatchException(matchInfo, errorMsg);
            // The exception is set on the copy, and the copy's row list is left unfiltered.
            groupReportData.setMatchException(matchException);
        }
    }

    /////////////////////////     责任链模式去校验每个字段      ////////////////////////////
    /**
     * 明细字段匹配接口
     */
    interface DetailFieldMatch {

        /**
         * match方法
         *
         * @param matchValue     匹配值
         * @param targetVal 目标匹配值
         * @return 校验明细字段是否相等
         */
        boolean isMatch(MatchValue matchValue, Object targetVal);
    }

    /**
     * 基础资料字段明细维度匹配
     */
    static class BaseDataFieldMatch implements DetailFieldMatch {
        @Override
        public boolean isMatch(MatchValue matchValue, Object targetVal) {
            // Accepts plain equality. When the configured value is a List, it also accepts a
            // target that is a member of it; for example, [101, 102] with target 102 gives true.
            Object val = matchValue.getMatchValue();
            if (Objects.equals(val, targetVal)) {
                return true;
            }

            if (!(val instanceof List)) {
                return false;
            }
            List valList = (List) val;
            for (Object pk : valList) {
                if (Objects.equals(pk, targetVal)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 日期类型字段明细维度匹配
     */
    static class DateFieldMatch implements DetailFieldMatch {

        private static final String format = "yyyy-MM-dd";

        @Override
        public boolean isMatch(MatchValue matchValue, Object targetVal) {
            // Only date-typed dimensions are compared here. For any other type this returns false
            // and the chain moves on to the next link.
            if (matchValue.getDimension().getMemberType() != MemberType.DATE) {
                return false;
            }
            Object val = matchValue.getMatchValue();
            // 转成字符串比较
            String dateStringVal = getDateStringVal(val);
            String dateStringTargetVal = getDateStringVal(targetVal);
            return Objects.equals(dateStringVal, dateStringTargetVal);
        }

        private String getDateStringVal(Object val) {
            if (EmptyUtil.isEmpty(val)) {
                return "";
            }
            if (val instanceof Date) {
                Date date = (Date) val;
                return DateUtils.formatString(date, format);
            }
            //直接转过去
            Date date = DateUtils.stringToDate(StringHelper.getStringValue(val), format);
            if (Objects.isNull(date)) {
                return "";
            }
            return DateUtils.formatString(date, format);
        }
    }

    /**
     * 金额字段明细维度匹配
     */
    static class AmountFieldMatch implements DetailFieldMatch {
        @Override
        public boolean isMatch(MatchValue matchValue, Object targetVal) {
            if (matchValue.getDimension().getMemberType() != MemberType.AMOUNT) {
                return false;
            }
            Object val = matchValue.getMatchValue();
            // A null on either side never matches.
            if (Objects.isNull(val) || Objects.isNull(targetVal)) {
                return false;
            }
            if (Objects.equals(val, targetVal)) {
                return true;
            }
            // compareTo ignores scale, so 10.0 and 10.00 match here where equals would not.
            if (val instanceof BigDecimal && targetVal instanceof BigDecimal) {
                return ((BigDecimal) val).compareTo(((BigDecimal) targetVal)) == 0;
            }
            // Other types are compared through their string forms parsed as BigDecimal. A
            // non-numeric string makes the BigDecimal constructor throw NumberFormatException.
            BigDecimal bigDecimalVal = new BigDecimal(StringHelper.getStringValue(val));
            BigDecimal bigDecimalTargetVal = new BigDecimal(StringHelper.getStringValue(targetVal));
            return bigDecimalVal.compareTo(bigDecimalTargetVal) == 0;
        }
    }


    /**
     * 字符串字段明细维度匹配
     */
    static class StringFieldMatch implements DetailFieldMatch {

        @Override
        public boolean isMatch(MatchValue matchValue, Object targetVal) {
            // A null target is accepted at once. In matchDetail, however, null targets are skipped
            // before the chain is asked.
            if (Objects.isNull(targetVal)) {
                return true;
            }
            //反向
            if (matchValue.isMatched()) {
                // Only match values marked as matched are compared, by their string forms. An
                // unmatched value returns false and leaves the decision to the later links.
                return Objects.equals(StringHelper.getStringValue(matchValue.getMatchValue()), StringHelper.getStringValue(targetVal));
            }
            return false;
        }
    }

    /**
     * 责任链模式具体节点
     */
    static class DetailFieldMatchChainNode implements DetailFieldMatch {
        //具体filter（具体校验）
        private DetailFieldMatch detailFieldMatch;
        //next
        private DetailFieldMatchChainNode next;

        public DetailFieldMatchChainNode(DetailFieldMatch detailFieldMatch) {
            this.detailFieldMatch = detailFieldMatch;
        }

        public DetailFieldMatchChainNode(DetailFieldMatch detailFieldMatch, DetailFieldMatchChainNode next) {
            this.detailFieldMatch = detailFieldMatch;
            this.next = next;
        }

        /**
         * 每次把过滤器添加到最前面
         */
        public DetailFieldMatchChainNode addFirst(DetailFieldMatch detailFieldMatch) {
            // Returns a new head that wraps this node, so the matcher added last runs first.
            return new DetailFieldMatchChainNode(detailFieldMatch, this);
        }

        @Override
        public boolean isMatch(MatchValue matchValue, Object targetVal) {
            // 有返回值的判断，当满足条件时，直接返回
            boolean match = this.detailFieldMatch.isMatch(matchValue, targetVal);
            if (match) {
                return true;
            } else {
                //存在判断下一个条件
                if (Objects.nonNull(this.next)) {
                    return this.next.isMatch(matchValue, targetVal);
                }
                return false;
            }
        }

    }

    /**
     * Built from the tail: Amount is the tail, so the links run in the order String, BaseData,
     * Date, Amount.
     */
    static DetailFieldMatch getDetailFieldMatchChain() {
        // 字段匹配责任链
        return new DetailFieldMatchChainNode(new AmountFieldMatch())
                .addFirst(new DateFieldMatch())
                .addFirst(new BaseDataFieldMatch())
                .addFirst(new StringFieldMatch());
    }


}
