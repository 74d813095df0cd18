/*
 * Narrows IConverter to converters whose source is always a platform DynamicObject row.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 以数据库行(DynamicObject)为源的转换器
 *
 * @param <T> 目标类型
 */
public interface Converter<T> extends IConverter<T, DynamicObject> {

    @Override
    T convert(DynamicObject dynamicObject);
}
