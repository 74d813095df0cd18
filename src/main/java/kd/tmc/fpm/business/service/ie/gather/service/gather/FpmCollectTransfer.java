/*
 * Turns a batch of source bills into target bills under an intelligent gather scheme and returns
 * gather records describing what happened. transfer first finds the target bills already produced
 * from this batch and sorts them into abandoned and live ones. It then fully loads the live ones
 * and runs each source bill through a BalancePoolBillGatherServiceImpl, which may yield a bill to
 * update, a new bill, or both. New bills are flagged when they repeat an earlier collection, live
 * targets that no longer match the batch are discarded, and then updates and new bills are saved
 * in two separate operations. scheme, user and syncTime are fixed at construction and shared by
 * every step.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.convert.GatherLoggerConvert;
import kd.tmc.fpm.business.service.ie.gather.helper.GatherLoggerHelper;
import kd.tmc.fpm.business.service.ie.gather.helper.MetadateDealHelper;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.BalancePoolBillGatherServiceImpl;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.BalancePoolDiscardService;
import kd.tmc.fpm.business.utils.CommonUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 单据转换器
 */
public class FpmCollectTransfer {

    private static final Log logger = LogFactory.getLog(FpmCollectTransfer.class);
    private IntelligentGatherScheme scheme;
    private DynamicObject user;
    /**
     * Stamped as synctime on every updated and new bill, and passed to the discard service, so one
     * run shares a single timestamp.
     */
    private Date syncTime;

    public FpmCollectTransfer(IntelligentGatherScheme scheme, DynamicObject user, Date syncTime) {
        this.scheme = scheme;
        this.user = user;
        this.syncTime = syncTime;
    }

    /**
     * Returns failure records for source bills whose gather threw, plus the records built from the
     * update and save results. One failing source bill is logged and skipped rather than aborting
     * the batch, and fldProperties is only passed through to the gather service.
     */
    public List<GatherRecord> transfer(DynamicObject[] sourceBills, Map<String, DynamicProperty> fldProperties) {
        MainEntityType targetMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getTargetBill());
        MainEntityType sourceMainEntityType = MetadataServiceHelper.getDataEntityType(scheme.getSourceBill());
        Set<String> targetAllProps = MetadateDealHelper.collectBillAllProp(targetMainEntityType);

        List<GatherRecord> records = new ArrayList<>(10);
        // Name of the source bill's number field, used to label every record; the cast requires
        // the source entity to be a bill type.
        String numberProp = ((BillEntityType) sourceMainEntityType).getBillNo();

        // 查询已由本批源单生成的目标单，按废弃状态归类，用于标记重复采集
        List<Long> sourceIdList = Arrays.stream(sourceBills).map(o -> o.getLong("id"))
                .collect(Collectors.toList());
        QFilter sourceIdFilter = new QFilter("sourcebillid", "in", sourceIdList);
        // Together with the id filter, this limits matches to targets produced from this scheme's
        // source bill type.
        QFilter sourceBillTypeFilter = new QFilter("sourcebill", "=", scheme.getSourceBill());

        // Only status and source-link fields are read here, which is enough to classify the
        // existing targets.
        DynamicObject[] idWithDiscardStatus = TmcDataServiceHelper.load(scheme.getTargetBill(),
                String.join(",", "id", "abandonstatus", "discard", "sourcebillid", "sourcebillentryid"),
                new QFilter[]{sourceBillTypeFilter, sourceIdFilter});
        Set<Long> discardSourceIdSet = new HashSet<>();
        Set<Long> existIdSet = new HashSet<>();
        Set<Long> existSourceIdSet = new HashSet<>();
        Set<Long> existEntryIdSet = new HashSet<>();
        for (DynamicObject obj : idWithDiscardStatus) {
            long id = obj.getLong("id");
            long sourceId = obj.getLong("sourcebillid");
            long sourceEntryId = obj.getLong("sourcebillentryid");
            boolean abandon = obj.getBoolean("abandonstatus");
            boolean discard = obj.getBoolean("discard");
            // Only abandonstatus true with discard false counts as abandoned; every other
            // combination, for example abandonstatus true with discard true, is treated as a live
            // target.
            if (abandon && !discard) {
                // 废弃
                discardSourceIdSet.add(sourceId);
            } else {
                // 未废弃
                existIdSet.add(id);
                existSourceIdSet.add(sourceId);
                // A zero entry id means the target was gathered at header level, so nothing is
                // added to the entry set.
                if (sourceEntryId != 0L) {
                    existEntryIdSet.add(sourceEntryId);
                }
            }
        }

        DynamicObject[] balancePoolBillArr = null;
        try {
            // Loads every target property, but only for the live targets; this array is both the
            // match pool for the gather service and the input to discardBalancePoolBill.
            balancePoolBillArr = BusinessDataServiceHelper.load(scheme.getTargetBill(),
                    targetAllProps.stream().collect(Collectors.joining(",")),
                    new QFilter[]{new QFilter("id", "in", existIdSet)});
        } catch (Exception e) {
            // A database type-cast error is turned into a business exception that names the scheme
            // and points to a type mismatch in its configuration; any other exception is rethrown
            // unchanged.
            if (e.getMessage() != null && e.getMessage().contains("You might need to add explicit type casts")) {
                String errMsg = ResManager.loadKDString("数据判断规则唯一值字段查询目标单数据异常，可能原因是方案配置中来源值和目标单字段类型不一致导致，请检查【%1$s】智能采集方案配置。\r\n "
                        + "异常信息：%2$s", "FpmCollectTransfer_0", "tmc-fpm-business", new Object[0]);
                throw new KDBizException(String.format(errMsg, scheme.getName(), ExceptionUtils.getStackTrace(e)));
            } else {
                throw e;
            }
        }

        List<DynamicObject> saveBills = new ArrayList<>(10);
        List<DynamicObject> updateBills = new ArrayList<>(10);

        logger.info("开始采集流程");
        for (DynamicObject sourceBill : sourceBills) {
            try {
                // A new service is built for each source bill, but all of them share the same
                // preloaded target array.
                IGatherService gatherService = new BalancePoolBillGatherServiceImpl(balancePoolBillArr, fldProperties,
                        targetMainEntityType, sourceMainEntityType, user);
                // item1 is an existing target to update and item2 a newly built target; either may
                // be empty.
                Tuple<DynamicObject, DynamicObject> gathers = gatherService.gather(scheme, sourceBill);
                DynamicObject updateBill = gathers.item1;
                if (EmptyUtil.isNoEmpty(updateBill)) {
                    updateBill.set("synctime", syncTime);
                    updateBills.add(updateBill);
                }
                DynamicObject newBill = gathers.item2;
                if (EmptyUtil.isNoEmpty(newBill)) {
                    long sourceId = newBill.getLong("sourcebillid");
                    long sourceEntryId = newBill.getLong("sourcebillentryid");
                    boolean repeat = false;
                    // Checks run in order: any source with an abandoned target is a repeat;
                    // otherwise a bill with an entry id repeats only if that entry has a live
                    // target; otherwise the source header is checked. Example: source 100 has a
                    // live target for entry 7, so a new bill for entry 8 is not a repeat, while a
                    // new bill for 100 with no entry is.
                    if (discardSourceIdSet.contains(sourceId)) {
                        repeat = true;
                    } else if (sourceEntryId != 0L) {
                        repeat = existEntryIdSet.contains(sourceEntryId);
                    } else if (existSourceIdSet.contains(sourceId)) {
                        repeat = true;
                    }

                    if (repeat) {
                        // Repeat bills are still saved, only flagged.
                        newBill.set("repeatcollect", "1");
                    }
                    newBill.set("synctime", syncTime);
                    saveBills.add(newBill);
                }
            } catch (Exception e) {
                // The record carries the source id and full stack trace, and the loop moves on to
                // the next source bill.
                logger.error(e);
                String message = String.format(ResManager.loadKDString("单据【%1$s】采集失败，异常信息：\n %2$s", "FpmCollectTransfer_1", "tmc-fpm-business", new Object[0]),
                        sourceBill.getString("id"), ExceptionUtils.getStackTrace(e));
                GatherRecord gatherRecord = GatherLoggerConvert.createGatherRecord(sourceBill, message, Boolean.FALSE, true, numberProp);
                records.add(gatherRecord);
            }
        }

        // Entry-level collection applies when the scheme's link entity differs from the source
        // bill.
        boolean collectEntry = !scheme.getLinkEntity().equals(scheme.getSourceBill());
        // Discarding happens before any update or new bill is persisted.
        discardBalancePoolBill(balancePoolBillArr, sourceBills, collectEntry);

        logger.info("采集完成");
        // Several source bills can return the same target, so updates are reduced to one bill per
        // primary key before saving.
        updateBills = CommonUtils.getDistinctList(updateBills, DataEntityBase::getPkValue);
        if (EmptyUtil.isNoEmpty(updateBills)) {
            OperationResult updateResult = TmcOperateServiceHelper.execOperate("save", scheme.getTargetBill(),
                    updateBills.toArray(new DynamicObject[0]), OperateOption.create());
            // Each operation result is converted into records under its own tag, so update and
            // save outcomes stay distinguishable.
            List<GatherRecord> upRecords = GatherLoggerHelper.gatherExecLogger("update-op", updateResult, updateBills, numberProp);
            records.addAll(upRecords);
        }
        if (EmptyUtil.isNoEmpty(saveBills)) {
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", scheme.getTargetBill(),
                    saveBills.toArray(new DynamicObject[0]), OperateOption.create());
            List<GatherRecord> saRecords = GatherLoggerHelper.gatherExecLogger("save-op", saveResult, saveBills, numberProp);
            records.addAll(saRecords);
        }

        logger.info("{} 采集方案采集数据结束，结束时间：{}",
                scheme.getName(),
                DateUtils.formatString(new Date(), "yyyyMMdd HH:mm:ss"));

        return records;
    }

    /**
     * 废弃余额池单据，需要满足以下条件之一。
     * 1. 余额池单据的源单不在本批次单据中。
     * 2. 按源单分录采集时，余额池单据有源单分录行，但该分录行不属于本批次对应源单的分录行。
     */
    private void discardBalancePoolBill(DynamicObject[] balancePoolBillArr,
                                        DynamicObject[] sourceBills,
                                        boolean collectEntry) {
        // Each list holds every source row with that id; with entry-level collection, rows also
        // carry an entryid.
        Map<Long, List<DynamicObject>> sourceBillMap = Arrays.stream(sourceBills)
                .filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getLong("id")));
        // Live targets grouped by the source bill they came from.
        Map<Long, List<DynamicObject>> balancePoolBillMap = Arrays.stream(balancePoolBillArr)
                .filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getLong("sourcebillid")));

        Set<Long> discardBalancePoolBillIdSet = Sets.newHashSetWithExpectedSize(8);
        // 废弃余额池单据
        for (Map.Entry<Long, List<DynamicObject>> mapEntry : balancePoolBillMap.entrySet()) {
            Long sourceBillId = mapEntry.getKey();
            // 余额池单据的源单单据不在本批次处理的单据中，需要废弃
            if (!sourceBillMap.containsKey(sourceBillId)) {
                Set<Long> billIdSet = mapEntry.getValue().stream().filter(Objects::nonNull)
                        .map(bill -> bill.getLong("id"))
                        .collect(Collectors.toSet());
                discardBalancePoolBillIdSet.addAll(billIdSet);
                continue;
            }

            // 定位源单分录，则判断余额池单据的源单行id是否在源单分录id里
            if (!collectEntry) {
                // At header level, every target whose source is in the batch is kept.
                continue;
            }
            List<DynamicObject> sourceBillEntryRows = sourceBillMap.get(sourceBillId);
            // Rows without an entryid property, or with an empty id, contribute nothing.
            Set<Long> sourceBillEntryRowIdSet = sourceBillEntryRows.stream()
                    .filter(Objects::nonNull)
                    .filter(entryRow -> entryRow.containsProperty("entryid"))
                    .map(entryRow -> entryRow.getLong("entryid"))
                    .filter(EmptyUtil::isNoEmpty)
                    // 源单分录ID
                    .collect(Collectors.toSet());

            List<DynamicObject> balancePoolBills = mapEntry.getValue();
            Set<Long> noneExistSourceDataBillIdSet = balancePoolBills.stream()
                    .filter(Objects::nonNull)
                    .filter(bill -> {
                        Long sourceBillEntryId = bill.getLong("sourcebillentryid");
                        // Targets without a source entry id are never discarded by this check.
                        // Example: source rows with entries 7 and 8, and targets for entries 7 and
                        // 9 plus one without an entry, leave only the entry 9 target discarded.
                        if (EmptyUtil.isEmpty(sourceBillEntryId)) {
                            return false;
                        }
                        return !sourceBillEntryRowIdSet.contains(sourceBillEntryId);
                    })
                    .map(bill -> bill.getLong("id"))
                    .collect(Collectors.toSet());
            discardBalancePoolBillIdSet.addAll(noneExistSourceDataBillIdSet);
        }

        // 更新余额池单据为废弃状态
        BalancePoolDiscardService.getInstance().discard(discardBalancePoolBillIdSet, syncTime);
    }

}
