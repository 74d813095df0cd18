/*
 * Writes an ExecBiasAnalys domain model back into an fpm_execbiasanalys DynamicObject. It loads
 * the stored record when the model's id already exists there, and otherwise starts a new one, then
 * copies the model's fields onto it. References such as the system, report org, period and report
 * type are set as objects built from their ids through FpmDataServiceHelper. The object is
 * returned without being saved here.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.model.execbiasanalys.ExecBiasAnalys;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;

public class ExecBiasAnalysDynamicConverter implements IConverter<DynamicObject, ExecBiasAnalys> {
    @Override
    public DynamicObject convert(ExecBiasAnalys execBiasAnalys) {
        // Updating a loaded record means any field not set below keeps its stored value.
        DynamicObject dynamicObject = getExecBiasAnalys(execBiasAnalys.getId());
        dynamicObject.set("billno", execBiasAnalys.getNumber());
        Long systemId = execBiasAnalys.getSystemId();
        dynamicObject.set("bodysys", FpmDataServiceHelper.newDynamicObject("fpm_bodysysmanage", systemId));
        dynamicObject.set("reportorg", FpmDataServiceHelper.newDynamicObject("fpm_member", execBiasAnalys.getReportOrgId()));
        dynamicObject.set("reportperiod", FpmDataServiceHelper.newDynamicObject("fpm_member", execBiasAnalys.getReportPeriodId()));
        dynamicObject.set("name", execBiasAnalys.getName());
        // The source bill type and amount unit are read without null checks, so the model must
        // carry both.
        dynamicObject.set("sourcebilltype", execBiasAnalys.getSourceBillType().getValue());
        Long reportTypeId = execBiasAnalys.getReportTypeId();
        // The report type is optional; when it is empty, a loaded record keeps its stored report
        // type.
        if (EmptyUtil.isNoEmpty(reportTypeId)) {
            dynamicObject.set("reporttype", FpmDataServiceHelper.newDynamicObject("fpm_orgreporttype", reportTypeId));
        }
        dynamicObject.set("reportperiod", FpmDataServiceHelper.newDynamicObject("fpm_member", execBiasAnalys.getReportPeriodId()));
        dynamicObject.set("creator",getVoucherMan(execBiasAnalys));
        // A model with no process status is stored as SAVE.
        dynamicObject.set("billstatus",EmptyUtil.isEmpty(execBiasAnalys.getProcessStatus()) ? ReportProcessStatus.SAVE.getValue(): execBiasAnalys.getProcessStatus().getValue());
        dynamicObject.set("exratetable", execBiasAnalys.getExrateTableId());
        dynamicObject.set("exchangeratedate", execBiasAnalys.getExchangeRateDate());
        dynamicObject.set("amountunit", execBiasAnalys.getAmountUnit().getNumber());
        dynamicObject.set("remark", execBiasAnalys.getRemark());
        dynamicObject.set("sourcebill", execBiasAnalys.getSourcebill());
        // With no report status, planstatus is cleared to null rather than left unchanged.
        dynamicObject.set("planstatus", EmptyUtil.isEmpty(execBiasAnalys.getReportStatus())?null:execBiasAnalys.getReportStatus().getVal());
        dynamicObject.set("declarestartdate",execBiasAnalys.getDeclareStartDate() );
        dynamicObject.set("declaredeadline",execBiasAnalys.getDeclareEndDate());
        return dynamicObject;
    }

    /**
     * While the record is unsaved or still in SAVE status, the creator falls back to the current
     * user if the model has none. For any later status, the model's creator is returned as it is.
     */
    private Object getVoucherMan(ExecBiasAnalys execBiasAnalys) {
        ReportProcessStatus status = execBiasAnalys.getProcessStatus();
        if(Objects.isNull(status) || status == ReportProcessStatus.SAVE){
            return EmptyUtil.isEmpty(execBiasAnalys.getCreatorId()) ? RequestContext.get().getCurrUserId() : execBiasAnalys.getCreatorId();
        }
        return execBiasAnalys.getCreatorId();
    }

    /**
     * 加载执行偏差分析DynamicObject
     * @return 执行偏差分析
     */
    private DynamicObject getExecBiasAnalys(Long id){
        //加载或者新增执行偏差分析对象
        DynamicObject execBiasAnalysDynamicObject;
        // Checking existence first lets an id that is not stored yet produce a new object instead
        // of being loaded.
        if(TmcDataServiceHelper.exists(id,"fpm_execbiasanalys")){
            execBiasAnalysDynamicObject = TmcDataServiceHelper.loadSingle(id, "fpm_execbiasanalys");
        }else{
            execBiasAnalysDynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_execbiasanalys");
        }
        return execBiasAnalysDynamicObject;
    }

}
