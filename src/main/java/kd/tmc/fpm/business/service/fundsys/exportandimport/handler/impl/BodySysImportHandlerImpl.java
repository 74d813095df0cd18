/*
 * Builds a new body system from one exported body system record and saves it. For each record,
 * doHandler takes the name, duty organisation and optional currency and rate table from
 * bodySysImportInfo, and falls back to database lookups for the last two. It then points each
 * enabled applicable report type at an existing fpm_orgreporttype with the same orgreportcycle and
 * orgreporttype, or at a newly saved copy. beforeHandler must run first, because it fills
 * dynamicObjectMapper and the shared id pool that createReportTypeIfNeed reads. afterHandler saves
 * every new body system held in the id pool, then records each one's duty organisation member in
 * the pool and the context.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.bodysysimport.BodySysImportInfo;
import kd.tmc.fpm.business.service.fundsys.exportandimport.config.BodySystemExportAndImportConfig;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;
import kd.tmc.fpm.business.service.fundsys.exportandimport.idpool.BodySystemImportIdPool;
import kd.tmc.fpm.business.service.fundsys.exportandimport.mapper.DynamicObjectMapper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 导入体系Handler类
 **/
public class BodySysImportHandlerImpl extends AbstractBodySystemImportHandler {

    private static final Log logger = LogFactory.getLog(BodySysImportHandlerImpl.class);

    /**
     * Values chosen in the import request: the body system name and duty organisation, which are
     * required, plus currency and rate table ids that replace what the file carries when they are
     * present.
     */
    private final BodySysImportInfo bodySysImportInfo;

    /**
     * 数据保存接口
     */
    private final IDataSaveService dataSaveService;

    /**
     * Holds the existing report types keyed by orgreportcycle#orgreporttype. It stays null until
     * beforeHandler runs, and createReportTypeIfNeed dereferences it.
     */
    private DynamicObjectMapper dynamicObjectMapper;

    public BodySysImportHandlerImpl(BodySysImportContext bodySysImportContext, BodySysImportInfo bodySysImportInfo) {
        super(bodySysImportContext);
        this.bodySysImportInfo = bodySysImportInfo;
        this.dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
    }

    /**
     * checkAndSet and setRateTable can throw, and both run before createReportTypeIfNeed, so a
     * failed check stops the record before any report type is saved in its own new transaction.
     */
    @Override
    protected void doHandler(DynamicObject clone, DynamicObject dynamicObject) {
        // 注册到上下文
        registerAndResetNumber(dynamicObject.getLong("id"), clone);
        //  设置name，必填
        //  设置org，必填
        checkAndSet(clone);
        //  设置本位币，非必填
        //  设置汇率类型，非必填
        setNotMustInputIfNeed(clone);
        //  判断是否需要创建新的编报类型
        createReportTypeIfNeed(clone);
        //  其他单独处理
        resetProp(clone);
        //  管理方案元素不作导入，改为创建者管理
        clearNotImport(clone);
    }

    /**
     * Returns false, so the property is not skipped, only for rerporttype and for the names in
     * getShrekSyncStatus. Every other property gets true.
     */
    @Override
    protected boolean isSkipProperty(IDataEntityProperty dataEntityProperty) {
        return !Objects.equals(dataEntityProperty.getName(), "rerporttype")
                && !BodySystemExportAndImportConfig.getShrekSyncStatus().contains(dataEntityProperty.getName());
    }

    /**
     * Management entries are not carried over. manageentry and the user and user-group managers
     * are emptied, and the current request's user becomes creatormanage.
     */
    private void clearNotImport(DynamicObject clone) {
        clone.getDynamicObjectCollection("manageentry").clear();
        clone.set("creatormanage", newDynamicObject("bos_user", Long.valueOf(RequestContext.get().getCurrUserId())));
        clone.set("usergroupmanage", null);
        clone.set("usermanage", null);
    }

    /**
     * The key joins cycle and type with #, so cycle M with type D gives M#D. Each existing report
     * type is also registered in the pool as already existing.
     */
    @Override
    protected void beforeHandler(List<DynamicObject> dynamicObjectList) {
        this.dynamicObjectMapper = new DynamicObjectMapper(
                dy -> String.join("#", dy.getString("orgreportcycle"), dy.getString("orgreporttype")));
        this.dynamicObjectMapper.init("fpm_orgreporttype");
        BodySystemImportIdPool.IdPool idPoll = this.bodySystemImportIdPool.register("fpm_orgreporttype");
        this.dynamicObjectMapper.getDynamicObjectList().forEach(idPoll::registerExists);
    }

    /**
     * Resolves each enabled applicable report type in three tiers: a new id already in the pool,
     * then an existing report type with the same key, then a newly created clone. New clones are
     * saved in a batch after the loop, and matched report types that are disabled are enabled in a
     * batch.
     */
    private void createReportTypeIfNeed(DynamicObject bodySystem) {
        DynamicObjectCollection dynamicObjectCollection = bodySystem.getDynamicObjectCollection("applyrereportentry");
        // Only entries whose status is exactly enable survive, and they are removed from the clone
        // itself, not from a copy.
        dynamicObjectCollection.removeIf(dy
                -> !Objects.equals("enable", dy.getString("rereporttypestatus")));
        // 需要新保存的编报类型
        List<DynamicObject> waitSave = new ArrayList<>(16);
        // 需要更新为可用的编报类型
        List<Long> update2Enable = new ArrayList<>(16);
        for (DynamicObject reportTypeEntry : dynamicObjectCollection) {
            DynamicObject reportType = reportTypeEntry.getDynamicObject("rerporttype");
            long reportTypeOldId = reportType.getLong("id");
            // A hit means this old report type id was already registered in the pool, for example
            // by an earlier entry in this import, so the entry just takes the mapped id.
            Long id = bodySystemImportIdPool.getIdPool("fpm_orgreporttype").getId(reportTypeOldId);
            if (EmptyUtil.isNoEmpty(id)) {
                reportTypeEntry.set("rerporttype", newDynamicObject("fpm_orgreporttype", id));
                continue;
            }
            // This uses the same key format as the mapper, so a match needs both orgreportcycle
            // and orgreporttype to be equal.
            String key = String.join("#", reportType.getString("orgreportcycle"), reportType.getString("orgreporttype"));
            DynamicObjectMapper.MapperObjectHolder mapperObjectHolder = this.dynamicObjectMapper.getMapperObjectHolder(key);
            // 为空表示系统中没有对应的编报类型，需要新建
            if (mapperObjectHolder == null) {
                // The clone is registered under the old id before it is saved, so later entries
                // with the same old id take the branch at 113. Its number comes from the code rule
                // for fpm_orgreporttype.
                DynamicObject clone = TmcDataServiceHelper.clone(reportType);
                this.bodySystemImportIdPool.register("fpm_orgreporttype")
                        .register(Long.valueOf(reportType.getLong("id")), clone);
                String number = CodeRuleHelper.generateNumber("fpm_orgreporttype", clone, null, null);
                clone.set("number", number);
                waitSave.add(clone);
                logger.info("当前系统中没有编报周期为：{}，明细期间类型为：{}的编报类型，新创建对应的编报类型:{}。",
                        reportType.getString("orgreportcycle"), reportType.getString("orgreporttype"), reportType.getString("name"));
            } else {
                // 已存在，设置到上下文，直接替换
                this.bodySystemImportIdPool.register("fpm_orgreporttype")
                        .registerNewIdExists(reportTypeOldId, mapperObjectHolder.getDynamicObject());
                // 设置为已存在的编报类型
                reportTypeEntry.set("rerporttype", newDynamicObject("fpm_orgreporttype", mapperObjectHolder.getId()));
                // A matched report type that is disabled is still reused, and its id is queued to
                // be switched on after the loop.
                if (!mapperObjectHolder.isEnable()) {
                    update2Enable.add(mapperObjectHolder.getId());
                    logger.info("当前系统中存在编报周期为：{}，明细期间类型为：{}的编报类型:{}，但为禁用状态，将更新为可用状态。",
                            reportType.getString("orgreportcycle"), reportType.getString("orgreporttype")
                            , mapperObjectHolder.getDynamicObject().getString("name"));
                }
            }

        }
        if (EmptyUtil.isNoEmpty(waitSave)) {
            // requiresNew gives this save a transaction of its own, separate from any transaction
            // the caller holds.
            try (TXHandle tx = TX.requiresNew()) {
                SaveServiceHelper.save(waitSave.toArray(new DynamicObject[0]));
            }
        }
        if (EmptyUtil.isNoEmpty(update2Enable)) {
            // The fenable='0' condition limits the update to rows that are still disabled. The
            // lambda adds each queued id t to d.
            this.dataSaveService.updateAndCheckResult(
                    () -> "update t_fpm_orgreporttype set fenable = '1' where fid=? and fenable='0'",
                    update2Enable, (t, d) -> d.add(t));
        }
    }

    /**
     * The save operation runs on every new body system in the pool at once. The member lookup
     * comes afterwards because it filters fpm_member by those body system ids.
     */
    @Override
    protected void afterHandler(List<DynamicObject> dynamicObjectList) {
        List<DynamicObject> allDynamicObjectList = getIdPool().getAllNewDynamicObjectList();
        TmcOperateServiceHelper.execOperate("save",
                this.getHandleEntity(), allDynamicObjectList.toArray(new DynamicObject[0]), OperateOption.create());

        // 获取当前责任组织成员Id
        setDutyOrgMemberId(allDynamicObjectList);
    }

    private void setDutyOrgMemberId(List<DynamicObject> allDynamicObjectList) {

        if (EmptyUtil.isEmpty(allDynamicObjectList)) {
            return;
        }
        // The filter matches ORG-dimension members of any new body system whose sourceid is the
        // duty organisation. An empty result leaves the pool and context untouched.
        List<Long> bodySystemIds = allDynamicObjectList.stream().map(this::getId).collect(Collectors.toList());
        QFilter qFilter = new QFilter("bodysystem", "in", bodySystemIds)
                .and(new QFilter("dimtype", "=", DimensionType.ORG.getNumber()))
                .and(new QFilter("sourceid", "=", this.getId(this.bodySysImportInfo.getDutyOrgId())));
        List<Object> list = QueryServiceHelper.queryPrimaryKeys("fpm_member", new QFilter[]{qFilter},
                null, -1);
        if (EmptyUtil.isEmpty(list)) {
            return;
        }
        // Full member objects are loaded for the pool, and the context maps each member's body
        // system id to that member's id.
        DynamicObject[] load = BusinessDataServiceHelper.load(
                list.toArray(),
                EntityMetadataCache.getDataEntityType("fpm_member"));
        for (DynamicObject dynamicObject : load) {
            bodySystemImportIdPool.register("fpm_member").registerExists(dynamicObject);
            bodySysImportContext.register(
                    this.getId(dynamicObject.getDynamicObject("bodysystem")),
                    this.getId(dynamicObject));
        }
    }

    /**
     * The old rate table id is read before setRateTable replaces the reference, so the pool can
     * map old to new. When the file had no rate table, null is registered as the old id.
     */
    private void setNotMustInputIfNeed(DynamicObject clone) {
        //  设置本位币，非必填
        setDutyCurrency(clone);

        //  设置汇率类型，非必填
        DynamicObject oldRateTable = clone.getDynamicObject("ratetype");
        Long oldRateTableId = oldRateTable == null ? null : this.getId(oldRateTable);
        setRateTable(clone);
        bodySystemImportIdPool.register("bd_exratetable")
                .registerNewIdExists(oldRateTableId, clone.getDynamicObject("ratetype"));
    }

    /**
     * Precedence is the id chosen in the request, then a rate table with the same name as the
     * file's, then any enabled one, and otherwise a KDBizException. Each query fetches at most one
     * key, so with several candidates the first one returned wins.
     */
    private void setRateTable(DynamicObject clone) {
        // 用选中的汇率类型
        if (EmptyUtil.isNoEmpty(this.bodySysImportInfo.getRateTableId())) {
            clone.set("ratetype", this.bodySysImportInfo.getRateTableId());
            return;
        }
        // 汇率信息
        DynamicObject rate = clone.getDynamicObject("ratetype");
        // 判断是否有名称相同的汇率类型
        List<Object> list = rate == null ? new ArrayList<Object>() : QueryServiceHelper.queryPrimaryKeys(
                "bd_exratetable",
                new QFilter[]{new QFilter("name", "=", rate.getString("name"))},
                null, 1);
        if (EmptyUtil.isNoEmpty(list)) {
            clone.set("ratetype", newDynamicObject("bd_exratetable", list.get(0)));
            return;
        }
        // 如果没有，取一个可用的汇率类型
        List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(
                "bd_exratetable",
                new QFilter[]{new QFilter("enable", "=", true)},
                null, 1);

        if (EmptyUtil.isNoEmpty(objectList)) {
            clone.set("ratetype", newDynamicObject("bd_exratetable", objectList.get(0)));
            return;
        }
        // 汇率为空抛出异常
        throw new KDBizException(String.format(ResManager.loadKDString("导入创建新体系【%1$s】失败，没有可用的汇率类型，请确认。", "BodySysImportHandlerImpl_0", "tmc-fpm-business", new Object[0]), bodySysImportInfo.getBodySysName()));
    }

    /**
     * Without a chosen currency, enabled currencies are grouped by number and the file's number is
     * preferred, then CYN, then the first group in map order. For example, a file number of USD
     * that is not enabled, with CYN enabled, yields CYN. When no currency is enabled, the file's
     * currency stays on the clone. The nested getOrDefault fallback is evaluated eagerly, which
     * only works because the query result is known to be non-empty.
     */
    private void setDutyCurrency(DynamicObject clone) {
        // 用选中的本位币
        if (EmptyUtil.isNoEmpty(this.bodySysImportInfo.getDutyOrgCurrencyId())) {
            clone.set("currency", this.bodySysImportInfo.getDutyOrgCurrencyId());
            return;
        }
        String selectFields = String.join(",", "id", "number", "name");
        // 币种编码，按该编码优先获取对应可用币种，没有按CYN获取，再没有按其他可用的币种获取
        DynamicObject oldCurrency = clone.getDynamicObject("currency");
        String currencyNumber = oldCurrency == null ? null : oldCurrency.getString("number");

        DynamicObjectCollection query = QueryServiceHelper.query("bd_currency", selectFields,
                new QFilter[]{new QFilter("enable", "=", "1")});
        if (EmptyUtil.isNoEmpty(query)) {
            Map<String, List<DynamicObject>> currencyMap = query.stream()
                    .collect(Collectors.groupingBy(dy -> dy.getString("number")));
            DynamicObject currency = currencyMap.getOrDefault(currencyNumber,
                    currencyMap.getOrDefault("CYN", currencyMap.entrySet().iterator().next().getValue())).get(0);
            clone.set("currency", new AbstractBodySystemImportHandler.NewDynamicObjectBuilder(
                    newDynamicObject("bd_currency", getId(currency)))
                    .setValue("name", currency.getString("name"))
                    .setValue("number", currency.getString("number"))
                    .build());
        }
    }

    /**
     * Name and duty organisation are both required. Either one empty throws before the clone
     * receives the other.
     */
    private void checkAndSet(DynamicObject clone) {
        if (EmptyUtil.isEmpty(this.bodySysImportInfo.getBodySysName())) {
            throw new KDBizException(ResManager.loadKDString("导入体系失败，体系名称不能为空。", "BodySysImportHandlerImpl_1", "tmc-fpm-business", new Object[0]));
        }
        clone.set("name", this.bodySysImportInfo.getBodySysName());

        if (EmptyUtil.isEmpty(this.bodySysImportInfo.getDutyOrgId())) {
            throw new KDBizException(ResManager.loadKDString("导入体系失败，责任组织不能为空。", "BodySysImportHandlerImpl_2", "tmc-fpm-business", new Object[0]));
        }
        clone.set("org", this.bodySysImportInfo.getDutyOrgId());

    }

    /**
     * Never returns true. A record with no applicable report type in status enable fails the whole
     * import by throwing instead of being skipped.
     */
    @Override
    protected boolean skip(DynamicObject dynamicObject) {
        // 没有可用状态的适用编报类型时导入失败
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("applyrereportentry");
        Optional<DynamicObject> any = dynamicObjectCollection.stream()
                .filter(dy -> Objects.equals(dy.getString("rereporttypestatus"), "enable"))
                .findAny();
        if (!any.isPresent()) {
            throw new KDBizException(String.format(ResManager.loadKDString("导入创建新体系【%1$s】失败，导入文件中体系的适用编报类型无可用状态的，请确认。", "BodySysImportHandlerImpl_3", "tmc-fpm-business", new Object[0]), bodySysImportInfo.getBodySysName()));
        }
        return false;
    }

    @Override
    public String getHandleEntity() {
        return "fpm_bodysysmanage";
    }

    @Override
    protected boolean abort() {
        return true;
    }
}
