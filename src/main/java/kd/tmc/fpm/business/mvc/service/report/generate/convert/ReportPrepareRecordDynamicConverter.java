/*
 * Maps one preparation record onto a new row of the entryentity collection of a freshly created
 * fpm_reportpreparation object. It returns that row rather than the header, so the caller must
 * attach the row wherever rows are saved.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.convert;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportPrepareRecord;

public class ReportPrepareRecordDynamicConverter implements IConverter<DynamicObject, ReportPrepareRecord> {


    @Override
    public DynamicObject convert(ReportPrepareRecord reportPrepareRecord) {

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpm_reportpreparation");

        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");

        DynamicObject record = dynamicObjectCollection.addNew();

        record.set("id", reportPrepareRecord.getId());

        record.set("seq", reportPrepareRecord.getSeq());

        record.set("exectime", reportPrepareRecord.getExecuteTime());

        // The execution result is stored by its enum number, not the enum itself.
        record.set("execresult", reportPrepareRecord.getExecuteResult().getNumber());

        record.set("execresultdetail", reportPrepareRecord.getDetail());

        // The operator is set as a new bos_user object carrying only the id, which acts as a
        // reference to the existing user.
        DynamicObject user = TmcDataServiceHelper.newDynamicObject("bos_user");

        user.set("id", reportPrepareRecord.getOperatorUser());

        record.set("opreateuser", user);

        record.set("planreportbillids_tag", reportPrepareRecord.getReportIds());

        return record;
    }
}
