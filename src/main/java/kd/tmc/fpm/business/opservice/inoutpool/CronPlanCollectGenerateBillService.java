/*
 * Generates income and expense collection bills (fpm_inoutcollect) from periodic plan templates
 * (fpm_cronplanmaintain) for a window that runs from today through a configured number of days
 * ahead. process parses the day count and the template ids from operation variables.
 * generateCollectBill runs the work in a new transaction and commits only when
 * doGenerateCollectBill reports success. doGenerateCollectBill locks the templates and looks up
 * bills already generated in the window. It then walks the templates repeatedly to find each next
 * expected date, builds one bill per new date through populateBaseProp, saves them, writes the
 * latest expected date back to the locked templates, and releases the locks in a finally block.
 */
package kd.tmc.fpm.business.opservice.inoutpool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;
import kd.tmc.fpm.common.enums.InoutCycleEnum;
import kd.tmc.fpm.common.property.CronPlanTemplateProp;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description：周期性计划生成采集单服务
 */
public class CronPlanCollectGenerateBillService extends AbstractTmcBizOppService {

    private static Log LOGGER = LogFactory.getLog(CronPlanCollectGenerateBillService.class);

    /**
     * Both values are parsed before the transaction in generateCollectBill opens. A missing or
     * non-numeric day count, or an empty id segment such as the middle one in "1,,2", throws here
     * instead of becoming an error entry on the operation result.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 获取生成截止日期天数
        Map<String, String> operationVariable = getOperationVariable();
        int days = Integer.parseInt(operationVariable.get("GENERATE_OPERATOR_VARIABLE_DAYS"));
        String[] split = operationVariable.get("GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID").split(",");
        List<Long> templateIds = Arrays.stream(split).map(Long::valueOf).collect(Collectors.toList());
        this.generateCollectBill(days, templateIds);
    }

    /**
     * 生成采集单
     * @param days 生成截止日期天数
     * @param templateIds 模板id
     */
    private void generateCollectBill(int days, List<Long> templateIds) {
        final OperationResult operationResult = getOperationResult();
        operationResult.setShowMessage(false);
        final OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        // 开启新事务
        try (TXHandle tx = TX.requiresNew()) {
            // The transaction commits only on success. A warning (for example, every bill already
            // exists) and an error both set success to false and mark a rollback, so the bills and
            // template write-backs saved inside doGenerateCollectBill are discarded in both cases.
            try {
                FpmOperateResult<Void> operateResult = this.doGenerateCollectBill(days, templateIds);
                if (!operateResult.isSuccess()) {
                    if (operateResult.isWarning()) {
                        operateErrorInfo.setLevel(ErrorLevel.Warning);
                        operateErrorInfo.setMessage(operateResult.getWarnMessage());
                    } else {
                        operateErrorInfo.setLevel(ErrorLevel.Error);
                        // Error results can carry several messages; they are joined with ";" into
                        // the single error entry.
                        operateErrorInfo.setMessage(operateResult.getMessageList().stream().collect(Collectors.joining(";")));
                    }
                    operationResult.setSuccess(false);
                    operationResult.addErrorInfo(operateErrorInfo);
                    tx.markRollback();
                } else {
                    operationResult.setSuccess(true);
                    operationResult.setMessage(ResManager.loadKDString("收支计划单生成成功。",
                            "CronPlanCollectGenerateBillService_0", "tmc-fpm-business"));
                    tx.commit();
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                operationResult.setSuccess(false);
                tx.markRollback();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(e.getMessage());
                operationResult.addErrorInfo(operateErrorInfo);
            }
        }
    }

    /**
     * Works only on templates whose lock was granted. Locks are requested before any reading of
     * existing bills and are released in the finally block whatever the outcome. Returns an error
     * when no lock is granted, a warning when nothing new is built, and success otherwise.
     */
    private FpmOperateResult<Void> doGenerateCollectBill(int days, List<Long> templateIds) {
        Object[] objects = templateIds.toArray(new Object[0]);
        // 待生成的模板
        DynamicObject[] load = TmcDataServiceHelper.load(objects, EntityMetadataCache.getDataEntityType("fpm_cronplanmaintain"));
        Date currentDate = DateUtils.getCurrentDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // 生成天数
        calendar.add(Calendar.DAY_OF_YEAR, days);
        Date endTime = calendar.getTime();
        // 生成的采集单
        List<DynamicObject> dynamicObjectList = new ArrayList<>(128);
        List<String> successIds = new ArrayList<>(load.length);
        Set<String> failedIds = new HashSet<>(8);
        try {
            // batchLock splits the ids into granted (successIds) and refused (failedIds).
            // Templates whose lock was refused stay in load but are skipped in the loop below.
            this.batchLock(objects, successIds, failedIds);
            if (CollectionUtils.isEmpty(successIds)) {
                LOGGER.info("所有单据id:{}加锁失败", failedIds);
                return FpmOperateResult.error(ResManager.loadKDString("模板加锁失败。同一时间只能执行一个模板的生成操作，请稍后再试。", "CronPlanCollectGenerateBillService_1", "tmc-fpm-business"));
            }
            // Keys are "{template id}_{yyyy-MM-dd}" for bills whose expected date lies between
            // today and endTime, so a date that already has a bill is not generated again.
            Map<String, String> existMap = this.getGeneratedInoutCollectBill(currentDate, endTime, successIds);
            Map<Object, AtomicReference<Boolean>> endMap = new HashMap<>(load.length);
            Map<Object, AtomicReference<Date>> currentDateMap = new HashMap<>(load.length);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String endTimeStr = dateFormat.format(endTime);
            // Each pass gives every unfinished template at most one new expected date. A template
            // is finished once its endFlag is set, and the loop stops after a pass in which every
            // flag was already set on entry.
            do {
                boolean end = true;
                for (DynamicObject dy : load) {
                    String templateNumber = dy.getString("billno");
                    Object pkValue = dy.getPkValue();
                    AtomicReference<Boolean> endFlag = endMap.computeIfAbsent(pkValue, key -> new AtomicReference<>(Boolean.FALSE));
                    // end stays true only while every template seen so far in this pass started it
                    // already finished, so the break comes one pass after the last flag is set.
                    // With two templates both flagged during pass 1, pass 1 sees false and false,
                    // and pass 2 sees true and true, then breaks.
                    end = end && endFlag.get();

                    if (end || endFlag.get()) {
                        continue;
                    }
                    if(!dy.getBoolean("enable")){
                        endFlag.set(Boolean.TRUE);
                        LOGGER.info("模板:{}不可用", templateNumber);
                        continue;
                    }
                    if (failedIds.contains(pkValue.toString())) {
                        LOGGER.info("模板:{},对应的申请机构:{},有别的用户正在生成记录，本次不生成", templateNumber, dy.getDynamicObject("applyorg").getString("number"));
                        endFlag.set(Boolean.TRUE);
                        continue;
                    }
                    // Per-template cursor. It starts as the very currentDate object, and
                    // getGenerateStartExpectDate compares against that object by reference to tell
                    // whether this template has produced a date yet.
                    AtomicReference<Date> currentDateRef = currentDateMap.computeIfAbsent(pkValue, key -> new AtomicReference<>(currentDate));
                    // 本次开始日期
                    Date startDate = currentDateRef.get();
                    if(startDate.after(endTime)) {
                        endFlag.set(Boolean.TRUE);
                        LOGGER.info("模板：{}，本次开始日期：{}，大于生成结束日期：{}", templateNumber, dateFormat.format(startDate), endTimeStr);
                        continue;
                    }
                    Date expireDate = dy.getDate("expiredate");
                    if (expireDate != null && startDate.after(expireDate)) {
                        endFlag.set(Boolean.TRUE);
                        LOGGER.info("模板：{}，本次开始日期：{}，大于模板失效日期", templateNumber, dateFormat.format(startDate), dateFormat.format(expireDate));
                        continue;
                    }

                    String inoutCycle = dy.getString("inoutcycle");
                    InoutCycleEnum inoutCycleEnum = InoutCycleEnum.getByCode(inoutCycle);
                    // 首个期望日期
                    Date firstDate = dy.getDate("firstexpectdate");
                    calendar.setTime(firstDate);
                    // The day of month of the first expected date is handed to the cycle so that
                    // monthly-style cycles can keep that day.
                    int day = calendar.get(Calendar.DATE);
                    int repeatCycle = dy.getInt("repeatcycle");
                    firstDate = this.getGenerateStartExpectDate(dy, currentDateRef, currentDate, calendar);

                    // 期望日期
                    InoutCycleEnum.InoutCycleDay inoutCycleDay = new InoutCycleEnum.InoutCycleDay(inoutCycleEnum, day, repeatCycle);
                    // Nothing else in this method updates currentDateRef, so a template moves
                    // forward between passes only through what getExpectDate stores in it. The
                    // start-date checks above end the template once that value passes endTime or
                    // the expiry date.
                    Date expectDate = inoutCycleDay.getExpectDate(firstDate, currentDateRef, calendar);
                    if (expectDate.after(endTime)) {
                        endFlag.set(Boolean.TRUE);
                        LOGGER.info("模板：{}，本次生成的期望日期：{}，大于生成结束日期：{}", templateNumber, dateFormat.format(expectDate), endTimeStr);
                        continue;
                    }

                    if (expireDate != null && expectDate.after(expireDate)) {
                        endFlag.set(Boolean.TRUE);
                        LOGGER.info("模板：{}，本次生成的期望日期：{}，大于模板失效日期：{}", templateNumber, dateFormat.format(expectDate), dateFormat.format(expireDate));
                        continue;
                    }
                    // Same key format as existMap. A date that already has a bill is skipped
                    // without setting endFlag, so the template continues on the next pass.
                    String markKey = String.join("_", dy.getPkValue().toString(), dateFormat.format(expectDate));
                    if (existMap.containsKey(markKey)) {
                        LOGGER.info("模板:{},期望日期:{},已经生成了收支采集单：{}", templateNumber, dateFormat.format(expectDate), existMap.get(markKey));
                        continue;
                    }

                    // The bill takes the template's fields, then the expected date, which is also
                    // set as the current plan date.
                    DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_inoutcollect");
                    this.populateBaseProp(dynamicObject, dy);
                    dynamicObject.set("expectdate", expectDate);
                    dynamicObject.set("currentplandate", expectDate);
                    dynamicObjectList.add(dynamicObject);
                }
                if (end) {
                    // 所有模板都已结束
                   LOGGER.info("所有模板都已完成单据生成");
                   break;
                }
                // currentDate is not reassigned in this method.
                if (currentDate.after(endTime)) {
                    LOGGER.info("最新当前日期大于结束日期，生成结束");
                    break;
                }
            } while(true);


            // Nothing new means a warning result, which generateCollectBill turns into a rollback.
            if (!CollectionUtils.isNotEmpty(dynamicObjectList)) {
                // 所有单据已生成，无需重复生成。
                return FpmOperateResult.warn(ResManager.loadKDString("所有单据已生成，无需重复生成。", "CronPlanCollectGenerateBillService_2", "tmc-fpm-business"));
            }
            // All bills are saved in one operation. Only locked templates then receive the
            // write-back, because a refused template may be in use by another run.
            TmcOperateServiceHelper.execOperate("save", "fpm_inoutcollect",
                    dynamicObjectList.toArray(new DynamicObject[0]), OperateOption.create(), false);
            // 模板回写
            this.writeBackTemplate(Arrays.stream(load)
                    .filter(dy -> successIds.contains(dy.getPkValue().toString()))
                    .toArray(DynamicObject[]::new), dynamicObjectList);
        } finally {
            // Runs after errors and early returns too. It does nothing when no lock was granted.
            this.batchRelease(successIds);
        }
        return FpmOperateResult.success();
    }

    /**
     * Returns the template's first expected date while the cursor is still the original
     * currentDate object. Otherwise it returns the day before the cursor: a cursor on day 15 gives
     * day 14.
     */
    private Date getGenerateStartExpectDate(DynamicObject dy, AtomicReference<Date> currentDateRef, Date currentDate, Calendar calendar) {
        Date firstDate = dy.getDate("firstexpectdate");
        if (currentDateRef.get() == currentDate) {
            //未生成过采集单，从首个期望日期开始
            return firstDate;
        } else {
            //已生成过采集单，从最新需生成的采集单期望日期的前一天生成
            calendar.setTime(currentDateRef.get());
            calendar.add(Calendar.DATE, -1);
            return calendar.getTime();
        }
    }

    /**
     * 模板回写
     */
    protected void writeBackTemplate(DynamicObject[] load, List<DynamicObject> dynamicObjectList) {
        // New bills are grouped by crontemplateid; bills with an empty crontemplateid are left out
        // of every group.
        Map<Long, List<DynamicObject>> listMap = dynamicObjectList.stream()
                .filter(dynamicObject -> EmptyUtil.isNoEmpty(dynamicObject.getLong("crontemplateid")))
                .collect(Collectors.groupingBy(dy -> dy.getLong("crontemplateid")
        ));
        LOGGER.info("开始模板回写");
        for (DynamicObject dynamicObject : load) {
            Long pkValue = (Long) dynamicObject.getPkValue();
            List<DynamicObject> objectList = listMap.get(pkValue);
            String billNo = dynamicObject.getString("billno");
            if (CollectionUtils.isEmpty(objectList)) {
                LOGGER.info("模板：{}，未生成采集单", billNo);
            } else {
                // Sorting is ascending, so the last element holds the latest expected date, which
                // becomes the template's most recent record date.
                List<DynamicObject> sortedList = objectList.stream().sorted(Comparator.comparing(dy -> dy.getDate("expectdate"))).collect(Collectors.toList());
                DynamicObject recent = sortedList.get(sortedList.size() - 1);
                Date date = recent.getDate("expectdate");
                dynamicObject.set("recentrecordexpectdate", date);
            }
        }
        // Every template passed in is saved, including those that got no new bill and were not
        // changed.
        TmcOperateServiceHelper.execOperate("save", "fpm_cronplanmaintain", load, OperateOption.create(), false);
    }

    /**
     * Releases only the locks this run was granted. A failure is logged and rethrown as a business
     * exception. Because this runs inside finally, that exception replaces any exception already
     * propagating.
     */
    private void batchRelease(List<String> successIds) {
        try {
            if (CollectionUtils.isEmpty(successIds)) {
                return;
            }
            LOGGER.info("release cronLock：{}", successIds);
             Map<String, Boolean> releaseResultMap =  MutexServiceHelper.batchRelease(successIds, "tmc-fpm-business", "fpm_cronplanmaintain");
             LOGGER.info("releaseResultMap is: {}", SerializationUtils.toJsonString(releaseResultMap));
        } catch (Exception e) {
            LOGGER.error(e);
            throw new KDBizException(ResManager.loadKDString("收支采集单生成失败，请检查周期性计划。",
                    "CronPlanCollectGenerateBillService_3", "tmc-fpm-business"));
        }
    }

    /**
     * A lock counts as granted only when its result is Boolean.TRUE; false or null puts the id in
     * failedIds. Empty ids are dropped before the request, and request failures are logged and
     * rethrown to the caller.
     */
    private void batchLock(Object[] objects, List<String> successIds, Set<String> failedIds) {
        List<String> billIds = Arrays.stream(objects).filter(EmptyUtil::isNoEmpty)
                .map(Object::toString).collect(Collectors.toList());
        LOGGER.info("加锁单据id：{}", billIds);
        try {
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billIds, "tmc-fpm-business", "fpm_cronplanmaintain");
            for (Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                if (Boolean.TRUE.equals(next.getValue())) {
                    successIds.add(key);
                } else {
                    failedIds.add(key);
                }
            }
            if (CollectionUtils.isNotEmpty(failedIds)) {
                for (String requestFailId : failedIds) {
                    LOGGER.info(String.format("单据id: %s 已被锁定，请稍后再试", requestFailId));
                }
            }
        } catch (Exception e1) {
            LOGGER.error("to get lock Exception is:", e1);
            LOGGER.info(ResManager.loadKDString("单据加锁失败，请稍后再试", "CronPlanCollectGenerateBillService_4", "tmc-fpm-business"));
            throw e1;
        }
    }

    private Map<String, String> getGeneratedInoutCollectBill(Date currentDate, Date endTime, List<String> billIds) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        List<Long> billIdList = billIds.stream().filter(EmptyUtil::isNoEmpty).map(Long::valueOf).collect(Collectors.toList());
        // Both ends are inclusive, so bills dated today and bills dated exactly on endTime both
        // count as already generated.
        QFilter qFilter = new QFilter("expectdate", ">=", currentDate)
                .and("expectdate", "<=", endTime)
                .and("crontemplateid", "in", billIdList);
        String selectFields = String.join(",", "id", "billno", "name", "crontemplateid", "expectdate");
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_inoutcollect", selectFields, new QFilter[]{qFilter});
        if (load == null || load.length == 0) {
            return Collections.emptyMap();
        }
        // Collectors.toMap throws IllegalStateException if two bills share a template id and
        // expected date.
        return Arrays.stream(load).collect(Collectors.toMap(
                // {crontemplateid}_{expectdate}
                inout -> String.join("_", inout.getString("crontemplateid"), simpleDateFormat.format(inout.getDate("expectdate"))),
                inout -> inout.getString("billno"))
        );
    }


    /**
     * The parent base-info fields are copied first. The explicit field map runs after them and
     * overrides any field both set, and the fixed status and user values at the end override both.
     */
    protected void populateBaseProp(DynamicObject dynamicObject, DynamicObject dy) {
        // 收支基础信息父类字段
        this.populateParentBaseInfoProp(dynamicObject, dy);
        // 字段映射
        for (Map.Entry<String, String> entry : CronPlanTemplateProp.GENERATE_FILED_MAP.entrySet()) {
            String sourceField = entry.getKey();
            // 默认使用相同的名字
            String targetField = entry.getValue();
            // An empty target name means the bill field has the same name as the template field.
            if (StringUtils.isEmpty(targetField)) {
                targetField = sourceField;
            }
            Object sourceFieldVal = dy.get(sourceField);
            // An empty "id" value is replaced by the template's primary key.
            if (EmptyUtil.isEmpty(sourceFieldVal) && StringUtils.equals(sourceField, "id")) {
                sourceFieldVal = dy.getPkValue();
            }
            dynamicObject.set(targetField, sourceFieldVal);
        }
        // The user reference carries only the current user's id.
        DynamicObject bosUser = TmcDataServiceHelper.newDynamicObject("bos_user");
        bosUser.set("id", RequestContext.get().getCurrUserId());
        // 申请人和创建人默认为当前用户
        dynamicObject.set("applyuser", bosUser);
        dynamicObject.set("creator", bosUser);
        // 未申请
        dynamicObject.set("applystatus", InoutCollectApplyStatusEnum.NOT_APPLY.getCode());
        // 未审批
        dynamicObject.set("approvalstatus", InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode());
        // 暂存
        dynamicObject.set("billstatus", BillStatusEnum.STAGE.getCode());
        // 数据来源
        dynamicObject.set("datasource", InoutCollectDataSourceEnum.CRON_PLAN.getCode());
        // createdate is read when the bill is built, not when the save runs.
        dynamicObject.set("createdate", DateUtils.getCurrentDate());
    }

    /**
     * 收支基础信息父类字段
     * @param dynamicObject 新单据的DynamicObject
     * @param dy 模板的DynamicObject
     */
    private void populateParentBaseInfoProp(DynamicObject dynamicObject, DynamicObject dy) {
        // Copies the template's values into the new bill for the properties of the base-info bill
        // entity found in this metadata. When no BillEntityType is present, nothing is copied.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("fpm_inoutbaseinfo");
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        // findAny picks one bill entity type; if several exist, which one is used is not fixed.
        Optional<EntityType> any = allEntities.values().stream()
                .filter(entityType -> entityType instanceof BillEntityType)
                .findAny();
        if (!any.isPresent()) {
            return;
        }
        EntityType entityType = any.get();
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (CronPlanTemplateProp.IGNORE_PROP_NAME.contains(name)) {
                // 忽略的属性,跳过
                continue;
            }
            // Reference id columns are skipped; only the base-data property behind them is copied.
            if (property instanceof LongProp && ((LongProp) property).isRefId()
            ) {
                LOGGER.info("属性：{}为基础资料类型id,跳过", name);
                continue;
            }
            // Properties not stored in the database are copied only when they are base-data
            // references.
            if (property.isDbIgnore() && !(property instanceof BasedataProp)) {
                LOGGER.info("属性：{}为数据库忽略属性，并且不是基础资料类型，跳过", name);
                continue;
            }
            // A property that cannot be set is logged and skipped, so the remaining properties are
            // still copied.
            try {
                LOGGER.info("准备设置属性：{}", name);
                dynamicObject.set(property, dy.get(property));
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
            
        }
    }
}
