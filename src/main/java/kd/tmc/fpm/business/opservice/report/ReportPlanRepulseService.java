/*
 * Sends reports back by running the "unaudit" operation on fpm_report_process for every selected
 * id, and copies any validation errors into this operation's result. For each id that unaudited
 * successfully, it sets the plan status to BEBACK and stores the return reason from the "repulse"
 * operation variable. It then applies the same update to each of that report's sub-reports.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

public class ReportPlanRepulseService extends AbstractTmcBizOppService {

    private IDataSaveService dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);

    private IReportRepository reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);

    public void process(DynamicObject[] dataEntities) throws KDException {

        List<Long> reportIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toList());

        // The result is checked here, so one report's failure does not stop the others from being
        // processed.
        OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow(
                "unaudit", "fpm_report_process", reportIds.toArray(), OperateOption.create());
        // Each validation error is added under its own validator key, so the caller of this
        // operation sees why a report could not be unaudited.
        if (!operationResult.isSuccess()) {
            ValidateResultCollection validateResult = operationResult.getValidateResult();
            validateResult.getValidateErrors().forEach(v ->
                    this.getOperationResult().getValidateResult().addValidateError(v.getValidatorKey(), v));
        }
        // Only the ids that unaudited successfully are updated. If none succeeded, nothing is
        // written.
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (EmptyUtil.isEmpty(successPkIds)) {
            return;
        }
        //更新预算填报重新确认退回原因
        String backReason = getOperationVariable().get("repulse");
        // Parameters are added in placeholder order: status, reason, then id.
        this.dataSaveService.updateAndCheckResult(
                () -> "update t_fpm_report set fplanstatus=?,freturncomments=? where fid =?",
                successPkIds,
                (t, d) -> {
                    d.add(ReportPlanStatusEnum.BEBACK.getValue());
                    d.add(backReason);
                    d.add(t);
                }
        );
        // Each primary key is cast to Long for the sub-report query. A report with no sub-reports
        // is skipped.
        for (Object reportId : successPkIds) {
            List<Long> childReportIds = reportRepository.querySubReportId((Long) reportId);
            if (EmptyUtil.isEmpty(childReportIds)) {
                continue;
            }
            //修改子表填报状态
            dataSaveService.updateAndCheckResult(
                    () -> "update t_fpm_report set fplanstatus=?,freturncomments=? where fid =?",
                    childReportIds,
                    (t, d) -> {
                        d.add(ReportPlanStatusEnum.BEBACK.getValue());
                        d.add(backReason);
                        d.add(t);
                    }
            );

        }

    }
}
