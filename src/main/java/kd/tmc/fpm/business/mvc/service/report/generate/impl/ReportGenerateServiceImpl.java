/*
 * Entry point of report generation. It builds generation entries with the generator the factory
 * picks for the parameters, hands them to the report generator chosen for the fund plan system,
 * and writes one execution record for the report prepare. Each of the three outcomes ends in
 * insertExecuteRecord: failure to build entries, failure to generate reports, or a finished run.
 * In all three, tip messages from the entry step are appended to the record's detail.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.impl;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.report.generate.IReportGenerateInfoGenerate;
import kd.tmc.fpm.business.mvc.service.report.generate.IReportGenerateService;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateParam;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateResult;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportPrepareRecord;
import kd.tmc.fpm.business.mvc.service.report.generate.enums.ExecuteResult;
import kd.tmc.fpm.business.mvc.service.report.generate.factory.ReportGenerateInfoGenerateFactory;
import kd.tmc.fpm.business.mvc.service.report.generate.factory.ReportGeneratorFactory;
import kd.tmc.fpm.business.mvc.service.report.generate.generator.IReportGenerator;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * description: 报表生成服务，服务入口
 *
 */
public class ReportGenerateServiceImpl implements IReportGenerateService {
    private final IDataSaveService dataSaveService = new DataSaveServiceImpl();

    @Override
    public void generate(ReportGenerateParam reportGenerateParam) {
        IReportGenerateInfoGenerate reportGenerateInfoGenerate = ReportGenerateInfoGenerateFactory.getReportGenerateInfoGenerate(reportGenerateParam);
        FpmOperateResult<List<ReportGenerateInfo>> listFpmOperateResult = reportGenerateInfoGenerate.generateReportGenerateInfo();
        ReportPrepare reportPrepare = reportGenerateParam.getReportPrepare();
        if (!listFpmOperateResult.isSuccess()) {
            // The error messages are joined with ";" and the tips follow. For example, messages A
            // and B with tip t give "A;B;t".
            String errorMsg = addTipsMsgIfNeed(String.join(";", listFpmOperateResult.getMessageList()), listFpmOperateResult.getTipsInfoList());
            insertExecuteRecord(ReportPrepareRecord.error(errorMsg), reportPrepare);
            return;
        }

        IReportGenerator reportGenerator = ReportGeneratorFactory.getReportGenerator(reportGenerateParam.getFundPlanSystem());
        // Only reached on success, so getData holds the entries built above.
        ReportGenerateResult reportGenerateResult = reportGenerator.generateReport(listFpmOperateResult.getData());
        if (reportGenerateResult.isFailed()) {
            String errorMsg = addTipsMsgIfNeed(reportGenerateResult.getErrorMsg(), listFpmOperateResult.getTipsInfoList());
            insertExecuteRecord(ReportPrepareRecord.error(errorMsg), reportPrepare);
            return;
        }

        insertExecuteRecord(generateExecuteRecord(reportGenerateResult, listFpmOperateResult.getTipsInfoList()), reportPrepare);
    }

    /**
     * Returns msg unchanged when there are no tips. Otherwise the tips are comma-joined after a
     * ";", for example "X" with tips p and q gives "X;p,q".
     */
    private String addTipsMsgIfNeed(String msg, List<String> tipsInfoList) {
        if (EmptyUtil.isEmpty(tipsInfoList)) {
            return msg;
        }
        String tipsMsg = String.join(",", tipsInfoList);
        return String.format("%s;%s", msg, tipsMsg);
    }

    private void insertExecuteRecord(ReportPrepareRecord reportPrepareRecord, ReportPrepare reportPrepare) {
        // First increments fseq on the row whose fid is the prepare's id, bound as the only
        // parameter, then saves the new record as an entry under that id.
        dataSaveService.updateBySqlInfo(() -> "update t_fpm_fpmbillgenrecord set fseq=fseq+1 where fid=?",
                Collections.singletonList(reportPrepare), (t, d) -> d.add(t.getId()));

        dataSaveService.saveEntryDataThrow(Collections.singletonList(reportPrepareRecord),reportPrepare.getId());
    }


    private ReportPrepareRecord generateExecuteRecord(ReportGenerateResult reportGenerateResult, List<String> tipsMsgList) {
        ReportPrepareRecord reportPrepareRecord = new ReportPrepareRecord();
        // Each success record gets a fresh global id, and its saved report ids are joined with
        // ";".
        reportPrepareRecord.setId(DB.genGlobalLongId());
        reportPrepareRecord.setReportIds(reportGenerateResult.getSaveSuccessReportIds().stream().map(String::valueOf).collect(Collectors.joining(";")));
        reportPrepareRecord.setExecuteTime(new Date());
        // For example, a count of 5 with result message m gives the count sentence followed by ",
        // m", then any tips.
        if (reportGenerateResult.hasSucceed()) {
            String message = String.format(ResManager.loadKDString("本次生成资金计划单据%1$s条", "ReportGenerateServiceImpl_0", "tmc-fpm-business", new Object[0]), reportGenerateResult.getCount());
            String resultMessage = StringHelper.getStringValue(reportGenerateResult.getMessage());
            if (EmptyUtil.isNoEmpty(resultMessage)) {
                message += ", " + resultMessage;
            }
            reportPrepareRecord.setDetail(addTipsMsgIfNeed(message,tipsMsgList));
            // The result is SUCCESS only when the generator returned no extra message; any message
            // marks it SOME_SUCCESS.
            reportPrepareRecord.setExecuteResult(EmptyUtil.isEmpty(resultMessage) ? ExecuteResult.SUCCESS : ExecuteResult.SOME_SUCCESS);
        } else {
            // If nothing succeeded, the record is marked FAILURE and the detail holds only the
            // generator's message plus tips.
            reportPrepareRecord.setExecuteResult(ExecuteResult.FAILURE);
            String message = StringHelper.getStringValue(reportGenerateResult.getMessage());
            reportPrepareRecord.setDetail(addTipsMsgIfNeed(message,tipsMsgList));
        }
        reportPrepareRecord.setOperatorUser(RequestContext.get().getCurrUserId());
        // The record is built with seq 1 and the current request user as operator.
        reportPrepareRecord.setSeq(1);
        return reportPrepareRecord;
    }
}
