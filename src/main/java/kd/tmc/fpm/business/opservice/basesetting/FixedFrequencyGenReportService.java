/*
 * Generates fund plan reports for one fixed-frequency preparation record and reports failures into
 * a shared OperationResult. It loads the preparation and its plan system, takes a distributed
 * lock, and runs generation in its own new transaction. Afterwards it reads back the latest
 * execution row for that record, and if that row says failure, its detail goes into the result.
 * When the lock is busy, it bumps existing row sequence numbers, then saves and reports a busy
 * error row.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.report.generate.IReportGenerateService;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateParam;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportPrepareRecord;
import kd.tmc.fpm.business.mvc.service.report.generate.enums.ExecuteResult;
import kd.tmc.fpm.business.mvc.service.report.generate.impl.ReportGenerateServiceImpl;
import kd.tmc.fpm.business.opservice.report.mutex.GeneralDLockStrategy;

/**
 * @Description 固定频率生成资金计划表
 *
 */
public class FixedFrequencyGenReportService {

    private final IReportRepository reportRepository = new ReportRepository();

    private final IDimensionRepository dimensionRepository = new DimensionRepository();

    private final IDataSaveService dataSaveService = new DataSaveServiceImpl();

    /**
     * Shared with the caller. error() appends to it and marks it unsuccessful, so several calls
     * can collect their errors in one result.
     */
    private OperationResult operationResult;

    public FixedFrequencyGenReportService(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    /**
     * Expects an existing preparation id. The lock name combines the account id, the
     * fpm_taskrecord tag, the system id and the record id, so different records can run at once
     * but the same record cannot.
     */
    public void fixedFrequencyGenReport(Long reportPreparedId){
        ReportPrepare prepare = reportRepository.loadReportPrepare(reportPreparedId);
        //获取分布式锁
        String reportPrepareLockName = String.format("%s.%s.%s.%s", CacheKeyUtil.getAcctId(),"fpm_taskrecord",prepare.getSystemId(),reportPreparedId);
        //基础锁使用通用
        GeneralDLockStrategy dLockStrategy = new GeneralDLockStrategy(reportPrepareLockName);

        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(prepare.getSystemId());

        try {
            if (dLockStrategy.tryLock()) {
                // requiresNew keeps generation apart from the caller's transaction. Marking
                // rollback before rethrowing makes the try-with-resources close undo partial
                // writes instead of committing them.
                try (TXHandle requiresNew = TX.requiresNew()) {
                    IReportGenerateService reportGenerateService = new ReportGenerateServiceImpl();
                    try {
                        reportGenerateService.generate(new ReportGenerateParam(prepare, fundPlanSystem));
                    } catch (Throwable e) {
                        requiresNew.markRollback();
                        throw e;
                    }
                }

                // Runs after the generation transaction has closed, so it sees what that
                // transaction committed, and reads only the newest row by fexectime. Example: if
                // that row's fexecresult equals the FAILURE number, its detail becomes msg; a
                // success row or no row yields an empty string, and error() then adds nothing.
                String msg = DB.query(DBRouteConst.TMC
                        , "select top 1 fexecresult,fexecresultdetail from t_fpm_fpmbillgenrecord where fid=? order by fexectime desc"
                        , new Object[] { reportPreparedId }
                        , new ResultSetHandler<String>() {

                            @Override
                            public String handle(ResultSet resultSet) throws Exception {
                                if (resultSet.next()) {
                                    String execResult = resultSet.getString("fexecresult");
                                    if (!Objects.equals(execResult, ExecuteResult.FAILURE.getNumber())) {
                                        return "";
                                    }
                                    return resultSet.getString("fexecresultdetail");
                                }

                                return "";
                            }
                        });

                error(prepare,msg);

            } else {
                // 加锁失败，数据正在处理中，记录失败信息
                dataSaveService.updateBySqlInfo(() -> "update t_fpm_fpmbillgenrecord set fseq=fseq+1 where fid=?", Collections.singletonList(reportPreparedId), (t, d) -> d.add(t));
                
                // Lock not acquired: another run holds this record. Existing generation rows for
                // the id first get fseq raised by one; then the busy message is reported and saved
                // as a new entry row.
                ReportPrepareRecord reportPrepareRecord = ReportPrepareRecord.error(ResManager.loadKDString("数据正在处理中，请稍后重试。", "ReportBizService_8", "tmc-fpm-business", new Object[0]));
                error(prepare,reportPrepareRecord.getDetail());
                dataSaveService.saveEntryDataThrow(Collections.singletonList(reportPrepareRecord), reportPreparedId);
            }

        } finally {
            dLockStrategy.unLock();
        }
    }

    /**
     * Does nothing on null or empty text. Otherwise it adds an Error-level entry prefixed with the
     * preparation number and keyed by its id, then marks the whole result as failed.
     */
    private void error(ReportPrepare reportPrepare,String msg) {
        if(EmptyUtil.isEmpty(msg)){
            return;
        }
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setMessage(reportPrepare.getNumber()+":"+String.join(";", msg));
        operateErrorInfo.setPkValue(reportPrepare.getId());
        operationResult.addErrorInfo(operateErrorInfo);
        operationResult.setSuccess(false);
    }
}
