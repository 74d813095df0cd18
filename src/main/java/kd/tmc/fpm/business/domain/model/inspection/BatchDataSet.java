package kd.tmc.fpm.business.domain.model.inspection;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.control.factory.ConverterFactory;

/**
 * Reads the rows of a query in batches, as beans.
 */
public class BatchDataSet<T> implements AutoCloseable {
    /**
     * The most rows one getBatchData call returns.
     */
    private static final int BATCH_SIZE = 1000;

    private final IConverter<T, Row> converter;
    private final DataSet dataSet;

    /**
     * An empty set.
     */
    public BatchDataSet(Class<T> clazz) {
        // With no data set, hasNext is always false, getBatchData returns an empty list and close
        // does nothing.
        this(clazz, null);
    }

    /**
     * Rows of the data set, each turned into a T by the converter registered for T.
     */
    public BatchDataSet(Class<T> clazz, DataSet dataSet) {
        this.converter = ConverterFactory.getIConverter(clazz, Row.class);
        this.dataSet = dataSet;
    }

    public boolean hasNext() {
        return dataSet != null && dataSet.hasNext();
    }

    /**
     * The next rows, at most a batch of them.
     */
    public List<T> getBatchData() {
        List<T> batchData = new ArrayList<>(BATCH_SIZE);
        // Stops at a full batch or at the last row, so the last batch may be short and a drained
        // set gives an empty list, never null.
        while (batchData.size() < BATCH_SIZE && hasNext()) {
            batchData.add(converter.convert(dataSet.next()));
        }
        return batchData;
    }

    @Override
    public void close() {
        if (dataSet != null) {
            dataSet.close();
        }
    }
}
