/*
 * Builds an execution bias analysis model from its stored row, field by field. Reference fields go
 * through getRefId, and status-like strings are mapped by each enum's own lookup. Dates and plain
 * values are copied as they are.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.domain.model.execbiasanalys.ExecBiasAnalys;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

/**
 * Builds an ExecBiasAnalys from its fpm_execbiasanalys row; the reverse of
 * ExecBiasAnalysDynamicConverter.
 */
public class ExecBiasAnalysConverter implements Converter<ExecBiasAnalys> {

    @Override
    public ExecBiasAnalys convert(DynamicObject dynamicObject) {
        ExecBiasAnalys execBiasAnalys = new ExecBiasAnalys();
        // The primary key is cast to Long, so the row must have a Long key.
        execBiasAnalys.setId((Long) dynamicObject.getPkValue());
        // The model's number is read from the billno field.
        execBiasAnalys.setNumber(dynamicObject.getString("billno"));
        execBiasAnalys.setName(dynamicObject.getString("name"));
        execBiasAnalys.setSystemId(getRefId(dynamicObject, "bodysys"));
        execBiasAnalys.setReportOrgId(getRefId(dynamicObject, "reportorg"));
        execBiasAnalys.setReportPeriodId(getRefId(dynamicObject, "reportperiod"));
        execBiasAnalys.setReportTypeId(getRefId(dynamicObject, "reporttype"));
        execBiasAnalys.setSourceBillType(SourceBillType.getStatusByVal(dynamicObject.getString("sourcebilltype")));
        // sourcebill holds the source bill's id as a plain long, not as a reference.
        execBiasAnalys.setSourcebill(dynamicObject.getLong("sourcebill"));
        execBiasAnalys.setCreatorId(getRefId(dynamicObject, "creator"));
        // billstatus becomes the process status, while planstatus below feeds the report status.
        execBiasAnalys.setProcessStatus(ReportProcessStatus.getStatusByVal(dynamicObject.getString("billstatus")));
        execBiasAnalys.setExrateTableId(getRefId(dynamicObject, "exratetable"));
        execBiasAnalys.setExchangeRateDate(dynamicObject.getDate("exchangeratedate"));
        execBiasAnalys.setAmountUnit(AmountUnit.getByNumber(dynamicObject.getString("amountunit")));
        execBiasAnalys.setRemark(dynamicObject.getString("remark"));
        execBiasAnalys.setReportStatus(ReportStatus.getByVal(dynamicObject.getString("planstatus")));
        execBiasAnalys.setDeclareStartDate(dynamicObject.getDate("declarestartdate"));
        // The end date comes from the declaredeadline field.
        execBiasAnalys.setDeclareEndDate(dynamicObject.getDate("declaredeadline"));
        return execBiasAnalys;
    }

    /**
     * Unlike the getRefId helpers in the other converters here, this one returns null rather than
     * 0 for an unset reference, and it reads the key through getPkValue.
     */
    private static Long getRefId(DynamicObject dynamicObject, String prop) {
        DynamicObject ref = dynamicObject.getDynamicObject(prop);
        return Objects.isNull(ref) ? null : (Long) ref.getPkValue();
    }
}
