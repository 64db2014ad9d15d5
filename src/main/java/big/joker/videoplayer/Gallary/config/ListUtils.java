/*
 * Reorders a list in place by removing the element and inserting it again at the target index; an
 * index outside the list makes remove or add throw.
 */
package big.joker.videoplayer.Gallary.config;

import java.util.List;

/**
 * List helpers for reordering adapter data.
 */
public class ListUtils {

    /**
     * Moves the element at from to index to, shifting the elements in between by one. For example,
     * A B C D moved from 0 to 2 becomes B C A D, and moved back from 2 to 0 becomes A B C D again.
     */
    public static <T> void moveItem(List<T> list, int from, int to) {
        T item = list.remove(from);
        list.add(to, item);
    }
}
