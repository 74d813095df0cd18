/*
 * Runs as a background job that turns newly selected tree nodes into saved dimension members and
 * reports progress and a result map back to the page that launched it. execute reads the page id,
 * dimension number, dimension id, system id and a JSON tree selection from the parameter map,
 * binds the page view and a page cache, then hands off to doExecute. doExecute builds member
 * objects through nodeToDynamicObjectList, runs a save operation mapped for the dimension (if any)
 * and the generic save, submits each saved id and may trigger a dimension sync. The success flag
 * and error messages are sent through feedbackCustomdata before progress is set to 100.
 */
package kd.tmc.fpm.business.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MemberSumEnum;
import kd.tmc.fpm.common.enums.WaysEnum;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.common.property.MemberManagerListProp;
import kd.tmc.fpm.common.result.TreeDataSelectedNode;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 通用维度树成员后台导入
 *
 */
public class DimMemberImportTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(DimMemberImportTask.class);

    private IFormView formView;
    private IPageCache pageCache;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A null parameter map ends the job at once, with no progress or result feedback at all.
        if (map == null) {
            return;
        }
        String pageId = (String) map.get("pageId");
        String dimNumber = (String) map.get("dimNumber");

        String treeDataSelectedReturnDataJson = (String) map.get("treeDataSelectedReturnDataJson");
        TreeDataSelectedReturnData treeDataSelectedReturnData = JSON.parseObject(treeDataSelectedReturnDataJson, TreeDataSelectedReturnData.class);

        DimsionEnums dimensionEnum = DimsionEnums.getDimsionByNumber(dimNumber);
        Long dimId = (Long) map.get("dimId");
        Long systemId = (Long) map.get("systemId");

        // The view is looked up in the current session by the caller's page id, and a page cache
        // for that same page id is registered on it as a service.
        IFormView view = SessionManager.getCurrent().getView(pageId);
        IPageCache pageCache = new PageCache(pageId);
        view.addService(IPageCache.class,pageCache);
        this.formView = view;
        this.pageCache = pageCache;
        this.doExecute(dimId, dimensionEnum, systemId, treeDataSelectedReturnData);
    }

    private void doExecute(Long dimId, DimsionEnums dimensionEnum, Long systemId, TreeDataSelectedReturnData returnData){
        // The result starts as success and is flipped to false only when saving fails or an
        // exception is thrown.
        Map<String,Object> returnDataMap = new HashMap<>(8);
        returnDataMap.put("success",true);
        try {
            //任务已开始
            updatePercent(0, ResManager.loadKDString("任务执行中，请耐心等待", "SystemBackupsTask_0", "tmc-fpm-business"),  null);

            List<DynamicObject> memberDOList = nodeToDynamicObjectList(returnData, systemId, dimId, dimensionEnum);
            // With no new nodes nothing is saved; success with no messages is reported and the
            // method returns here, so the shared feedback at the end is not sent a second time.
            if(CollectionUtils.isEmpty(memberDOList)){
                feedbackCustomdata(returnDataMap);
                //执行结束
                updatePercent(100, ResManager.loadKDString("执行完成", "SystemBackupsTask_2", "tmc-fpm-business"),  null);
                return;
            }
            OperationResult execOperateResult = null;
            if(Objects.nonNull(MemberManagerListProp.DIM_MEMBER_SAVE_OP_MAP.get(dimensionEnum.getNumber()))){
                execOperateResult = OperationServiceHelper.executeOperate((String) MemberManagerListProp.DIM_MEMBER_SAVE_OP_MAP.get(dimensionEnum.getNumber()), dimensionEnum.getMetadata(),
                        memberDOList.toArray(new DynamicObject[0]), OperateOption.create());
            }
            // The generic save runs when no operation is mapped for the dimension or the mapped
            // one succeeded; a failed mapped result is kept and reported below.
            if(execOperateResult == null || execOperateResult.isSuccess()){
                execOperateResult = OperationServiceHelper.executeOperate("save", dimensionEnum.getMetadata(),
                        memberDOList.toArray(new DynamicObject[0]), OperateOption.create());
            }

            if (!execOperateResult.isSuccess()) {
                returnDataMap.put("success",false);
                ValidateResultCollection tValidateResult = execOperateResult.getValidateResult();
                List<String> errorMsgList = new ArrayList<>(10);
                tValidateResult.getValidateErrors().stream()
                        .map(AbstractOperationResult::getAllErrorInfo)
                        .flatMap(Collection::stream)
                        .forEach(operateErrorInfo -> {
                            // Messages are split on every colon, and only the first two parts are
                            // used: "X: text" becomes "【X】text", and anything after a second colon
                            // is dropped.
                            String[] errMsg1 = operateErrorInfo.getMessage().split(":");
                            if (errMsg1.length > 1) {
                                errorMsgList.add(String.format( ResManager.loadKDString("【%1$s】%2$s", "DimensionManagerList_28", "tmc-fpm-formplugin",new Object[0]), errMsg1[0], errMsg1[1].trim()));
                            } else {
                                errorMsgList.add(operateErrorInfo.getMessage());
                            }
                        });
                returnDataMap.put("errorMessages",errorMsgList);
            } else {
                // Each saved id is submitted in its own operation call, and the results of these
                // calls are not checked.
                for (Object pkId : execOperateResult.getSuccessPkIds()) {
                    OperationServiceHelper.executeOperate("submitop", dimensionEnum.getMetadata(), new Object[]{pkId}, OperateOption.create());
                }
                // The dimension sync runs only when the global config flag is on, and only after a
                // successful save.
                if (FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilsync")) {
                    OperationServiceHelper.executeOperate("syncdim_mdd", "fpm_dimension", new Object[]{dimId}, OperateOption.create());
                }
            }
        } catch (Exception e) {
            logger.error("导入失败", e);
            returnDataMap.put("success",false);
            // A blank exception message is replaced by a generic localized text, so the page
            // always receives one error line.
            String errMsg = StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("维度成员导入失败，请稍后再试或联系管理员。", "DimMemberImportTask_0", "tmc-fpm-business") :
                    e.getMessage();
            returnDataMap.put("errorMessages", Collections.singletonList(errMsg));
        }

        // Reached after both a failed save and a caught exception, so the page always gets a
        // result map and a final 100 percent.
        feedbackCustomdata(returnDataMap);
        //执行结束
        updatePercent(100, ResManager.loadKDString("执行完成", "SystemBackupsTask_2", "tmc-fpm-business"),  null);
    }

    /**
     * 后台进度更新。
     * @param process 进度[取值范围：0-100]
     * @param message 进度条提示显示内容
     * @param customData 后台执行结果
     *
     */
    public void updatePercent(int process, String message, Map<String,Object> customData) {
        // Custom data is passed on only together with a non-empty message; with an empty message
        // only the number is reported.
        if (StringUtils.isNotEmpty(message)) {
            feedbackProgress(process, message, customData);
        } else {
            feedbackProgress(process);
        }
    }

    /**
     * Builds one member per new node from the selection, with ids generated up front so that
     * children can point at parents created in the same batch; modelId is the body system id and
     * is set as a reference object on every member.
     */
    private List<DynamicObject> nodeToDynamicObjectList(TreeDataSelectedReturnData returnData, Long modelId, Long dimId, DimsionEnums dimEnums) {

        List<DynamicObject> newMemberList = new ArrayList<>(0);

        //只保存新增节点
        List<TreeDataSelectedNode> tRightNodeList = returnData.getRightNodeList().stream().filter(TreeDataSelectedNode::isNew).collect(Collectors.toList());
        // When there are no new nodes, an empty list is returned and no lookups or id generation
        // take place.
        if (tRightNodeList.size() < 1) {
            return newMemberList;
        }

        String metadata = dimEnums.getMetadata();
        // This reference object carries only the id, so members can point at the body system
        // without loading it.
        DynamicObject bodysystem = (DynamicObject) EntityMetadataCache.getDataEntityType("fpm_bodysysmanage").createInstance();
        bodysystem.set("id", modelId);

        Map<String, DynamicObject> bosOrgMap = Collections.emptyMap();
        Map<String, DynamicObject> tFundFlowMap = Collections.emptyMap();

        DynamicObject bodySysManager = null;
        // For organization and company dimensions, node ids are used as org ids; one id-only org
        // reference is built per node, keyed by the id as a string, to match getId() in the
        // lookups below.
        if (DimsionEnums.ORG.getNumber().equals(dimEnums.getNumber()) ||
                DimsionEnums.COMPANY.getNumber().equals(dimEnums.getNumber())) {
            MainEntityType bosOrgEntityType = EntityMetadataCache.getDataEntityType("bos_org");
            bosOrgMap = Maps.newHashMapWithExpectedSize(tRightNodeList.size());
            for (TreeDataSelectedNode item : tRightNodeList) {
                DynamicObject bosOrgDy = (DynamicObject) bosOrgEntityType.createInstance();
                bosOrgDy.set("id", item.getId());
                bosOrgMap.put(String.valueOf(item.getId()), bosOrgDy);
            }
        } else if (DimsionEnums.SUBJECT.getNumber().equals(dimEnums.getNumber())) {
            //科目，资金流向需要获取资金流向类型
            bodySysManager = QueryServiceHelper.queryOne("fpm_bodysysmanage", "id,number,org", new QFilter[]{
                    new QFilter("id","=",modelId)
            });
            // For subjects, the body system's org and the fund flow directions of the selected ids
            // are queried; if an id appears twice, the later row wins in the map.
            DynamicObjectCollection queryResult = QueryServiceHelper.query("cas_fundflowitem", "id,direction",
                    new QFilter[]{new QFilter("id", "in", tRightNodeList.stream().map(item -> Long.valueOf(item.getId())).collect(Collectors.toList()))}
            );
            tFundFlowMap = queryResult.stream().collect(Collectors.toMap(item -> item.getString("id"), Function.identity(), (key1, key2) -> key2));
        }

        String userId = RequestContext.get().getUserId();
        Date curTime = new Date();
        // One id is generated per new node in a single batch and polled in node order, so the
        // count always matches; realIdMap records source node id to new member id.
        long[] newIDArr = DB.genLongIds(EntityMetadataCache.getDataEntityType(metadata).getAlias(), tRightNodeList.size());
        Deque<Long> newIdQueue = Arrays.stream(newIDArr).boxed().collect(Collectors.toCollection(LinkedList::new));
        Map<Long, Long> realIdMap = new HashMap<>(newIdQueue.size());
        for (TreeDataSelectedNode tRightNode : tRightNodeList) {
            DynamicObject treeMem = BusinessDataServiceHelper.newDynamicObject(metadata);
            Long realId = newIdQueue.poll();
            treeMem.set("id", realId);
            realIdMap.put(Long.valueOf(tRightNode.getId()), realId);

            treeMem.set("number", tRightNode.getNumber());
            treeMem.set("name", tRightNode.getName());
            treeMem.set("fullname", tRightNode.getName());
            treeMem.set("status", BillStatusEnum.AUDIT.getValue());
            treeMem.set("creator", userId);
            treeMem.set("enable", "1");
            treeMem.set("modifier", userId);
            treeMem.set("masterid", Long.valueOf(tRightNode.getId()));
            treeMem.set("createtime", curTime);
            treeMem.set("modifytime", curTime);
            treeMem.set("bodysystem", bodysystem);
            treeMem.set("dimtype", dimEnums.getNumber());
            treeMem.set("serial", System.nanoTime());
            // Organization and subject members keep the source tree's level, leaf flag and parent;
            // at this point the parent is the source parent id, and it is remapped after the loop.
            if (DimsionEnums.ORG.getNumber().equals(dimEnums.getNumber()) || DimsionEnums.SUBJECT.getNumber().equals(dimEnums.getNumber())) {
                treeMem.set("level", tRightNode.getLevel());
                treeMem.set("isleaf", tRightNode.isLeaf());
                if (tRightNode.getParentId() != null && tRightNode.getParentId().length() > 0) {
                    DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(metadata);
                    parent.set("id", Long.valueOf(tRightNode.getParentId()));
                    treeMem.set("parent", parent);
                    treeMem.set("sourceparentid", Long.valueOf(tRightNode.getParentId()));
                }
                if (DimsionEnums.ORG.getNumber().equals(dimEnums.getNumber())) {
                    treeMem.set("caporg", bosOrgMap.get(tRightNode.getId()));
                }
            } else {
                treeMem.set("level", 1);
                treeMem.set("isleaf", true);
                treeMem.set("sumtype", MemberSumEnum.PLUS.getCode());
            }
            treeMem.set("sourceid", Long.valueOf(tRightNode.getId()));
            treeMem.set("dimension", dimId);
            if (DimsionEnums.COMPANY.getNumber().equals(dimEnums.getNumber())) {
                treeMem.set("relcaporg", bosOrgMap.get(tRightNode.getId()));
            } else if (DimsionEnums.SUBJECT.getNumber().equals(dimEnums.getNumber())) {
                treeMem.set("bodysysmanage", bodysystem);
                if (bodySysManager != null) {
                    treeMem.set("org", bodySysManager.get("org"));
                }
                DynamicObject fundflowitem = tFundFlowMap.get(tRightNode.getId());
                if (fundflowitem != null) {
                    treeMem.set("flow", fundflowitem.getString("direction"));
                }
                // Leaf subjects are entered by hand, and non-leaf subjects are filled by summing
                // their children.
                if (tRightNode.isLeaf()) {
                    treeMem.set("ways", WaysEnum.MANUAL_INPUT.getValue());
                } else {
                    treeMem.set("ways", WaysEnum.SUMMARY_ITEM.getValue());
                }
            }
            newMemberList.add(treeMem);
        }

        // 父节点同为新增时，指向新生成的成员id
            List<DynamicObject> updateMemberList = new ArrayList<>(newMemberList.size());
        // When a member's parent is also being created, it is repointed to the parent's new id;
        // for example, source parent 50 mapped to new id 9001 becomes parent 9001, while
        // sourceparentid stays 50. A parent that is not among the new nodes keeps its source id.
        for(DynamicObject newMember: newMemberList){
            Long realId = realIdMap.get(newMember.getLong("parent.id"));
            if(realId != null){
                DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(metadata);
                parent.set("id", realId);
                newMember.set("parent", parent);
            }
            updateMemberList.add(newMember);
        }
        // The members are sorted by ascending level so that parents come before children in the
        // save array; members on the same level keep their node order.
        updateMemberList = updateMemberList.stream().sorted(Comparator.comparingInt(v -> v.getInt("level"))).collect(Collectors.toList());
        return updateMemberList;
    }
}
