/*
 * Finds templates related to given report templates through the org dimension of a fund plan
 * system, and walks summary parameter configs to find parent summary orgs. For relations, each
 * template user id is mapped to its ancestor members (upper) or descendant members (lower).
 * Enabled main templates of the matching use, sharing a report type and having a user among those
 * members, are then loaded with their detail-input sub-templates, and each is tagged with the user
 * it was found through. The map variant splits that list per input template. The parent-summary
 * methods follow parent ids through the config entries toward summary-audit nodes.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;

public class SumPlanRelationHelper {

    /**
     * 获取关联模板
     * @param isUpper true 表示分析上层模板，false则相反
     */
    public static List<TemplateParamDTO.RelationTemplate> getRelationTemplate(ReportTemplate reportTemplate, FundPlanSystem system, boolean isUpper) {
        // Single-template form of the collection overload below.
        return getRelationTemplate(Collections.singletonList(reportTemplate), system, isUpper);
    }

    /**
     * Groups related templates by input template id. The relation list is computed once for all
     * inputs. Each input then keeps only the relation templates whose main template shares at
     * least one user with the relatives of its own users, and at least one report type with it. If
     * two inputs share an id, the later list replaces the earlier one.
     */
    public static Map<Long, List<TemplateParamDTO.RelationTemplate>> getRelationTemplateToMap(Collection<ReportTemplate> reportTemplateList, FundPlanSystem system, boolean isUpper) {
        List<TemplateParamDTO.RelationTemplate> relationTemplateList= getRelationTemplate(reportTemplateList, system, isUpper);
        Set<Long> memberIds = reportTemplateList.stream().map(ReportTemplate::getUserIdList).flatMap(Collection::stream).collect(Collectors.toSet());
        Map<Long, DimMember> dimMemberMap = system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));
        // This is the same relative map the relation query builds. Keeping it keyed by user lets
        // each input template below use only its own users' relatives rather than the union.
        Map<Long, Set<Long>> memberMap = isUpper ? getAllParentMap(memberIds, dimMemberMap): getAllChildMap(memberIds, dimMemberMap);
        Map<Long, List<TemplateParamDTO.RelationTemplate>> map = new HashMap<>(reportTemplateList.size());
        for (ReportTemplate reportTemplate : reportTemplateList) {
            List<Long> userIdList = reportTemplate.getUserIdList();
            // Users with no entry in memberMap add nothing. For example, users {5} whose ancestors
            // are {1,2} give userIdSet {1,2}.
            Set<Long> userIdSet = userIdList.stream().map(memberMap::get).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toSet());
            Set<Long> reportTypeIdSet = reportTemplate.getReportTypeList().stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toSet());
            List<TemplateParamDTO.RelationTemplate> relationTemplates = relationTemplateList.stream().filter(relationTemplate -> {
                ReportTemplate mainTemplate = relationTemplate.getMainTemplate();
                Set<Long> relationUserIdSet = new HashSet<>(mainTemplate.getUserIdList());
                Set<Long> relationReportTypeIdSet = mainTemplate.getReportTypeList().stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toSet());
                relationUserIdSet.retainAll(userIdSet);
                relationReportTypeIdSet.retainAll(reportTypeIdSet);
                // Both intersections must be non-empty, so a relation template that shares users
                // but no report type is left out.
                if(EmptyUtil.isNoEmpty(relationUserIdSet) && EmptyUtil.isNoEmpty(relationReportTypeIdSet)) {
                    return true;
                }
                return false;
            }).collect(Collectors.toList());
            map.put(reportTemplate.getId(), relationTemplates);
        }
        return map;
    }


    /**
     * Summary templates are sought above the users when isUpper is true, and planning templates
     * below them otherwise. Every id in the templates' user lists must exist in the system's org
     * dimension.
     */
    public static List<TemplateParamDTO.RelationTemplate> getRelationTemplate(Collection<ReportTemplate> reportTemplateList, FundPlanSystem system, boolean isUpper) {
        Long systemId = system.getId();
        Map<Long, DimMember> dimMemberMap = system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));
        Set<Long> memberIds = reportTemplateList.stream().map(ReportTemplate::getUserIdList).flatMap(Collection::stream).collect(Collectors.toSet());
        Map<Long, Set<Long>> memberMap = isUpper ? getAllParentMap(memberIds, dimMemberMap): getAllChildMap(memberIds, dimMemberMap);
        // This is empty only when no input template has a user, and then no query is run.
        if(CollectionUtils.isEmpty(memberMap)) {
            return Collections.emptyList();
        }
        String reportTypeProp = String.join(".", "reporttype", "fbasedataid");
        Set<Long> reportTypeSet = reportTemplateList.stream().map(ReportTemplate::getReportTypeList).flatMap(Collection::stream).map(TemplateReportType::getReportTypeId).collect(Collectors.toSet());
        TemplateUseType templateUseType = isUpper ? TemplateUseType.SUMMARY : TemplateUseType.PLANING;
        // Candidates belong to this system, are enabled, are main tables, have the chosen use and
        // share a report type with some input template.
        QFilter qFilter = new QFilter("model", "=", systemId).and("enable", "=", "1")
                .and("ismaintable", "=", true)
                .and("templateuses", "=", templateUseType.getNumber())
                .and(reportTypeProp, "in", reportTypeSet);
        Set<Long> memberIdSet = memberMap.entrySet().stream().map(Map.Entry::getValue).flatMap(Collection::stream).collect(Collectors.toSet());
        String userProp = String.join(".", "user", "fbasedataid", "id");
        // The user filter is the union of all relatives, so one query covers every input user;
        // which user matched is worked out in the loop below.
        qFilter = qFilter.and(new QFilter(userProp, "in", memberIdSet));
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_template", "id", new QFilter[]{qFilter});
        // The first load fetches ids only. This second load reads those ids with the full
        // fpm_template entity type, which the converter and the subject-entry scan below use.
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load(Arrays.stream(load).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("fpm_template"));

        //获取子模板
        List<Object> subTemplateIdS = Arrays.stream(dynamicObjects).map(item -> item.getDynamicObjectCollection("subjecttentry")).flatMap(Collection::stream)
                .map(o -> o.get("subtemplate.id")).filter(o -> o != null && !o.equals(0L)).collect(Collectors.toList());
        // Sub-templates named in any subject entry, skipping null and zero ids, are loaded in one
        // batch and keyed by id for the lookups below.
        Map<Object, DynamicObject> subTplDataMap = Arrays.stream(TmcDataServiceHelper.load(subTemplateIdS.toArray(),
                        MetadataServiceHelper.getDataEntityType("fpm_template")
                ))
                .collect(Collectors.toMap(item -> item.get("id"), Function.identity()));

        List<TemplateParamDTO.RelationTemplate> relationTemplateList = new ArrayList<>(dynamicObjects.length);
        for(DynamicObject templateDy : dynamicObjects) {
            ReportTemplate template = TemplatePOConverter.convertToTemplate(templateDy);
            // Only account settings with detail input contribute a child template id.
            Set<Long> childTemIds = template.getAccountSettings().stream().filter(as -> as.getInputType() == ReportInputType.DETAIL_INPUT)
                    .map(TemplateAccountSetting::getChildTemplateId).collect(Collectors.toSet());
            List<Long> userIdList = template.getUserIdList();
            //构建子模板
            List<ReportTemplate> subList = new ArrayList<>(childTemIds.size());
            for(Long childTemId : childTemIds) {
                DynamicObject subTemplateDy = subTplDataMap.get(childTemId);
                // A child id with no loaded sub-template is skipped rather than failing.
                if (EmptyUtil.isEmpty(subTemplateDy)) {
                    continue;
                }
                ReportTemplate childTem = TemplatePOConverter.convertToTemplate(subTemplateDy);
                subList.add(childTem);
            }

            // The template is tagged with the first user whose relatives include one of its users,
            // and the loop then stops, so each template is added at most once. Because memberMap
            // is a HashMap, which user is picked when several match is not fixed. For example,
            // with users {5,6}, ancestors of 5 = {1,2} and template users {2}, the tag is 5.
            for(Map.Entry<Long, Set<Long>> entry : memberMap.entrySet()) {
                Set<Long> userIdSet = new HashSet<>(userIdList);
                Set<Long> value = entry.getValue();
                userIdSet.retainAll(value);
                if(!EmptyUtil.isEmpty(userIdSet)) {
                    TemplateParamDTO.RelationTemplate relationTemplate = new TemplateParamDTO.RelationTemplate(template, subList, entry.getKey());
                    relationTemplateList.add(relationTemplate);
                    break;
                }
            }

        }
        return relationTemplateList;
    }

    /**
     * Maps each member id to the ids from its getAllChildMember list, and every id must be a key
     * of dimMemberMap. Empty input gives an empty map.
     */
    public static Map<Long, Set<Long>> getAllChildMap(Collection<Long> memberIds, Map<Long, DimMember> dimMemberMap) {
        if (EmptyUtil.isEmpty(memberIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> map = new HashMap<>(memberIds.size());
        for(Long memId : memberIds) {
            DimMember dimMember = dimMemberMap.get(memId);
            map.put(memId, dimMember.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toSet()));
        }

        return map;
    }

    /**
     * Mirror of getAllChildMap using getAllParentMember, with the same key rule and the same
     * result on empty input.
     */
    public static Map<Long, Set<Long>> getAllParentMap(Collection<Long> memberIds, Map<Long, DimMember> dimMemberMap) {
        if (EmptyUtil.isEmpty(memberIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> map = new HashMap<>(memberIds.size());
        for(Long memId : memberIds) {
            DimMember dimMember = dimMemberMap.get(memId);
            map.put(memId, dimMember.getAllParentMember().stream().map(DimMember::getId).collect(Collectors.toSet()));
        }
        return map;
    }

    /**
     * 获得单据组织的父汇总组织
     */
    public static OrgMember getParentSumOrg(OrgMember reportOrg, SumPlanParamConfig sumPlanParamConfig, FundPlanSystem fundPlanSystem) {
        // Stays null when no parent summary org id is found; otherwise the id is resolved to an
        // OrgMember in the system's org dimension.
        OrgMember parentSumOrg = null;
        Long parentSumOrgId = getParentSumOrgId(reportOrg.getId(), sumPlanParamConfig);
        if (EmptyUtil.isNoEmpty(parentSumOrgId)) {
            parentSumOrg = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG).getDimMemberById(parentSumOrgId, OrgMember.class);
        }
        return parentSumOrg;
    }

    /**
     * 获得单据组织的父汇总组织id，比如单据组织id为5，那么他的父组织可能是1、2、3，其中配置了汇总审核的才是他的父汇总组织
     *
     * @param reportOrgId        单据组织
     * @param sumPlanParamConfig 汇总参数配置
     * @return 父汇总组织
     */
    public static Long getParentSumOrgId(Long reportOrgId, SumPlanParamConfig sumPlanParamConfig) {
        // Walks up from the report org, reading each org's parent id from its config entry, and
        // stops at the first parent whose entry is a summary-audit node. For example, take the
        // chain 5→3→2→1 with 2 and 1 marked: 5's parent 3 is unmarked, so the walk moves to 3,
        // whose parent 2 is marked, and 2 is returned. The result is null when the config is null,
        // or when the walk reaches an org with no entry or no parent.
        Long parentSumOrgId = null;
        if (sumPlanParamConfig != null) {
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            // If an org member id appears more than once, the first entry is kept.
            Map<Long, SumPlanParamConfigInfo> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
            Long currOrgMemberId = reportOrgId; // 报表所属组织

            // 如果配置信息中包含报表所属组织且该组织有父资金组织
            while (configInfoMap.containsKey(currOrgMemberId) && EmptyUtil.isNoEmpty(configInfoMap.get(currOrgMemberId).getParentId())) {
                Long currParentOrgMemberId = configInfoMap.get(currOrgMemberId).getParentId();
                if (configInfoMap.containsKey(currParentOrgMemberId) && configInfoMap.get(currParentOrgMemberId).isSumAuditNode()) {
                    parentSumOrgId = currParentOrgMemberId;
                    break;
                }
                // A parent with no config entry ends the walk at the next loop check.
                currOrgMemberId = currParentOrgMemberId;
            }
        }
        return parentSumOrgId;
    }


    /**
     * 获得单据组织的
     * 【所有】
     * 的父汇总组织id，比如单据组织id为5，那么他的
     * 【所有】
     * 父组织可能是1、2、3，其中配置了汇总审核的均是他的父汇总组织！！！
     *
     * @param reportOrgId        单据组织
     * @param sumPlanParamConfig 汇总参数配置
     * @return 父汇总组织
     */
    public static List<Long> listAllParentSumOrgId(Long reportOrgId, SumPlanParamConfig sumPlanParamConfig) {
        // Runs the same walk as getParentSumOrgId but does not stop at a match: every marked
        // parent is collected, nearest first. With the chain 5→3→2→1 and 2 and 1 marked, the
        // result is [2, 1]; a null config gives an empty list.
        List<Long> allParentSumOrgIds = new LinkedList<>();
        if (sumPlanParamConfig != null) {
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            Map<Long, SumPlanParamConfigInfo> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
            Long currOrgMemberId = reportOrgId; // 报表所属组织

            // 如果配置信息中包含报表所属组织且该组织有父资金组织
            while (configInfoMap.containsKey(currOrgMemberId) && EmptyUtil.isNoEmpty(configInfoMap.get(currOrgMemberId).getParentId())) {
                Long currParentOrgMemberId = configInfoMap.get(currOrgMemberId).getParentId();
                if (configInfoMap.containsKey(currParentOrgMemberId) && configInfoMap.get(currParentOrgMemberId).isSumAuditNode()) {
                    allParentSumOrgIds.add(currParentOrgMemberId);
                }
                currOrgMemberId = currParentOrgMemberId;
            }
        }
        return allParentSumOrgIds;
    }

}
