/*
 * Checks subject-dimension members before they are saved, but only when every entity in the batch
 * has the subject dimension type; a batch with any other type skips all checks. The entities being
 * saved are merged with the members of the system's main subject dimension, and the saved copy
 * wins when ids collide. The merged list is then indexed twice, by id and by parent id. Each
 * entity is checked in turn. A new member whose name already exists in the system is rejected.
 * Otherwise, its linked opening subject must not already be linked by a member with another
 * number, and its flow must not be opposite to any ancestor's or descendant's flow, found by
 * walking those two indexes.
 */
package kd.tmc.fpm.business.validate.dimension;

import com.google.common.collect.Sets;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Description  保存校验
 */
public class SubjectMemberSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Repository used once per validate call to load the system's main subject dimension together
     * with its members.
     */
    private IDimensionRepository iDimensionRepository;

    public SubjectMemberSaveValidator() {
        this.iDimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
    }

    @Override
    public List<String> getSelector() {
        // Extends the base field list so that the flow, parent and linked-subject values read by
        // validate and by both flow walks are loaded on each entity.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("name");
        selector.add("number");
        selector.add("dimtype");
        selector.add("formulavalue");
        selector.add("model");
        selector.add("parent.id");
        selector.add("flow");
        selector.add("ways");
        selector.add("linksubject.id");
        selector.add("linksubject.number");
        selector.add("linksubject.name");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        //校验是否为科目成员保存
        boolean isSubjectSave = Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getString("dimtype")).allMatch(dimType -> DimensionType.SUBJECTS.getNumber().equals(dimType));
        // One entity of another dimension type is enough to make the whole batch skip every check
        // below.
        if (!isSubjectSave) {
            return;
        }

        //获取系统
        long systemId = dataEntities[0].getDataEntity().getLong("bodysystem.id");
        //获取科目维度
        Dimension subjectDim = iDimensionRepository.loadMainDimensionBySystemId(systemId,DimensionType.SUBJECTS).get(0);
        // The system id comes from the first entity only, and the first main subject dimension
        // returned for it supplies the stored members that are merged below.
        List<AccountMember> accountMemberList = subjectDim.getAllDimMemberList(AccountMember.class);

        //待保存科目集合
        List<Object> subjectObjList =
                Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Ids of the entities being saved; stored members with these ids are dropped, so the flow
        // walks see the edited flow and parent rather than the stored ones.
        Set<Long> cacheSubjectIdSet =
                Arrays.stream(extendedDataEntities).map(ExtendedDataEntity::getDataEntity).map(dataEntity -> dataEntity.getLong("id"))
                        .collect(Collectors.toSet());

        //合并缓存和数据库的科目集合
        List<AccountMember> dbAccountMemberList =
                accountMemberList.stream().filter(accountMember -> !cacheSubjectIdSet.contains(accountMember.getId()))
                        .collect(Collectors.toList());
        // subjectObjList now mixes DynamicObject and AccountMember elements, so every consumer
        // below branches on the runtime type.
        subjectObjList.addAll(dbAccountMemberList);

        //合并同ID的科目信息 以缓存为主
        Map<Long, Object> accountMemberMap = subjectObjList.stream().collect(Collectors.toMap(key -> {
            // The merge function keeps the first element met for a repeated id instead of
            // throwing; batch entities come first in the list, so they win over stored members.
            if (key instanceof DynamicObject) {
                return ((DynamicObject) key).getLong("id");
            } else {
                return ((AccountMember) key).getId();
            }
        }, Function.identity(), (a, b) -> a));

        //按上级科目分组的科目信息
        Map<Long, List<Object>> parent2AccountMemberMap =
                subjectObjList.stream().filter(subject -> {
            // Members whose parent id EmptyUtil treats as empty are left out, so they appear in no
            // child list and end no descendant walk early.
            if (subject instanceof DynamicObject) {
                Long parentId = ((DynamicObject) subject).getLong("parent.id");
                return EmptyUtil.isNoEmpty(parentId);
            } else {
                Long parentId = ((AccountMember) subject).getParentId();
                return EmptyUtil.isNoEmpty(parentId);
            }
        }).collect(Collectors.groupingBy(key -> {
            if (key instanceof DynamicObject) {
                return ((DynamicObject) key).getLong("parent.id");
            } else {
                return ((AccountMember) key).getParentId();
            }
        }));

        // 查询已关联期初科目的成员
        Set<Long> linkSubjectSet = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).map(i-> i.getLong("linksubject.id")).collect(Collectors.toSet());
        // Stays empty when the query finds nothing, so the later lookup returns null and the link
        // check is skipped.
        Map<Long, List<DynamicObject>> linkSubjectMap = new HashMap<>(1);
        String joinProp = String.join(",","name","number", "linksubject.id","linksubject.number","linksubject.name");
        // Loads every member of this system already linked to one of the batch's opening subjects,
        // grouped by that linked id for the per-entity check.
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_member",joinProp
                , new QFilter[]{new QFilter("bodysysmanage", "=", systemId),
                new QFilter("linksubject", QCP.in, linkSubjectSet)});
        if (!CollectionUtils.isEmpty(query)) {
            linkSubjectMap = query.stream().collect(Collectors.groupingBy(k -> k.getLong("linksubject.id")));
        }

        //校验
        for (ExtendedDataEntity dt : extendedDataEntities) {
            DynamicObject dataEntity = dt.getDataEntity();
            String number = dataEntity.getString("number");
            String name = dataEntity.getString("name");
            Long bodySystemId = dataEntity.getLong("bodysystem.id");

            //校验同科目同系统下，名称相同的编码是否一致
            DynamicObjectCollection queryNumberResult = QueryServiceHelper.query("fpm_member",
                    "number", new QFilter[]{new QFilter("name", QCP.equals, name),
                            new QFilter("dimtype", QCP.equals, DimsionEnums.SUBJECT.getNumber()),//科目
                            new QFilter("bodysystem", QCP.equals, bodySystemId)});
            // The duplicate-name check applies only to new members, so an existing member keeping
            // its own stored name is not rejected; the query itself still runs once for each
            // entity.
            boolean isNew = !dataEntity.getDataEntityState().getFromDatabase();//是否新增
            // When a name is duplicated, the link and flow checks are skipped for this entity, and
            // the message shows the first stored number returned.
            if (isNew && CollectionUtils.isNotEmpty(queryNumberResult)) {
                String errorMsg = ResManager.loadKDString("本次新增的%1$s科目成员与系统已存在编码为%2$s科目成员名称一致，请确认后再次操作！", "SubjectMemberSaveValidator_1", "tmc-fpm-business", new Object[0]);
                addErrorMessage(dt, String.format(errorMsg, name,
                        queryNumberResult.get(0).getString("number")));
            } else {

                //校验关联期初科目是否已被关联
                long linkSubjectId = dataEntity.getLong("linksubject.id");
                // An empty linked-subject id means there is nothing to check for sharing.
                boolean hasLinkSubject = !EmptyUtil.isEmpty(linkSubjectId);
                if (hasLinkSubject) {
                    List<DynamicObject> dynamicObjects = linkSubjectMap.get(linkSubjectId);
                    if(CollectionUtils.isNotEmpty(dynamicObjects)){
                        DynamicObject dynamicObject = dynamicObjects.get(0);
                        String repeatNumber = dynamicObject.getString("number");//已经存在的编码
                        // A stored row with the same number is this member being re-saved, so only
                        // a different number means another member holds the opening subject; only
                        // the first row of the group is compared.
                        if(!StringUtils.equals(repeatNumber, number)){
                            String msg=ResManager.loadKDString("保存失败，期初科目“%1$s”已被“%2$s”关联，系统限制同一个期初科目仅允许被一个期末计划科目关联，请确认相关配置。","SubjectMemberSaveValidator_4",
                                    "tmc-fpm-business",new Object[0]);
                            String beginName =  dynamicObject.getString("linksubject.number") + dynamicObject.getString("linksubject.name");
                            String endName = repeatNumber+ dynamicObject.getString("name");
                            String format = String.format(msg, beginName, endName);
                            // A fatal error is raised, and continue skips the flow check for this
                            // entity.
                            addFatalErrorMessage(dt,format);
                            continue;
                        }
                    }
                }

                //校验上下级科目流向
                boolean isInvalidFlowType = isInvalidFlowTypeByParentSubject(dataEntity, accountMemberMap);
                isInvalidFlowType = isInvalidFlowType || isInvalidFlowTypeBySubSubject(dataEntity, parent2AccountMemberMap);
                if (isInvalidFlowType) {
                    addErrorMessage(dt,ResManager.loadKDString("上下级科目的流向不能相反，请修改", "SubjectMemberSaveValidator_2", "tmc-fpm-business", new Object[0]));
                }
            }
        }
    }

    /**
     * 根据上级科目，判断流向是否正确
     * @param subjectMember 科目对象
     * @param accountMemberMap 科目ID与科目信息的映射
     * @return 是否存在与上级相反的流向
     */
    private boolean isInvalidFlowTypeByParentSubject(DynamicObject subjectMember, Map<Long, Object> accountMemberMap) {
        // Climbs the parent chain through accountMemberMap and compares this member's flow with
        // each ancestor's. For a chain C to B to A, C is compared with B and then with A, and the
        // climb stops at the first opposite pair.
        String flow = subjectMember.getString("flow");
        Set<Long> checkedSubjectIdSet = Sets.newHashSetWithExpectedSize(8);
        //获取上级科目
        Long currParentId = subjectMember.getLong("parent.id");

        while (EmptyUtil.isNoEmpty(currParentId) && !checkedSubjectIdSet.contains(currParentId)) {
            String parentFlow;
            Long nextParentId = null;
            // A parent id missing from the map leaves nextParentId null, which ends the climb.
            if (accountMemberMap.containsKey(currParentId)) {
                Object parentSubjectObj = accountMemberMap.get(currParentId);
                if (parentSubjectObj instanceof DynamicObject) {
                    parentFlow = ((DynamicObject) parentSubjectObj).getString("flow");
                    nextParentId = ((DynamicObject) parentSubjectObj).getLong("parent.id");

                } else {
                    // Stored members give their flow as the FlowType number, so both sources are
                    // compared as the same string code.
                    parentFlow = ((AccountMember) parentSubjectObj).getFlowType().getNumber();
                    nextParentId = ((AccountMember) parentSubjectObj).getParentId();
                }
                //根据流向判断上级流向是否正确
                if (FlowType.isOppositeFlowType(flow, parentFlow)) {
                    return true;
                }
                // Recording visited ids stops the loop if the parent links form a cycle.
                checkedSubjectIdSet.add(currParentId);
            }
            currParentId = nextParentId;
        }
        return false;
    }

    /**
     * 根据下级科目，判断流向是否正确
     * @param subjectMember 科目对象
     * @param parent2AccountMemberMap 上级科目ID与下级科目的映射
     * @return 是否存在与下级相反的流向
     */
    private boolean isInvalidFlowTypeBySubSubject(DynamicObject subjectMember,
                                                  Map<Long, List<Object>> parent2AccountMemberMap) {
        // Depth-first walk down from this member's id through parent2AccountMemberMap. Every
        // descendant, not just direct children, is compared against this member's own flow.
        String flow = subjectMember.getString("flow");
        Long subjectId = subjectMember.getLong("id");

        Set<Long> checkedSubjectIdSet = Sets.newHashSetWithExpectedSize(8);
        Deque<Long> stack = new ArrayDeque<>(10);
        stack.push(subjectId);
        while (!stack.isEmpty()) {
            Long currSubjectId = stack.pop();
            // Meeting an already visited id ends the whole walk, not only the current branch.
            if (checkedSubjectIdSet.contains(currSubjectId)) {
                break;
            }
            checkedSubjectIdSet.add(currSubjectId);
            if (!parent2AccountMemberMap.containsKey(currSubjectId)) {
                continue;
            }
            List<Object> subSubjectList = parent2AccountMemberMap.get(currSubjectId);
            for (Object subSubject : subSubjectList) {
                Long subSubjectId;
                String subSubjectFlow;
                if (subSubject instanceof DynamicObject) {
                    subSubjectId = ((DynamicObject) subSubject).getLong("id");
                    subSubjectFlow = ((DynamicObject) subSubject).getString("flow");
                } else {
                    subSubjectId = ((AccountMember) subSubject).getId();
                    subSubjectFlow = ((AccountMember) subSubject).getFlowType().getNumber();
                }
                if (FlowType.isOppositeFlowType(flow, subSubjectFlow)) {
                    return true;
                }
                // Each child is pushed so that its own children are compared with the starting
                // member's flow on a later pass.
                stack.push(subSubjectId);
            }
        }
        return false;
    }

}
