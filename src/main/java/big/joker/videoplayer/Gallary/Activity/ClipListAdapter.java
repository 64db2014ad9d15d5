/*
 * Turns each TextHolder's path into one cell of the grid. getView inflates a cell or reuses a
 * recycled one, reads the path, shows its last segment as the name and loads a Glide bitmap, then
 * wires the remove control back to the owning GalleryActivityNew. The list and column count go to
 * ItemListAdapter, and getItem reads the list from there.
 */
package big.joker.videoplayer.Gallary.Activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import big.joker.videoplayer.R;
import big.joker.videoplayer.adapter.ItemListAdapter;
import big.joker.videoplayer.model.TextHolder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/**
 * Cells of the gallery's clip grid (GalleryActivityNew.dragGrid). Each cell shows a clip's video
 * thumbnail and file name, and a remove control that hands the cell's position to
 * GalleryActivityNew.removeClip, which rebuilds this adapter over the shortened clip list. The
 * adapter keeps its own copy of the list: the grid reorders that copy while the activity's drag
 * listener reorders clipList the same way.
 */
public class ClipListAdapter extends ItemListAdapter {
    /**
     * The owning screen is kept so that a cell's remove tap can reach removeClip on the same
     * activity that built this adapter.
     */
    private GalleryActivityNew activity;

    public ClipListAdapter(GalleryActivityNew activity, List<TextHolder> clips, int columnCount) {
        super(activity, clips, columnCount);
        this.activity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ClipHolder holder;
        // A recycled cell already carries its ClipHolder in its tag, so findViewById runs only
        // when a cell is first inflated, not on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.clip_list_item, parent, false);
            holder = new ClipHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ClipHolder) convertView.getTag();
        }
        String path = ((TextHolder) getItem(position)).getText();
        // The name is the part after the last '/', so "/x/y/clip.mp4" shows "clip.mp4".
        holder.nameText.setText(path.substring(path.lastIndexOf('/') + 1));
        // Glide decodes the path as a bitmap. The same default background is shown while the
        // bitmap loads and when loading fails, so a cell never shows the previous clip's picture.
        Glide.with(getContext())
                .asBitmap()
                .load(path)
                .apply(new RequestOptions().placeholder(R.drawable.gallery_backgroundvideo).error(R.drawable.gallery_backgroundvideo))
                .into(holder.thumbnail);
        // The listener is set on every bind and replaces the one a recycled cell had. A tap
        // therefore removes the position this cell shows now, not the position it showed before it
        // was reused.
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.removeClip(position);
            }
        });
        return convertView;
    }

    /**
     * Views of one cell, looked up once when the cell is inflated.
     */
    static class ClipHolder {
        ImageView thumbnail;
        TextView nameText;
        ImageView removeButton;

        ClipHolder(View view) {
            thumbnail = (ImageView) view.findViewById(R.id.clip_thumbnail);
            nameText = (TextView) view.findViewById(R.id.clip_name);
            removeButton = (ImageView) view.findViewById(R.id.clip_remove);
        }
    }
}
