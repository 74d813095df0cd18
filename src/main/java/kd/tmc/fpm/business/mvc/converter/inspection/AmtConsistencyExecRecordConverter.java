/*
 * Maps one execute-plan query row into an AmtConsistencyExecRecord, copying the report org,
 * subject member, actual amount and operation type, and splitting the matched report data id
 * string into a list of ids.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.inspection.AmtConsistencyExecRecord;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * Maps one fpm_executeplan row selected by the amount consistency query into an
 * AmtConsistencyExecRecord.
 */
public class AmtConsistencyExecRecordConverter implements IConverter<AmtConsistencyExecRecord, Row> {

    @Override
    public AmtConsistencyExecRecord convert(Row row) {
        AmtConsistencyExecRecord record = new AmtConsistencyExecRecord();
        record.setReportOrgId(row.getLong("reportorg.id"));
        record.setSubjectMember(row.getLong("subjectmem.id"));
        record.setActAmount(row.getBigDecimal("realamt"));
        record.setExecuteOpType(PlanExecuteOpType.get(row.getString("planexecuteop")));
        // Matched report data ids are stored as one comma-separated string.
        String matchedIds = row.getString("matchedreportdataids");
        // Null or empty text gives an empty list, and empty pieces are skipped, so "3,,4," gives
        // [3, 4]. Pieces are not trimmed, so "3, 4" throws NumberFormatException.
        record.setMatchedReportDataIdList(StringUtils.isEmpty(matchedIds) ? Collections.emptyList()
                : Arrays.stream(matchedIds.split(","))
                .filter(StringUtils::isNotEmpty)
                .map(Long::valueOf)
                .collect(Collectors.toList()));
        return record;
    }
}
