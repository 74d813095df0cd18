/*
 * Background task that imports plan report data from one uploaded Excel workbook. execute copies
 * the uploaded file URL list into the page cache. doExecute then runs handleImportData, which
 * reads the file from the temp file cache and builds a workbook. It checks each visible sheet
 * against fpm_report bills in staged status, groups the sheets by report number and hands each
 * group to the import service. For all import types except single-report import, the matched
 * reports are locked first, and the locked ids are released in doExecute's finally block whether
 * the import succeeds or fails.
 */
package kd.tmc.fpm.business.task;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportImportTypeEnum;
import kd.tmc.fpm.business.mvc.service.IReportImportDataBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportImportDataBizServiceImpl;
import kd.tmc.fpm.business.utils.ImportDataHelper;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReportImportDataTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(ReportImportDataTask.class);
    private IFormView formView;
    private IPageCache pageCache;
    private IReportImportDataBizService reportImportDataBizService;
    private ReportImportTypeEnum reportImportType;
    /**
     * Both the batch request and the batch release use this group and operation key; getMutexMsg
     * repeats the same group as a literal.
     */
    public static final String MUTEX_GROUP_ID = "default_netctrl";
    public static final String MUTEX_OP_KEY = "modify";
    /**
     * Filled only by batchGetLock with the ids whose lock was granted, so the release in doExecute
     * never frees locks this task did not take.
     */
    private List<String> lockRequestSuccessIdList = new ArrayList<>(16);

    public ReportImportDataTask(){
        reportImportDataBizService = new ReportImportDataBizServiceImpl();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        // A null parameter map ends the task without any progress or custom-data feedback.
        if (param == null){
            return;
        }
        String pageId = (String)param.get("pageId");
        this.reportImportType = ReportImportTypeEnum.getByCode((String)param.get("reportImportType"));
        IFormView view = SessionManager.getCurrent().getView(pageId);
        IPageCache iPageCache = new PageCache(pageId);
        // The page cache is registered on the view and kept in a field; getImportStreamFromCache
        // later reads the reportFileUrl entry put here, so the put must come before doExecute.
        view.addService(IPageCache.class, iPageCache);
        this.formView = view;
        this.pageCache = iPageCache;
        this.pageCache.put("reportFileUrl", (String) param.get("reportFileUrl"));
        doExecute();
    }

    private void doExecute(){
        // success starts as true and is set to false only by the catch below.
        Map<String, Object> returnDataMap = new HashMap<>(16);
        returnDataMap.put("success",true);
        try{
            updatePercent(0, ResManager.loadKDString("任务执行中，请耐心等待。", "ReportImportDataTask_0", "tmc-fpm-business", new Object[0]), null); //进度0%
            handleImportData();
        } catch (Exception e) {
            logger.error("导入失败 ", e);
            returnDataMap.put("success",false);
            // An exception with an empty message is reported with the generic parse-failure text
            // instead.
            String errMsg = StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("解析上传文件失败，请稍后再试或联系管理员。", "ReportImportDataTask_1", "tmc-fpm-business", new Object[0]) : e.getMessage();
            returnDataMap.put("errorMessage", errMsg);
        }finally {
            // Running the release in finally means locks granted before a later validation or
            // import error are still freed.
            if(!CollectionUtils.isEmpty(lockRequestSuccessIdList)){
                MutexServiceHelper.batchRelease(new ArrayList<>(lockRequestSuccessIdList), MUTEX_GROUP_ID, "fpm_report", MUTEX_OP_KEY);
            }
        }
        // The result map is fed back before the final 100% progress update.
        feedbackCustomdata(returnDataMap);
        updatePercent(100, ResManager.loadKDString("执行完成。", "ReportImportDataTask_2", "tmc-fpm-business", new Object[0]), null); //进度100% 表示完成
    }

    private void handleImportData() throws IOException {
        List<InputStream> importStreamFromCache = getImportStreamFromCache(pageCache);
        // getImportStreamFromCache throws when it finds no stream, so size is at least 1 here and
        // get(0) exists.
        int size = importStreamFromCache.size();
        if (size > 1){
            throw new KDBizException(ResManager.loadKDString("仅支持导入一个Excel文件数据，请确认。", "ReportImportDataTask_3", "tmc-fpm-business", new Object[0]));
        }
        XSSFWorkbook xssfWorkBook = getXssfWorkBook(importStreamFromCache.get(0));
        // getNumberOfSheets counts hidden sheets too, so hidden sheets count toward the 300-sheet
        // limit.
        if(xssfWorkBook.getNumberOfSheets() > 300){
            throw new KDBizException(ResManager.loadKDString("导入的Excel文件中最多仅支持导入300个sheet页的数据，请确认。", "ReportImportDataTask_4", "tmc-fpm-business", new Object[0]));
        }
        this.validateImportData(xssfWorkBook);
        Map<String, List<Sheet>> sheetReportMap = groupSheet(xssfWorkBook);
        importWorkBookData(sheetReportMap, xssfWorkBook.getNumberOfSheets());
    }

    private void validateImportData(XSSFWorkbook xssfWorkBook) {
        // Keyed by system number plus period number, so its size is the number of distinct
        // combinations. Two sheets with the same system and period give size 1 and pass; a sheet
        // from a second period gives size 2 and is rejected after the loop.
        Map<String, Sheet> sheetMap = new HashMap<>(1);
        StringBuilder errMsg = null;
        Map<String, String> reportNumberMap = new HashMap<>(16);
        // Hidden sheets are skipped during validation, and groupSheet skips them as well.
        for (Sheet sheet : xssfWorkBook) {
            if (xssfWorkBook.isSheetHidden(xssfWorkBook.getSheetIndex(sheet))) {
                continue;
            }
            String systemNum = ImportDataHelper.getSystemNum(sheet);
            String reportNumber = ImportDataHelper.getReportNumber(sheet);
            String reportPeriodNum = ImportDataHelper.getReportPeriodNum(sheet);
            DynamicObject report = TmcDataServiceHelper.loadSingle("fpm_report", "id",new QFilter[]{new QFilter("billno", "=",reportNumber),new QFilter("billstatus", "=", BillStatus.STAGE.getNumber())});
            sheetMap.put(systemNum + reportPeriodNum, sheet);
            // The first unmatched sheet stops the loop, but its error is held until locks have
            // been requested for the reports matched so far, so those granted locks are recorded
            // for release.
            if (report == null){
                errMsg = new StringBuilder(String.format(ResManager.loadKDString("按“报表编码”无法匹配到系统中暂存状态的计划编制表“%1$s”，无法导入数据。", "ReportImportDataTask_6", "tmc-fpm-business",
                        new Object[0]), reportNumber));
                break;
            } else if (this.reportImportType == ReportImportTypeEnum.IMPORT_SINGLE) {
                // Single import requires the matched report to be the one open on the form (its
                // reportid); a mismatch throws at once, before any lock is requested.
                long currentReportId = this.formView.getModel().getDataEntity().getLong("reportid");
                if (report.getLong("id") != currentReportId){
                    throw new KDBizException(String.format(ResManager.loadKDString("按“报表编码”无法匹配到当前计划编制表“%1$s”，无法导入数据。", "ReportImportDataTask_5", "tmc-fpm-business",
                            new Object[0]), reportNumber));
                }
            }
            // Keyed by the report's primary key, so several sheets of the same report collapse
            // into one lock request.
            reportNumberMap.put(report.getPkValue().toString(), reportNumber);
        }
        if(needLock()){
            this.batchGetLock(reportNumberMap);
        }
        if (errMsg != null){
            throw new KDBizException(errMsg.toString());
        }
        if (sheetMap.size() > 1){
            throw new KDBizException(ResManager.loadKDString("导入失败。仅支持导入同一个编报期间的计划表数据，请检查。", "ReportImportDataTask_7", "tmc-fpm-business", new Object[0]));
        }

    }

    /**
     * 单个导入不用加锁，其余都要加锁
     */
    private boolean needLock() {
        return this.reportImportType != ReportImportTypeEnum.IMPORT_SINGLE;
    }

    /**
     * Each id in the returned map goes either to the success list or to the failure list.
     * Successes are recorded before any exception is thrown, so doExecute can release them. Each
     * failed report adds one newline-terminated line from getMutexMsg to the error message.
     */
    private void batchGetLock(Map<String, String> reportNumberMap) {
        StringBuilder errMsg = null;
        List<String> requestFailIds = new ArrayList<>(reportNumberMap.size());
        Set<String> reportIdSet = reportNumberMap.keySet();
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(new ArrayList<>(reportIdSet), MUTEX_GROUP_ID, "fpm_report", MUTEX_OP_KEY);
        for (Map.Entry<String, Boolean> entry : request.entrySet()){
            String key = entry.getKey();
            if(entry.getValue()){
                this.lockRequestSuccessIdList.add(key);
            }else {
                requestFailIds.add(key);
            }
        }

        if (!CollectionUtils.isEmpty(requestFailIds)){
            errMsg = new StringBuilder();
            for (String requestFailId : requestFailIds) {
                String mutexMsg = getMutexMsg(requestFailId, reportNumberMap.get(requestFailId));
                errMsg.append(mutexMsg).append("\n");
            }
        }

        if (errMsg != null){
            throw new KDBizException(errMsg.toString());
        }
    }


    /**
     * Only visible sheets with a non-blank report number are kept; sheets within a group keep
     * workbook order, but the HashMap gives no fixed order between groups.
     */
    private Map<String, List<Sheet>> groupSheet(XSSFWorkbook xssfWorkBook) {
        Map<String, List<Sheet>> resultMap = new HashMap<>(16);
        for (Sheet sheet : xssfWorkBook) {
            if (xssfWorkBook.isSheetHidden(xssfWorkBook.getSheetIndex(sheet))) {
                continue;
            }
            String reportNumber = ImportDataHelper.getReportNumber(sheet);
            if (StringUtils.isNotBlank(reportNumber)) {
                if (resultMap.containsKey(reportNumber)) {
                    resultMap.get(reportNumber).add(sheet);
                } else {
                    List<Sheet> sheetList = new ArrayList<>();
                    sheetList.add(sheet);
                    resultMap.put(reportNumber, sheetList);
                }
            }
        }
        return resultMap;
    }

    private void importWorkBookData(Map<String, List<Sheet>> sheetReportMap, int size) {
        int idx = 0;
        for (Map.Entry<String, List<Sheet>> entry : sheetReportMap.entrySet()){
            String reportNumber = entry.getKey();
            // The report is looked up again by bill number and staged status; validation has
            // already matched every visible sheet's report number to such a bill.
            DynamicObject report = TmcDataServiceHelper.loadSingle("fpm_report", "id",new QFilter[]{new QFilter("billno", "=",reportNumber),new QFilter("billstatus", "=", BillStatus.STAGE.getNumber())});
            this.reportImportDataBizService.importReportBatch(report.getLong("id"), entry.getValue());
            // 按已导入的sheet页数计算进度
            idx += entry.getValue().size();
            // size is the workbook's total sheet count, hidden sheets included. For a 6-sheet
            // workbook with 3 groups of 2 sheets, the updates are 2*100/6 = 33, then 66, then 100.
            int percent = idx * 100 / size;
            updatePercent(percent, ResManager.loadKDString("任务执行中，请耐心等待。", "ReportImportDataTask_8", "tmc-fpm-business", new Object[0]), null);
        }
    }

    public void updatePercent(int process, String message, Map<String, Object> customData) {
        // An empty or null message uses the progress-only overload and drops customData.
        if (StringUtils.isNotEmpty(message)) {
            this.feedbackProgress(process, message, customData);
        } else {
            this.feedbackProgress(process);
        }

    }


    // 获取文件对应的流，从缓存中
    private List<InputStream> getImportStreamFromCache(IPageCache pageCache) {
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
        String fileUrl = pageCache.get("reportFileUrl");
        List<InputStream> inputStreams = new ArrayList<>(16);
        // The cached value is a JSON list of URLs. The query string of each URL is split into
        // name/value pairs, and its configKey and id select the temp file content.
        if (fileUrl != null) {
            List<String> urls = SerializationUtils.fromJsonString(fileUrl, List.class);
            //根据附件路径解析出对应的InputStream对象
            try {
                for (String url : urls) {
                    String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(16);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    InputStream inputStream = content.getInputStream();
                    inputStreams.add(inputStream);
                }
            } catch (MalformedURLException e) {
                logger.error(e);
                throw new KDBizException(ResManager.loadKDString("解析上传文件失败，请稍后再试或联系管理员。", "ReportImportDataTask_9", "tmc-fpm-business", new Object[0]));
            }
        }
        // A missing cache entry or an empty URL list both end here with the upload-first message.
        if (inputStreams.size() == 0){
            throw new KDBizException(ResManager.loadKDString("请先上传Excel文档。", "ReportImportDataTask_10", "tmc-fpm-business", new Object[0]));
        }
        return inputStreams;
    }

    private XSSFWorkbook getXssfWorkBook(InputStream inputStream) throws IOException {
        try {
            // The stream is closed after the workbook is built, including when creation throws;
            // the cast accepts only workbooks that WorkbookFactory returns as XSSFWorkbook.
            return (XSSFWorkbook)WorkbookFactory.create(inputStream);
        } finally {
            inputStream.close();
        }
    }


    /**
     * 返回数据被占用提示信息
     */
    private String getMutexMsg(String dataId, String reportNumber) {
        // Looks up who holds the lock on the report. It falls back to defaultMessage when the lock
        // info, the user id, the user record or the user name is missing, and when closing the
        // DataMutex throws IOException.
        try (DataMutex dataMutex = DataMutex.create()) {
            // 获取锁信息
            Map<String, String> lockInfo = dataMutex.getLockInfo(dataId, "default_netctrl", "fpm_report");
            if (MapUtils.isEmpty(lockInfo)) {
                return defaultMessage(reportNumber);
            }
            String userid = lockInfo.get("userid");
            if (kd.bos.orm.util.StringUtils.isEmpty(userid)) {
                return defaultMessage(reportNumber);
            }
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(lockInfo.get("userid")));
            if (MapUtils.isEmpty(userInfo)) {
                return defaultMessage(reportNumber);
            }
            Object name = userInfo.get("name");
            if(kd.bos.orm.util.StringUtils.isEmpty(name)) {
                return defaultMessage(reportNumber);
            }
            return String.format(ResManager.loadKDString("单据【%1$s】已被用户【%2$s】占用，导入失败。", "ReportImportDataTask_11", "tmc-fpm-business", new Object[0]), reportNumber, name);
        } catch (IOException e) {
            // 释放锁时的报错不影响主流程执行结果。
            logger.warn("打开页面查看占用用户信息信息报错", e);
            return defaultMessage(reportNumber);
        }
    }

    /**
     * Used whenever the locking user cannot be named; it carries only the report number.
     */
    private String defaultMessage(String number){
        return String.format(ResManager.loadKDString("单据【%1$s】已被占用，导入失败。", "ReportImportDataTask_12", "tmc-fpm-business", new Object[0]), number);
    }
}
