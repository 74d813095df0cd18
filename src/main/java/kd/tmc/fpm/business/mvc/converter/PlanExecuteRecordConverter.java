/*
 * Converts execute-plan records between their stored form, a DynamicObject of the
 * "fpm_executeplan" entity, and the PlanExecuteRecord domain model, in both directions. On the
 * read side, the single and batch entry points collect the ids in "matchedreportdataids" and query
 * the report data once. They index the results by id and pass that map to the map-based overload,
 * which copies the fields and attaches the matched report data, bill business info and control
 * entries. On the write side, the public converterToDO bulk-loads existing rows and match rules
 * and builds a per-rule map from business field to dimension meaning. It then either creates a new
 * numbered row or updates the loaded one through the private converterToDO. A currency map shared
 * across one batch caches the lookups from report currency to base currency.
 */
package kd.tmc.fpm.business.mvc.converter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.constant.ExecutePlanConstant;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.RecordWithoutHoldingInfo;
import kd.tmc.fpm.business.domain.model.control.WaitConsumeInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;

public class PlanExecuteRecordConverter {

    private static Log logger = LogFactory.getLog(PlanExecuteRecordConverter.class);

    /**
     * @Description 单条数据转换
     * @param dynamicObject 执行计划记录表单数据
     * @return kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord 执行计划记录
     */
    public static PlanExecuteRecord converterToExecuteRecord(DynamicObject dynamicObject){
        // The value is a comma-separated list of report data ids; every piece must parse as a
        // long, because empty pieces are not filtered out here.
        String matchedIds = dynamicObject.getString("matchedreportdataids");

        // Starts as an empty list, so when there are no matched ids the map below stays null and
        // the overload skips the matched report data entirely.
        List<ReportData> convert = new ArrayList<ReportData>(0);

        if (StringUtils.isNotEmpty(matchedIds)) {
            String[] split = matchedIds.split(",");
            List<Long> reportIdS = Arrays.stream(split).map(Long::valueOf).collect(Collectors.toList());
            IReportDataQueryService reportDataQueryService = new ReportDataQueryService();
            ReportDataQueryObject queryObject = new ReportDataQueryObject();
            queryObject.setIdList(reportIdS);
            queryObject.setNeedDimIfValueIsNotEmpty(true);
            List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryObject);
            convert = ReportHelper.convert(resultList);
        }

        Map<Long, ReportData> reportDataMap = null;
        if (!CollectionUtils.isEmpty(convert)) {
            // Duplicate ids returned by the query keep their first ReportData, so toMap does not
            // throw on a repeated key.
            reportDataMap = convert.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (k1, k2) -> k1));
        }
        // A null map makes the overload leave both the record's report data and its matched list
        // unset.
        return converterToExecuteRecord(dynamicObject,reportDataMap);


    }

    /**
     * @Description 单条数据转换
     * @param dynamicObject 执行计划记录表单数据
     * @param reportDataMap 报表数据，按ID索引
     * @return kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord 执行计划记录
     */
    public static PlanExecuteRecord converterToExecuteRecord(DynamicObject dynamicObject, Map<Long, ReportData> reportDataMap) {
        // Copies scalar fields and references from the row, then resolves the matched report data
        // from the given map and builds the bill business info and control info. A record is only
        // fully populated after fillControlInfo runs at the end.
        PlanExecuteRecord record = new PlanExecuteRecord();
        record.setId(dynamicObject.getLong("id"));
        record.setRelateRecordId(dynamicObject.getLong("relaterecordid"));
        record.setOriginalRecordId(dynamicObject.getLong("originalrecordid"));
        record.setRecordNumber(dynamicObject.getString("billno"));
        record.setAccurateMatch(dynamicObject.getBoolean("accuratematch"));
        String matchedDimensions = dynamicObject.getString("matcheddimensions");
        // Empty pieces are dropped before parsing, so a stored value such as "5,,7" yields [5, 7]
        // instead of failing on the empty string.
        if (StringUtils.isNotBlank(matchedDimensions)) {
            // 不为空时需要过滤空数据
            record.setFloatMatchedDimIdS(Arrays.stream(matchedDimensions.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList()));
        }
        String matchedDetailFields = dynamicObject.getString("matchdetailfields");
        if (StringUtils.isNotBlank(matchedDetailFields)) {
            // 不为空时需要过滤空数据
            record.setDetailMatchedDimIdS(Arrays.stream(matchedDetailFields.split(",")).filter(StringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList()));
        }
        // Reads the id of the referenced bodysys object through the joined path "bodysys.id"; the
        // same pattern is used for reportorg, subjectmem and billmatchrule below.
        record.setSystemId(dynamicObject.getLong(String.join(".", "bodysys", "id")));
        record.setExecuteStatus(PlanExecuteStatus.getByNumber(dynamicObject.getString("executeoperatorstatus")));
        // Keeps the status as read so that later code can compare it with a status changed in
        // memory; the delete flag is snapshotted the same way below.
        record.setOriginalExecuteStatus(record.getExecuteStatus());
        record.setExecuteDate(dynamicObject.getDate("executedate"));
        record.setBizBillAmount(dynamicObject.getBigDecimal("bizbillamount"));
        record.setVersion(dynamicObject.getString("version"));
        record.setReportOrgId(dynamicObject.getLong(String.join(".", "reportorg", "id")));
        record.setSubjectId(dynamicObject.getLong(String.join(".", "subjectmem", "id")));
        record.setMatchRuleId(dynamicObject.getLong(String.join(".", "billmatchrule", "id")));
        record.setRateDate(dynamicObject.getDate("ratedate"));
        record.setRate(dynamicObject.getBigDecimal("rate"));
        record.setActAmount(dynamicObject.getBigDecimal("realamt"));
        record.setExecuteOpType(PlanExecuteOpType.get(dynamicObject.getString("planexecuteop")));
        record.setBizOpName(dynamicObject.getString("executeinfo"));
        record.setDeleteStatus(dynamicObject.getBoolean("deleteflag"));
        record.setOriginalDeleteStatus(record.getDeleteStatus());
        DynamicObject reportTypeObj = dynamicObject.getDynamicObject("reporttype");
        // A missing report type is stored as 0L rather than null, which the write path treats as
        // empty and so does not write back.
        record.setReportTypeId(EmptyUtil.isEmpty(reportTypeObj)?0L:(Long)reportTypeObj.getPkValue());
        record.setAclRemainAmt(dynamicObject.getBigDecimal("aclremainamt"));
        record.setCreateTime(dynamicObject.getDate("createtime"));
        DynamicObject bizCurrency = dynamicObject.getDynamicObject("bizbillcurrency");
        if (Objects.nonNull(bizCurrency)) {
            record.setBizCurrencyId(bizCurrency.getLong("id"));
        }
        String matchedIds = dynamicObject.getString("matchedreportdataids");
        // This id marks which of the matched report data rows is the record's own report data.
        Long reportDataId = dynamicObject.getLong("reportdataid");

        // Matched data is only resolved when both the id list and the preloaded map exist; the map
        // is null when the query returned nothing.
        if (StringUtils.isNotEmpty(matchedIds) && Objects.nonNull(reportDataMap)) {
            String[] split = matchedIds.split(",");
            List<Long> reportIdS = Arrays.stream(split).map(item -> Long.valueOf(item)).collect(Collectors.toList());
            List<ReportData> result = new ArrayList<>(reportIdS.size());
            for (Long reportId : reportIdS) {
                ReportData reportData = reportDataMap.get(reportId);
                // Ids whose report data no longer exists are logged and skipped, so the matched
                // list can be shorter than the stored id list. If the skipped id is the
                // reportdataid, the record ends up with no report data.
                if (reportData == null) {
                    logger.warn("ID为 {} 的执行记录，匹配到的报表数据 {}，已不存在！",dynamicObject.getLong("id"),reportId);
                    continue;
                }
                // Compares boxed Longs with equals, so the match holds for large ids as well as
                // cached small ones.
                if (reportData.getId().equals(reportDataId)) {
                    record.setReportData(reportData);
                }
                result.add(reportData);
            }
            record.setMatchedReportDataList(result);
        }

        BillBizInfo billBizInfo = new BillBizInfo();
        billBizInfo.setBillId(dynamicObject.getLong("bizbillid"));
        // The bill business type reference must be present; its primary key, as a string, is the
        // entity name that the write path later passes to MetadataServiceHelper.
        billBizInfo.setEntityType(dynamicObject.getDynamicObject("billbizetype").getPkValue().toString());
        billBizInfo.setBillNo(dynamicObject.getString("bizbillcode"));
        // 获取分录ID
        Object entryIdObj = dynamicObject.get("entryid");
        // The entry id is optional; it is set only when the stored value is neither null nor an
        // empty string.
        if (null != entryIdObj && StringUtils.isNotEmpty(entryIdObj.toString())) {
            billBizInfo.setEntryId(Long.valueOf(entryIdObj.toString()));
        }
        DynamicObjectCollection bizInfoColl = dynamicObject.getDynamicObjectCollection("bizinfoentry");
        List<BizProps> bizPropsList = new ArrayList<>(bizInfoColl.size());
        for (DynamicObject bizInfoObj : bizInfoColl) {
            BizProps bizProps = new BizProps();
            bizProps.setBizProp(bizInfoObj.getString("bizprop"));
            bizProps.setValue(bizInfoObj.getString("bizvalue"));
            bizPropsList.add(bizProps);
        }
        billBizInfo.setBizProps(bizPropsList);
        record.setBillBizInfo(billBizInfo);
        fillControlInfo(record, dynamicObject);
        return record;
    }

    /**
     * Reads the control-tracking fields and the two sub-entries: the hold entries with their
     * report data id and lock and actual amounts, and the wait entries with the id of the record
     * being waited on. fillControlInfoOfDynamic writes the same fields back.
     */
    private static void fillControlInfo(PlanExecuteRecord record, DynamicObject dynamicObject) {
        record.setDbRouteKey(dynamicObject.getString("dbroutekey"));
        record.setControlTraceId(dynamicObject.getLong("controltraceid"));
        record.setRequestId(dynamicObject.getLong("requestid"));
        record.setReleasedAmt(dynamicObject.getBigDecimal("releasedamt"));
        DynamicObjectCollection holdEntryEntity = dynamicObject.getDynamicObjectCollection("hold_entryentity");
        List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList = new ArrayList<>(holdEntryEntity.size());
        for (DynamicObject holdDy : holdEntryEntity) {
            RecordWithoutHoldingInfo holdingInfo = new RecordWithoutHoldingInfo();
            holdingInfo.setId(holdDy.getLong("id"));
            holdingInfo.setReportDataId(holdDy.getLong("hold_reportdataid"));
            holdingInfo.setHoldLockAmt(holdDy.getBigDecimal("hold_holdlockamt"));
            holdingInfo.setHoldActAmt(holdDy.getBigDecimal("hold_holdactamt"));
            recordWithoutHoldingInfoList.add(holdingInfo);
        }
        record.setRecordWithoutHoldingInfoList(recordWithoutHoldingInfoList);

        DynamicObjectCollection waitEntryEntity = dynamicObject.getDynamicObjectCollection("wait_entryentity");
        List<WaitConsumeInfo> waitConsumeInfoList = new ArrayList<>(waitEntryEntity.size());
        for (DynamicObject waitDy : waitEntryEntity) {
            WaitConsumeInfo waitConsumeInfo = new WaitConsumeInfo();
            waitConsumeInfo.setId(waitDy.getLong("id"));
            waitConsumeInfo.setWaitConsumeRecordId(waitDy.getLong("wait_recordid"));
            waitConsumeInfoList.add(waitConsumeInfo);
        }
        record.setWaitConsumeInfoList(waitConsumeInfoList);
    }


    /**
     * @Description 批量数据转换
     * @param dynamicObjectList 执行计划记录表单数据集合
     * @return java.util.List<kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord> 执行计划记录集合
     */
    public static List<PlanExecuteRecord> converterToExecuteRecord(List<DynamicObject> dynamicObjectList){
        // All matched ids of all rows are gathered into one list so that report data is queried
        // once for the whole batch instead of once per row. Ids shared by several rows are queried
        // repeatedly, and the merge function keeps the first result.
        List<PlanExecuteRecord> result = new ArrayList<>(dynamicObjectList.size());
        List<Long> reportIdS = dynamicObjectList.stream().filter(item ->
                StringUtils.isNotEmpty(item.getString("matchedreportdataids"))
        ).map(item -> {
            String matchedIds = item.getString("matchedreportdataids");
            String[] split = matchedIds.split(",");
            return Arrays.stream(split).map(ii -> Long.valueOf(ii)).collect(Collectors.toList());
        }).flatMap(Collection::stream).collect(Collectors.toList());
        Map<Long, ReportData> reportDataMap = null;
        if (!CollectionUtils.isEmpty(reportIdS)) {
            IReportDataQueryService reportDataQueryService = new ReportDataQueryService();
            ReportDataQueryObject queryObject = new ReportDataQueryObject();
            queryObject.setIdList(reportIdS);
            queryObject.setNeedDimIfValueIsNotEmpty(true);
            List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryObject);
            List<ReportData> convert = ReportHelper.convert(resultList);
            if (!CollectionUtils.isEmpty(convert)) {
                reportDataMap = convert.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (k1, k2) -> k1));
            }

        }
        // Every row is resolved against the same map, which is null when no row had matched ids or
        // the query found nothing.
        for (DynamicObject dynamicObject : dynamicObjectList) {
            result.add(converterToExecuteRecord(dynamicObject,reportDataMap));
        }
        return result;
    }

    /**
     * @Description 执行记录转换为Dynamic
     * @param executeRecordList 执行计划记录
     * @return java.util.List<DynamicObject> 业务对象
     */
    public static List<DynamicObject> converterToDO(List<PlanExecuteRecord> executeRecordList) {
        // Loads the existing execute-plan rows in a single call; any record whose id is missing
        // from this map is written as a new row instead of an update.
        List<DynamicObject> result = new ArrayList<>(executeRecordList.size());
        List<Long> idList = executeRecordList.stream().map(PlanExecuteRecord::getId).collect(Collectors.toList());
        DynamicObject[] dbArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_executeplan"));
        Map<Long, DynamicObject> dbDataMap = Arrays.stream(dbArr).collect(Collectors.toMap(item->item.getLong("id"), Function.identity()));

        // A set, so each match rule is loaded once even when many records share it.
        Set<Long> ruleIdS = executeRecordList.stream().map(PlanExecuteRecord::getMatchRuleId).collect(Collectors.toSet());
        DynamicObject[] ruleArr = TmcDataServiceHelper.load(ruleIdS.toArray(), MetadataServiceHelper.getDataEntityType("fpm_matchrule"));
        Map<Long,Map<String, String>> dimAndFiledMMap =  new HashMap<>(16);
        for (DynamicObject matchRule : ruleArr) {
            DynamicObjectCollection mappingEntry = matchRule.getDynamicObjectCollection("entryentity");
            // Groups the rule's mapping entries by entry_dimensiontype, which holds an entity
            // name; each group's dimension details are then loaded from that entity in one call.
            Map<String, List<DynamicObject>> dimTypeMap = mappingEntry.stream().collect(Collectors.groupingBy(item -> item.getString("entry_dimensiontype")));
            Iterator<Map.Entry<String, List<DynamicObject>>> iterator = dimTypeMap.entrySet().iterator();
            Map<String, Map<Long, DynamicObject>> dimInfoMap = new HashMap<>(16);
            while (iterator.hasNext()){
                Map.Entry<String, List<DynamicObject>> next = iterator.next();
                String key = next.getKey();
                List<Long> ruleIdList = next.getValue().stream().map(item -> item.getLong("entry_dimensiondetail.id")).collect(Collectors.toList());
                DynamicObject[] load = TmcDataServiceHelper.load(ruleIdList.toArray(), MetadataServiceHelper.getDataEntityType(key));
                Map<Long, DynamicObject> dataMap = Arrays.stream(load).collect(Collectors.toMap(item->item.getLong("id"), Function.identity()));
                dimInfoMap.put(key,dataMap);
            }
            // Maps each business bill field to a dimension meaning. Rows of type "fpm_dimension"
            // give the dimension's basedata, and other rows give the detaildimtype. Entries
            // without a business field are skipped, and two entries naming the same field make
            // toMap throw an IllegalStateException.
            Map<String, String> dimAndFiledMap = mappingEntry.stream().filter(item->
                    StringUtils.isNotBlank(item.getString("entry_businessbillfield"))
            ).collect(Collectors.toMap(item->item.getString("entry_businessbillfield"), item->{
                String dimType = item.getString("entry_dimensiontype");
                Map<Long, DynamicObject> dimObjColl = dimInfoMap.get(dimType);
                DynamicObject dimObj = dimObjColl.get(item.getLong(String.join(".", "entry_dimensiondetail", "id")));
                if (dimType.equals("fpm_dimension")) {
                    return dimObj.getString("basedata");
                } else {
                    return dimObj.getString("detaildimtype");
                }
            }));
            // The per-rule maps are keyed by the rule's primary key parsed as a Long, matching
            // getMatchRuleId in the loop below.
            dimAndFiledMMap.put(Long.valueOf(matchRule.getPkValue().toString()),dimAndFiledMap);
        }
        Map<String,Long> currencyMap = new HashMap<>();
        // 维度成员的本币，报表币种
        Map<Long,Long> currencyAndSMap = new HashMap<>();
        //用于时间戳重复校验
        Map<Long,Integer> numberUsMap = new HashMap<>();

        for (PlanExecuteRecord planExecuteRecord : executeRecordList) {
            Long matchRuleId = planExecuteRecord.getMatchRuleId();
            Map<String, String> dimAndFiledMap = dimAndFiledMMap.get(matchRuleId);
            // A record counts as new when it has no id or its id was not found among the loaded
            // rows; otherwise the loaded row is updated in place.
            if(planExecuteRecord.getId()==null||dbDataMap.get(planExecuteRecord.getId())==null){
                // Builds the number from the microsecond value of System.nanoTime and a four-digit
                // counter. For example, a third record in microsecond 123456789 gets
                // "PE-123456789-0003". nanoTime has an arbitrary origin, so the number reflects no
                // calendar time.
                long currUs = System.nanoTime()/1000;
                Integer currUsCount = 0;
                if(numberUsMap.containsKey(currUs)){
                    currUsCount = numberUsMap.get(currUs);
                }
                currUsCount = currUsCount + 1;
                numberUsMap.put(currUs,currUsCount);
                String lsNumber = String.format("%04d", currUsCount);
                String number = String.format("PE-%s-%s",currUs,lsNumber);
                RequestContext requestContext = RequestContext.get();
                String userId = requestContext.getUserId();
                DynamicObject dO = TmcDataServiceHelper.newDynamicObject("fpm_executeplan");
                // Common fields are filled first; the number, status, creator and
                // matched-dimension lists below are written only for new rows.
                converterToDO(planExecuteRecord, dO, dimAndFiledMap,currencyMap,currencyAndSMap);
                dO.set("billno", number);
                dO.set("billstatus", BillStatusEnum.AUDIT.getValue());
                dO.set("creator", userId);
                // The floating and detail matched-dimension id lists must be non-null here,
                // because they are streamed without a check.
                dO.set("matcheddimensions", planExecuteRecord.getFloatMatchedDimIdS().stream().map(String::valueOf).collect(Collectors.joining(",")));
                dO.set("matchdetailfields", planExecuteRecord.getDetailMatchedDimIdS().stream().map(String::valueOf).collect(Collectors.joining(",")));
                result.add(dO);
                // Control info and hold and wait entries are written only for new rows; the update
                // branch below does not call this method.
                fillControlInfoOfDynamic(planExecuteRecord,dO);
            } else {
                result.add(converterToDO(planExecuteRecord, dbDataMap.get(planExecuteRecord.getId()), dimAndFiledMap,currencyMap,currencyAndSMap));
            }
        }
        return result;
     }

    /**
     * @param planExecuteRecord 执行计划记录
     * @param dO 需要赋值的Dynamic
     */
    private static void fillControlInfoOfDynamic(PlanExecuteRecord planExecuteRecord, DynamicObject dO) {
        // Writes the control fields and rebuilds the sub-entries from the record. The hold entries
        // are always cleared before being refilled. The wait entries are cleared only when the
        // record has some, because the method returns early on an empty list.
        dO.set("dbroutekey", planExecuteRecord.getDbRouteKey());
        dO.set("controltraceid", planExecuteRecord.getControlTraceId());
        dO.set("requestid", planExecuteRecord.getRequestId());
        dO.set("releasedamt", planExecuteRecord.getReleasedAmt());
        dO.set("aclremainamt", planExecuteRecord.getAclRemainAmt());

        DynamicObjectCollection dynamicObjectCollection = dO.getDynamicObjectCollection("hold_entryentity");
        dynamicObjectCollection.clear();
        List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList = planExecuteRecord.getRecordWithoutHoldingInfoList();
        if (EmptyUtil.isNoEmpty(recordWithoutHoldingInfoList)) {
            for (RecordWithoutHoldingInfo holdingInfo : recordWithoutHoldingInfoList) {
               DynamicObject holdDy = dynamicObjectCollection.addNew();
                // Entry ids are carried over from the record, so the rebuilt rows keep the ids
                // they had when read.
                holdDy.set("id", holdingInfo.getId());
                holdDy.set("hold_reportdataid", holdingInfo.getReportDataId());
                holdDy.set("hold_holdlockamt", holdingInfo.getHoldLockAmt());
                holdDy.set("hold_holdactamt", holdingInfo.getHoldActAmt());
            }

        }
        List<WaitConsumeInfo> waitConsumeInfoList = planExecuteRecord.getWaitConsumeInfoList();
        if (EmptyUtil.isEmpty(waitConsumeInfoList)) {
            return;
        }
        DynamicObjectCollection waitDc = dO.getDynamicObjectCollection("wait_entryentity");
        waitDc.clear();
        for (WaitConsumeInfo waitConsumeInfo : waitConsumeInfoList) {
            DynamicObject waitDy = waitDc.addNew();
            waitDy.set("id", waitConsumeInfo.getId());
            waitDy.set("wait_recordid", waitConsumeInfo.getWaitConsumeRecordId());
        }
    }

    /**
     * @Description 执行记录转换为Dynamic
     * @param executeRecord 执行计划记录
     * @param dO 需要赋值的Dynamic
     * @return DynamicObject 业务对象
     */
    private static DynamicObject converterToDO(PlanExecuteRecord executeRecord, DynamicObject dO,
                                               Map<String, String> dimAndFiledMap,Map<String,Long> currencyMap
                                               ,Map<Long,Long> currencyAndSorMap) {
        // Writes the record onto the given row: references, statuses and ids first, then the
        // report data's dimension values mapped to columns, then the rebuilt business-info
        // entries. Amounts, currencies and the matched ids follow, and finally the base currency
        // derived from the report currency column. The mapping loop has to run before that lookup,
        // because it may be what sets currencymem.
        BillBizInfo billBizInfo = executeRecord.getBillBizInfo();
        String entityType = billBizInfo.getEntityType();
        // References are set as objects built from an id, without loading the referenced data.
        dO.set("bodysys", FpmDataServiceHelper.newDynamicObject("fpm_bodysysmanage",executeRecord.getSystemId()));
        dO.set("reportorg", FpmDataServiceHelper.newDynamicObject("fpm_member",executeRecord.getReportOrgId()));
        dO.set("billmatchrule", FpmDataServiceHelper.newDynamicObject("fpm_matchrule",executeRecord.getMatchRuleId()));
        dO.set("accuratematch", executeRecord.isAccurateMatch());
        if (executeRecord.getExecuteOpType() != null) {
            dO.set("planexecuteop", executeRecord.getExecuteOpType().getValue());
        }
        // The id is set only when it is non-empty, so a new row keeps whatever id the new
        // DynamicObject was given.
        if ( EmptyUtil.isNoEmpty(executeRecord.getId())) {
            dO.set("id", executeRecord.getId());
        }

        dO.set("executeoperatorstatus", executeRecord.getExecuteStatus().getValue());
        dO.set("executedate", executeRecord.getExecuteDate());
        dO.set("version", executeRecord.getVersion());
        dO.set("relaterecordid", executeRecord.getRelateRecordId());
        dO.set("originalrecordid", executeRecord.getOriginalRecordId());
        dO.set("bizbillid", billBizInfo.getBillId());
        dO.set("billbizetype", entityType);
        // A reason longer than 500 characters is cut to its first 499; a 600-character reason is
        // stored as 499 characters, while one of exactly 500 is stored whole.
        if(executeRecord.getErrReason()!=null&&executeRecord.getErrReason().length()>500){
            dO.set("exectuefailreason", executeRecord.getErrReason().substring(0,499));
        }else{
            dO.set("exectuefailreason", executeRecord.getErrReason());
        }


        // Dimension columns, reportdataid and reportperiod are written only when the record has
        // its own report data.
        ReportData reportData = executeRecord.getReportData();
        if (reportData != null) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();

            // Detail dimensions matched on the bill replace the report data's own detail
            // dimensions of the same type; this edits the lists returned by getDimList and
            // getDimValList.
            Map<TemplateDim, Object> detailMatchInfo = executeRecord.getDetailMatchInfo();
            logger.info(String.format("匹配到的明细维度，%s", JSON.toJSONString(detailMatchInfo)));
            if (detailMatchInfo != null) {
                Iterator<Map.Entry<TemplateDim, Object>> detailIterator = detailMatchInfo.entrySet().iterator();

                while (detailIterator.hasNext()) {
                    Map.Entry<TemplateDim, Object> next = detailIterator.next();
                    TemplateDim templateDim = next.getKey();
                    // Only detail dimensions from the match info are merged; other keys in the map
                    // are ignored.
                    if (templateDim.getDimType() == DimensionType.DETAILDIM) {
                        // Finds a report dimension with the same dimension type and detail type,
                        // where two null detail types count as equal.
                        Optional<TemplateDim> first = dimList.stream().filter(item ->
                                item.getDimType() == templateDim.getDimType() &&
                                (
                                        (
                                                item.getDetailDimType() == null &&
                                                        templateDim.getDetailDimType() == null
                                        )
                                                ||
                                                (
                                                        item.getDetailDimType() != null &&
                                                                templateDim.getDetailDimType() != null &&
                                                                item.getDetailDimType() == templateDim.getDetailDimType()

                                                )
                                )
                        ).findFirst();
                        if (first.isPresent()) {
                            TemplateDim currDim = first.get();
                            // The value is removed by index before the dimension itself, because
                            // indexOf has to run while the dimension is still in the list; this
                            // keeps the two parallel lists aligned.
                            dimValList.remove(dimList.indexOf(currDim));
                            dimList.remove(currDim);
                        }
                        // The matched pair is appended at the end, so both lists grow together and
                        // index i still pairs a dimension with its value.
                        dimList.add(next.getKey());
                        dimValList.add(next.getValue());
                    }
                }
            }

            // Maps a detail dimension type's number to the column that holds its value on the
            // execute-plan row.
            Map<String, String> executePlanMappingWithoutEntry = DimensionMappingHelper.getExecutePlanMappingWithoutEntry(executeRecord.getSystemId());

            logger.info(String.format("匹配规则里面的所有字段信息，%s", JSON.toJSONString(dimAndFiledMap.values())));
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                Object value = dimValList.get(i);
                DimensionType dimType = templateDim.getDimType();
                Collection<String> values = dimAndFiledMap.values();
                if(dimType==DimensionType.DETAILDIM){
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    // The column is looked up by the type's number, but it is written only when
                    // the rule's mapped values contain the enum constant's name.
                    String propKey = executePlanMappingWithoutEntry.get(detailDimType.getNumber());
                    logger.info(String.format("当前明细字段类型，【%s】，【%s】",JSON.toJSONString(detailDimType),values.contains(detailDimType.name())));
                    if(values.contains(detailDimType.name())){
                        dO.set(propKey, value);
                    }
                }else if(dimType == DimensionType.CUSTOM){
                    // Custom dimension values go into the first empty slot of custommem1 to
                    // custommem3. A value already held in any slot is skipped, and when all three
                    // slots are filled the value is not stored.
                    DynamicObject extmemOne = dO.getDynamicObject("custommem1");
                    DynamicObject extmemTwo = dO.getDynamicObject("custommem2");
                    DynamicObject extmemThree = dO.getDynamicObject("custommem3");
                    Set<Object> hashSet = new HashSet<>();
                    if(Objects.nonNull(extmemOne)){
                        hashSet.add(extmemOne.getPkValue());
                    }
                    if(Objects.nonNull(extmemTwo)){
                        hashSet.add(extmemTwo.getPkValue());
                    }
                    if(Objects.nonNull(extmemThree)){
                        hashSet.add(extmemThree.getPkValue());
                    }
                    if(!hashSet.contains(value)){
                        DynamicObject dynamicObject = FpmDataServiceHelper.newDynamicObject("fpm_member",value);
                        if(Objects.isNull(extmemOne)){
                            dO.set("custommem1",dynamicObject);
                        }else if(Objects.isNull(extmemTwo)){
                            dO.set("custommem2",dynamicObject);
                        }else if(Objects.isNull(extmemThree)){
                            dO.set("custommem3",dynamicObject);
                        }
                    }


                }else{
                    // Other dimension types map to columns through MAINDIM_ENTRY_MAPPING_MAP; a
                    // type with no mapping is only logged, and its value is not written.
                    String propKey = ExecutePlanConstant.MAINDIM_ENTRY_MAPPING_MAP.get(dimType.getNumber());
                    if(StringUtils.isEmpty(propKey)){
                        logger.info("PlanExecuteRecordConverter 维度转换异常，异常dimtype:{}",dimType.getNumber());

                    }else{
                        dO.set(propKey, value);
                    }
                }
            }
            dO.set("reportdataid",reportData.getId());
            dO.set("reportperiod",reportData.getReportPeriodId());
        }


        // The business-info entries are cleared and rebuilt from the record, so stale properties
        // from an earlier save do not remain; null properties are skipped.
        DynamicObjectCollection billBIzInfoColl = dO.getDynamicObjectCollection("bizinfoentry");
        billBIzInfoColl.clear();
        String entryKey = "";
        List<BizProps> bizProps = billBizInfo.getBizProps();
        for (BizProps bizProp : bizProps) {
            if (bizProp == null) {
                continue;
            }
            DynamicObject bizPropInfo = billBIzInfoColl.addNew();
            String bizPropName = bizProp.getBizProp();
            bizPropInfo.set("bizprop", bizPropName);
            bizPropInfo.set("bizvalue", bizProp.getValue());
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityType);
            // Each dot-separated segment of the property path is checked against the bill entity's
            // metadata. A segment that is an entry property becomes entryKey, so "entry.amount"
            // yields "entry". The value carries across properties, and the last entry property
            // found wins.
            String[] propNameArr = bizPropName.split("\\.");
            for (String propName : propNameArr) {
                DynamicProperty property = dataEntityType.getProperty(propName);
                if(property instanceof EntryProp){
                    entryKey = propName;
                }
            }
            // The rule's mapped value for this field decides which summary column receives the raw
            // business value: org, currency text or bill amount, compared without regard to case.
            String dimType = dimAndFiledMap.get(bizPropName);
            if( dimType != null){
                if(dimType.equalsIgnoreCase(DimensionType.ORG.getNumber())){
                    dO.set("bizorg", bizProp.getValue());
                }else if(dimType.equalsIgnoreCase(DimensionType.CURRENCY.getNumber())){
                    dO.set("bizbillcurrencytext", bizProp.getValue());
                }else if(dimType.equalsIgnoreCase(DetailDimType.PLAN_AMOUNT.getNumber())){
                    dO.set("bizbillamount", bizProp.getValue());
                }
            }

        }
        // The actual amount is written only when report data exists, matching the guard on the
        // dimension columns above.
        if(reportData != null) {
            dO.set("realamt", executeRecord.getActAmount());
        }
        dO.set("rate", executeRecord.getRate());
        dO.set("ratedate", executeRecord.getRateDate());
        dO.set("entryid",billBizInfo.getEntryId());
        dO.set("entrytypenumber", entryKey);
        dO.set("deleteflag", executeRecord.getDeleteStatus());
        dO.set("executeinfo", executeRecord.getBizOpName());

        dO.set("bizbillcode", billBizInfo.getBillNo());
        if (EmptyUtil.isNoEmpty(executeRecord.getReportTypeId())) {
            dO.set("reporttype", FpmDataServiceHelper.newDynamicObject("fpm_orgreporttype", executeRecord.getReportTypeId()));
        }
        if (EmptyUtil.isNoEmpty(executeRecord.getBizCurrencyId())) {
            dO.set("bizbillcurrency", FpmDataServiceHelper.newDynamicObject("bd_currency", executeRecord.getBizCurrencyId()));
        }
        List<ReportData> matchedReportDataList = executeRecord.getMatchedReportDataList();
        if (!CollectionUtils.isEmpty(matchedReportDataList)) {
            // Ids are de-duplicated before joining, so report data matched twice is stored once in
            // the comma-separated list.
            List<String> collect = matchedReportDataList.stream().map(item -> item.getId().toString()).distinct().collect(Collectors.toList());
            dO.set("matchedreportdataids", String.join(",", collect));
        }
        // 报表币种对应的本位币
        Long reportCurrencyId = dO.getLong("currencymem");
        if (reportCurrencyId != null && !reportCurrencyId.equals(0L)) {
            // Results are cached in the map shared across the whole batch, so each report currency
            // is looked up at most once when the lookup succeeds; a failed lookup is not cached
            // and is tried again for the next record.
            if (!currencyAndSorMap.containsKey(reportCurrencyId)) {
                // 功能：查找币种对应的本位币
                DynamicObject reportCurrencyObj = TmcDataServiceHelper.loadSingleFromCache(reportCurrencyId, "fpm_member");
                if (reportCurrencyObj != null) {
                    long sourceId = reportCurrencyObj.getLong("sourceid");
                    DynamicObject reportCurrency = TmcDataServiceHelper.loadSingleFromCache(sourceId, "bd_currency");
                    if (reportCurrency != null) {
                        // 存储币种ID映射
                        currencyAndSorMap.put(reportCurrencyId, reportCurrency.getLong("id"));
                    }
                }
            }
            // When the lookup failed, the map has no entry and realamtbase is set to null.
            dO.set("realamtbase", currencyAndSorMap.get(reportCurrencyId));
        }
        return dO;
    }
}
