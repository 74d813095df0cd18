/*
 * Computes the string key used to group objects; the default key turns the "id" field into text,
 * so ID 100 becomes "100".
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.mapper;

import kd.bos.dataentity.entity.DynamicObject;

public interface MapperKey {
    MapperKey DEFAULT_MAPPER_KEY = new DefaultMapperKey();

    String getKey(DynamicObject dynamicObject);

    class DefaultMapperKey implements MapperKey {
        @Override
        public String getKey(DynamicObject dynamicObject) {
            return String.valueOf(dynamicObject.get("id"));
        }
    }
}
