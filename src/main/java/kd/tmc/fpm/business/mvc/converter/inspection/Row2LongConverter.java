package kd.tmc.fpm.business.mvc.converter.inspection;

import kd.bos.algo.Row;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * Reads the id column of a query row, for data sets that select only "id".
 */
public class Row2LongConverter implements IConverter<Long, Row> {

    @Override
    public Long convert(Row row) {
        // The query must select a column named id, or reading the row fails.
        return row.getLong("id");
    }
}
