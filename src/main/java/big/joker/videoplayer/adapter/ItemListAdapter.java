/*
 * Keeps a list of items for a BaseAdapter grid with a set column count. Every item is registered
 * with StableIdAdapter for an id before it is added, so an id stays with its item and not with its
 * position when moveItem reorders the list. Subclasses supply getView.
 */
package big.joker.videoplayer.adapter;

import android.content.Context;

import big.joker.videoplayer.Gallary.config.ListUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemListAdapter extends StableIdAdapter {
    private ArrayList<Object> items = new ArrayList<>();
    private Context context;
    private int columnCount;

    public ItemListAdapter(Context context, List<?> data, int columnCount) {
        this.context = context;
        this.columnCount = columnCount;
        loadItems(data);
    }

    private void loadItems(List<?> data) {
        registerItems(data);
        // Adding after registering means every item in the list already has an id when getItemId
        // looks it up.
        this.items.addAll(data);
    }

    @Override
    public int getColumnCount() {
        return this.columnCount;
    }

    @Override
    public void moveItem(int from, int to) {
        // Only the target index is checked; with five items, a move to index 5 or beyond does
        // nothing.
        if (to < this.getCount()) {
            ListUtils.moveItem(this.items, from, to);
            notifyDataSetChanged();
        }
    }

    protected Context getContext() {
        return context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
}
