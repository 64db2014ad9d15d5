/*
 * Lists media folders in the activity's RecyclerView. Each row shows a Glide thumbnail, the folder
 * name and the parent directory of the bucket's sample path. Tapping a row runs showBucket, which
 * queries MediaStore for that bucket, and populateImages then swaps the activity's adapter for a
 * GalleryAdapter of file paths; the bucket name and id are also copied into static fields on
 * GalleryActivityNew. getFilter narrows the shown list by name while allBuckets keeps the full
 * list, and both start as the same list object. Rows also wire a rename/delete popup menu to a
 * button that the holder hides.
 */
package big.joker.videoplayer.adapter;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import big.joker.videoplayer.Gallary.Activity.GalleryActivityNew;
import big.joker.videoplayer.Gallary.config.MediaBucket;
import big.joker.videoplayer.R;
import big.joker.videoplayer.model.FlaggedText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class BucketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private GalleryActivityNew activity;
    /**
     * The constructor replaces this with the albums list itself, so buckets and allBuckets are one
     * object until a non-empty filter publishes a new list.
     */
    private ArrayList<MediaBucket> buckets = new ArrayList<>();
    /**
     * gridSpan and listSpan are the view types from getItemViewType; onCreateViewHolder ignores
     * the type and picks the layout from gridMode.
     */
    private int gridSpan = 2;
    /**
     * Holds the bucketId of the last tapped row, not its adapter position.
     */
    int selectedIndex;

    private int listSpan = 1;
    private ArrayList<MediaBucket> allBuckets;
    private int screenWidth;
    /**
     * Fixed at construction; it chooses both the column count here and the row layout in
     * onCreateViewHolder.
     */
    boolean gridMode;
    public static BucketAdapter instance;

        public BucketAdapter(GalleryActivityNew activity, int spanCount, ArrayList<MediaBucket> albums, boolean expand, boolean gridMode) {
        GalleryActivityNew.backPressMode = 1;

        this.gridMode = gridMode;
        allBuckets = albums;
        buckets = albums;
        this.activity = activity;
            if (this.activity instanceof GalleryActivityNew){
                if (gridMode){
                    // Grid mode shows two columns, list mode one.
                    activity.recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
                }else {
                    activity.recyclerView.setLayoutManager(new GridLayoutManager(activity, 1));
            }

        }

        // The guard is needed because pickRandomSpan keeps drawing until its number is no more
        // than the bucket count, which an empty list never allows.
        if (albums.size() >= 1) {
            this.pickRandomSpan();
        }
        LayoutInflater.from(activity);
    }


    /**
     * Turns the cursor's DATA paths into unflagged FlaggedText items and installs a new
     * GalleryAdapter built from them. The cursor must still be open here, because showBucket
     * closes it only after this returns. If the cursor is empty, the current adapter stays in
     * place.
     */
    private void populateImages(Cursor cursor, String key, int bucketId) {

        // The banner is hidden even when the cursor has no rows.
        GalleryActivityNew.bannerContainer.setVisibility(View.GONE);

        if (activity.mediaType.equals("video")){
        }

        int i, column;

        if (cursor.getCount() > 0) {
            List<FlaggedText> items = new ArrayList<>();

            for (i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                column = cursor.getColumnIndex(MediaColumns.DATA);

                // The match is case-sensitive, so a path ending ".FLV" is still added.
                if (!cursor.getString(column).endsWith(".flv")) {

                    items.add(new FlaggedText(cursor.getString(column), false));
                }
            }


            if (this.activity instanceof GalleryActivityNew) {
                // The adapter is kept in a static field as well as set on the view, and it
                // receives this adapter plus the bucket name and id it was built for.
                GalleryActivityNew.videoAdapter = new GalleryAdapter(activity, 0, items, false, this,key,bucketId);
                activity.recyclerView.setAdapter(GalleryActivityNew.videoAdapter);
            }

        }
    }

    @Override
    public int getItemCount() {
        return this.buckets.size();
    }

    @Override
    public long getItemId(int position) {
        // RecyclerView's default returns NO_ID here, since stable ids are not turned on.
        return super.getItemId(position);
    }

    /**
     * Queries MediaStore for files matching both the bucket name and id, newest first by
     * DATE_TAKEN. The cursor is stored on the activity and closed once read. Any failure is printed
     * and the current list stays.
     */
    public void showBucket(String key, int bucketId) {

        // Column count here follows the activity's static gridMode, not this adapter's
        // gridMode.
        if (GalleryActivityNew.gridMode) {

            activity.recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));

        } else {
            activity.recyclerView.setLayoutManager(new GridLayoutManager(activity, 1));
        }

        try {

            Uri contentUri;
            String selection;
            String[] projection;

            // "video" reads the video table; any other mediaType reads the image table.
            if (activity.mediaType.equals("video")) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else {
                contentUri = Media.EXTERNAL_CONTENT_URI;
            }
            // The bucket name is passed as a selection argument so quotes in folder names cannot break the query
            selection = "bucket_display_name = ? And bucket_id = " + bucketId;
            projection = new String[]{MediaColumns.DATA, Media._ID};
            // Both the name and the id must match for a row to be returned.
            activity.cursor = activity.getContentResolver().query(contentUri, projection, selection, new String[]{key}, Media.DATE_TAKEN + " DESC");
            populateImages(activity.cursor, key, bucketId);
            // Closed only after populateImages has read every row. If query returns null,
            // populateImages throws and the catch below prints it.
            activity.cursor.close();
        } catch (Exception ex) {

            ex.printStackTrace();
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Folder entries get type 2 and all others get type 1; for example, a list of one folder
        // and one non-folder yields types 2 and 1.
        return (this.buckets.get(position).isFolder()) ? this.gridSpan : this.listSpan;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (gridMode) {

            return new BucketHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.gride_create_to_list, parent, false));
        } else {
            return new BucketHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_list_bucket_adapter, parent, false));
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The thumbnail is resized to a square a quarter of the screen wide on every bind, so a
        // 1080-px-wide screen gives 270×270.
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        final BucketHolder bucketHolder = (BucketHolder) holder;
        final LinearLayout parent = (LinearLayout) bucketHolder.thumbnail.getParent();

        try {
            ViewGroup.LayoutParams layoutParams = bucketHolder.thumbnail.getLayoutParams();
            layoutParams.width = screenWidth / 4;
            layoutParams.height = screenWidth / 4;
            bucketHolder.thumbnail.setLayoutParams(layoutParams);
            // The same drawable serves as both placeholder and error image. Any exception, such as
            // a null path, is swallowed and the row keeps whatever image it had.
            RequestBuilder<Bitmap> requestBuilder = Glide.with(activity).asBitmap();
            requestBuilder.load(buckets.get(position).path.toString());
            requestBuilder.apply(new RequestOptions().placeholder(R.drawable.gallery_backgroundvideo).error(R.drawable.gallery_backgroundvideo));
            requestBuilder.into(bucketHolder.thumbnail);
            Log.println(Log.ASSERT, "BucketEntry",""+buckets.get(position).path.toString());
        } catch (Exception e) {
        }

        // The click target is the thumbnail's parent layout, not the whole row. position is
        // captured at bind time, so every list change below calls notifyDataSetChanged to rebind
        // it.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GalleryActivityNew.loadType = "bucket";
                BucketAdapter.this.showBucket(bucketHolder.nameText.getText().toString(), buckets.get(position).bucketId);
                GalleryActivityNew.bucketKey = bucketHolder.nameText.getText().toString();
                GalleryActivityNew.bucketIndex = buckets.get(position).bucketId;
                Log.println(Log.ASSERT, "initPhoneImages", "" + bucketHolder.nameText.getText().toString());
                Log.println(Log.ASSERT, "initPhoneImages", "" + buckets.get(position).bucketId);

                if (BucketAdapter.this.activity instanceof GalleryActivityNew) {
                    BucketAdapter.this.activity.titleText.setText(bucketHolder.nameText.getText().toString());
                }
                selectedIndex = buckets.get(position).bucketId;
            }
        });
        // The name is set after the listener is attached; this is harmless because the listener
        // reads the text only when clicked.
        bucketHolder.nameText.setText(buckets.get(position).name);
        try {
            // path is a file inside the folder, so its parent directory is what the row shows. Any
            // exception, such as a null path, leaves the old text.
            File sampleFile = new File(buckets.get(position).path);
            String folderPath = sampleFile.getParent();
            bucketHolder.pathText.setText(folderPath);
            Log.println(Log.ASSERT, "length", "" + buckets.get(position).path.length());
        } catch (Exception e) {
        }
        bucketHolder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Menu items are matched by title text, so changing the titles "Rename" or
                // "Delete" in the menu resource stops them from working.
                PopupMenu popup = new PopupMenu(activity, bucketHolder.menuButton);
                popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getTitle().equals("Rename")) {

                            final Dialog dialog = new Dialog(activity);
                            LayoutInflater inflater = activity.getLayoutInflater();
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            View view = inflater.inflate(R.layout.new_folder_create_dialog, null);
                            dialog.setContentView(view);
                            dialog.setCancelable(false);
                            final EditText nameInput = (EditText) view.findViewById(R.id.name);
                            Button save = (Button) view.findViewById(R.id.create);
                            save.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String newName = nameInput.getText().toString();
                                    // The folder being renamed is the sample file's parent. For
                                    // path /sd/Movies/a.mp4 and new name Clips, /sd/Movies becomes
                                    // /sd/Clips.
                                    String filePath = new File(buckets.get(position).path).getParent();
                                    Log.println(Log.ASSERT, "filePath", "" + newName);
                                    Log.println(Log.ASSERT, "newName", "" + filePath);
                                    File from = new File(filePath);
                                    String ext = "";
                                    // A directory is not a file, so ext stays empty for folders.
                                    if (from.isFile()) {
                                        ext = filePath.substring(filePath.lastIndexOf("."), filePath.length());
                                    }
                                    newName.length();
                                    File to = new File(filePath.substring(0, filePath.lastIndexOf("/")) + "/" + newName + ext);
                                    // Whether the rename succeeds or fails, the bucket entries
                                    // keep their old name and path, and notifyDataSetChanged only
                                    // redraws them.
                                    if (!from.renameTo(to)) {
                                        Toast.makeText(activity, "Rename failed", Toast.LENGTH_LONG).show();
                                    }
                                    notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            });
                            ((Button) view.findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }

                        if (item.getTitle().equals("Delete")) {
                            // Deletes the video-table rows of this folder's bucket and drops the
                            // folder from the list.
                            File folder = new File(buckets.get(position).path);
                            folder = new File(folder.getParent());
                            FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", folder);
                            // Removes every video-table row whose BUCKET_ID equals this bucket's
                            // id. Image-table rows are not touched by this call.
                            activity.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.BUCKET_ID + "=?", new String[]{"" + buckets.get(position).bucketId});
                            MediaBucket deleted = buckets.get(position);
                            allBuckets.remove(deleted);
                            // When both fields hold the same list, this second remove finds
                            // nothing. After a filter they are different lists and each must drop
                            // the entry.
                            buckets.remove(deleted);
                            notifyDataSetChanged();
                        }

                        // Returning true consumes every item click, including titles that match
                        // neither branch.
                        return true;
                    }

                });
                popup.show();
            }
        });

    }


    // Picks a random value from 1 to 3 that does not exceed the number of buckets
    public int pickRandomSpan() {
        int num;
        do {

            // A new Random is made on each pass; each draw is uniform over 1 to 3, so with two
            // buckets a 3 is rejected and drawn again.
            Random random = new Random();
            int maxVal = 3;
            num = random.nextInt(maxVal) + 1;
        }  while (this.buckets.size() < num);
        return num;
    }


    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                ArrayList<MediaBucket> results;
                // An empty constraint restores the full list; otherwise names are matched
                // case-insensitively as substrings. This runs off the main thread, so the shown
                // buckets are replaced only in publishResults.
                if (charString.isEmpty()) {
                    results = allBuckets;
                } else {
                    ArrayList<MediaBucket> filteredList = new ArrayList<>();
                    Iterator<MediaBucket> it = allBuckets.iterator();
                    while (it.hasNext()) {
                        MediaBucket item = it.next();
                        // "cam" matches both "Camera" and "My Cam".
                        if (item.name.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(item);
                            Log.println(Log.ASSERT, "111--", "" + item);
                        }
                    }
                    results = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = results;
                Log.println(Log.ASSERT, "222", "" + results);
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // After an empty constraint, this sets buckets back to the allBuckets object
                // itself.
                buckets = (ArrayList) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Looks up the row views by id once per holder; the adapter parameter is not read.
     */
    public class BucketHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView nameText, pathText;
        ImageView menuButton;


        public BucketHolder(BucketAdapter adapter, View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.imageViewFromMediaChooserBucketRowView);
            nameText = (TextView) itemView.findViewById(R.id.nameTextViewFromMediaChooserBucketRowView);
            pathText = (TextView) itemView.findViewById(R.id.nameTextViewBucketPath);
            menuButton = (ImageView) itemView.findViewById(R.id.imageview);
            // Hidden as soon as the holder is made, although onBindViewHolder still attaches the
            // popup listener to it.
            menuButton.setVisibility(View.GONE);

        }
    }


}
