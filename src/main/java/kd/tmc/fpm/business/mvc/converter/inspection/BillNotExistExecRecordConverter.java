/*
 * Builds one BillNotExistExecRecord from one kd.bos.algo Row by reading each column by name, so
 * the Row must carry the columns id, bizbillid, billbizetype, bizbillcode, entryid,
 * entrytypenumber, realamt, releasedamt and planexecuteop.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import kd.bos.algo.Row;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.inspection.BillNotExistExecRecord;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class BillNotExistExecRecordConverter implements IConverter<BillNotExistExecRecord, Row> {

    @Override
    public BillNotExistExecRecord convert(Row row) {
        BillNotExistExecRecord billNotExistExecRecord = new BillNotExistExecRecord();
        billNotExistExecRecord.setExecRecordId(row.getLong("id"));
        billNotExistExecRecord.setBillId(row.getLong("bizbillid"));
        billNotExistExecRecord.setEntityType(row.getString("billbizetype"));
        billNotExistExecRecord.setBillNo(row.getString("bizbillcode"));
        // The entry id is read as a plain Object and turned into a Long through toString, so the
        // column may hold any value whose text is a number. If EmptyUtil.isNoEmpty rejects it, the
        // entry id is left unset. Non-numeric text makes Long.valueOf throw NumberFormatException.
        Object entryIdObj = row.get("entryid");

        if (EmptyUtil.isNoEmpty(entryIdObj)) {
            billNotExistExecRecord.setEntryId(Long.valueOf(entryIdObj.toString()));
        }
        billNotExistExecRecord.setEntryNumber(row.getString("entrytypenumber"));
        billNotExistExecRecord.setActAmount(row.getBigDecimal("realamt"));
        billNotExistExecRecord.setReleasedAmt(row.getBigDecimal("releasedamt"));
        // The operation type is resolved from its stored string code through
        // PlanExecuteOpType.get.
        billNotExistExecRecord.setExecuteOpType(PlanExecuteOpType.get(row.getString("planexecuteop")));
        return billNotExistExecRecord;
    }
}
