/*
 * Writes one batch of summary plan changes through IDataSaveService in a fixed order. Existing
 * report data amounts are updated first. If a summary report is present, sub-report sum records
 * are saved and updated, source entry data is saved, and new report data is saved as main and
 * detail entries. On the batch marked as the end, the report and sum record statuses are updated
 * last. Each update passes a lambda that appends parameters in the order its named constant
 * expects, with the row id at or near the end. A null update info does nothing.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 汇总数据具体保存实现类
 */
public class SumPlanDataServiceImpl implements SumPlanDataService {

    private static Log logger = LogFactory.getLog(SumPlanDataServiceImpl.class);

    /**
     * Obtained from the service factory once for each instance.
     */
    private IDataSaveService dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);

    @Override
    public void batchSaveSumPlanUpdateInfo(SumPlanUpdateInfo sumPlanUpdateInfo) {
        if (Objects.isNull(sumPlanUpdateInfo)) {
            return;
        }
        logger.info("开始批量保存更新。。。。");
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        // A missing report is only logged. The amount update below still runs, and the
        // report-based saves are skipped.
        if (Objects.isNull(sumPlanReport)) {
            logger.info("传入的汇总编制表为空，不能保存数据，只能更新编制数据");
        }
        //1.处理要更新的编制数据的地方
        List<ReportData> updateReportDataList = sumPlanUpdateInfo.getUpdateReportDataList();
        logger.info("开始更新需要更新的编制数据：{}条", updateReportDataList.size());
        // Each row appends plan, report plan, original plan and plan reference amounts, then its
        // id. This order must match the SUM_REPORT_REPORT_DATA_UPDATE constant.
        dataSaveService.update(IDataSaveService.Constants.SUM_REPORT_REPORT_DATA_UPDATE, updateReportDataList,
                (t, d) -> {
                    d.add(t.getPlanAmt());
                    d.add(t.getReportPlanAmt());
                    d.add(t.getOriginalPlanAmt());
                    d.add(t.getPlanReferenceAmt());
                    d.add(t.getId());
                });
        // 2.处理保存编制表的相关地方
        if (Objects.nonNull(sumPlanReport)) {
            // 2.1保存并更新子报表的汇总记录及其汇总状态
            List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = sumPlanUpdateInfo.getSaveReportSumRecordList();
            logger.info("开始保存汇总表的汇总汇总记录：{}", sunReportSumRecordList);
            dataSaveService.saveEntryDataThrow(sunReportSumRecordList, sumPlanReport.getId());
            List<SumPlanReport.SunReportSumRecord> updateReportSumRecordList = sumPlanUpdateInfo.getUpdateReportSumRecordList();
            logger.info("开始更新汇总表的汇总汇总记录：{}", updateReportSumRecordList);
            // The parameters are the status number, the report id, then the sub-report id, so each
            // row is picked by both ids.
            dataSaveService.update(IDataSaveService.Constants.SUM_REPORT_SUM_RECORD_STATUS_UPDATE,updateReportSumRecordList
                    ,(t,d)->{
                        d.add(t.getSumStatus().getNumber());
                        d.add(sumPlanReport.getId());
                        d.add(t.getSunReportId());
                    });
            // 2.2保存来源分录数据
            dataSaveService.saveEntryDataThrow(new ArrayList(sumPlanUpdateInfo.getSaveSourceIdEntryDataSet()), sumPlanReport.getId());
            //3.数据的保存
            saveReportData(sumPlanUpdateInfo, sumPlanReport);
        }
        // Status updates run only on the batch marked as the end, after that batch's data has been
        // written.
        if (sumPlanUpdateInfo.isEnd()) {
            logger.info("最后更新汇总编制表状态。。。");
            // 更新编制的单据状态
            dataSaveService.updateSingle(IDataSaveService.Constants.REPORT_BILL_STATUS_UPDATE, sumPlanReport, (t, d) -> {
                d.add(t.getReportStatus().getVal());
                d.add(t.getProcessStatus().getValue());
                d.add(t.getId());
            });
            logger.info("最后更新汇总记录状态。。。");
            SumPlanRecord sumPlanRecord = sumPlanUpdateInfo.getSumPlanRecord();
            // Only the report status value and the id are written for the sum record.
            dataSaveService.updateSingle(IDataSaveService.Constants.SUM_RECORD_STATUS_UPDATE, sumPlanRecord, (t, d) -> {
                d.add(t.getReportStatus().getVal());
                d.add(t.getId());
            });
        }
    }


    /**
     * Each report data row becomes a main entry, which carries the report's system id, and a
     * detail entry. Both keep the row's id, so the pair shares it. All main entries are saved
     * before the details.
     */
    private void saveReportData(SumPlanUpdateInfo sumPlanUpdateInfo, SumPlanReport sumPlanReport) {
        List<ReportData> saveReportDataList = sumPlanUpdateInfo.getSaveReportDataList();
        logger.info("开始保存编制数据:{}条", saveReportDataList.size());
        // Both lists are presized to the row count, since each row yields exactly one main and one
        // detail entry.
        List<MainEntryReportData> mainEntryReportDataList = new ArrayList(saveReportDataList.size());
        List<DetailEntryReportData> detailEntryReportDataList = new ArrayList(saveReportDataList.size());
        for (ReportData reportData : saveReportDataList) {
            MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData);
            mainEntryReportData.setId(reportData.getId());
            mainEntryReportData.setSystemId(sumPlanReport.getSystemId());
            mainEntryReportDataList.add(mainEntryReportData);
            //详情实体分录
            DetailEntryReportData detailEntryReportData = new DetailEntryReportData(reportData);
            detailEntryReportData.setId(reportData.getId());
            detailEntryReportDataList.add(detailEntryReportData);
        }
        dataSaveService.saveEntryDataThrow(mainEntryReportDataList, sumPlanReport.getId());
        dataSaveService.saveEntryDataThrow(detailEntryReportDataList, sumPlanReport.getId());
    }
}
