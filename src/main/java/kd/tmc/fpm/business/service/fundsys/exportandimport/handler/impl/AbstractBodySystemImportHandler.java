/*
 * Imports the records of one entity type into a body system. handler runs inside a transaction:
 * beforeHandler, then a clone of each record that skip does not exclude goes with its original to
 * the subclass's doHandler, then afterHandler saves the new objects gathered in the handled
 * entity's id pool. Subclasses register old ids against clones in the BodySystemImportIdPool taken
 * from the context. resetProp then rewrites references on the main record and its non-link entries
 * so they point at imported copies. Formula strings get their bracketed ids remapped through the
 * same pool. A failure rolls back the transaction and is rethrown or recorded on the context,
 * depending on abort().
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.exportandimport.config.BodySystemExportAndImportConfig;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;
import kd.tmc.fpm.business.service.fundsys.exportandimport.handler.IBodySystemImportHandler;
import kd.tmc.fpm.business.service.fundsys.exportandimport.idpool.BodySystemImportIdPool;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;

public abstract class AbstractBodySystemImportHandler implements IBodySystemImportHandler {

    /**
     * Old-to-new id mapping, taken from the context in the constructor; every id lookup,
     * registration and remapping in this class goes through it.
     */
    protected BodySystemImportIdPool bodySystemImportIdPool;
    protected BodySysImportContext bodySysImportContext;

    /**
     * 匹配公式的id值
     */
    private static final Pattern compile = Pattern.compile("(\\[)([0-9]+)(\\])");


    private static final Log logger = LogFactory.getLog(AbstractBodySystemImportHandler.class);

    public AbstractBodySystemImportHandler(BodySysImportContext bodySysImportContext) {
        this.bodySysImportContext = bodySysImportContext;
        this.bodySystemImportIdPool = bodySysImportContext.getBodySystemImportIdPool();
    }

    @Override
    public void handler(List<DynamicObject> dynamicObjectList) {
        // The transaction covers the per-record work and the save in afterHandler, so a failure
        // anywhere rolls that save back.
        TXHandle tx = TX.required();
        try {
            beforeHandler(dynamicObjectList);
            // 处理当前实体
            for (DynamicObject dynamicObject : dynamicObjectList) {
                if (skip(dynamicObject)) {
                    continue;
                }
                DynamicObject clone;
                // doHandler writes to the clone while the original keeps its old values, so
                // subclasses can read the old id from the original (see getId) and register it
                // against the clone.
                clone = TmcDataServiceHelper.clone(dynamicObject);
                doHandler(clone, dynamicObject);
            }
            afterHandler(dynamicObjectList);
        } catch (Exception e) {
            // Rollback is marked before the abort decision, so it happens whether the exception is
            // rethrown or swallowed.
            tx.markRollback();
            logger.error(e.getMessage(), e);
            if (abort()) {
                throw e;
            }
            // In the non-abort case the method returns normally and only records "entity:message"
            // on the context.
            bodySysImportContext.addErrorMsg(String.join(":", getHandleEntity(), e.getMessage()));
        } finally {
            // The close runs on both success and failure paths, after any rollback mark set above.
            if (tx != null) {
                tx.close();
            }
        }
    }


    protected void beforeHandler(List<DynamicObject> dynamicObjectList) {

    }

    protected void afterHandler(List<DynamicObject> dynamicObjectList) {
        // Saves only the objects the handled entity's pool reports as new, in one call after every
        // record has been processed.
        List<DynamicObject> allNewDynamicObjectList = getIdPool().getAllNewDynamicObjectList();
        SaveServiceHelper.save(allNewDynamicObjectList.toArray(new DynamicObject[0]));
    }


    /**
     * 注册新旧id
     */
    protected void register(Long oldId, DynamicObject dynamicObject) {
        registerAndResetNumberIfNeed(oldId, dynamicObject, false);
    }

    /**
     * 注册新旧id，并且重新设置编码
     */
    protected void registerAndResetNumber(Long oldId, DynamicObject dynamicObject) {
        registerAndResetNumberIfNeed(oldId, dynamicObject, true);
    }


    /**
     * Registers the clone first, then, when asked, overwrites its number with one generated by the
     * coding rule of the handled entity from the clone's current values.
     */
    protected void registerAndResetNumberIfNeed(Long oldId, DynamicObject dynamicObject, boolean resetNumber) {
        bodySystemImportIdPool.register(oldId, dynamicObject);
        if (resetNumber) {
            String number = CodeRuleHelper.generateNumber(getHandleEntity(), dynamicObject, null, null);
            dynamicObject.set("number", number);
        }
    }


    /**
     * Receives the clone to fill and save, plus the untouched original it was copied from.
     */
    protected abstract void doHandler(DynamicObject dynamicObject, DynamicObject oldDy);


    /**
     * 跳过当前对象的处理
     */
    protected boolean skip(DynamicObject dynamicObject) {
        // By default every record is processed.
        return false;
    }

    /**
     * Walks every entity of the handled entity's metadata except link entries. The main entity,
     * keyed by the handled entity name, resets only the given object. Any other entity is read as
     * a collection property of that name on the object, and each of its rows is reset. Every
     * property of each row goes through doReset.
     */
    protected void resetProp(DynamicObject dynamicObject) {
        Map<String, EntityType> allEntities = getAllEntities();
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType entityType = entry.getValue();
            DataEntityPropertyCollection properties = entityType.getProperties();
            List<DynamicObject> waitReset;
            if (Objects.equals(getHandleEntity(), entry.getKey())) {
                waitReset = Collections.singletonList(dynamicObject);
            } else {
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entry.getKey());
                waitReset = dynamicObjectCollection;
            }
            for (DynamicObject restDy : waitReset) {
                for (IDataEntityProperty dataEntityProperty : properties) {
                    doReset(restDy, dataEntityProperty);
                }
            }
        }
    }

    /**
     * Checks run in a fixed order and the first that applies ends the method: skip, defaults, sync
     * status, shrekdatakey, multi-select base data, base data. For example, a date property is
     * cleared by isShouldSetDefault and never reaches the sync-status branch, even if its name is
     * configured there.
     */
    protected void doReset(DynamicObject restDy, IDataEntityProperty dataEntityProperty) {
        if (isSkipProperty(dataEntityProperty)) {
            return;
        }

        if (isShouldSetDefault(restDy, dataEntityProperty)) {
            return;
        }

        // Property names listed by the config get the name of WAIT_SYNC stored as a string.
        if (BodySystemExportAndImportConfig.getShrekSyncStatus().contains(dataEntityProperty.getName())) {
            dataEntityProperty.setValueFast(restDy, ShrekSyncStatus.WAIT_SYNC.name());
            return;
        }

        if (Objects.equals("shrekdatakey", dataEntityProperty.getName())) {
            dataEntityProperty.setValueFast(restDy, "");
            return;
        }


        // 多选基础资料替换为导入后的新数据
        if (dataEntityProperty instanceof MulBasedataProp) {
            DynamicObjectCollection dynamicObjectCollection = restDy.getDynamicObjectCollection(dataEntityProperty);
            getNewMultiSelectBaseDataDc(dynamicObjectCollection);
            return;
        }

        // 基础资料替换为导入后的新数据
        if (dataEntityProperty instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) dataEntityProperty;
            // Only references to exported entity types are remapped; any other base data reference
            // keeps its original value.
            if (BodySystemExportAndImportConfig.getExportEntities().contains(basedataProp.getBaseEntityId())) {
                // 获取导入系统的新数据
                DynamicObject dynamicObject = restDy.getDynamicObject(dataEntityProperty);
                // An unset reference is left empty rather than remapped.
                if (Objects.isNull(dynamicObject)) {
                    return;
                }
                DynamicObject newBaeDataDy = getNewBaeDataDy(dynamicObject);
                dataEntityProperty.setValueFast(restDy, newBaeDataDy);
            }
        }

    }


    /**
     * 是否需要设置默认的值
     *
     * @return boolean 是否需要跳过后续的处理逻辑
     */
    protected boolean isShouldSetDefault(DynamicObject restDy, IDataEntityProperty dataEntityProperty) {
        // A true result tells doReset to stop. Clearing does not return at once, so a cleared
        // property named creator or createtime still gets its value below. For example, a user
        // property named creator is first set to null, then set to a bos_user object carrying the
        // current user id.
        boolean result = false;
        if (isClearProp(dataEntityProperty)) {
            dataEntityProperty.setValueFast(restDy, null);
            result = true;
        }

        // 创建人设置为当前用户
        if (Objects.equals(dataEntityProperty.getName(), "creator")) {
            dataEntityProperty.setValueFast(restDy, newDynamicObject("bos_user", RequestContext.get().getCurrUserId()));
            return true;
        }

        if (Objects.equals(dataEntityProperty.getName(), "createtime")) {
            dataEntityProperty.setValueFast(restDy, DateUtils.getCurrentTime());
            return true;
        }
        return result;
    }


    protected boolean isClearProp(IDataEntityProperty dataEntityProperty) {
        // Every date and every user property counts, whatever its name.
        if (dataEntityProperty instanceof DateProp) {
            return true;
        }
        if (dataEntityProperty instanceof UserProp) {
            return true;
        }
        return false;
    }

    /**
     * In each row, both fbasedataid and fbasedataid_id are set from the remapped object, so the
     * object and its id stay in step. An empty collection is left alone.
     */
    protected void getNewMultiSelectBaseDataDc(DynamicObjectCollection dynamicObjectCollection) {
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            DynamicObject data = dynamicObject.getDynamicObject("fbasedataid");
            DynamicObject newBaeDataDy = getNewBaeDataDy(data);
            dynamicObject.set("fbasedataid", newBaeDataDy);
            dynamicObject.set("fbasedataid_id", newBaeDataDy.get("id"));
        }
    }


    protected boolean isSkipProperty(IDataEntityProperty dataEntityProperty) {
        return false;
    }


    /**
     * For exported types: if the pool holds an object under the old id, the record is loaded from
     * storage by that old id. Otherwise the old id must map to a new id, or a KDBizException
     * "entity#name" plus a "not imported" message is thrown. The object held under the new id is
     * returned, or else a fresh object with only that id set. For example, 100 mapped to 200 with
     * nothing held returns a new object with id 200. Non-exported types get an object carrying the
     * same old id.
     */
    protected DynamicObject getNewBaeDataDy(DynamicObject dynamicObject) {
        String name = dynamicObject.getDataEntityType().getName();
        if (BodySystemExportAndImportConfig.getExportEntities().contains(name)) {
            BodySystemImportIdPool.IdPool idPool = bodySystemImportIdPool.getIdPool(name);

            long id = dynamicObject.getLong("id");
            DynamicObject newDy = idPool.getDynamicObject(id);
            if (Objects.nonNull(newDy)) {
                return TmcDataServiceHelper.loadSingle(Long.valueOf(id), name);
            }
            Long newId = idPool.getId(id);
            if (EmptyUtil.isEmpty(newId)) {
                StringBuilder sb = new StringBuilder();
                sb.append(name).append("#").append(dynamicObject.getString("name")).append(ResManager.loadKDString("未导入。", "AbstractBodySystemImportHandler_0", "tmc-fpm-business", new Object[0]));
                throw new KDBizException(sb.toString());
            }
            newDy = idPool.getDynamicObject(newId);
            if (Objects.nonNull(newDy)) {
                return newDy;
            }
            return newDynamicObject(name, newId);
        }
        return newDynamicObject(name, dynamicObject.get("id"));
    }


    /**
     * Builds a new map from the handled entity's metadata without link entries; the map has no
     * defined iteration order, so resetProp must not depend on the order of entities.
     */
    protected Map<String, EntityType> getAllEntities() {
        String handleEntity = getHandleEntity();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(handleEntity);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        return allEntities.entrySet().stream()
                .filter(entry -> !(entry.getValue() instanceof LinkEntryType))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * By default errors are recorded on the context instead of being rethrown.
     */
    protected boolean abort() {
        return false;
    }


    /**
     * Only Long ids are looked up, and in the handled entity's pool whatever the given type. When
     * nothing is found, a new empty object of the given type is created with just the id set.
     */
    protected DynamicObject newDynamicObject(String type, Object id) {
        DynamicObject dynamicObject = null;
        if (id instanceof Long) {
            dynamicObject = getIdPool().getDynamicObject((Long) id);
        }
        if (Objects.isNull(dynamicObject)) {
            dynamicObject = TmcDataServiceHelper.newDynamicObject(type);
            dynamicObject.set("id", id);
        }
        return dynamicObject;
    }

    protected BodySystemImportIdPool.IdPool getIdPool() {
        // Goes through register with the handled entity name to obtain that entity's pool.
        return bodySystemImportIdPool.register(getHandleEntity());
    }

    protected Long getId(DynamicObject clone) {
        return clone.getLong("id");
    }


    /**
     * Each "[digits]" is replaced by the new id from entityName's pool; other text is copied
     * unchanged. For example, "[101]+[102]" with 101→201 and 102→202 becomes "[201]+[202]". An
     * unmapped id throws with the formula and the id in the message. A value judged empty is
     * returned unchanged, and more than nineteen digits fails in Long.parseLong.
     */
    protected String getNewFormulaValue(String oldFormulaValue, String entityName) {
        if (EmptyUtil.isEmpty(StringHelper.getStringValue(oldFormulaValue))) {
            return oldFormulaValue;
        }
        Matcher matcher = compile.matcher(oldFormulaValue);
        StringBuffer formulaBuffer = new StringBuffer();
        while (matcher.find()) {
            String oldSubjectId =  matcher.group(2);
            Long newSubjectId = bodySystemImportIdPool.getIdPool(entityName).getId(Long.parseLong(oldSubjectId));
            if (EmptyUtil.isEmpty(newSubjectId)) {
                StringBuilder sb = new StringBuilder();
                sb.append(entityName).append("#").append(oldFormulaValue).append("id:").append(oldSubjectId).append(ResManager.loadKDString("未导入。", "AbstractBodySystemImportHandler_0", "tmc-fpm-business", new Object[0]));
                throw new KDBizException(sb.toString());
            }
            // Replaces only the bracketed id that was matched, so other ids are left untouched.
            matcher.appendReplacement(formulaBuffer, Matcher.quoteReplacement(matcher.group(1) + newSubjectId + matcher.group(3)));
        }
        // Without this step, any text after the last match would be lost.
        matcher.appendTail(formulaBuffer);
        return formulaBuffer.toString();
    }


    /**
     * Sets each named property to null; with no names the call does nothing.
     */
    protected void cleanProp(DynamicObject dynamicObject, String... propName) {
        if (propName == null || propName.length == 0) {
            return;
        }
        for (String prop : propName) {
            dynamicObject.set(prop, null);
        }
    }


    /**
     * Empties each named entry collection in place; entries already empty are skipped.
     */
    protected void cleanEntry(DynamicObject dynamicObject, String... entryNames) {
        if (entryNames == null || entryNames.length == 0) {
            return;
        }
        for (String entryName : entryNames) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entryName);
            if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
                continue;
            }
            dynamicObjectCollection.clear();
        }
    }


    /**
     * Fluent setter over an existing object: build returns that same instance, not a copy.
     */
    static class NewDynamicObjectBuilder {
        private DynamicObject dynamicObject;

        public NewDynamicObjectBuilder(DynamicObject dynamicObject) {
            this.dynamicObject = dynamicObject;
        }

        public NewDynamicObjectBuilder setValue(String prop, Object value) {
            this.dynamicObject.set(prop, value);
            return this;
        }

        public DynamicObject build() {
            return this.dynamicObject;
        }
    }
}
