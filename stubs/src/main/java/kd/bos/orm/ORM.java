// Stand-in for the host platform: the object-relational access.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries the store.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * @return the count of rows that pass the filters
     */
    public int count(String algoKey, String entityName, QFilter[] filters) {
        return EntityStore.find(entityName, filters).size();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }
}
