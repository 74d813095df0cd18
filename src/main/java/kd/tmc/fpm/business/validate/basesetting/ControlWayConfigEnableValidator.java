/*
 * Blocks enabling a control-way config when an enabled config of the same body system already
 * claims the same report type for the same reporting org, or the same report type with no org.
 * validate loads the batch and every enabled config that shares a body system and an entry org
 * with it. It turns each of these into ExistObj keys of report type, org and body system.
 * checkBeforeEnable then tests each batch entity's keys against that shared set. Keys of entities
 * that pass are added to the set, so when two entities in one batch overlap, the later one fails.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description：启用时校验
 */
public class ControlWayConfigEnableValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Primary keys of the batch. The configs are reloaded from the store by these keys, so the
        // enable flag and entries read later are the stored ones, not those on the in-memory
        // entity.
        Object[] objects = Arrays.stream(dataEntity).map(extendedDataEntity -> extendedDataEntity.getDataEntity().getPkValue()).toArray();
        // 加载控制策略
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper
                .load(objects, EntityMetadataCache.getDataEntityType("fpm_controlwayconfig"));

        // checkBeforeEnable reads each entity's stored copy from this map by primary key.
        Map<Object, DynamicObject> dynamicObjectMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));

        // 编报体系id
        List<Object> bodySysIds = Arrays.stream(dynamicObjects)
                .map(dynamicObject -> dynamicObject.getDynamicObject("bodysys").getPkValue())
                .collect(Collectors.toList());

        // Org ids from every entry row of every batch config, possibly repeated. They serve only
        // to narrow the query below.
        List<Object> reportOrgIdList = Arrays.stream(dynamicObjects)
                .flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("entryentity").stream())
                .map(dynamicObject -> dynamicObject.get("entry_reportorg" + ".id"))
                .collect(Collectors.toList());

        // 构建查询条件
        // 适用组织包含分录中的组织，或未设置适用组织
        Object orgId = null;
        // A config matches when one of its entry rows has an org from the batch, or when the row's
        // org compares equal to null. Together with the body-system filter this only narrows the
        // candidates; the exact comparison is done on ExistObj keys.
        QFilter qFilter = new QFilter("entryentity.entry_reportorg", "in", reportOrgIdList)
                .or(new QFilter("entryentity.entry_reportorg", "=", orgId));
        // 体系属于本批编报体系且已启用
        QFilter enableBodySysFilter = new QFilter("bodysys", "in", bodySysIds)
                .and(new QFilter("enable", "=", "1"));
        // 查询满足以上条件的已启用控制策略

        DynamicObject[] dynamicObjectExist = BusinessDataServiceHelper.load("fpm_controlwayconfig", "id",
                new QFilter[]{qFilter, enableBodySysFilter});
        // The first load fetched only ids, so the matching configs are loaded again in full to
        // read the body system, report types and entry orgs needed to build keys.
        dynamicObjectExist = BusinessDataServiceHelper.load(Arrays.stream(dynamicObjectExist).map(DataEntityBase::getPkValue).toArray(),
                EntityMetadataCache.getDataEntityType("fpm_controlwayconfig"));
        // Keys of all stored enabled configs. This set is shared and grows inside
        // checkBeforeEnable as batch entities pass.
        Set<ExistObj> existObjSet = Arrays.stream(dynamicObjectExist)
                .flatMap(dynamicObject -> ExistObj.getExistObj(dynamicObject).stream())
                .collect(Collectors.toSet());
        // Entities are checked in array order, so when two batch entities overlap, the first
        // passes and the second gets the error.
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            this.checkBeforeEnable(extendedDataEntity, dynamicObjectMap, existObjSet);
        }
    }

    /**
     * Adds an error to the entity when any of its keys is already claimed; otherwise it registers
     * the keys in the shared set.
     */
    private void checkBeforeEnable(ExtendedDataEntity extendedDataEntity, Map<Object, DynamicObject> dynamicObjectMap, Set<ExistObj> existObjSet) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        Object pkValue = dataEntity.getPkValue();
        DynamicObject dynamicObject = dynamicObjectMap.get(pkValue);

        // An entity that is already enabled in the store is skipped, so it neither fails nor adds
        // keys; if the query found it, its keys are already in the set.
        boolean aBoolean = dynamicObject.getBoolean("enable");
        if (aBoolean) {
            return;
        }
        Set<ExistObj> needJudgeSet = ExistObj.getExistObj(dynamicObject);
        // exist returns the stored key from existObjSet, whose configNumber belongs to the
        // conflicting config, so the message names that config rather than this one.
        ExistObj exist = ExistObj.exist(existObjSet, needJudgeSet);
        if (Objects.isNull(exist)) {
            // Keys are registered only on success, so a rejected entity never blocks later
            // entities in the batch.
            existObjSet.addAll(needJudgeSet);
            return;
        }
        this.addErrorMessage(extendedDataEntity, exist.getNotifyMessage(dataEntity.getString("number")));

    }

    @Override
    public boolean isAddBillNoForContent() {
        return false;
    }

    /**
     * Key for one report type, reporting org and body system claimed by a config. Equality and
     * hashing use only those three ids; the numbers and names are carried for the error message.
     * Two keys with a null org are equal when their report type and body system match.
     */
    static class ExistObj {
        /**
         * 编报类型id
         */
        private Object reportTyeId;
        /**
         * 编报组织id
         */
        private Object reportOrgId;
        /**
         * Holds the report type number for keys without an org, but the report type name for keys
         * with an org; see getExistObj.
         */
        private String reportTypeNumber;
        private String reportOrgName;
        /**
         * 控制策略编码
         */
        private String configNumber;

        /**
         * 体系id
         */
        private Object bodySysId;

        /**
         * 体系编码
         */
        private String bodySysNumber;

        public Object getReportTyeId() {
            return reportTyeId;
        }

        public void setReportTyeId(Object reportTyeId) {
            this.reportTyeId = reportTyeId;
        }

        public Object getReportOrgId() {
            return reportOrgId;
        }

        public void setReportOrgId(Object reportOrgId) {
            this.reportOrgId = reportOrgId;
        }

        public String getReportTypeNumber() {
            return reportTypeNumber;
        }

        public void setReportTypeNumber(String reportTypeNumber) {
            this.reportTypeNumber = reportTypeNumber;
        }

        public String getReportOrgName() {
            return reportOrgName;
        }

        public void setReportOrgName(String reportOrgName) {
            this.reportOrgName = reportOrgName;
        }

        public String getConfigNumber() {
            return configNumber;
        }

        public void setConfigNumber(String configNumber) {
            this.configNumber = configNumber;
        }

        public Object getBodySysId() {
            return bodySysId;
        }

        public void setBodySysId(Object bodySysId) {
            this.bodySysId = bodySysId;
        }

        public String getBodySysNumber() {
            return bodySysNumber;
        }

        public void setBodySysNumber(String bodySysNumber) {
            this.bodySysNumber = bodySysNumber;
        }

        /**
         * Used for configs with no entry rows. reportOrgId and reportOrgName stay null, which
         * makes getNotifyMessage pick the org-less wording.
         */
        public ExistObj(Object reportTyeId, String reportTypeNumber, String configNumber, Object bodySysId, String bodySysNumber) {
            this.reportTyeId = reportTyeId;
            this.reportTypeNumber = reportTypeNumber;
            this.configNumber = configNumber;
            this.bodySysId = bodySysId;
            this.bodySysNumber = bodySysNumber;
        }

        public ExistObj(Object reportTyeId, Object reportOrgId, String reportTypeNumber, String reportOrgName, String configNumber, Object bodySysId, String bodySysNumber) {
            this.reportTyeId = reportTyeId;
            this.reportOrgId = reportOrgId;
            this.reportTypeNumber = reportTypeNumber;
            this.reportOrgName = reportOrgName;
            this.configNumber = configNumber;
            this.bodySysId = bodySysId;
            this.bodySysNumber = bodySysNumber;
        }

        public ExistObj() {
        }

        /**
         * The null-org check chooses between two localized texts. The org-less text names the
         * config being enabled, the report type and the conflicting config. The other names the
         * conflicting config, the org and the report type, and ignores currentNumber.
         */
        public String getNotifyMessage(String currentNumber) {
            if (Objects.isNull(reportOrgId)) {
                return String.format(ResManager.loadKDString("控制策略“%1$s”启用失败，因受控编报类型“%2$s”已存在“可用”状态下的控制策略“%3$s”。请先确认后再操作。", "ControlWayConfigEnableValidator_0", "tmc-fpm-business"), currentNumber, reportTypeNumber, configNumber);
            }
            String errorMessage = String.format(ResManager.loadKDString("启用失败，已存在“可用”状态下的控制策略“%1$s”。（适用编报主体：%2$s，受控编报类型：%3$s）", "ControlWayConfigEnableValidator_1", "tmc-fpm-business"), configNumber, reportOrgName, reportTypeNumber);
            return errorMessage;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ExistObj existObj = (ExistObj) o;
            return Objects.equals(reportTyeId, existObj.reportTyeId) &&
                    Objects.equals(reportOrgId, existObj.reportOrgId) &&
                    Objects.equals(bodySysId, existObj.bodySysId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(reportTyeId, reportOrgId, bodySysId);
        }

        /**
         * Expands one config into its keys. With no entry rows there is one key per report type
         * with a null org. Otherwise it is the cross product of entry orgs and report types, e.g.
         * 2 org rows and 3 report types give 6 keys. Duplicates collapse in the set, so an org
         * listed twice adds nothing.
         */
        public static Set<ExistObj> getExistObj(DynamicObject dynamicObject) {
            DynamicObject bodySys = dynamicObject.getDynamicObject("bodysys");
            // Report types come from a multi-select field whose rows point to the base data
            // through fbasedataid.
            List<DynamicObject> reportTypeList = dynamicObject.getDynamicObjectCollection("reporttype").stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .collect(Collectors.toList());
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");

            String configNumber = dynamicObject.getString("number");
            Object bodySysId = bodySys.getPkValue();
            String bodySysNumber = bodySys.getString("number");
            int size = reportTypeList.size();
            // 无适用编报主体分录时，reportOrgId 为空
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                Set<ExistObj> existObjSet = new HashSet<>(size);
                for (DynamicObject reportType : reportTypeList) {
                    existObjSet.add(new ExistObj(reportType.getPkValue(), reportType.getString("number"), configNumber, bodySysId, bodySysNumber));
                }
                return existObjSet;
            }
            // 有适用编报主体时，按编报主体与编报类型组合
            Set<ExistObj> existObjSet = new HashSet<>(size * dynamicObjectCollection.size());
            for (DynamicObject entryDynamicObject : dynamicObjectCollection) {
                DynamicObject reportOrg = entryDynamicObject.getDynamicObject("entry_reportorg");
                Object reportOrgId = reportOrg.getPkValue();
                String reportOrgName = reportOrg.getString("name");
                for (DynamicObject report : reportTypeList) {
                    existObjSet.add(new ExistObj(report.getPkValue(), reportOrgId, report.getString("name"), reportOrgName, configNumber, bodySysId, bodySysNumber));
                }
            }
            return existObjSet;
        }

        /**
         * Returns the first stored key equal to any candidate, or null when none clashes.
         * needJudgeSet is a HashSet, so when several keys clash, which one is reported is not
         * fixed. Each lookup is a linear scan of existObjSet, not a hash lookup.
         */
        public static ExistObj exist(Set<ExistObj> existObjSet, Set<ExistObj> needJudgeSet) {
            for (ExistObj existObj : needJudgeSet) {
                ExistObj orElse = existObjSet.stream().filter(existObj::equals).findFirst().orElse(null);
                if (Objects.nonNull(orElse)) {
                    return orElse;
                }
            }
            return null;
        }

    }
}
