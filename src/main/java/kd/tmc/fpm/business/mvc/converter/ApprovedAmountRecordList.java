/*
 * Reads one row of a flat query over fpm_approvedplanquota into an approved amount detail, one new
 * object per row. Detail fields are read through the nested dentryentity path. The parent main
 * entry's id is read one level up at mentryentity.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

/**
 * Maps one flat query row of fpm_approvedplanquota, selected down to its detail entry
 * (mentryentity.dentryentity.*), into an ApprovedAmountAmtDetailInfo.
 */
public class ApprovedAmountRecordList implements Converter<ApprovedAmountAmtDetailInfo> {

    /**
     * The query must select the detail fields under exactly this path, since every detail getter
     * below reads through it.
     */
    private static final String DETAIL_PREFIX = "mentryentity.dentryentity.";

    @Override
    public ApprovedAmountAmtDetailInfo convert(DynamicObject dynamicObject) {
        ApprovedAmountAmtDetailInfo detailInfo = new ApprovedAmountAmtDetailInfo();
        detailInfo.setId(dynamicObject.getLong(DETAIL_PREFIX + "id"));
        // The main entry id ties the detail back to the entry it sits under.
        detailInfo.setEntityId(dynamicObject.getLong("mentryentity.id"));
        detailInfo.setReportId(dynamicObject.getLong(DETAIL_PREFIX + "eval_reportid"));
        detailInfo.setReportDataId(dynamicObject.getLong(DETAIL_PREFIX + "eval_reportdataid"));
        detailInfo.setApprovedAmt(dynamicObject.getBigDecimal(DETAIL_PREFIX + "dmonetary"));
        // The stored amount is kept apart, so a later change of approvedAmt can be detected.
        detailInfo.setDataBaseApproveAmt(dynamicObject.getBigDecimal(DETAIL_PREFIX + "dmonetary"));
        detailInfo.setOriginalApprovedAmt(dynamicObject.getBigDecimal(DETAIL_PREFIX + "eval_originalapprovalamt"));
        detailInfo.setEvalAdjustReason(dynamicObject.getString(DETAIL_PREFIX + "eval_evaladjustreason"));
        // eval_detail is read as a boolean flag and eval_filluser as a plain long id, the same
        // types the writer stores there.
        detailInfo.setEvalDetail(dynamicObject.getBoolean(DETAIL_PREFIX + "eval_detail"));
        detailInfo.setPlanReportNumber(dynamicObject.getString(DETAIL_PREFIX + "eval_planreportnumber"));
        detailInfo.setFillUser(dynamicObject.getLong(DETAIL_PREFIX + "eval_filluser"));
        return detailInfo;
    }
}
