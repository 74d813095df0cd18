/*
 * Validates template records before they are enabled and reports each problem on its record
 * through addErrorMessage. validate first does its lookups once for the whole batch. It gathers
 * the enabled main-table templates of the batch's models, grouped by model id. It also loads the
 * referenced statistics analysis templates, keyed by id, and the disabled fpm_member rows among
 * the members and metric references the records point to. It then walks each record that is not
 * yet enabled and checks it against these preloaded maps. getSelector names the fields the records
 * must carry for these checks.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description: 模板启用校验
 */
public class TemplateInfoEnableValidator extends AbstractTmcBizOppValidator {

    /**
     * Each field added here must be loaded on the records, because validate and
     * getDisableMemberSet read them straight from the data entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("ismaintable");
        selector.add("model");
        selector.add("user");
        selector.add("reporttype");
        selector.add("subjectmember");
        selector.add("currencymember");
        selector.add("subject");
        selector.add("subjecttentry");
        selector.add("subjecttentry.subtemplate");
        selector.add("dimsettingentry.dim");
        selector.add("dimsettingentry.plantemplatemember");
        selector.add("reporttypeentry.newreferencepos");
        selector.add("statanalysistemplate");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        //主表模板启用时,校验模板是否唯一 modelIdList
        List<Object> modelIdList=Stream.of(extendedDataEntities).filter(e-> Boolean.TRUE.equals(e.getDataEntity().get("ismaintable")))
                .map(e->e.getDataEntity().getDynamicObject("model").getPkValue()).collect(Collectors.toList());
        // Only records flagged as main table supply model ids, so this returns the ids of enabled
        // main-table templates in those models: the candidates a record must not conflict with.
        DynamicObjectCollection templateColl=QueryServiceHelper.query("fpm_template",
                "id",new QFilter[]{
                new QFilter("enable","=","1"),
                new QFilter("model.id","in",modelIdList),
                new QFilter("ismaintable","=","1")
        });
        // Stays null when no enabled main-table template exists, and then the uniqueness check
        // below is skipped for every record.
        Map<Object,List<DynamicObject>> modelTemplateMap=null;
        if(templateColl.size()>0){
            List<Object> templateIdList = templateColl.stream().map(e->e.get("id")).collect(Collectors.toList());
            // The query returns ids only, so the full templates are loaded and grouped by model
            // id; a model holding templates A and B maps to the list [A, B].
            DynamicObject[] templateArr=TmcDataServiceHelper.load(templateIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
            modelTemplateMap=Stream.of(templateArr).collect(Collectors.groupingBy(i->i.get("model.id")));
        }

        // Collects the ids of every statistics analysis template referenced by any record in the
        // batch, without duplicates, so that one load serves the whole batch; entries without base
        // data are dropped.
        Set<Object> statAnalysisTemplateIds =  Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getDynamicObjectCollection("statanalysistemplate"))
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());
        Map<Object, DynamicObject> statAnalysisTemplateMap = new HashMap<>(statAnalysisTemplateIds.size());

        // The load is skipped when no record references a statistics template, which leaves the
        // map empty so the per-record lookups find nothing.
        if (EmptyUtil.isNoEmpty(statAnalysisTemplateIds)) {
            String selectFields = String.join(",", "id", "enable", "number", "name");
            // "number" and "name" are requested because the error text below reads them from
            // these objects.
            DynamicObject[] load = TmcDataServiceHelper.load("fpm_template", selectFields, new QFilter[]{new QFilter("id", "in", statAnalysisTemplateIds)});
            // Keyed by primary key so each record can find its referenced templates; the keys
            // cannot repeat because the ids come from a set.
            statAnalysisTemplateMap.putAll(Arrays.stream(load).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity())));
        }
        DynamicObjectCollection disableMember = getDisableMemberSet(extendedDataEntities);
        // Keyed by member id, so a reference whose id is present points at a disabled member;
        // toMap throws on a repeated key, so this relies on the query returning each member once.
        Map<Long, DynamicObject> disableMemberIdMap = disableMember.stream().collect(Collectors.toMap(k -> k.getLong("id"), Function.identity()));
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // A record with statistics analysis template entries is checked against those
            // templates, and its sub-templates, uniqueness, disabled members and metric references
            // are checked as well.
            if (!dataEntity.getBoolean("enable")) {
                DynamicObjectCollection statAnalysisTemplates = dataEntity.getDynamicObjectCollection("statanalysistemplate");
                if (EmptyUtil.isNoEmpty(statAnalysisTemplates)) {
                    // References missing from the loaded map are skipped. For disabled templates
                    // numbered T1 and T2 with names A and B the text is 【T1 A】、【T2 B】, and an
                    // empty string means none is disabled.
                    String msg = statAnalysisTemplates.stream()
                            .map(dy -> dy.getDynamicObject("fbasedataid"))
                            .filter(Objects::nonNull)
                            .map(statAnalysisTemplate -> statAnalysisTemplateMap.get(statAnalysisTemplate.getPkValue()))
                            .filter(Objects::nonNull)
                            .filter(dy -> !dy.getBoolean("enable"))
                            .map(dy -> "【" + dy.getString("number") + " " + dy.getString("name") + "】")
                            .collect(Collectors.joining("、"));
                    if (EmptyUtil.isNoEmpty(msg)) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前模板关联的统计分析模板%1$s已禁用，请先启用关联的统计分析模板", "TemplateInfoEnableValidator_0", "tmc-fpm-business", new Object[0]), msg));
                    }
                }
                DynamicObjectCollection subjectEntry=dataEntity.getDynamicObjectCollection("subjecttentry");
                // The enable flag is read through the subtemplate path, so entries without a
                // sub-template are filtered out before it is read.
                List<DynamicObject> unEnableSubTemplate = subjectEntry.stream().filter(item ->
                                            item.getDynamicObject("subtemplate")!=null
                                            &&!item.getBoolean("subtemplate.enable"))
                                            .map(item ->item.getDynamicObject("subtemplate")
                                            ).collect(Collectors.toList());
                if(!CollectionUtils.isEmpty(unEnableSubTemplate))
                {
                    // Names go through a set, so duplicates are removed, and the same comma-joined
                    // list fills both placeholders of the message.
                    Set<String> names = unEnableSubTemplate.stream().map(item ->item.getString("name")).collect(Collectors.toSet());
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前模板关联的子表模板%1$s已禁用，请先启用关联的子表模板%2$s", "TemplateInfoEnableValidator_1", "tmc-fpm-business", new Object[0]),String.join(",",names),String.join(",",names)));
                }
                ///启用的时候主表模板需校验唯一性
                if(Boolean.TRUE.equals(extendedDataEntity.getValue("ismaintable")) && modelTemplateMap!=null){
                    // Fetches the enabled main-table templates of this record's model; when the
                    // helper's left value is false, the right value is the conflicting template
                    // whose name goes into the message.
                    Object modelId=dataEntity.get("model.id");
                    List<DynamicObject> currModelTemplate = modelTemplateMap.get(modelId);
                    Pair<Boolean, DynamicObject> booleanDynamicObjectPair = TemplateInfoHelper.uniqueValidator(dataEntity, currModelTemplate);
                    if(!booleanDynamicObjectPair.getLeft()){
                        DynamicObject right=booleanDynamicObjectPair.getRight();
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("当前模板与%1$s模板的唯一性校验冲突，即同一个编报组织在同一个编报类型下可用状态下的主表模板“科目+币种”不唯一", "TemplateInfoEnableValidator_2", "tmc-fpm-business", new Object[0]),right.get("name")));
                    }
                }

                DynamicObjectCollection dimSettingCollection = dataEntity.getDynamicObjectCollection("dimsettingentry");
                // Only the first plan template member found in the disabled map is reported, so a
                // record with several disabled members gets a single message here.
                Optional<DynamicObject> member = dimSettingCollection.stream().map(item -> item.getDynamicObjectCollection("plantemplatemember")).flatMap(Collection::stream)
                        .filter(item -> disableMemberIdMap.containsKey(item.getLong("fbasedataid.id"))).findFirst();
                if (member.isPresent()) {
                    DynamicObject memberObj = disableMemberIdMap.get(member.get().getLong("fbasedataid.id"));
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%1$s下的%2$s已被禁用，请检查。", "TemplateInfoEnableValidator_3", "tmc-fpm-business", new Object[0]), DimsionEnums.getDimsionByNumber(memberObj.getString("dimtype")).getName(), memberObj.getString("name")));
                }

                DynamicObjectCollection metricRefCollection = dataEntity.getDynamicObjectCollection("reporttypeentry");
                // Entries without a newreferencepos collection are skipped, and only the first
                // disabled reference is reported. Metric ids are looked up in the same map as
                // members because getDisableMemberSet fetches both in one fpm_member query.
                Optional<Long> metricId = metricRefCollection.stream().map(item-> item.getDynamicObjectCollection("newreferencepos")).filter(Objects::nonNull)
                        .flatMap(Collection::stream).map(item -> item.getLong("fbasedataid.id")).filter(disableMemberIdMap::containsKey).findFirst();
                if(metricId.isPresent()){
                    DynamicObject memberObj = disableMemberIdMap.get(metricId.get());
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("%1$s下的%2$s已被禁用，请检查。", "TemplateInfoEnableValidator_3", "tmc-fpm-business", new Object[0]), DimsionEnums.getDimsionByNumber(memberObj.getString("dimtype")).getName(), memberObj.getString("name")));
                }
            }
        }
    }

    /**
     * Gathers plan template member ids and metric reference ids from all records, then fetches in
     * one query those fpm_member rows that are disabled, with id, name and dimtype for the
     * messages. Metric reference ids are added only for records that have at least one plan
     * template member. Ids repeated across records stay in the list, but an in-filter still
     * matches each member row once.
     */
    private DynamicObjectCollection getDisableMemberSet(ExtendedDataEntity[] extendedDataEntities) {
        List<Long> memberIdList = new ArrayList<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection dimSettingCollection = dataEntity.getDynamicObjectCollection("dimsettingentry");
            if(!CollectionUtils.isEmpty(dimSettingCollection)){
                List<Long> memberList = dimSettingCollection.stream().map(item -> item.getDynamicObjectCollection("plantemplatemember")).flatMap(Collection::stream)
                        .map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
                if(!CollectionUtils.isEmpty(memberList)) {
                    memberIdList.addAll(memberList);

                    DynamicObjectCollection metricRef = dataEntity.getDynamicObjectCollection("reporttypeentry");
                    if(!CollectionUtils.isEmpty(metricRef)){
                        List<Long> metricMemId = metricRef.stream().map(item -> item.getDynamicObjectCollection("newreferencepos")).filter(Objects::nonNull)
                                .flatMap(Collection::stream).map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
                        if(!CollectionUtils.isEmpty(metricMemId)) memberIdList.addAll(metricMemId);
                    }
                }
            }
        }
        String prop = "id,name,dimtype";
        DynamicObjectCollection disableMembers = QueryServiceHelper.query("fpm_member", prop,
                new QFilter[]{new QFilter("id", "in", memberIdList), new QFilter("enable", "=", BaseEnableEnum.DISABLE.getValue())});
        return disableMembers;
    }


    /**
     * Returns the disabled records of the given entity in model systemId whose dimension settings
     * reference any id in memberIdList, keyed by that member id.
     */
    private Map<Long,DynamicObject> getTemplateRefMap(String entity,List<Long> memberIdList,long systemId){
        String entryBaseDataIdProp = "dimsettingentry.plantemplatemember.fbasedataid";
        QFilter qFilter = new QFilter("model", "=", systemId);
        qFilter.and(entryBaseDataIdProp, "in", memberIdList);
        qFilter.and("enable", "=", BaseEnableEnum.DISABLE.getValue());
        // String.join gets a single element that already holds id,name, plus the entry path,
        // giving id,name,dimsettingentry.plantemplatemember.fbasedataid.
        String selectProp =String.join(",",
                new String[]{"id,name", entryBaseDataIdProp});
        DynamicObjectCollection refColl = QueryServiceHelper.query(entity,selectProp, new QFilter[]{qFilter});
        // The query yields one row per matching entry value; when two rows carry the same member
        // id the merge function keeps the first, so member 5 referenced by two records maps to
        // whichever row came first.
        Map<Long,DynamicObject> refMap=refColl.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong(entryBaseDataIdProp), v->v, (k1, k2) -> k1));
        return refMap;
    }
}
