/*
 * Supplies a comparable sort value for an object; the default uses the "enable" flag, so disabled
 * objects (false) sort before enabled ones.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.mapper;

import kd.bos.dataentity.entity.DynamicObject;

public interface SortKey<T extends Comparable<T>> {
    SortKey<Boolean> DEFAULT_SORT_KEY = new DefaultSortKey();

    T getKey(DynamicObject dynamicObject);

    class DefaultSortKey implements SortKey<Boolean> {
        @Override
        public Boolean getKey(DynamicObject dynamicObject) {
            return dynamicObject.getBoolean("enable");
        }
    }
}
