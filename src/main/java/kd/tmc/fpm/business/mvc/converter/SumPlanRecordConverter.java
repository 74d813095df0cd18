/*
 * Builds a SumPlanRecord model from a stored summary-plan DynamicObject by copying header fields,
 * the ids of multi-select base data fields, and the comma-separated original report ids. The
 * currency rate map is built last, because it reads the rate table, rate date, system, period type
 * and report org back from the model that was just filled. To build it, the code loads the
 * system's summary configuration, finds the report org's currency mapping, and resolves the mapped
 * fpm_member ids to their source currency ids. It then asks the base data service for each rate. A
 * missing rate stops the conversion with a business exception that names both currencies.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;

public class SumPlanRecordConverter implements Converter<SumPlanRecord> {

    @Override
    public SumPlanRecord convert(DynamicObject dynamicObject) {

        SumPlanRecord sumPlanRecord = new SumPlanRecord();
        sumPlanRecord.setId(dynamicObject.getLong("id"));
        sumPlanRecord.setNumber(dynamicObject.getString("billno"));
        sumPlanRecord.setName(dynamicObject.getString("name"));
        DynamicObject creatorObj = dynamicObject.getDynamicObject("creator");
        if(Objects.nonNull(creatorObj)){
            // The creator id is stored as the string form of its primary key and is left unset
            // when the row has no creator.
            sumPlanRecord.setCreatorId(creatorObj.getPkValue().toString());
        }
        sumPlanRecord.setStatus(ITypeEnum.getByNumber(dynamicObject.getString("billstatus"), BillStatus.class));
        // bodysys, reportorg, reporttype and reportperiod are dereferenced with no null check, so
        // these references have to be present on the row.
        sumPlanRecord.setSystemId((Long) dynamicObject.getDynamicObject("bodysys").getPkValue());
        sumPlanRecord.setSumPlanSumType(ITypeEnum.getByNumber(dynamicObject.getString("summarytype"), SumPlanSumType.class));
        // The report org is copied into both orgId and reportOrg. The period type and the period
        // are likewise each set through two setters.
        sumPlanRecord.setOrgId((Long) dynamicObject.getDynamicObject("reportorg").getPkValue());
        sumPlanRecord.setReportPeriodTypeId((Long) dynamicObject.getDynamicObject("reporttype").getPkValue());
        sumPlanRecord.setReportPeriodId((Long) dynamicObject.getDynamicObject("reportperiod").getPkValue());
        sumPlanRecord.setReportOrg((Long) dynamicObject.getDynamicObject("reportorg").getPkValue());
        sumPlanRecord.setReportType((Long) dynamicObject.getDynamicObject("reporttype").getPkValue());
        sumPlanRecord.setReportPeriod((Long) dynamicObject.getDynamicObject("reportperiod").getPkValue());
        //填报截止日期
        sumPlanRecord.setDeclareStartDate(dynamicObject.getDate("declarestartdate"));
        sumPlanRecord.setDeclareEndDate(dynamicObject.getDate("declaredeadline"));
        DynamicObjectCollection currencyRange =
                dynamicObject.getDynamicObjectCollection("currencyrange");
        // Collects the currency member ids chosen in the currency range multi-select field.
        sumPlanRecord.setCurrencyIdList(this.getIdListFromMultiDataBaseEdit(currencyRange));
        // originalreportids holds ids joined by commas, so "101,102" becomes [101, 102]. A null or
        // empty value gives an immutable empty list, and any piece that is not a number throws
        // NumberFormatException.
        String reportIds = dynamicObject.getString("originalreportids");
        List<Long> originalReportIdList =
                StringUtils.isEmpty(reportIds)
                        ? Collections.emptyList()
                        : Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
        sumPlanRecord.setOriginalReportIdList(originalReportIdList);
        sumPlanRecord.setMainReportId(dynamicObject.getLong("mainreportid"));
        sumPlanRecord.setReportCount(dynamicObject.getInt("reportcount"));
        // The summary user is the creator's primary key cast to Long, unlike the string creator id
        // set above.
        sumPlanRecord.setSumUser((Long) dynamicObject.getDynamicObject("creator").getPkValue());
        sumPlanRecord.setInnerCancel(dynamicObject.getBoolean("offsetornot"));
        // An empty rate table reference leaves the table id null. Otherwise the reference's
        // primary key is used.
        sumPlanRecord.setExchangeRateTableId(EmptyUtil.isEmpty(dynamicObject.getDynamicObject("exratetable")) ? null :
                (Long) dynamicObject.getDynamicObject("exratetable").getPkValue());
        sumPlanRecord.setRateDate(dynamicObject.getDate("exchangeratedate"));
        sumPlanRecord.setAmountUnit(AmountUnit.getByNumber(dynamicObject.getString("amountunit")));
        sumPlanRecord.setRemark(dynamicObject.getString("remark"));
        DynamicObjectCollection attachTemplates = dynamicObject.getDynamicObjectCollection("attachtpl");
        sumPlanRecord.setAttachtplIdList(this.getIdListFromMultiDataBaseEdit(attachTemplates));
        //汇报状态
        ReportStatus reportStatus = this.getReportStatus(dynamicObject.getString("planstatus"));
        sumPlanRecord.setReportStatus(reportStatus);
        DynamicObjectCollection periodMemList = dynamicObject.getDynamicObjectCollection("periods");
        sumPlanRecord.setPeriodMemberIdList(this.getIdListFromMultiDataBaseEdit(periodMemList));
        // 组装汇率的map， key:sumcurrencymember, value:Map<SubCurrencyMember, BigDecimal>
        Map<Long, Map<Long, BigDecimal>> rateMap = buildExchangeRateMap(sumPlanRecord.getExchangeRateTableId(),
                sumPlanRecord.getRateDate(),
                sumPlanRecord.getSystemId(),
                sumPlanRecord.getReportPeriodTypeId(),
                sumPlanRecord.getReportOrg());
        sumPlanRecord.setCurrencyRateMap(rateMap);
        return sumPlanRecord;
    }

    /**
     * Description  获取汇报状态
     * @param planStatus 汇报状态
     * @return  kd.tmc.fpm.business.domain.enums.ReportStatus
     */
    private ReportStatus getReportStatus(String planStatus) {

        return ReportStatus.getByVal(planStatus);
    }

    /**
     * Reads the ids of a multi-select base data field: each row's fbasedataid reference gives its
     * primary key, and the ids keep the collection's order. Rows whose reference is null are
     * skipped, and a null or empty collection gives an immutable empty list.
     */
    private List<Long> getIdListFromMultiDataBaseEdit(DynamicObjectCollection dynamicObjectCollection) {
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return Collections.emptyList();
        }

        return dynamicObjectCollection.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .map(id -> (Long) id)
                .collect(Collectors.toList());
    }

    /**
     * Description  建立汇率map
     * @param rateTableId
     * @param rateDate
     * @param systemId
     * @param reportPeriodType
     * @param reportOrgId
     * @return  java.util.Map<java.lang.Long,java.util.Map<java.lang.Long,java.math.BigDecimal>>
     */
    private Map<Long, Map<Long, BigDecimal>> buildExchangeRateMap(
                                                                  Long rateTableId, Date rateDate,
                                                                  Long systemId,
                                                                  Long reportPeriodType,
                                                                  Long reportOrgId) {

        // Loads the summary configs for the system, limited to this single report period type, and
        // only the first config returned is used.
        SumPlanRepository sumPlanRepository = new SumPlanRepository();
        List<SumPlanParamConfig> sumPlanParamConfigList = sumPlanRepository.loadSumConfigBySystem(systemId, Collections.singleton(reportPeriodType), false);
        // With no configuration the record gets an immutable empty map, so it has no rates.
        if (EmptyUtil.isEmpty(sumPlanParamConfigList)) {
            return Collections.emptyMap();
        }
        SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
        // Picks the config entry whose org member is the report org.
        SumPlanParamConfigInfo sumPlanParamConfigInfo = sumPlanParamConfig.getConfigInfoList().stream().filter(item -> item.getOrgMemberId().equals(reportOrgId)).findFirst().get();
        SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = sumPlanParamConfigInfo.getCurrencyMapCase();

        // Keys are summary currency member ids, and values map sub-org currency member ids to
        // rates. For example, summary member 5 fed by members 7 and 8 gives {5: {7: r7, 8: r8}},
        // less any member that shares member 5's source currency.
        Map<Long, Map<Long, BigDecimal>> currencyRateMap = new HashMap<>();
        if (currencyMapCase != null) {
            // Every summary and sub-org member id is gathered so that one query can resolve all of
            // their source ids.
            Set<Long> currencyIdList = new HashSet<>(16);
            List<SumPlanParamConfigInfo.CurrencyMapCaseInfo> currencyMapCaseInfoList = currencyMapCase.getCurrencyMapCaseInfoList();
            for (SumPlanParamConfigInfo.CurrencyMapCaseInfo currencyMapCaseInfo : currencyMapCaseInfoList) {
                Long sumCurrencyId = currencyMapCaseInfo.getSumCurrencyId();
                List<Long> subOrgReportCurrencyId = currencyMapCaseInfo.getSubOrgReportCurrencyId();
                currencyIdList.add(sumCurrencyId);
                currencyIdList.addAll(subOrgReportCurrencyId);
            }

            // Each fpm_member row's sourceid is the underlying currency id that the rate service
            // works with.
            DynamicObjectCollection currencyMemberColl = QueryServiceHelper.query("fpm_member", "id,sourceid", new QFilter[]{new QFilter("id", "in", currencyIdList)});
            Map<Long, Object> idAndSourceIdMap = currencyMemberColl.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item.get("sourceid")));

            for (SumPlanParamConfigInfo.CurrencyMapCaseInfo currencyMapCaseInfo : currencyMapCaseInfoList) {
                Long sumCurrencyId = currencyMapCaseInfo.getSumCurrencyId();
                List<Long> subOrgReportCurrencyId = currencyMapCaseInfo.getSubOrgReportCurrencyId();
                Object sourceId = idAndSourceIdMap.get(sumCurrencyId);

                // One inner map is built per mapping entry. A later entry with the same summary
                // currency replaces the earlier one in the outer map.
                Map<Long, BigDecimal> currRateMap = new HashMap<>(32);
                for (Long subCurrency : subOrgReportCurrencyId) {
                    Object subSourceId = idAndSourceIdMap.get(subCurrency);
                    // Members with the same source currency need no conversion, so they are left
                    // out of the inner map instead of being given a rate of one.
                    if (Objects.equals(subSourceId, sourceId)) {
                        // 相等，不用查询汇率
                        continue;
                    }
                    // The rate is looked up in the given table at the rate date, from the sub-org
                    // source currency to the summary source currency.
                    BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(rateTableId, (Long) subSourceId, (Long) sourceId, rateDate);
                    if (exchangeRate == null) {
                        // On a missing rate, bd_currency is queried only to put both currency
                        // names into the message. The merge function keeps the first name if the
                        // two ids are equal.
                        String selectFields = String.join(",", "id", "name");
                        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_currency", selectFields,  new QFilter[]{new QFilter("id", "in", new Object[]{sourceId, subSourceId})});
                        Map<Long, String> currencyNameMap = dynamicObjects.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("name"), (a, b) -> a));
                        // The message names the sub-org currency first and the summary currency
                        // second.
                        throw new KDBizException(String.format(ResManager.loadKDString("币种:【%1$s】到币种:【%2$s】之间缺少转换汇率，请先进行维护。", "SumPlanRecordConverter_0", "tmc-fpm-business", new Object[0]), currencyNameMap.get(subSourceId), currencyNameMap.get(sourceId)));
                    }
                    currRateMap.put(subCurrency, exchangeRate);
                }
                currencyRateMap.put(sumCurrencyId, currRateMap);

            }
        }
        return currencyRateMap;
    }
}
