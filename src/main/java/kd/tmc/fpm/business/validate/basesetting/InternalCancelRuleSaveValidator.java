/*
 * Checks each internal cancel rule being saved and adds at most one error message per entity,
 * because every error path ends that entity's checks. Summary configs of the entity's body system
 * first require that every summary-audit parent of a chosen report org is also chosen. The rule
 * rows must then have inflow and outflow subjects and, in accurate mode, a match scheme. No two
 * rows may share a subject or hold a parent and child subject, and report orgs must not repeat.
 * Finally the entity and each stored rule of the same body systems become UniqueEntity summaries,
 * and overlapping scopes or parent/child subjects inside a shared scope are rejected.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.bean.SubjectCancelConfig;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FlowEnum;

/**
 * Subject hierarchy data is fetched lazily per entity through getSubjectInfoToMapSupplier, so
 * entities that fail early never query fpm_member.
 */
public class InternalCancelRuleSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Body system ids across the whole batch, so that stored rules and summary configs can
        // each be fetched in one query instead of per entity.
        Set<Object> bodySysIds = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity).map(dy -> dy.getDynamicObject("bodysys").getPkValue()).collect(Collectors.toSet());
        // This first query reads only ids, because the full field set is needed only when matching
        // rules exist.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_internalcancelrule", "id", new QFilter[]{new QFilter("bodysys", "in", bodySysIds)});
        Set<UniqueEntity> uniqueEntitySet = new HashSet<>(128);
        if (!EmptyUtil.isEmpty(load)) {
            // The rules are reloaded by primary key with the full entity type, because
            // getUniqueEntity reads report types, currencies, optional dims, report orgs and the
            // rule rows. A rule that is already stored appears here too, and hasIntersect skips it
            // by id.
            load = TmcDataServiceHelper.load(Arrays.stream(load).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("fpm_internalcancelrule"));
            for (DynamicObject dynamicObject : load) {
                uniqueEntitySet.add(UniqueEntity.getUniqueEntity(dynamicObject));
            }
        }
        // The dotted paths pull the tree entry's report org and summary-audit flag, which
        // getAllParents walks.
        String selectFields = String.join(",", "sumreporttype", "bodysys",String.join(".","treeentryentity", "sum_reportorg"),String.join(".","treeentryentity", "sum_issumaudit"));
        DynamicObject[] summaryConfigs = TmcDataServiceHelper.load("fpm_summaryconfig", selectFields, new QFilter[]{new QFilter("bodysys", "in", bodySysIds)});
        // Configs are grouped by body system id; an entity whose body system has no config gets
        // null here, which hasAllParents treats as nothing to check.
        Map<Object, List<DynamicObject>> summaryConfigMap = Arrays.stream(summaryConfigs).collect(Collectors.groupingBy(dy -> dy.getDynamicObject("bodysys").getPkValue()));
        l1:
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            Object bodySysId = entity.getDynamicObject("bodysys").getPkValue();
            List<DynamicObject> dynamicObjects = summaryConfigMap.get(bodySysId);
            // hasAllParents adds its own error message, so a false result only needs to skip the
            // entity.
            if (!hasAllParents(extendedDataEntity, dynamicObjects)) {
                continue;
            }
            DynamicObjectCollection applyEntity = entity.getDynamicObjectCollection("apply_entryentity");
            DynamicObjectCollection dynamicObjectCollection = entity.getDynamicObjectCollection("entryentity");
            if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败，未配置规则项。", "InternalCancelRuleSaveValidator_0", "tmc-fpm-business"));
                continue;
            }
            // An empty placeholder that is swapped for the loaded subject map on first use.
            // Because the emptiness check is repeated, an empty load result is queried again on
            // the next use.
            Map<Long, SubjectCancelConfigConfirmValidator.SubjectInfo> subjectInfoToMap = Collections.emptyMap();
            List<ConfigEntity> configEntityList = new ArrayList<>(dynamicObjectCollection.size());
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(i);
                String inConfig = dynamicObject.getString("entry_inconfig");
                String outConfig = dynamicObject.getString("entry_outconfig");
                String ruleName = dynamicObject.getString("entry_rulename");
                if (EmptyUtil.isEmpty(inConfig)) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败。规则项“%1$s”未配置流入方计划科目。", "InternalCancelRuleSaveValidator_1", "tmc-fpm-business"), ruleName));
                    // The labelled continue abandons the whole entity, not just this row, so later
                    // rows and the uniqueness checks are not run once one row fails.
                    continue l1;
                }
                if (EmptyUtil.isEmpty(outConfig)) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，规则项“%1$s”未配置流出方计划科目。", "InternalCancelRuleSaveValidator_2", "tmc-fpm-business"), ruleName));
                    continue l1;
                }
                boolean isAccurateMode = dynamicObject.getBoolean("entry_accurate_match_mode");
                String schemeStr = dynamicObject.getString("entry_offset_scheme");
                if (isAccurateMode && EmptyUtil.isEmpty(schemeStr)) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败。规则项“%1$s”未配置精确抵消匹配方案。", "InternalCancelRuleSaveValidator_3", "tmc-fpm-business"), ruleName));
                    continue l1;
                }
                String inConfigReal = dynamicObject.getString("entry_inconfigreal_tag");
                // The hidden tag fields hold the JSON form of the selected subjects; only their
                // ids are kept to compare rows.
                SubjectCancelConfig subjectCancelConfig = SerializationUtils.fromJsonString(inConfigReal, SubjectCancelConfig.class);
                List<SubjectCancelConfig.Subject> subjectList = subjectCancelConfig.getSubjectList();
                String outConfigReal = dynamicObject.getString("entry_outconfigreal_tag");
                SubjectCancelConfig outSubjectCancelConfig = SerializationUtils.fromJsonString(outConfigReal, SubjectCancelConfig.class);
                List<SubjectCancelConfig.Subject> outSubjectList = outSubjectCancelConfig.getSubjectList();
                ConfigEntity configEntity = new ConfigEntity(ruleName, subjectList.stream().map(SubjectCancelConfig.Subject::getId).collect(Collectors.toSet()), outSubjectList.stream().map(SubjectCancelConfig.Subject::getId).collect(Collectors.toSet()));
                Optional<String> errorMsgOpt;
                // Each new row is compared with every row accepted before it, so every pair is
                // checked once. With three rows the pairs are (2,1), (3,1) and (3,2).
                for (ConfigEntity ce : configEntityList) {
                    // The intersection carries this row's name as name and the earlier row's name
                    // as secondName, which the messages below print in that order.
                    ConfigEntity intersect = configEntity.intersect(ce);
                    if (!CollectionUtils.isEmpty(intersect.getSubjectIds())) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，未通过规则项唯一性校验，请检查规则项“%1$s”、“%2$s”的流入方计划科目设置。", "InternalCancelRuleSaveValidator_4", "tmc-fpm-business"),
                                intersect.getName(), intersect.getSecondName()));
                        continue l1;
                    }
                    if (!CollectionUtils.isEmpty(intersect.getOutSubjectIds())) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，未通过规则项唯一性校验，请检查规则项“%1$s”、“%2$s”的流出方计划科目设置。", "InternalCancelRuleSaveValidator_5", "tmc-fpm-business"),
                                intersect.getName(), intersect.getSecondName()));
                        continue l1;
                    }
                    // The hierarchy query runs only when there is a second row to compare, and its
                    // result is reused for the rest of this entity.
                    subjectInfoToMap = CollectionUtils.isEmpty(subjectInfoToMap) ? getSubjectInfoToMapSupplier((Long) bodySysId).get() : subjectInfoToMap;
                    // Inflow and outflow subjects are checked for parent/child pairs separately,
                    // inflow first, and only after the exact-overlap checks passed for this pair.
                    errorMsgOpt = hasSameParentNotSameLevel(subjectInfoToMap, FlowEnum.INFLOW, configEntity, ce);
                    if (errorMsgOpt.isPresent()) {
                        addErrorMessage(extendedDataEntity, errorMsgOpt.get());
                        continue l1;
                    }
                    errorMsgOpt = hasSameParentNotSameLevel(subjectInfoToMap, FlowEnum.OUTFLOW, configEntity, ce);
                    if (errorMsgOpt.isPresent()) {
                        addErrorMessage(extendedDataEntity, errorMsgOpt.get());
                        continue l1;
                    }
                }
                // A row joins the comparison list only after passing all pairwise checks.
                configEntityList.add(configEntity);
            }
            // Null report orgs are dropped before counting. A duplicate shows up as a size
            // difference: ids [5, 7, 5] give a list of 3 and a set of 2.
            List<Object> collect = applyEntity.stream().map(dy -> dy.getDynamicObject("apply_reportorg")).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            Set<Object> idSet = new HashSet<>(collect);
            if (collect.size() != idSet.size()) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败。适用汇总编报主体不可重复。", "InternalCancelRuleSaveValidator_6", "tmc-fpm-business"));
                continue;
            }
            // The entity is compared with each stored rule loaded above, and the loop stops at the
            // first conflict so only one message is added.
            UniqueEntity uniqueEntity = UniqueEntity.getUniqueEntity(entity);
            for (UniqueEntity ue : uniqueEntitySet) {
                subjectInfoToMap = CollectionUtils.isEmpty(subjectInfoToMap) ? getSubjectInfoToMapSupplier((Long) bodySysId).get() : subjectInfoToMap;
                Optional<String> descriptionOpt = uniqueEntity.getDescription(ue, subjectInfoToMap);
                if (descriptionOpt.isPresent()) {
                    addErrorMessage(extendedDataEntity, descriptionOpt.get());
                    break;
                }
            }
        }
    }

    @Override
    public boolean isAddBillNoForContent() {
        return true;
    }

    /**
     * Returns true when the body system has no summary config or the rule has no report orgs.
     * Otherwise it gathers the missing summary-audit parents of each chosen org and fails on the
     * first org that has any.
     */
    private boolean hasAllParents(ExtendedDataEntity extendedDataEntity, List<DynamicObject> summaryConfigs) {
        if (EmptyUtil.isEmpty(summaryConfigs)) {
            return true;
        }
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObjectCollection applyEntity = dataEntity.getDynamicObjectCollection("apply_entryentity");
        if (EmptyUtil.isEmpty(applyEntity)) {
            return true;
        }
        // Report org id to org object, with null orgs skipped and the first duplicate kept; its
        // keys are the set of chosen orgs.
        Map<Object, DynamicObject> applyOrgMap = applyEntity.stream().map(dy -> dy.getDynamicObject("apply_reportorg")).filter(Objects::nonNull).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (a, b) -> a));
        Set<Object> selectOrgIds =  applyOrgMap.keySet();
        DynamicObjectCollection reportTypes = dataEntity.getDynamicObjectCollection("applyreporttype");
        Set<Object> reportTypeIds =  reportTypes.stream().map(dy -> dy.getDynamicObject("fbasedataid")).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // A summary config applies when it names no report type at all, or when at least one of
        // its report types is among the rule's report types.
        List<DynamicObject> selectedSummaryConfigs = summaryConfigs.stream().filter(dy -> {
            DynamicObjectCollection sumReportTypes = dy.getDynamicObjectCollection("sumreporttype");
            if (EmptyUtil.isEmpty(sumReportTypes)) {
                return true;
            } else {
                for (DynamicObject sumReportType : sumReportTypes) {
                    Object sumReportTypeId = sumReportType.getDynamicObject("fbasedataid").getPkValue();
                    if (reportTypeIds.contains(sumReportTypeId)) {
                        return true;
                    }
                }
                return false;
            }
        }).collect(Collectors.toList());
        // Shared across all chosen orgs, so parents found for earlier orgs stay in it. Those
        // earlier parents were already chosen, or the method would have returned, so removing the
        // chosen orgs still leaves only this org's missing parents.
        Map<Object, DynamicObject> needSelectMap = new HashMap<>(16);
        for (Object orgId : selectOrgIds) {
            getAllParents(orgId, needSelectMap, selectedSummaryConfigs);
            Set<Object> needSelectParents = new HashSet<>(needSelectMap.keySet());
            // Parents the user already chose are not an error; only the remainder is reported.
            needSelectParents.removeAll(selectOrgIds);
            if (EmptyUtil.isEmpty(needSelectParents)) {
                continue;
            }
            // The names of the missing parents are joined with commas for the message.
            String needSelectOrgName = needSelectMap.entrySet().stream()
                    .filter(entry -> needSelectParents.contains(entry.getKey()))
                    .map(Map.Entry::getValue)
                    .map(dy -> dy.getString("name"))
                    .collect(Collectors.joining(","));
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，编报主体【%1$s】的上级汇总编报主体【%2$s】未勾选，请确认。",
                    "InternalCancelRuleSaveValidator_7", "tmc-fpm-business"),
                    applyOrgMap.get(orgId).getString("name"), needSelectOrgName));
            return false;
        }
        return true;
    }

    /**
     * Walks each selected summary config's tree from its last row to its first. It follows the
     * parent chain of orgId and puts each ancestor flagged as summary-audit into needSelectSet.
     * For example, with rows A, B, C where C's parent is B and B's parent is A, B audited and A
     * not: C moves the target to B, B is recorded and moves it to A, and A has no parent so the
     * walk stops with {B}.
     */
    private void getAllParents(Object orgId, Map<Object, DynamicObject> needSelectSet, List<DynamicObject> selectedSummaryConfigs){
        for (DynamicObject sumConfig : selectedSummaryConfigs) {
            Object needSelect = orgId;
            DynamicObjectCollection treeEntry = sumConfig.getDynamicObjectCollection("treeentryentity");
            // Walking backwards matches an ancestor only if its row comes before the row of the
            // org last matched.
            for (int i  = treeEntry.size() -1; i >= 0; i--) {
                DynamicObject sumConfigEntry = treeEntry.get(i);
                DynamicObject sumOrg = sumConfigEntry.getDynamicObject("sum_reportorg");
                DynamicObject parent = sumOrg.getDynamicObject("parent");
                if (Objects.equals(sumOrg.getPkValue(), needSelect)) {
                    // A non-audit org is stepped through without being recorded, so audited orgs
                    // above it are still found.
                    if (!sumConfigEntry.getBoolean("sum_issumaudit")) {
                        if (EmptyUtil.isEmpty(parent)) {
                            break;
                        } else {
                            needSelect = parent.getPkValue();
                            continue;
                        }
                    } else {
                        // The starting org is never recorded even when it is audited itself,
                        // because only its parents must be chosen.
                        if (!Objects.equals(needSelect, orgId)) {
                            needSelectSet.put(needSelect, sumOrg);
                        }
                        if (EmptyUtil.isEmpty(parent)) {
                            break;
                        } else {
                            needSelect = parent.getPkValue();
                            continue;
                        }
                    }
                }

            }
        }
    }

    /**
     * The returned supplier defers loading all subject-dimension members of the body system (id,
     * level, name, parent id) until the first get. The map is built by
     * SubjectCancelConfigConfirmValidator.SubjectInfo.
     */
    private Supplier<Map<Long, SubjectCancelConfigConfirmValidator.SubjectInfo>> getSubjectInfoToMapSupplier(Long bodySysId) {
        return () -> {
            String subjectParentIdProp = String.join(".", "parent", "id");
            String subjectSelectFields = String.join(",", "id", "level", "name", subjectParentIdProp);
            DynamicObject[] subjectMemberArr = TmcDataServiceHelper.load("fpm_member",
                    subjectSelectFields,
                    new QFilter("bodysystem", "=", bodySysId)
                            .and("dimtype", "=", DimsionEnums.SUBJECT.getNumber())
                            .toArray());
            return SubjectCancelConfigConfirmValidator.SubjectInfo.getSubjectInfoToMap(subjectMemberArr);
        };
    }

    /**
     * Picks the inflow or outflow subject ids of both rows by flowEnum. It returns a message for
     * the first subject of configEntity for which SubjectInfo.hasSameParentNotSameLevel finds a
     * match among the other row's subjects, or empty if none does.
     */
    private Optional<String> hasSameParentNotSameLevel(Map<Long, SubjectCancelConfigConfirmValidator.SubjectInfo> subjectInfoToMap,
                                                       FlowEnum flowEnum,
                                                       ConfigEntity configEntity,
                                                       ConfigEntity otherConfigEntity) {
        Set<Long> subjectIds = flowEnum == FlowEnum.INFLOW ? configEntity.getSubjectIds() : configEntity.getOutSubjectIds();
        Set<Long> otherConfigSubjectIds = flowEnum == FlowEnum.INFLOW ? otherConfigEntity.getSubjectIds() : otherConfigEntity.getOutSubjectIds();
        for (Long subjectId : subjectIds) {
            SubjectCancelConfigConfirmValidator.SubjectInfo subjectInfo = subjectInfoToMap.get(subjectId);
            List<SubjectCancelConfigConfirmValidator.SubjectInfo> otherConfigSubjectInfoList = otherConfigSubjectIds.stream().map(subjectInfoToMap::get).collect(Collectors.toList());
            SubjectCancelConfigConfirmValidator.SubjectInfo result = subjectInfo.hasSameParentNotSameLevel(otherConfigSubjectInfoList);
            if (EmptyUtil.isNoEmpty(result)) {
                return Optional.of(String.format(ResManager.loadKDString("保存失败，规则项上下级计划科目不能同时配置，请检查规则项【%1$s】、【%2$s】的【%3$s】方计划科目【%4$s】【%5$s】设置。",
                                "InternalCancelRuleSaveValidator_10",
                                "tmc-fpm-business"),
                        configEntity.getName(),
                        otherConfigEntity.getName(),
                        flowEnum.getName(),
                        subjectInfo.getName(),
                        result.getName()));
            }
        }
        return Optional.empty();
    }


    /**
     * Per-row working value in validate: the row name and its inflow and outflow subject id sets.
     * secondName is set only on the result of intersect.
     */
    static class ConfigEntity {
        private String name;

        private Set<Long> subjectIds;

        private Set<Long> outSubjectIds;

        private String secondName;

        public ConfigEntity() {

        }

        public ConfigEntity(String name, Set<Long> subjectIds, Set<Long> outSubjectIds) {
            this.name = name;
            this.subjectIds = subjectIds;
            this.outSubjectIds = outSubjectIds;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Set<Long> getSubjectIds() {
            return subjectIds;
        }

        public void setSubjectIds(Set<Long> subjectIds) {
            this.subjectIds = subjectIds;
        }

        public String getSecondName() {
            return secondName;
        }

        public void setSecondName(String secondName) {
            this.secondName = secondName;
        }

        public Set<Long> getOutSubjectIds() {
            return outSubjectIds;
        }

        public void setOutSubjectIds(Set<Long> outSubjectIds) {
            this.outSubjectIds = outSubjectIds;
        }

        /**
         * Builds a new entity from copies, so neither operand's sets change. Inflow ids {1, 2}
         * against {2, 3} give {2}, and a non-empty result on either side means the two rows share
         * a subject.
         */
        public ConfigEntity intersect(ConfigEntity configEntity) {
            ConfigEntity entity = new ConfigEntity();
            Set<Long> subjectIds = new HashSet<>(getSubjectIds());
            subjectIds.retainAll(configEntity.getSubjectIds());
            entity.setName(getName());
            entity.setSubjectIds(subjectIds);
            entity.setSecondName(configEntity.getName());
            Set<Long> outSubjectIds = new HashSet<>(getOutSubjectIds());
            outSubjectIds.retainAll(configEntity.getOutSubjectIds());
            entity.setOutSubjectIds(outSubjectIds);
            return entity;
        }

    }


    /**
     * Summary of one rule's scope used for cross-rule checks. It holds its id, body system, and
     * id-to-name maps for report types, currencies, the three optional dimensions, report orgs and
     * subjects. defaultRule is set when the rule names no report org.
     */
    static class UniqueEntity {

        private Long id;

        private Long systemId;

        private String name;

        /**
         * Set by hasIntersect to the name of the rule it overlaps, for getDescription's message.
         */
        private String duplicateName;
        private Map<Long,String> reportTypeMap;

        private Map<Long,String> applyCurrencyMap;

        private Map<Long,String> otherOptionalDimMap;
        private Map<Long,String> otherOptionalDim1Map;
        private Map<Long,String> otherOptionalDim2Map;
        /**
         * Subjects from both the inflow and outflow configs of all rows, merged by id.
         */
        private Map<Long,String> subjectMap;

        private Map<Long,String> reportOrgMap;

        /**
         * Scratch results written by hasIntersect and read afterwards by getDescription; they hold
         * the values of the last comparison only.
         */
        private Set<Long> reportTypeSet;
        private Set<Long> applyCurrencySet;
        private Set<Long> subjectSet;
        private Set<Long> reportOrgSet;
        private boolean defaultRule;

        public Long getSystemId() {
            return systemId;
        }

        public void setSystemId(Long systemId) {
            this.systemId = systemId;
        }

        public Map<Long, String> getReportTypeMap() {
            return reportTypeMap;
        }

        public void setReportTypeMap(Map<Long, String> reportTypeMap) {
            this.reportTypeMap = reportTypeMap;
        }

        public Map<Long, String> getApplyCurrencyMap() {
            return applyCurrencyMap;
        }

        public void setApplyCurrencyMap(Map<Long, String> applyCurrencyMap) {
            this.applyCurrencyMap = applyCurrencyMap;
        }

        public Map<Long, String> getOtherOptionalDimMap() {
            return otherOptionalDimMap;
        }

        public void setOtherOptionalDimMap(Map<Long, String> otherOptionalDimMap) {
            this.otherOptionalDimMap = otherOptionalDimMap;
        }

        public Map<Long, String> getOtherOptionalDim1Map() {
            return otherOptionalDim1Map;
        }

        public void setOtherOptionalDim1Map(Map<Long, String> otherOptionalDim1Map) {
            this.otherOptionalDim1Map = otherOptionalDim1Map;
        }

        public Map<Long, String> getOtherOptionalDim2Map() {
            return otherOptionalDim2Map;
        }

        public void setOtherOptionalDim2Map(Map<Long, String> otherOptionalDim2Map) {
            this.otherOptionalDim2Map = otherOptionalDim2Map;
        }

        public Map<Long, String> getSubjectMap() {
            return subjectMap;
        }

        public void setSubjectMap(Map<Long, String> subjectMap) {
            this.subjectMap = subjectMap;
        }

        public Map<Long, String> getReportOrgMap() {
            return reportOrgMap;
        }

        public void setReportOrgMap(Map<Long, String> reportOrgMap) {
            this.reportOrgMap = reportOrgMap;
        }

        public Set<Long> getReportTypeSet() {
            return reportTypeSet;
        }

        public Set<Long> getApplyCurrencySet() {
            return applyCurrencySet;
        }

        public Set<Long> getSubjectSet() {
            return subjectSet;
        }

        public Set<Long> getReportOrgSet() {
            return reportOrgSet;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDuplicateName() {
            return duplicateName;
        }

        public void setDuplicateName(String duplicateName) {
            this.duplicateName = duplicateName;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public boolean isDefaultRule() {
            return defaultRule;
        }

        public void setDefaultRule(boolean defaultRule) {
            this.defaultRule = defaultRule;
        }
    
        /**
         * Two rules overlap only when they are different records of the same body system and their
         * scopes meet on every dimension. Report types and subjects must share an id. An empty
         * currency or optional-dimension list on either side counts as matching anything. Default
         * rules overlap only other default rules; other rules must share a report org.
         */
        public boolean hasIntersect(UniqueEntity uniqueEntity) {
            if (EmptyUtil.isNoEmpty(id) && Objects.equals(id, uniqueEntity.getId())) {
                return false;
            } else if (!Objects.equals(systemId, uniqueEntity.getSystemId())) {
                return false;
            } else {
                // Kept in the field so getDescription can list the shared report type names.
                reportTypeSet = new HashSet<>(reportTypeMap.keySet());
                reportTypeSet.retainAll(uniqueEntity.getReportTypeMap().keySet());
                if (CollectionUtils.isEmpty(reportTypeSet)) {
                    return false;
                }
                if (!applyCurrencyMap.isEmpty() && !uniqueEntity.getApplyCurrencyMap().isEmpty()) {
                    applyCurrencySet = new HashSet<>(applyCurrencyMap.keySet());
                    applyCurrencySet.retainAll(uniqueEntity.getApplyCurrencyMap().keySet());
                    if (CollectionUtils.isEmpty(applyCurrencySet)) {
                        return false;
                    }
                }
                // The three optional dimensions are pooled into one set per side and compared as a
                // whole. Optional.of needs non-null maps, which getMap always returns.
                HashSet<Long> optionDimMemberSet = new HashSet<>(2, 1);
                Optional.of(otherOptionalDimMap).ifPresent(dimMap -> optionDimMemberSet.addAll(dimMap.keySet()));
                Optional.of(otherOptionalDim1Map).ifPresent(dimMap -> optionDimMemberSet.addAll(dimMap.keySet()));
                Optional.of(otherOptionalDim2Map).ifPresent(dimMap -> optionDimMemberSet.addAll(dimMap.keySet()));
                HashSet<Long> uniqueEntityOptionDimMemberSet = new HashSet<>(2, 1);
                Optional.of(uniqueEntity.getOtherOptionalDimMap()).ifPresent(dimMap -> uniqueEntityOptionDimMemberSet.addAll(dimMap.keySet()));
                Optional.of(uniqueEntity.getOtherOptionalDim1Map()).ifPresent(dimMap -> uniqueEntityOptionDimMemberSet.addAll(dimMap.keySet()));
                Optional.of(uniqueEntity.getOtherOptionalDim2Map()).ifPresent(dimMap -> uniqueEntityOptionDimMemberSet.addAll(dimMap.keySet()));
                if (!optionDimMemberSet.isEmpty() && !uniqueEntityOptionDimMemberSet.isEmpty()) {
                    optionDimMemberSet.retainAll(uniqueEntityOptionDimMemberSet);
                    if (CollectionUtils.isEmpty(optionDimMemberSet)) {
                        return false;
                    }
                }
                subjectSet = new HashSet<>(subjectMap.keySet());
                subjectSet.retainAll(uniqueEntity.getSubjectMap().keySet());
                if (CollectionUtils.isEmpty(subjectSet)) {
                    return false;
                }
                // A default rule has no report orgs; a non-default rule compared with a default
                // one also ends with an empty org intersection and no overlap.
                if (isDefaultRule()) {
                    if (!uniqueEntity.isDefaultRule()) {
                        return false;
                    }
                } else {
                    reportOrgSet = new HashSet<>(reportOrgMap.keySet());
                    reportOrgSet.retainAll(uniqueEntity.getReportOrgMap().keySet());
                    if (CollectionUtils.isEmpty(reportOrgSet)) {
                        return false;
                    }
                }
                duplicateName = uniqueEntity.getName();
                return true;
            }
        }

        /**
         * hasIntersect must run first because it fills reportTypeSet and duplicateName that the
         * first message reads. The parent/child check runs only when the scopes do not already
         * overlap exactly.
         */
        public Optional<String> getDescription(UniqueEntity uniqueEntity, Map<Long, SubjectCancelConfigConfirmValidator.SubjectInfo> subjectInfoToMap) {
            if (hasIntersect(uniqueEntity)) {
                String des = reportTypeSet.stream().map(reportTypeMap::get).collect(Collectors.joining("/"));
                return Optional.of(String.format(ResManager.loadKDString("保存失败，未通过抵消规则唯一性校验，与抵消规则【%1$s】的配置项出现重复，编报类型【%2$s】的抵消计划科目范围不允许出现重复。",
                        "InternalCancelRuleSaveValidator_9", "tmc-fpm-business"), duplicateName, des));
            }
            if (hasSameParentNotSameLevel(subjectInfoToMap, uniqueEntity)) {
                // The shared report types are recomputed here, since reportTypeSet only reflects a
                // comparison that returned early or false.
                String des = reportTypeMap.keySet().stream().filter(uniqueEntity.getReportTypeMap()::containsKey).map(reportTypeMap::get).collect(Collectors.joining("/"));
                return Optional.of(String.format(ResManager.loadKDString("保存失败，抵消规则上下级计划科目不能同时配置，与抵消规则【%1$s】的配置项出现冲突，请确认同一个编报类型【%2$s】下抵消计划科目不存在上下级。",
                        "InternalCancelRuleSaveValidator_11", "tmc-fpm-business"), uniqueEntity.getName(), des));
            }
            return Optional.empty();
        }

        // 判断计划科目是否存在上下级同时存在的情况
        private boolean hasSameParentNotSameLevel(Map<Long, SubjectCancelConfigConfirmValidator.SubjectInfo> subjectInfoToMap,
                                                  UniqueEntity otherUniqueEntity) {
            // The same scope filters as hasIntersect, in the same order, but without requiring a
            // shared subject, because parent and child subjects have different ids.
            if (EmptyUtil.isNoEmpty(id) && Objects.equals(id, otherUniqueEntity.getId())) {
                return false;
            } else if (!Objects.equals(systemId, otherUniqueEntity.getSystemId())) {
                return false;
            }
            boolean nonExistReportTypeIntersect = reportTypeMap.keySet().stream().noneMatch(otherUniqueEntity.getReportTypeMap()::containsKey);
            if (nonExistReportTypeIntersect) {
                return false;
            }
            if (!applyCurrencyMap.isEmpty() && !otherUniqueEntity.getApplyCurrencyMap().isEmpty()) {
                boolean nonExistCurrencyIntersect = applyCurrencyMap.keySet().stream().noneMatch(otherUniqueEntity.getApplyCurrencyMap()::containsKey);
                if (nonExistCurrencyIntersect) {
                    return false;
                }
            }
            HashSet<Long> optionDimMemberSet = new HashSet<>(2, 1);
            Optional.of(otherOptionalDimMap).ifPresent(dimMap -> optionDimMemberSet.addAll(dimMap.keySet()));
            Optional.of(otherOptionalDim1Map).ifPresent(dimMap -> optionDimMemberSet.addAll(dimMap.keySet()));
            Optional.of(otherOptionalDim2Map).ifPresent(dimMap -> optionDimMemberSet.addAll(dimMap.keySet()));
            HashSet<Long> uniqueEntityOptionDimMemberSet = new HashSet<>(2, 1);
            Optional.of(otherUniqueEntity.getOtherOptionalDimMap()).ifPresent(dimMap -> uniqueEntityOptionDimMemberSet.addAll(dimMap.keySet()));
            Optional.of(otherUniqueEntity.getOtherOptionalDim1Map()).ifPresent(dimMap -> uniqueEntityOptionDimMemberSet.addAll(dimMap.keySet()));
            Optional.of(otherUniqueEntity.getOtherOptionalDim2Map()).ifPresent(dimMap -> uniqueEntityOptionDimMemberSet.addAll(dimMap.keySet()));
            if (!optionDimMemberSet.isEmpty() && !uniqueEntityOptionDimMemberSet.isEmpty()) {
                optionDimMemberSet.retainAll(uniqueEntityOptionDimMemberSet);
                if (CollectionUtils.isEmpty(optionDimMemberSet)) {
                    return false;
                }
            }
            if (isDefaultRule()) {
                if (!otherUniqueEntity.isDefaultRule()) {
                    return false;
                }
            } else {
                boolean nonExistReportOrgIntersect = reportOrgMap.keySet().stream().noneMatch(otherUniqueEntity.getReportOrgMap()::containsKey);
                if (nonExistReportOrgIntersect) {
                    return false;
                }
            }
            // True as soon as any subject of this rule gets a non-empty match from
            // SubjectInfo.hasSameParentNotSameLevel against the other rule's subjects.
            for (Long subjectId : subjectMap.keySet()) {
                SubjectCancelConfigConfirmValidator.SubjectInfo subjectInfo = subjectInfoToMap.get(subjectId);
                List<SubjectCancelConfigConfirmValidator.SubjectInfo> otherEntitySubjectInfoList = otherUniqueEntity.getSubjectMap().keySet().stream().map(subjectInfoToMap::get).collect(Collectors.toList());
                SubjectCancelConfigConfirmValidator.SubjectInfo result = subjectInfo.hasSameParentNotSameLevel(otherEntitySubjectInfoList);
                if (EmptyUtil.isNoEmpty(result)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The primary keys of the rule and its body system are cast to Long, so they must be Long
         * values.
         */
        public static UniqueEntity getUniqueEntity(DynamicObject dynamicObject) {
            UniqueEntity uniqueEntity = new UniqueEntity();
            uniqueEntity.setId((Long)dynamicObject.getPkValue());
            uniqueEntity.setName(dynamicObject.getString("name"));
            uniqueEntity.setSystemId((Long) dynamicObject.getDynamicObject("bodysys").getPkValue());
            uniqueEntity.setReportTypeMap(getMap(dynamicObject.getDynamicObjectCollection("applyreporttype"), true));
            uniqueEntity.setApplyCurrencyMap(getMap(dynamicObject.getDynamicObjectCollection("applycurrency"), true));
            uniqueEntity.setOtherOptionalDimMap(getMap(dynamicObject.getDynamicObjectCollection("applyoptionaldim"), true));
            uniqueEntity.setOtherOptionalDim1Map(getMap(dynamicObject.getDynamicObjectCollection("applyoptionaldim1"), true));
            uniqueEntity.setOtherOptionalDim2Map(getMap(dynamicObject.getDynamicObjectCollection("applyoptionaldim2"), true));
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("apply_entryentity");
            // Report orgs come from the entry rows rather than a multi-select field, so the plain
            // branch of getMap is used, dropping null orgs.
            uniqueEntity.setReportOrgMap(getMap(dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("apply_reportorg")).collect(Collectors.toList()), false));
            // A rule with no report org is treated as the default rule of its scope.
            if (uniqueEntity.getReportOrgMap().isEmpty()) {
                uniqueEntity.setDefaultRule(true);
            }
            Map<Long,String> subjectMap = new HashMap<>(128);
            DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject dy : objectCollection) {
                String configJson = dy.getString("entry_inconfigreal_tag");
                // Rows whose tag is empty add no subjects.
                if (EmptyUtil.isNoEmpty(configJson)) {
                    SubjectCancelConfig subjectCancelConfig = SerializationUtils.fromJsonString(configJson, SubjectCancelConfig.class);
                    List<SubjectCancelConfig.Subject> subjectList = subjectCancelConfig.getSubjectList();
                    // Collectors.toMap without a merge function throws IllegalStateException if
                    // one config lists the same subject id twice. Across rows, putAll lets a later
                    // name replace an earlier one.
                    subjectMap.putAll(subjectList.stream().collect(Collectors.toMap(SubjectCancelConfig.Subject::getId, SubjectCancelConfig.Subject::getName)));
                }
                String configOUtJson = dy.getString("entry_outconfigreal_tag");
                if (EmptyUtil.isNoEmpty(configOUtJson)) {
                    SubjectCancelConfig subjectCancelOutConfig = SerializationUtils.fromJsonString(configOUtJson, SubjectCancelConfig.class);
                    subjectMap.putAll(subjectCancelOutConfig.getSubjectList().stream().collect(Collectors.toMap(SubjectCancelConfig.Subject::getId, SubjectCancelConfig.Subject::getName)));
                }
            }
            uniqueEntity.setSubjectMap(subjectMap);
            return uniqueEntity;
        }

        /**
         * Returns an immutable empty map for a null or empty input. Multi-select rows are read
         * through their fbasedataid object, and there a repeated id makes toMap throw. For plain
         * objects nulls are skipped and the first of any repeated id is kept.
         */
        private static Map<Long,String> getMap(Collection<DynamicObject> dynamicObjectCollection, boolean isMultiBaseDataEdit) {
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                return Collections.emptyMap();
            } else if (isMultiBaseDataEdit) {
                return dynamicObjectCollection.stream()
                        .map(dy -> dy.getDynamicObject("fbasedataid"))
                        .collect(Collectors.toMap(dy -> (Long)dy.getPkValue(), dy -> dy.getString("name")));
            } else {
                return dynamicObjectCollection.stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors.toMap(dy -> (Long)dy.getPkValue(), dy -> dy.getString("name"), (a, b) -> a));
            }
        }
    }
}
