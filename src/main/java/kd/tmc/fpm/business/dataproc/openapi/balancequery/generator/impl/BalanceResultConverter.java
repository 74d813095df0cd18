/*
 * Turns per-system balance query detail infos into the final results returned to the caller.
 * Detail infos are grouped into one BalanceQueryResult each, keyed by bill entry id, or by bill id
 * when there is no entry. Within a result, one BalanceQueryAvailableResult per plan system totals
 * the available amounts of every detail info for that system and ors their overage flags.
 * fillDetail then adds one detail line per matched report record, with its amounts converted to
 * yuan and its dimension members resolved to numbers and names through a dimension cache owned by
 * this converter.
 */
package kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.openapi.balancequery.factory.AvailableReportDataFactory;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryAvailableResult;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryDetailInfo;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryResult;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryResultDetail;
import kd.tmc.fpm.business.dataproc.openapi.model.DetailFieldDim;
import kd.tmc.fpm.business.dataproc.openapi.model.OptionDim;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.utils.AmountUnitUtils;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * 余额查询结果转换器
 */
public class BalanceResultConverter implements IConverter<List<BalanceQueryResult>, List<BalanceQueryDetailInfo>> {

    private ControlContext controlContext;

    /**
     * Cache for dimension and member lookups, created per converter and reused across all of its
     * conversions.
     */
    private DimensionInfoCacheManager dimensionInfoCacheManager;

    /**
     * The same unit-converting calculator that generators use by default, applied here to each
     * matched record on its own.
     */
    AmountUnitConverterAvailableAmtCalculate amountUnitConverterAvailableAmtCalculate;

    private final static Log logger = LogFactory.getLog(BalanceResultConverter.class);

    public BalanceResultConverter(ControlContext controlContext) {
        this.controlContext = controlContext;
        this.dimensionInfoCacheManager = new DimensionInfoCacheManager();
        this.amountUnitConverterAvailableAmtCalculate = new AmountUnitConverterAvailableAmtCalculate();
    }

    /**
     * 将中间结果转换为最终结果
     */
    @Override
    public List<BalanceQueryResult> convert(List<BalanceQueryDetailInfo> balanceQueryDetailInfoList) {
        // 返回的结果集 key为分录或者为单据的ID
        Map<Long, BalanceQueryResult> balanceQueryResultMap = new HashMap<>(16);
        // 单据可用额度信息key为BalanceQueryResult，value为一个map,key为systemID,value为额度信息
        Map<BalanceQueryResult, Map<Long, BalanceQueryAvailableResult>> balanceQueryAvailableResultMap = new HashMap<>(16);

        // Order matters: the first detail info seen for a key decides the entry fields, and the
        // first one for a key and system decides that system's name and currency.
        for (BalanceQueryDetailInfo balanceQueryDetailInfo : balanceQueryDetailInfoList) {
            // 单据回传的匹配数据
            ControlExecuteParam controlExecuteParam = balanceQueryDetailInfo.getControlExecuteParam();
            // 匹配的数据
            List<ReportData> matchedReportDataList = balanceQueryDetailInfo.getMatchedReportDataList();
            // A detail info with nothing matched adds no result, no available amount and no detail
            // lines; it is only logged.
            if (EmptyUtil.isEmpty(matchedReportDataList)) {
                logger.warn("走到这里是有问题的，没有数据是一定会报错的。参数：{}", controlExecuteParam);
                continue;
            }

            BillBizInfo billBizInfo = controlExecuteParam.getBillBizInfo();

            // 获取分录的key
            BillMatchRule matchRule = controlExecuteParam.getMatchRule();
            String mappingEntryNumber = matchRule.getMappingEntryNumber();
            String entityType = matchRule.getEntityType();
            // Entry ids and bill ids share one map, so detail infos with the same key merge into
            // one result.
            Long key = getKey(billBizInfo);

            // 获取币别信息
            ReportData reportData = matchedReportDataList.get(0);
            FundPlanSystem system = controlContext.getSystem(balanceQueryDetailInfo.getSystemId());
            Dimension dimension = this.dimensionInfoCacheManager.getDimension(system, DimensionType.CURRENCY);
            Long currencyId = (Long) reportData.getDimValByDimensionId(dimension.getId());
            DimMember currencyMember = this.dimensionInfoCacheManager.getDimMember(dimension, currencyId);

            BalanceQueryResult balanceQueryResult = balanceQueryResultMap.computeIfAbsent(key, k -> {
                BalanceQueryResult result = new BalanceQueryResult();
                // Entry fields are set only when a result is created, using the match rule of the
                // detail info that created it.
                if (!Objects.equals(mappingEntryNumber, entityType)) {
                    // 映射的分录与单据实体不一致时，记录分录信息
                    result.setEntryId(billBizInfo.getEntryId());
                    result.setBizBillEntryName(mappingEntryNumber);
                }
                return result;
            });

            // The list is created lazily, so the lookup below always gets a list to add to.
            if (Objects.isNull(balanceQueryResult.getBalanceQueryAvailableResultList())) {
                balanceQueryResult.setBalanceQueryAvailableResultList(new ArrayList<>(4));
            }
            List<BalanceQueryAvailableResult> balanceQueryAvailableResultList = balanceQueryResult.getBalanceQueryAvailableResultList();

            // Per-result map from system id to its available result; it lets several detail infos
            // for the same system add into one entry instead of listing the system twice.
            Map<Long, BalanceQueryAvailableResult> systemBalanceQueryAvailableResultMap
                    = balanceQueryAvailableResultMap.computeIfAbsent(balanceQueryResult, k -> new HashMap<>(8));

            BalanceQueryAvailableResult balanceQueryAvailableResult
                    = systemBalanceQueryAvailableResultMap.computeIfAbsent(balanceQueryDetailInfo.getSystemId(), k -> {
                BalanceQueryAvailableResult availableResult = new BalanceQueryAvailableResult();
                availableResult.setBodySysName(system.getName());
                availableResult.setBodySysNum(system.getNumber());

                availableResult.setCurrencyNum(currencyMember.getNumber());
                availableResult.setCurrencyName(currencyMember.getName());
                // The entry is added to the result's list only on creation, so each system appears
                // once per result.
                balanceQueryAvailableResultList.add(availableResult);
                return availableResult;
            });

            // 累加体系整体的可用额度
            balanceQueryAvailableResult.updateAvailableAmt(balanceQueryDetailInfo.getAvailableAmt());

            // Overage is sticky: once any detail info is overage, the system entry and the whole
            // result stay overage; for example, false, then true, then false ends as true.
            balanceQueryAvailableResult.setOverage(balanceQueryAvailableResult.isOverage() || balanceQueryDetailInfo.isOverage());
            balanceQueryResult.setOverage(balanceQueryResult.isOverage() || balanceQueryDetailInfo.isOverage());

            // Detail lines are added for every detail info, so a result lists the matched records
            // of all its systems.
            fillDetail(balanceQueryResult, balanceQueryDetailInfo);
        }
        return new ArrayList<>(balanceQueryResultMap.values());
    }

    private Long getKey(BillBizInfo billBizInfo) {
        // An empty entry id falls back to the bill id; for example, a bill with no entry is keyed
        // by its bill id.
        Long entryId = billBizInfo.getEntryId();
        // 有分录时以分录ID为key，否则使用单据ID
        return EmptyUtil.isNoEmpty(entryId) ? entryId : billBizInfo.getBillId();
    }

    private void fillDetail(BalanceQueryResult balanceQueryResult,
                            BalanceQueryDetailInfo balanceQueryDetailInfo) {
        List<ReportData> matchedReportDataList = balanceQueryDetailInfo.getMatchedReportDataList();
        FundPlanSystem system = controlContext.getSystem(balanceQueryDetailInfo.getSystemId());
        // Maps report period id to its period type; when two types share an id, the first one
        // wins.
        Map<Long, ReportPeriodType> periodTypeMap
                = system.getReportTypeList().stream().collect(Collectors.toMap(ReportPeriodType::getReportPeriodId, Function.identity(), (a, b) -> a));
        for (ReportData reportData : matchedReportDataList) {
            BalanceQueryResultDetail balanceQueryResultDetail = new BalanceQueryResultDetail();
            balanceQueryResult.addBalanceQueryResultDetail(balanceQueryResultDetail);
            balanceQueryResultDetail.setBodySysNum(system.getNumber());
            balanceQueryResultDetail.setBodySysName(system.getName());
            // 可用额度换算为元
            balanceQueryResultDetail.setAvailableAmt(amountUnitConverterAvailableAmtCalculate.calculate(AvailableReportDataFactory.getAvailableReportData(reportData, controlContext.getSystem(balanceQueryDetailInfo.getSystemId()), balanceQueryDetailInfo.getControlStrategyDetail())));

            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dataDimValList = reportData.getDimValList();

            List<OptionDim> optionDimList = new ArrayList<>(2);
            List<DetailFieldDim> detailFieldDimList = new ArrayList<>(2);

            balanceQueryResultDetail.setOptionDimList(optionDimList);
            balanceQueryResultDetail.setDetailFieldDimList(detailFieldDimList);

            // The dimension list and the value list are read by the same index. ORG, PERIOD,
            // SUBJECTS and CURRENCY always cast their value to Long and look up the member, while
            // the optional types are skipped when the value is empty.
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                DimensionType dimType = templateDim.getDimType();
                Dimension dimension = this.dimensionInfoCacheManager.getDimension(system, templateDim.getDimensionId());
                Object val = dataDimValList.get(i);
                switch (dimType) {
                    case ORG:
                        // 报表组织
                        DimMember orgMember = this.dimensionInfoCacheManager.getDimMember(dimension, (Long) val);
                        balanceQueryResultDetail.setReportOrgNum(orgMember.getNumber());
                        balanceQueryResultDetail.setReportOrgName(orgMember.getName());
                        break;
                    case PERIOD:
                        // 期间维度
                        DimMember periodMember = this.dimensionInfoCacheManager.getDimMember(dimension, (Long) val);
                        balanceQueryResultDetail.setPeriodNum(periodMember.getNumber());
                        balanceQueryResultDetail.setPeriodName(periodMember.getName());
                        break;
                    case SUBJECTS:
                        // 科目维度
                        DimMember subjectMember = this.dimensionInfoCacheManager.getDimMember(dimension, (Long) val);
                        balanceQueryResultDetail.setSubjectNum(subjectMember.getNumber());
                        balanceQueryResultDetail.setSubjectName(subjectMember.getName());
                        break;
                    case CURRENCY:
                        // 币别
                        DimMember currencyMember = this.dimensionInfoCacheManager.getDimMember(dimension, (Long) val);
                        balanceQueryResultDetail.setCurrencyNum(currencyMember.getNumber());
                        balanceQueryResultDetail.setCurrencyName(currencyMember.getName());
                        break;
                    // Company, custom and settlement type dimensions go to the option list with
                    // both the dimension's and the member's number and name.
                    case COMPANY:
                    case CUSTOM:
                    case SETTLEMENT_TYPE:
                        if (EmptyUtil.isNoEmpty(val)) {
                            DimMember dimMember = this.dimensionInfoCacheManager.getDimMember(dimension, (Long) val);
                            OptionDim optionDim = new OptionDim();
                            optionDim.setOptionDimNumber(dimension.getNumber());
                            optionDim.setOptionDimName(dimension.getName());
                            optionDim.setMemberName(dimMember.getName());
                            optionDim.setMemberNumber(dimMember.getNumber());
                            optionDimList.add(optionDim);
                        }
                        break;
                    // Detail dimensions hold a raw field value, not a member id, so the value is
                    // written as a string without a member lookup.
                    case DETAILDIM:
                        if (EmptyUtil.isNoEmpty(val)) {
                            DetailFieldDim detailFieldDim = new DetailFieldDim();
                            detailFieldDim.setDetailFieldDimName(dimension.getName());
                            detailFieldDim.setDetailFieldDimNumber(dimension.getNumber());
                            detailFieldDim.setDetailFieldValue(StringHelper.getStringValue(val));
                            detailFieldDimList.add(detailFieldDim);
                        }
                        break;
                    // Any other dimension type adds nothing to the detail line.
                    default:
                        break;
                }

            }


            // The report type comes from the record's report period id, not from the PERIOD
            // dimension value read above; the period member's type id is looked up in the map
            // built from the system's report types.
            Dimension periodDim = this.dimensionInfoCacheManager.getDimension(system, DimensionType.PERIOD);
            PeriodMember periodMember = (PeriodMember) this.dimensionInfoCacheManager.getDimMember(periodDim, reportData.getReportPeriodId());
            ReportPeriodType reportPeriodType = periodTypeMap.get(periodMember.getPeriodTypeId());
            balanceQueryResultDetail.setReportTypeName(reportPeriodType.getName());
            balanceQueryResultDetail.setReportTypeNumber(reportPeriodType.getNumber());

            // Plan, lock and actual amounts are converted to yuan, as the available amount is.
            balanceQueryResultDetail.setPlanAmt(AmountUnitUtils.convertAmt(reportData.getAmountUnit(), AmountUnit.ONE, reportData.getPlanAmt()));
            balanceQueryResultDetail.setLockAmt(AmountUnitUtils.convertAmt(reportData.getAmountUnit(), AmountUnit.ONE, reportData.getLockAmt()));
            balanceQueryResultDetail.setActAmt(AmountUnitUtils.convertAmt(reportData.getAmountUnit(), AmountUnit.ONE, reportData.getActAmt()));
        }
    }

}
