// Stand-in for the host platform: base data services.
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Base data services. Exchange rates are the rows of bd_exrate_tree: exctable (the rate table),
 * orgcur (from currency), cur (to currency), excval (the rate), effectdate.
 */
public class BaseDataServiceHelper {

    /**
     * @return the rate from one currency to another in the table, the one last effective on the
     * date; one for the same currency; null when the table has none
     */
    public static BigDecimal getExchangeRate(Long rateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exctable", "=", rateTableId)
                .and("orgcur", "=", sourceCurrencyId)
                .and("cur", "=", targetCurrencyId);
        if (date != null) {
            filter.and("effectdate", "<=", date);
        }
        DynamicObject latest = null;
        for (DynamicObject row : EntityStore.find("bd_exrate_tree", filter.toArray())) {
            if (latest == null || QFilter.order(row.getDate("effectdate"), latest.getDate("effectdate")) > 0) {
                latest = row;
            }
        }
        return latest == null ? null : latest.getBigDecimal("excval");
    }
}
