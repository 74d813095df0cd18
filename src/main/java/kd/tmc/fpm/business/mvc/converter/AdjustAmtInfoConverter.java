/*
 * Turns one query row that joins a bill head with its adjust entry into one adjustment record. The
 * record is keyed by the currency and the two custom page members and carries the entry's amount
 * unit.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Objects;

import kd.bos.algo.Row;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * Maps one row of the adjust-amount entry (adjust_entryentity of fpm_reportplan_adjust) into an
 * AdjustAmtInfo; a bill row without an entry gives null and is skipped by the caller.
 */
public class AdjustAmtInfoConverter implements IConverter<AdjustAmtInfo, Row> {

    /**
     * Prefix of every field read, so the row must select them as adjust_entryentity.<field>.
     */
    private static final String ENTRY = "adjust_entryentity";

    @Override
    public AdjustAmtInfo convert(Row row) {
        Long currencyId = row.getLong(field("adjust_currency"));
        // The currency marks an entry: without it the row counts as having no entry, even if other
        // entry fields hold values.
        if (Objects.isNull(currencyId)) {
            return null;
        }
        AdjustAmtInfo.CombinationKey combinationKey = new AdjustAmtInfo.CombinationKey(currencyId,
                row.getLong(field("adjust_custompage1")), row.getLong(field("adjust_custompage2")));
        AdjustAmtInfo adjustAmtInfo = new AdjustAmtInfo(combinationKey,
                AmountUnit.getByNumber(row.getString(field("adjust_amtunit"))));
        adjustAmtInfo.setAdjustSumAmtIn(row.getBigDecimal(field("adjust_adjustsumamtin")));
        adjustAmtInfo.setAdjustSumAmtOut(row.getBigDecimal(field("adjust_adjustsumamtout")));
        adjustAmtInfo.setAdjustSumAmtBal(row.getBigDecimal(field("adjust_adjustsumamtbal")));
        return adjustAmtInfo;
    }

    private static String field(String fieldName) {
        // E.g. adjust_currency becomes adjust_entryentity.adjust_currency.
        return String.join(".", ENTRY, fieldName);
    }
}
