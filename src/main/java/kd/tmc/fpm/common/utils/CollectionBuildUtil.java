package kd.tmc.fpm.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builders of collections.
 */
public class CollectionBuildUtil {

    private CollectionBuildUtil() {
    }

    /**
     * The Cartesian product of the lists: every combination taking one element of each list, in
     * the order of the lists. [a,b] and [x,y,z] give [a,x],[a,y],[a,z],[b,x],[b,y],[b,z].
     */
    public static <T> List<List<T>> descartes(List<List<T>> lists) {
        // The seed is one empty combination, so no lists give [[]], and an empty list among them
        // makes the result empty.
        List<List<T>> result = Collections.singletonList(new ArrayList<>());
        for (List<T> list : lists) {
            // This is the exact size of the next round, e.g. 2 combinations × 3 elements = 6.
            List<List<T>> next = new ArrayList<>(result.size() * list.size());
            for (List<T> combination : result) {
                for (T element : list) {
                    List<T> extended = new ArrayList<>(combination.size() + 1);
                    extended.addAll(combination);
                    extended.add(element);
                    next.add(extended);
                }
            }
            result = next;
        }
        // Copied because the seed singletonList is immutable and would be returned as is when
        // lists is empty.
        return new ArrayList<>(result);
    }
}
