package kd.tmc.fpm.business.mvc.converter.control;

/**
 * 转换器：把源对象转换为目标对象
 *
 * @param <T> 目标类型
 * @param <S> 源类型
 */
public interface IConverter<T, S> {

    /**
     * 转换
     *
     * @param source 源对象
     * @return 目标对象
     */
    T convert(S source);
}
