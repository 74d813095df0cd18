// Replacement of the maker's framework: list helpers.
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * List helpers.
 */
public class ListUtils {

    /**
     * @return the list cut into consecutive pieces of at most size elements
     */
    public static <T> List<List<T>> splitList(List<T> list, long size) {
        List<List<T>> pieces = new ArrayList<>();
        for (int from = 0; from < list.size(); from += (int) size) {
            pieces.add(new ArrayList<>(list.subList(from, (int) Math.min(list.size(), from + size))));
        }
        return pieces;
    }
}
