/*
 * Processors adjust a query condition before a search. Sorting them with compareTo puts a higher
 * getOrder first; the default order is 0.
 */
package kd.tmc.fpm.business.domain.service;

public interface QueryConditionProcessor<T> extends Comparable<QueryConditionProcessor> {

    void beforeSearch(T queryCondition);

    default int getOrder() {
        return 0;
    }

    @Override
    default int compareTo(QueryConditionProcessor other) {
        Integer otherOrder = other.getOrder();
        Integer thisOrder = this.getOrder();
        // The comparison is reversed: processors with orders 5 and 1 sort as 5 then 1.
        return otherOrder.compareTo(thisOrder);
    }
}
