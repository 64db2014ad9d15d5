/*
 * Gives each registered item an id from a counter starting at 0 and keeps it in a map keyed by the
 * item. getItemId then returns the same id for an object wherever it sits, and hasStableIds
 * reports this. Subclasses must register items before they are shown.
 */
package big.joker.videoplayer.adapter;

import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

public abstract class StableIdAdapter extends BaseAdapter implements Reorderable  {
    private HashMap<Object, Integer> idMap;
    private int nextId;

    public StableIdAdapter() {
        this.idMap = new HashMap<Object, Integer>();
        this.nextId = 0;
    }

    protected void registerItem(Object item) {
        // Keys compare by equals, so equal items share one entry and the later id wins.
        // Registering "a", "b", "a" maps a to 2 and b to 1.
        this.idMap.put(item, this.nextId++);
    }

    protected void registerItems(List<?> items) {
        for (Object item : items) {
            registerItem(item);
        }
    }

    @Override
    public final long getItemId(int position) {
        // Positions are bounds-checked against the number of items shown; anything outside that
        // range gives -1.
        if (position < 0 || position >= getCount()) {
            return -1;
        }
        Object item = getItem(position);
        // Only registered items have an entry in the map, so every item shown must have passed
        // through registerItem.
        return idMap.get(item);
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }
}
