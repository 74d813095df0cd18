/*
 * Keeps the link table `t_fpm_collectrelatereport`, which ties `InoutCollect` bills to plan
 * reports, in step with in-memory data, and rewrites each affected bill's apply status in
 * `t_fpm_inoutcollect`. The first entry point works from a data-save result: for each bill it
 * drops links to reports whose rows were deleted and re-creates links to reports whose rows were
 * saved. The second works from a single report: it strips every bill's link to that report, then
 * links the bills chosen for it. Both only gather SQL parameter arrays while they loop, changing
 * the loaded bill objects along the way, and run three batches on the TMC route at the end: status
 * updates, then deletes, then inserts. The private helpers edit a bill's relation list and append
 * matching delete or insert rows to lists the caller owns.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IInOutCollectSaveService;
import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.repository.IInoutCollectRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

/**
 * 根据内存中的数据维护主动收票与执行报表之间的中间表关联（建立或者解除关联），
 * 并同步更新主动收票的申请状态
 *
 */
public class InOutCollectSaveServiceImpl implements IInOutCollectSaveService {

    private final IInoutCollectRepository iInoutCollectRepository =
            FpmServiceFactory.getBizService(IInoutCollectRepository.class);

    /**
     * Deletes one link row, identified by bill id, entry id and report id; the parameter order is
     * the same in every place that queues it.
     */
    private static final String DEL_COLLECT_RELATE_REPORT_SQL =
            "delete t_fpm_collectrelatereport where fid = ? and fentryid = ? and frelateplanreportid = ?";

    private static final String UPDATE_IN_OUT_COLLECT_SQL =
            "update t_fpm_inoutcollect set fapplystatus = ?, fmodifierid = ?, fmodifytime = ? where fid = ?";
    /**
     * `fseq` is fixed to 0 in the statement, so the eleven parameters map in order to `fid`,
     * `fentryid`, `fbatchno`, `frelateplanreport`, `frelateplanreportid`, `fbodysysid`,
     * `freporttypeid`, `freportorgid`, `freportperiodid`, `freferplandate` and `freferplanamount`.
     */
    private static final String INSERT_COLLECT_RELATE_REPORT_SQL =
            "INSERT INTO t_fpm_collectrelatereport (fid, fentryid, fseq, fbatchno, "
                    + "frelateplanreport, frelateplanreportid, fbodysysid, freporttypeid, "
                    + "freportorgid, freportperiodid, freferplandate, freferplanamount)"
                    + " VALUES(?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?)";


    /***
     * 针对主动收票来动态保存或者删除当中的执行报表的关联
     * @param ids              主动收票的id
     * @param dataSaveResult   执行报表主数据的保存结果，包括主动收票和数据的关联及需要保存、删除的数据
     */
    @Override
    public void saveOrUpdateReportRelation(List<Long> ids, DataSaveResult dataSaveResult) {
        // With no bill ids, nothing is loaded and no SQL runs.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        List<InoutCollect> inoutCollectList = iInoutCollectRepository.load(ids);

        // 主动收票id和上报执行报表id的映射关系
        Map<Long, List<Long>> inOutBillIdAndReportDataIdMap = dataSaveResult.getSourceIdAndIdMap();
        // 需要删除的执行报表数据
        List<DynamicObject> deleteReportDataList =  dataSaveResult.getDeleteMainDataList();
        // 需要增加的执行报表数据
        List<DynamicObject> saveReportDataList =  dataSaveResult.getSaveMainDataList();

        // 需要执行的sql等
        List<Object[]> delCollectRelateReportSqlParamList = new LinkedList<>();
        List<Object[]> addCollectRelateReportSqlParamList = new LinkedList<>();
        List<Object[]> updateInoutCollectSqlParamList = new LinkedList<>();

        // One user id and one timestamp are shared by every status update in this call.
        Long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();
        for (InoutCollect currInOutData : inoutCollectList) {
            // 1、将主动收票的数据体的关系解除
            Long billId = currInOutData.getId();
            List<InoutCollect.InoutReportRelation> inoutReportRelationList = currInOutData.getInoutReportRelationList();
            // Each loaded bill id must have an entry in the source-id map, because `new
            // HashSet<>(null)` throws a `NullPointerException`.
            inoutReportRelationList = Objects.isNull(inoutReportRelationList) ? new ArrayList<>(0) : inoutReportRelationList;
            // 当前主动收票下上报的执行报表的id
            Set<Long> reportDataIdSet = new HashSet<>(inOutBillIdAndReportDataIdMap.get(billId));
            // 根据需要删除的执行报表id的过滤需要删除的执行报表数据
            Set<Long> reportIdSet = deleteReportDataList
                    .stream()
                    .filter(dy -> reportDataIdSet.contains(dy.getPkValue()))
                    .map(dy -> (DynamicObject) dy.getParent())
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toSet());
            // 将主动收票关联的执行报表关系拿掉
            boolean deleteFlag = removeReportRelationIfNeed(inoutReportRelationList, reportIdSet, billId, delCollectRelateReportSqlParamList);

            // 2、重新添加主动收票的数据体提交
            // 根据需要须添加的执行报表id的过滤需要须添加的执行报表数据
            Map<Long, DynamicObject> reportIdToReportDataMap = saveReportDataList
                    .stream()
                    .filter(dy -> reportDataIdSet.contains(dy.getPkValue()))
                    .collect(Collectors.toMap(dy -> {
                        // The parent of a saved report data row is its report header, so the map
                        // is keyed by report id. When two saved rows belong to the same report,
                        // the merge keeps the later one, so each report gets one link; for
                        // example, rows 11 and 12 under report 7 give {7: row 12}.
                        DynamicObject reportDy = (DynamicObject) dy.getParent();
                        return reportDy.getLong("id");
                    }, Function.identity(), (a,b) -> b));
            // The delete list is passed in as well, because any existing link to a report that is
            // being re-linked is removed and queued for deletion before the new link is queued.
            boolean insertFlag = addReportRelationIfNeed(inoutReportRelationList, reportIdToReportDataMap,
                    currInOutData, addCollectRelateReportSqlParamList, delCollectRelateReportSqlParamList);
            // A bill with no removed and no added link gets no status update, so its modifier and
            // modify time stay as they were.
            if (!deleteFlag && !insertFlag) {
                // 如果状态没有变更，则忽略
                continue;
            }
            // A bill left with no relations falls back to NOT_APPLY and a linked NOT_APPLY bill
            // becomes APPLYING; otherwise its current status is written back unchanged, with the
            // modifier and time refreshed.
            ApplyStatus applyStatus = CollectionUtils.isEmpty(inoutReportRelationList) ? ApplyStatus.NOT_APPLY
                    : currInOutData.getApplyStatus() == ApplyStatus.NOT_APPLY ? ApplyStatus.APPLYING : currInOutData.getApplyStatus();
            // The in-memory bill is given the same status that the update row writes.
            currInOutData.setApplyStatus(applyStatus);
            // The values follow the placeholders of `UPDATE_IN_OUT_COLLECT_SQL`: status number,
            // modifier, modify time, bill id.
            updateInoutCollectSqlParamList.add(new Object[]{
                    applyStatus.getNumber(),
                    currUserId,
                    currDate,
                    currInOutData.getId()
            });
        }

        // 执行批量sql
        if (EmptyUtil.isNoEmpty(updateInoutCollectSqlParamList)) {
            // The batches run in a fixed order: status updates, then link deletes, then link
            // inserts. Each batch is skipped when its list is empty.
            DB.executeBatch(DBRouteConst.TMC, UPDATE_IN_OUT_COLLECT_SQL, updateInoutCollectSqlParamList);
        }
        if (EmptyUtil.isNoEmpty(delCollectRelateReportSqlParamList)) {
            DB.executeBatch(DBRouteConst.TMC, DEL_COLLECT_RELATE_REPORT_SQL, delCollectRelateReportSqlParamList);
        }
        if (EmptyUtil.isNoEmpty(addCollectRelateReportSqlParamList)) {
            DB.executeBatch(DBRouteConst.TMC, INSERT_COLLECT_RELATE_REPORT_SQL, addCollectRelateReportSqlParamList);
        }
    }

    /***
     * 针对执行报表来动态保存或者删除当中的主动收票的关联
     * @param report       上报的执行报表
     * @param bizBillAndRDMap 目标关联的业务单据与上报的执行报表数据的对应关系
     */
    @Override
    public void saveOrUpdateReportRelation(Report report, Map<Long, List<ReportData>> bizBillAndRDMap) {
        // 需要执行的sql
        List<Object[]> delCollectRelateReportSqlParamList = new LinkedList<>();
        List<Object[]> addCollectRelateReportSqlParamList = new LinkedList<>();
        // Keyed by bill id, so a bill that is first reset to NOT_APPLY during cleanup and then
        // re-linked below ends up with one update row, carrying APPLYING.
        Map<Long, ApplyStatus> updateInoutCollApplyStsMap = new HashMap<>(32);

        // 清空当前执行报表已有的关联关系
        Set<Long> reportIdSet = new HashSet<>(1);
        // A one-element set holding the current report id, reused as the removal filter in both
        // loops.
        reportIdSet.add(report.getId());
        // 加载需要解除关系的主动收票并重置applyStatus
        List<InoutCollect> needCleanColl = iInoutCollectRepository.loadByReportId(reportIdSet);
        // `toMap` without a merge function throws `IllegalStateException` if the loaded bills
        // repeat an id. The map lets the linking loop reuse the instances that cleanup has already
        // stripped.
        Map<Long, InoutCollect> needCleanMap = needCleanColl.stream().collect(Collectors.toMap(InoutCollect::getId, Function.identity()));

        //遍历清除关联并重置状态
        if (!EmptyUtil.isEmpty(needCleanColl)) {
            for (InoutCollect inoutCollect : needCleanColl) {
                List<InoutCollect.InoutReportRelation> inoutReportRelationList = inoutCollect.getInoutReportRelationList();
                inoutReportRelationList = Objects.isNull(inoutReportRelationList) ? new ArrayList<>(0) : inoutReportRelationList;
                // 将主动收票关联的执行报表关系拿掉
                removeReportRelationIfNeed(inoutReportRelationList, reportIdSet, inoutCollect.getId(), delCollectRelateReportSqlParamList);
                inoutCollect.setInoutReportRelationList(inoutReportRelationList);
                //如果已经无关联数据体,需要重置状态
                if (EmptyUtil.isEmpty(inoutReportRelationList)) {
                    // Only bills left with no links at all are reset; bills still linked to other
                    // reports keep their status and are not updated here.
                    inoutCollect.setApplyStatus(ApplyStatus.NOT_APPLY);
                    updateInoutCollApplyStsMap.put(inoutCollect.getId(), inoutCollect.getApplyStatus());
                }
            }
        }

        // 为用户选择上报的单据建立与当前执行报表的关系
        if (!EmptyUtil.isEmpty(bizBillAndRDMap.keySet())) {
            // Requested ids that load no bill are silently skipped, because the loop runs over
            // what was loaded.
            List<InoutCollect> inoutCollectList = iInoutCollectRepository.load(new ArrayList(bizBillAndRDMap.keySet()));
            Long systemId = report.getSystemId();
            // One entry id per loaded bill is generated in a single call; the fallback at the
            // assignment below covers an array shorter than the list.
            long[] entryIdArr = GlobalIdUtil.genGlobalLongIds(inoutCollectList.size());
            int i = 0;
            for (InoutCollect currInOutData : inoutCollectList) {
                Long id = currInOutData.getId();
                // Prefers the instance already cleaned above, so its removed links and its reset
                // status are not lost.
                InoutCollect inOutData = needCleanMap.getOrDefault(id, currInOutData);
                // Org and period come from the first report data row only, so each bill's list
                // must be non-empty. The casts further down require these values to be `Long` or
                // null.
                List<ReportData> reportDataList = bizBillAndRDMap.get(id);
                Object orgId = reportDataList.get(0).getDimValByDimType(DimensionType.ORG, null);
                Object periodId = reportDataList.get(0).getDimValByDimType(DimensionType.PERIOD, null);

                // 动态保存或者删除需要组列出需要执行的sql
                inOutData.setApplyStatus(ApplyStatus.APPLYING);
                // Every linked bill becomes APPLYING whatever its earlier status, overwriting a
                // NOT_APPLY put during cleanup.
                updateInoutCollApplyStsMap.put(currInOutData.getId(), inOutData.getApplyStatus());

                List<InoutCollect.InoutReportRelation> inoutReportRelationList = inOutData.getInoutReportRelationList();
                // For an instance taken from the cleanup map, its links to this report are already
                // gone, so the removal below finds nothing more for it.
                inoutReportRelationList = Objects.isNull(inoutReportRelationList) ? new ArrayList<>(0) : inoutReportRelationList;
                // 将主动收票关联的执行报表关系拿掉
                removeReportRelationIfNeed(inoutReportRelationList, reportIdSet, inOutData.getId(), delCollectRelateReportSqlParamList);
                InoutCollect.InoutReportRelation relationInfo = new InoutCollect.InoutReportRelation();
                relationInfo.setBodySysId(systemId);
                relationInfo.setBatchNo(inOutData.getBatchNo());    //批次号
                relationInfo.setPlanReport(report.getName());
                relationInfo.setPlanReportId(report.getId());
                // The report type id is read from the report's period type.
                relationInfo.setReportTypeId(report.getReportPeriodType().getReportPeriodId());
                relationInfo.setReportOrgId((Long)orgId);
                relationInfo.setReportPeriodId((Long)periodId);
                // The link keeps a snapshot of the bill's current plan date and plan amount at the
                // moment of linking.
                relationInfo.setReferPlanDate(inOutData.getCurrentPlanDate());
                relationInfo.setReferPlanAmount(inOutData.getCurrentPlanAmount());

                // Keeps the in-memory relation list in step with the row queued below.
                inoutReportRelationList.add(relationInfo);
                long entryId = i < entryIdArr.length ? entryIdArr[i] : GlobalIdUtil.genGlobalLongId();
                i++;
                // The values follow the placeholder order of `INSERT_COLLECT_RELATE_REPORT_SQL`.
                Object[] addParam = {
                        currInOutData.getId(),
                        entryId,
                        relationInfo.getBatchNo(),
                        relationInfo.getPlanReport(),
                        relationInfo.getPlanReportId(),
                        relationInfo.getBodySysId(),
                        relationInfo.getReportTypeId(),
                        relationInfo.getReportOrgId(),
                        relationInfo.getReportPeriodId(),
                        relationInfo.getReferPlanDate(),
                        relationInfo.getReferPlanAmount()
                };
                addCollectRelateReportSqlParamList.add(addParam);
            }
        }

        // 执行批量sql
        if (EmptyUtil.isNoEmpty(updateInoutCollApplyStsMap)) {
            // The user and time are read only when at least one status changed.
            Long currUserId = RequestContext.get().getCurrUserId();
            Date currDate = new Date();
            List<Object[]> updateInoutCollectSqlParamList = new LinkedList<>();

            updateInoutCollApplyStsMap.forEach((id, applyStsEnum) -> {
                updateInoutCollectSqlParamList.add(new Object[]{
                        applyStsEnum.getNumber(),
                        currUserId,
                        currDate,
                        id
                });
            });
            // The same order as in the other entry point: status updates, then deletes, then
            // inserts.
            DB.executeBatch(DBRouteConst.TMC, UPDATE_IN_OUT_COLLECT_SQL, updateInoutCollectSqlParamList);
        }
        if (EmptyUtil.isNoEmpty(delCollectRelateReportSqlParamList)) {
            DB.executeBatch(DBRouteConst.TMC, DEL_COLLECT_RELATE_REPORT_SQL, delCollectRelateReportSqlParamList);
        }
        if (EmptyUtil.isNoEmpty(addCollectRelateReportSqlParamList)) {
            DB.executeBatch(DBRouteConst.TMC, INSERT_COLLECT_RELATE_REPORT_SQL, addCollectRelateReportSqlParamList);
        }
    }


    /**
     * Builds a link from a saved report data row: system, org member and period member come from
     * the row itself; name and report type, through `reportperiod.reporttype.id`, come from its
     * parent header. Batch number and plan date and amount come from the bill. `reportId` is the
     * key that the caller derived from the same parent.
     */
    private InoutCollect.InoutReportRelation buildRelationInfo(Long reportId, DynamicObject reportDataDy, InoutCollect currInOutData) {
        DynamicObject reportDy   = (DynamicObject) reportDataDy.getParent();
        InoutCollect.InoutReportRelation relationInfo = new InoutCollect.InoutReportRelation();
        relationInfo.setBodySysId(reportDataDy.getLong("system"));
        relationInfo.setBatchNo(currInOutData.getBatchNo());
        relationInfo.setPlanReport(reportDy.getString("name"));
        relationInfo.setPlanReportId(reportId);
        Long reportTypeId = reportDy.getLong("reportperiod.reporttype.id");
        relationInfo.setReportTypeId(reportTypeId);
        relationInfo.setReportOrgId(reportDataDy.getLong("orgmem"));
        relationInfo.setReportPeriodId(reportDataDy.getLong("periodmem"));
        relationInfo.setReferPlanDate(currInOutData.getCurrentPlanDate());
        relationInfo.setReferPlanAmount(currInOutData.getCurrentPlanAmount());
        return relationInfo;
    }

    /***
     *  如果主动收票关联的执行报表被删除了，则找出主动收票并删除相应的关系
     * @param inoutReportRelationList   主动收票当中的关系
     * @param needRemoveReportIdSet     待删除的执行报表id
     * @param inoutBillId               主动收票的id
     * @param delCollectRelateReportSqlParamList   需要构建出对应的删除sql集合
     * @return 是否有关系被删除
     */
    private boolean removeReportRelationIfNeed(List<InoutCollect.InoutReportRelation> inoutReportRelationList,
                                               Set<Long> needRemoveReportIdSet, Long inoutBillId,
                                               List<Object[]> delCollectRelateReportSqlParamList) {
        // Returns false and queues nothing when either the relation list or the id set is empty.
        if (EmptyUtil.isEmpty(inoutReportRelationList) || EmptyUtil.isEmpty(needRemoveReportIdSet)) {
            return false;
        }
        boolean deleteFlag = false;
        // Removal goes through the iterator, so the list can be edited during the walk without a
        // `ConcurrentModificationException`.
        Iterator<InoutCollect.InoutReportRelation> iterator = inoutReportRelationList.iterator();
        while (iterator.hasNext()) {
            InoutCollect.InoutReportRelation relation = iterator.next();
            if (needRemoveReportIdSet.contains(relation.getPlanReportId())) {
                deleteFlag = true;
                // A relation's own id is the entry id used as `fentryid` in the delete.
                delCollectRelateReportSqlParamList.add(new Object[]{
                        inoutBillId, relation.getId(), relation.getPlanReportId()
                });
                iterator.remove();
            }
        }
        return deleteFlag;
    }

    /***
     * 先删除与待上报执行报表已有的关联，再为每个待上报的执行报表重新建立关联
     * @param inoutReportRelationList       当前主动收票已有的关联关系
     * @param reportIdToReportDataMap       需要添加的执行报表id与上报的执行报表数据的映射集合，（根据上报映射过滤后）
     * @param currInOutData                 当前主动收票数据_内存值，根据此对象id构建要执行的中间表关系sql语句
     * @param addCollectRelateReportSqlParamList           构建相应的插入的sql集合
     * @param delCollectRelateReportSqlParamList           需要删除的主动收票与被上报的执行报表的关系
     * @return 是否添加了中间关系
     */
    private boolean addReportRelationIfNeed(List<InoutCollect.InoutReportRelation> inoutReportRelationList,
                                            Map<Long, DynamicObject> reportIdToReportDataMap,
                                            InoutCollect currInOutData,
                                            List<Object[]> addCollectRelateReportSqlParamList,
                                            List<Object[]> delCollectRelateReportSqlParamList) {

        // With no reports to link, nothing is removed or queued, and false is returned.
        if (EmptyUtil.isEmpty(reportIdToReportDataMap)) {
            return false;
        }
        // Once past the guard every map entry produces an insert, so the result is true on this
        // path.
        boolean insertFlag = true;
        Iterator<InoutCollect.InoutReportRelation> iterator = inoutReportRelationList.iterator();
        while (iterator.hasNext()) {
            InoutCollect.InoutReportRelation relation = iterator.next();
            // For example, with a bill linked to reports 7 and 9 and a map holding only 7, the
            // link to 7 is deleted and re-created and the link to 9 is kept.
            if (reportIdToReportDataMap.containsKey(relation.getPlanReportId())) {
                delCollectRelateReportSqlParamList.add(new Object[]{
                        currInOutData.getId(), relation.getId(), relation.getPlanReportId()
                });
                iterator.remove();
            }
        }
        // 构建要上报的执行报表与当前主动收票之间的关系sql语句
        long[] entryIdArr = GlobalIdUtil.genGlobalLongIds(reportIdToReportDataMap.size());
        int i = 0;
        for (Map.Entry<Long, DynamicObject> entry : reportIdToReportDataMap.entrySet()) {
            Long reportId = entry.getKey();
            DynamicObject reportDataDy = entry.getValue();

            // 动态生成需要执行的sql
            InoutCollect.InoutReportRelation relationInfo = buildRelationInfo(reportId, reportDataDy, currInOutData);
            inoutReportRelationList.add(relationInfo);
            long entryId = i < entryIdArr.length ? entryIdArr[i] : GlobalIdUtil.genGlobalLongId();
            i++;
            // Same column order as the insert built in the report-driven entry point.
            Object[] addParam = {
                    currInOutData.getId(),
                    entryId,
                    relationInfo.getBatchNo(),
                    relationInfo.getPlanReport(),
                    relationInfo.getPlanReportId(),
                    relationInfo.getBodySysId(),
                    relationInfo.getReportTypeId(),
                    relationInfo.getReportOrgId(),
                    relationInfo.getReportPeriodId(),
                    relationInfo.getReferPlanDate(),
                    relationInfo.getReferPlanAmount()
            };
            addCollectRelateReportSqlParamList.add(addParam);
        }
        return insertFlag;
    }

}
