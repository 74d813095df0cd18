/*
 * Adapts four string-in, string-out operations to the query and save services. Each method decodes
 * its argument from Base64 with SerializationUtils, casts it to the expected parameter type, calls
 * a service instance created for that call, and Base64-encodes the result object it returns. A
 * caller must send a payload serialized from exactly the matching parameter class, or the cast
 * throws ClassCastException. Only queryAvailableBalance repackages the service result, into a
 * CustomApiResult; the others encode it as is.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.List;

import kd.bos.login.actions.SerializationUtils;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryParam;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryResult;
import kd.tmc.fpm.business.dataproc.query.IBalanceQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQParam;
import kd.tmc.fpm.business.dataproc.query.ReportDataQResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.impl.BalanceQueryServiceImpl;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * @description: 报表保存
 */
public class ReportDataSDKService implements IReportDataSDKService {


    @Override
    public String queryReportData(String qParam) {
        // The payload must have been serialized from a ReportDataQParam, and the FpmOperateResult
        // is encoded unchanged, so the caller must decode it and check its success flag itself.
        ReportDataQParam reportDataQParam = (ReportDataQParam) SerializationUtils.deSerializeFromBase64(qParam);
        // Services are created per call and this class has no fields, so no state carries over
        // between calls.
        ReportDataQueryService reportDataQueryService = new ReportDataQueryService();
        FpmOperateResult<List<ReportDataQResult>> listFpmOperateResult = reportDataQueryService.queryReportData(reportDataQParam);
        return SerializationUtils.serializeToBase64(listFpmOperateResult);
    }

    @Override
    public String saveReportData(String saveParam) {
        // The payload must be a serialized ReportDataSaveObject; the FpmOperateResult<Boolean>
        // from the save is encoded without any change.
        ReportDataSaveObject saveObject = (ReportDataSaveObject) SerializationUtils.deSerializeFromBase64(saveParam);
        ReportDataSaveService saveService = new ReportDataSaveService();
        FpmOperateResult<Boolean> booleanFpmOperateResult = saveService.saveReportData(saveObject);
        return SerializationUtils.serializeToBase64(booleanFpmOperateResult);
    }

    @Override
    public String batchSaveReportData(String qParam) {
        // Although the parameter is named qParam, it carries a ReportDataBatchSaveParam, and the
        // result is an FpmResponse rather than an FpmOperateResult, so callers decode a different
        // type here than for saveReportData.
        ReportDataBatchSaveParam saveParam = (ReportDataBatchSaveParam) SerializationUtils.deSerializeFromBase64(qParam);
        ReportDataSaveService saveService = new ReportDataSaveService();
        FpmResponse<Void> result = saveService.batchSaveReportData(saveParam);
        return SerializationUtils.serializeToBase64(result);
    }

    @Override
    public String queryAvailableBalance(String qParam) {
        IBalanceQueryService balanceQueryService = new BalanceQueryServiceImpl();
        BalanceQueryParam balanceQueryParam = (BalanceQueryParam) SerializationUtils.deSerializeFromBase64(qParam);
        FpmOperateResult<List<BalanceQueryResult>> result = balanceQueryService.queryAvailableBalance(balanceQueryParam);
        CustomApiResult<List<BalanceQueryResult>> customApiResult;
        // On success only the data list is carried over; on failure the fixed code "FPM001" is
        // used, with every message joined by CRLF, so messages "a" and "b" become "a\r\nb".
        if (result.isSuccess()) {
            customApiResult = CustomApiResult.success(result.getData());
        } else {
            customApiResult = CustomApiResult.fail("FPM001", String.join("\r\n", result.getMessageList()));
        }
        return SerializationUtils.serializeToBase64(customApiResult);
    }
}
