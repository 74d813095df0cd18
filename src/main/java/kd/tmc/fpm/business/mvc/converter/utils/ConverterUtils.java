/*
 * Static entry points that turn platform DynamicObject records, or other source objects, into
 * target types by fetching a converter from ConverterFactory and applying it. DynamicObject input
 * uses a Converter chosen by target class only. Other sources use an IConverter chosen by target
 * class and the source's runtime class, optionally with extra arguments. Null or empty input
 * yields null or an empty list before any converter is fetched, and batch calls can first reload
 * the records from the database by primary key.
 */
package kd.tmc.fpm.business.mvc.converter.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.control.factory.ConverterFactory;

/**
 * 转换工具类
 * {@link Converter} 转换器
 * {@link ConverterFactory} 转换工厂类,IConverter相关实现有关
 */
public class ConverterUtils {


    public static <T> T convert(Class<T> clazz, DynamicObject dynamicObject) {
        return convertSingle(clazz, dynamicObject);
    }

    /**
     * 转单个
     */
    public static <T> T convertSingle(Class<T> clazz, DynamicObject dynamicObject) {
        // A null record returns null without touching the factory.
        if (Objects.isNull(dynamicObject)) {
            return null;
        }

        Converter<T> converter = ConverterFactory.getConverter(clazz);
        return converter.convert(dynamicObject);
    }


    public static <T> List<T> convert(Class<T> clazz, Collection<DynamicObject> dynamicObjectCollection) {
        // Converts the records as given, with no database reload.
        return convert(clazz, dynamicObjectCollection, false);
    }


    /**
     * 批量转换
     * @param needQuery 是否需要根据id查一次数据库 true则根据id查询 false则直接使用colls
     */
    public static <T> List<T> convert(Class<T> clazz, Collection<DynamicObject> colls, boolean needQuery) {
        if (Objects.isNull(colls) || colls.isEmpty()) {
            return Collections.emptyList();
        }
        Collection<DynamicObject> dynamicObjects = colls;
        if (needQuery){
            // The entity type is read from the first record, so all records in the collection must
            // belong to the same entity.
            DynamicObject next = colls.iterator().next();
            dynamicObjects = Arrays.asList(BusinessDataServiceHelper.load(
                    colls.stream()
                            .map(DataEntityBase::getPkValue)
                            .toArray(),
                    EntityMetadataCache.getDataEntityType(next.getDataEntityType().getName())));
        }
        Converter<T> converter = ConverterFactory.getConverter(clazz);
        // A converter that returns null leaves a null entry in this list, unlike convertList,
        // which drops such entries.
        return dynamicObjects.stream().map(converter::convert).collect(Collectors.toList());
    }

    public static <T> List<T> convert(Class<T> clazz, Collection<DynamicObject> colls, boolean needQuery, String entityNumber) {
        if (Objects.isNull(colls) || colls.isEmpty()) {
            return Collections.emptyList();
        }
        Collection<DynamicObject> dynamicObjects = colls;
        if (needQuery){
            // Here the keys come from each record's id field, and the entity to load is named by
            // the caller through entityNumber rather than read from the records.
            dynamicObjects = Arrays.asList(BusinessDataServiceHelper.load(
                    colls.stream()
                            .map(d -> d.get("id"))
                            .toArray(),
                    EntityMetadataCache.getDataEntityType(entityNumber)));
        }
        Converter<T> converter = ConverterFactory.getConverter(clazz);
        return dynamicObjects.stream().map(converter::convert).collect(Collectors.toList());
    }

    public static <T, S> T convert(Class<T> clazz, S source) {
        if (Objects.isNull(source)) {
            return null;
        }
        // source和dto都需要是一对一的关系
        IConverter<T, S> converter = ConverterFactory.getIConverter(clazz, (Class<S>) source.getClass());
        return converter.convert(source);
    }

    public static <T, S> List<T> convertList(Class<T> clazz, List<S> source) {
        if (EmptyUtil.isEmpty(source)) {
            return Collections.emptyList();
        }
        // The converter is chosen from the first element's class and reused for the rest, so every
        // element must be of that same class. Null results are dropped from the returned list.
        S s = source.get(0);
        // source和dto都需要是一对一的关系
        IConverter<T, S> converter = ConverterFactory.getIConverter(clazz, (Class<S>) s.getClass());
        return source.stream().map(converter::convert).filter(Objects::nonNull).collect(Collectors.toList());
    }


    public static <T, S> T convertWithArgs(Class<T> clazz, S source, Object... args) {
        if (Objects.isNull(source)) {
            return null;
        }
        // With no extra arguments this is the same as convert(clazz, source).
        if (Objects.isNull(args) || args.length == 0) {
            return convert(clazz, source);
        }
        // source和dto都需要是一对一的关系
        IConverter<T, S> converter = ConverterFactory.getIConverterWithArgs(clazz, (Class<S>) source.getClass(), args);
        return converter.convert(source);
    }

    public static <T, S> List<T> convertListWithArgs(Class<T> clazz, List<S> source, Object... args) {
        if (EmptyUtil.isEmpty(source)) {
            return Collections.emptyList();
        }
        // Without arguments this defers to convertList, which picks the converter from the first
        // element in the same way.
        if (Objects.isNull(args) || args.length == 0) {
            return convertList(clazz, source);
        }
        S s = source.get(0);
        // source和dto都需要是一对一的关系
        IConverter<T, S> converter = ConverterFactory.getIConverterWithArgs(clazz, (Class<S>) s.getClass(), args);
        return source.stream().map(converter::convert).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
