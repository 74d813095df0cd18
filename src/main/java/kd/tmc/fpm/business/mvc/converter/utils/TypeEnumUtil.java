/*
 * Gives the storage number of a type enum, substituting DEFAULT_NUMBER when the enum is null so
 * that callers can write the field without a null check of their own.
 */
package kd.tmc.fpm.business.mvc.converter.utils;

import kd.tmc.fpm.business.domain.enums.ITypeEnum;

/**
 * 类型枚举工具：枚举与其存储编码之间的转换
 */
public class TypeEnumUtil {

    /**
     * 枚举为空时存储的默认编码
     */
    private static final String DEFAULT_NUMBER = "";

    private TypeEnumUtil() {
    }

    /**
     * 取枚举的存储编码，枚举为空时取默认编码
     *
     * @param typeEnum 类型枚举
     * @return 存储编码
     */
    public static String getNumberOrDefault(ITypeEnum typeEnum) {
        return typeEnum == null ? DEFAULT_NUMBER : typeEnum.getNumber();
    }
}
