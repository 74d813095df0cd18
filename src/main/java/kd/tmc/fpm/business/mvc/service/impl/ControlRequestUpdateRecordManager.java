package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.ControlRequestStatus;
import kd.tmc.fpm.business.domain.model.control.ControlRequestUpdateInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IControlRequestUpdateInfoRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * Update records of control requests: each request registers one record (initial status) with the
 * report data amounts it is about to change; it is marked consumed when done and deleted on failure
 * or rollback. A request learns from them the earlier requests still running and the report data
 * already changed.
 */
public class ControlRequestUpdateRecordManager {

    private static final Log logger = LogFactory.getLog(ControlRequestUpdateRecordManager.class);

    /**
     * Matches rows by request id, not by row id.
     */
    private static final String UPDATE_STATUS_SQL = "update t_fpm_controlupdateinfo set fcontrolstatus = ? where frequestid = ?";

    /**
     * Update info of this request
     */
    private final ControlRequestUpdateInfo controlRequestUpdateInfo;

    /**
     * Earlier concurrent requests still running
     */
    private List<ControlRequestUpdateInfo> preControlRequestUpdateInfoList = Collections.emptyList();

    /**
     * Report data changed by earlier concurrent requests that are done, with their latest amounts
     */
    private List<ReportData> concurrentReportDataList = Collections.emptyList();

    private ControlRequestUpdateRecordManager(ControlRequestUpdateInfo controlRequestUpdateInfo) {
        this.controlRequestUpdateInfo = controlRequestUpdateInfo;
    }

    /**
     * Registers a new request: gives it the next request id and stores it in the initial status in
     * its own transaction, so that concurrent requests see it at once.
     */
    public static ControlRequestUpdateRecordManager getInstance(ControlRequestUpdateInfo controlRequestUpdateInfo) {
        // Request ids are compared as an order elsewhere: a smaller id counts as an earlier
        // request.
        long requestId = DB.genGlobalLongId();
        controlRequestUpdateInfo.setRequestId(requestId);
        // The row gets its own id, apart from the request id.
        controlRequestUpdateInfo.setId(DB.genGlobalLongId());
        try (TXHandle tx = TX.requiresNew()) {
            DynamicObject updateInfo = ConverterUtils.convert(DynamicObject.class, controlRequestUpdateInfo);
            SaveServiceHelper.save(new DynamicObject[]{updateInfo});
        }
        logger.info("登记控制请求：{}", requestId);
        return new ControlRequestUpdateRecordManager(controlRequestUpdateInfo);
    }

    /**
     * Loads a request with the requests that ran beside it, from the smallest request id still in
     * progress up to it.
     *
     * @return the manager, or null when the request is not stored
     */
    public static ControlRequestUpdateRecordManager getInstanceByRequestId(Long requestId, Long currentMinRequestId) {
        // With no lower bound the range holds only this request, so no earlier requests are found.
        Long minRequestId = Objects.isNull(currentMinRequestId) ? requestId : currentMinRequestId;
        List<ControlRequestUpdateInfo> infoList = getRepository().getControlRequestUpdateInfoLessThanRequestId(requestId, minRequestId);
        Optional<ControlRequestUpdateInfo> current = infoList.stream()
                .filter(info -> Objects.equals(info.getRequestId(), requestId)).findFirst();
        // The request must be among the loaded rows; otherwise there is nothing to manage.
        if (!current.isPresent()) {
            return null;
        }
        ControlRequestUpdateRecordManager manager = new ControlRequestUpdateRecordManager(current.get());
        // Statuses are read for the whole id range, both ends included.
        Map<Long, String> statusMap = queryStatus(minRequestId, requestId);
        // Strictly smaller ids: the request itself is never among its earlier requests.
        List<ControlRequestUpdateInfo> preList = infoList.stream()
                .filter(info -> info.getRequestId() < requestId)
                .collect(Collectors.toList());
        // Earlier requests still in the initial status are taken as running. Those deleted or with
        // no status row are in neither list.
        manager.preControlRequestUpdateInfoList = preList.stream()
                .filter(info -> ControlRequestStatus.INIT.getNumber().equals(statusMap.get(info.getRequestId())))
                .collect(Collectors.toList());
        // Report data ids of earlier consumed requests, without duplicates, so each report data is
        // queried once.
        List<Long> consumedReportDataIds = preList.stream()
                .filter(info -> ControlRequestStatus.CONSUMED.getNumber().equals(statusMap.get(info.getRequestId())))
                .map(ControlRequestUpdateInfo::getReportDataIds)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());
        // With no consumed earlier request the list stays empty and no query runs.
        if (EmptyUtil.isNoEmpty(consumedReportDataIds)) {
            manager.concurrentReportDataList = new ReportDataQueryService().queryReportData(t -> t.setIdList(consumedReportDataIds));
        }
        return manager;
    }

    public static ControlRequestUpdateRecordManager getInstanceByRequestId(Long requestId) {
        // The lower bound is the request itself, so no earlier requests are loaded.
        return getInstanceByRequestId(requestId, requestId);
    }

    /**
     * Marks the request as deleted in its own transaction, when there is one.
     */
    public static void deleteControlUpdateRecordInfoIfNeed(Long requestId) {
        if (Objects.isNull(requestId)) {
            return;
        }
        // The delete mark is committed even when the caller's transaction rolls back.
        try (TXHandle tx = TX.requiresNew()) {
            updateStatus(requestId, ControlRequestStatus.DELETE);
        }
    }

    /**
     * Marks the request as consumed in the current transaction.
     */
    public static void updateConsumed(Long requestId) {
        // Commits or rolls back together with the caller's transaction.
        updateStatus(requestId, ControlRequestStatus.CONSUMED);
    }

    /**
     * Stores the amounts the request changed and marks it as consumed, in the current transaction.
     */
    public void updateControlRequestToConsume() {
        // The save comes first and the status update second, so the stored status ends as
        // consumed.
        DynamicObject updateInfo = ConverterUtils.convert(DynamicObject.class, controlRequestUpdateInfo);
        SaveServiceHelper.save(new DynamicObject[]{updateInfo});
        updateConsumed(controlRequestUpdateInfo.getRequestId());
    }

    /**
     * Unlike deleteControlUpdateRecordInfoIfNeed, this runs in the caller's transaction and rolls
     * back with it.
     */
    public void updateControlRequestToDeleteNotNewTransaction() {
        updateStatus(controlRequestUpdateInfo.getRequestId(), ControlRequestStatus.DELETE);
    }

    private static void updateStatus(Long requestId, ControlRequestStatus status) {
        // A request with no row gives a count of 0, which is only logged.
        int count = DB.update(DBRouteConst.TMC, UPDATE_STATUS_SQL, new Object[]{status.getNumber(), requestId});
        logger.info("控制请求：{}更新为状态：{}，影响行数：{}", requestId, status.getNumber(), count);
    }

    /**
     * @return the control status of each request in the id range, both ends included
     */
    private static Map<Long, String> queryStatus(Long minRequestId, Long maxRequestId) {
        QFilter qFilter = new QFilter("requestid", ">=", minRequestId).and(new QFilter("requestid", "<=", maxRequestId));
        DynamicObjectCollection rows = QueryServiceHelper.query("fpm_controlupdateinfo", "requestid,controlstatus", new QFilter[]{qFilter});
        Map<Long, String> statusMap = new HashMap<>(rows.size());
        rows.forEach(row -> statusMap.put(row.getLong("requestid"), row.getString("controlstatus")));
        return statusMap;
    }

    private static IControlRequestUpdateInfoRepository getRepository() {
        return FpmServiceFactory.getBizService(IControlRequestUpdateInfoRepository.class);
    }

    public ControlRequestUpdateInfo getControlRequestUpdateInfo() {
        return controlRequestUpdateInfo;
    }

    public List<ControlRequestUpdateInfo> getPreControlRequestUpdateInfoList() {
        return preControlRequestUpdateInfoList;
    }

    public List<ReportData> getConcurrentReportDataList() {
        return concurrentReportDataList;
    }
}
