/*
 * Lets a caller read an adapter's column count and move an item between indexes.
 */
package big.joker.videoplayer.adapter;

public interface Reorderable {
    int getColumnCount();

    void moveItem(int from, int to);
}
