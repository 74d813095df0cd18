/*
 * Saves auxiliary report data, such as execution bias reasons, and runs some input types under a
 * mutex. saveOrUpdateAuxiliaryReportDataForFix checks the input type, takes the lock when needed,
 * runs updateExistsFlagIfNeed and then the shared save service, and releases the lock in finally.
 * updateExistsFlagIfNeed uses getExistsBitMap to find stored rows that match wrappers marked new
 * and turns those wrappers into updates. MutexAuxiliarySaveInfo holds the lock id, the report and
 * the input type used throughout.
 */
package kd.tmc.fpm.business.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.IReportEntrySaveService;
import kd.tmc.fpm.business.dataproc.save.impl.ReportEntrySaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataWrapper;

/**
 * 辅助信息互斥保存工具类
 */
public class MutexAuxiliarySaveHelper {
    /**
     * Lock operation name. mutexLock and mutexUnLock must pass the same id, entity "fpm_report"
     * and this operation so that the release matches the request.
     */
    private static final String EXEC_BIAS_REASON_LOCK_OP = "execBiasReason";
    /**
     * The save and query services are static, so every helper instance shares them.
     */
    private static final IReportEntrySaveService reportEntrySaveService = new ReportEntrySaveServiceImpl();
    private static final IReportDataQueryService reportDataQueryService = new ReportDataQueryService();
    private MutexAuxiliarySaveInfo mutexAuxiliarySaveInfo;

    public static MutexAuxiliarySaveHelper getInstance(MutexAuxiliarySaveInfo mutexAuxiliarySaveInfo) {
        return new MutexAuxiliarySaveHelper(mutexAuxiliarySaveInfo);
    }

    public MutexAuxiliarySaveHelper(MutexAuxiliarySaveInfo mutexAuxiliarySaveInfo) {
        this.mutexAuxiliarySaveInfo = mutexAuxiliarySaveInfo;
    }

    /**
     * 报表数据辅助信息存储
     *
     * @param reportDataWrapperList 待存储的辅助信息集合
     */
    public void saveOrUpdateAuxiliaryReportDataForFix(List<ReportDataWrapper> reportDataWrapperList) {
        // A null or empty list saves nothing and takes no lock.
        if (EmptyUtil.isEmpty(reportDataWrapperList)) {
            return;
        }
        //无需互斥的类型直接保存
        if (!mutexAuxiliarySaveInfo.getInputType().needMutex()) {
            updateExistsFlagIfNeed(reportDataWrapperList);
            reportEntrySaveService.saveOrUpdateAuxiliaryReportDataForFix(reportDataWrapperList);
            return;
        }
        //一个编报主体的辅助信息同一时间只能一个用户保存
        boolean locked = false;
        try {
            locked = mutexLock();
            if (!locked) {
                // The lock key is the info id, so saves under the same id are serialized. Failing
                // to get the lock aborts the save with a business error naming the first period
                // member. The finally block releases the lock only when this request got it.
                throw new KDBizException(String.format(ResManager.loadKDString("差异原因填报保存失败，有其他用户正在保存当前编报主体【%1$s】的执行偏差原因，请稍后处理。",
                        "MutexAuxiliarySaveHelper_0", "tmc-fpm-business", new Object[0]),
                        mutexAuxiliarySaveInfo.getReport().getPeriodMemberList().get(0).getName()));
            }
            updateExistsFlagIfNeed(reportDataWrapperList);
            reportEntrySaveService.saveOrUpdateAuxiliaryReportDataForFix(reportDataWrapperList);
        } finally {
            if (locked) {
                mutexUnLock();
            }
        }
    }

    private void updateExistsFlagIfNeed(List<ReportDataWrapper> reportDataWrapperList) {
        // groupingBy creates keys only for values that occur, so the TRUE list is null when no
        // wrapper is new.
        Map<Boolean, List<ReportDataWrapper>> reportDataWrapperMap = reportDataWrapperList.stream()
                .collect(Collectors.groupingBy(ReportDataWrapper::isNewData));
        List<ReportDataWrapper> newDataList = reportDataWrapperMap.get(Boolean.TRUE);
        if (EmptyUtil.isEmpty(newDataList)) {
            return;
        }
        // Stored rows are queried only when at least one wrapper is new. A null map means the
        // report has no stored rows, so every wrapper stays an insert.
        BitMap<Long, ReportData> existsBitMap = getExistsBitMap();
        if (existsBitMap == null) {
            return;
        }
        for (ReportDataWrapper reportDataWrapper : newDataList) {
            ReportData reportData = reportDataWrapper.getReportData();
            // The key is the row's dimension values plus its report id, the same values
            // getExistsBitMap indexes each stored row under.
            Set<Long> dimValues = DimensionInfoHelper.getDimValues(reportData);
            dimValues.add(reportData.getReportId());
            ReportData rd = existsBitMap.findOne(dimValues);
            if (EmptyUtil.isEmpty(rd)) {
                continue;
            }
            // A match turns the wrapper into an update of the stored row. The new auxiliary values
            // are copied onto that row, and it replaces the wrapper's row.
            reportDataWrapper.setNewData(false);
            rd.setAuxiliaryValMap(reportData.getAuxiliaryValMap());
            reportDataWrapper.setReportData(rd);
        }
    }

    private BitMap<Long, ReportData> getExistsBitMap() {
        // Queries only rows of the current report, with a PERIOD dimension filter whose single
        // value is 0L.
        List<ReportData> reportDataList = reportDataQueryService.queryReportData(t -> {
            t.setReportIdS(Collections.singletonList(mutexAuxiliarySaveInfo.getReport().getId()));
            Dimension dimension = new Dimension();
            dimension.setDimType(DimensionType.PERIOD);
            t.setDimIdList(Collections.singletonList(dimension));
            t.setDimValList(Collections.singletonList(Collections.singletonList(0L)));
        });
        if (EmptyUtil.isEmpty(reportDataList)) {
            return null;
        }
        BitMap<Long, ReportData> reportDataBitMap = new BitMap<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            // Each stored row is indexed under its report id and under its dimension values so
            // that findOne can match a combined key.
            reportDataBitMap.addValue(reportData.getReportId(), reportData);
            reportDataBitMap.addValue(DimensionInfoHelper.getDimValues(reportData), reportData);
        }
        return reportDataBitMap;
    }

    /**
     * request returns true only when this caller gets the lock for the info id.
     */
    private boolean mutexLock() {
        return MutexServiceHelper.request(mutexAuxiliarySaveInfo.getId().toString(),
                "fpm_report", EXEC_BIAS_REASON_LOCK_OP);
    }

    private void mutexUnLock() {
        MutexServiceHelper.release(mutexAuxiliarySaveInfo.getId().toString(),
                "fpm_report", EXEC_BIAS_REASON_LOCK_OP);
    }

    /**
     * Carries the lock id, the report whose rows are queried and named in errors, and the input
     * type that decides whether locking applies.
     */
    public static class MutexAuxiliarySaveInfo {

        private Long id;
        private Report report;
        private InputType inputType;

        public MutexAuxiliarySaveInfo() {
        }

        public MutexAuxiliarySaveInfo(Long id, Report report) {
            this.id = id;
            this.report = report;
        }

        public MutexAuxiliarySaveInfo(Long id, Report report, InputType inputType) {
            this.id = id;
            this.report = report;
            this.inputType = inputType;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Report getReport() {
            return report;
        }

        public void setReport(Report report) {
            this.report = report;
        }

        public InputType getInputType() {
            return inputType;
        }

        public void setInputType(InputType inputType) {
            this.inputType = inputType;
        }
    }

    /**
     * 保存数据类型
     */
    public enum InputType {
        /**
         * 执行偏差原因, 计划/执行
         */
        EXEC_BIAS_SUM_PLAN,
        /**
         * 执行偏差原因, 报表/执行
         */
        EXEC_BIAS_REPORT,
        /**
         * 计划填报(or导入计划数据), 计划
         */
        SUM_PLAN,
        /**
         * 计划填报(or导入计划数据), 计划/引用
         */
        SUM_PLAN_CONTAINS_REFERENCE,
        /**
         * 报表填报(or导入报表数据), 报表
         */
        REPORT,
        /**
         * 报表填报(or导入报表数据), 报表/引用
         */
        REPORT_CONTAINS_REFERENCE;

        /**
         * Every type except SUM_PLAN and REPORT needs the lock: both EXEC_BIAS types and both
         * *_CONTAINS_REFERENCE types.
         */
        public boolean needMutex() {
            return this != SUM_PLAN && this != REPORT;
        }
    }

}
