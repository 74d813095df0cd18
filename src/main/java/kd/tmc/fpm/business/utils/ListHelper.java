/*
 * Builds mutable lists and sets from varargs, dropping every item EmptyUtil judges empty.
 */
package kd.tmc.fpm.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;

public class ListHelper {

    @SafeVarargs
    public static <T> List<T> asList(T... items){
        // Null or no arguments give a new empty list rather than a shared immutable one.
        if (Objects.isNull(items) || items.length == 0) {
            return new ArrayList<>(1);
        }
        List<T> list = new ArrayList<>(items.length);
        for (T item : items) {
            if (!EmptyUtil.isEmpty(item)) {
                list.add(item);
            }
        }
        return list;
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... items){
        // Duplicates collapse; null or no arguments give a new empty set.
        if (Objects.isNull(items) || items.length == 0) {
            return new HashSet<>(2);
        }
        Set<T> set = new HashSet<>(items.length);
        for (T item : items) {
            if (!EmptyUtil.isEmpty(item)) {
                set.add(item);
            }
        }
        return set;
    }

    @SafeVarargs
    public static <T> Set<T> asSet(Set<T>... sets) {
        if (Objects.isNull(sets) || sets.length == 0) {
            return new HashSet<>(2);
        }
        // Unions the given sets, skipping empty sets and empty elements; for example {a}, {} and
        // {a, b} give {a, b}.
        return Arrays.stream(sets)
                .filter(EmptyUtil::isNoEmpty)
                .flatMap(Collection::stream)
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
    }
}
