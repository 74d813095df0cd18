package kd.tmc.fpm.business.utils;

import kd.bos.algo.DataSet;

/**
 * Helpers of host data sets.
 */
public class DataSetUtil {

    private DataSetUtil() {
    }

    /**
     * Closes each data set given that is not null.
     */
    public static void closeDataSet(DataSet... dataSets) {
        // A null array and null elements are skipped, so this can run in a finally block before
        // every set was created.
        if (dataSets == null) {
            return;
        }
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * The field names of the data set, joined by commas.
     */
    public static String getSelectFields(DataSet dataSet) {
        // The fields come in row-meta order, e.g. "id,name,amount", ready to use as a select list.
        return String.join(",", dataSet.getRowMeta().getFieldNames());
    }
}
