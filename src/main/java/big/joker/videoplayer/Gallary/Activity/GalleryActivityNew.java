/*
 * Lists the device's videos either grouped into folders or as one flat list, and lets the user
 * pick clips into a reorderable grid and record new videos with the camera. onCreate binds the
 * views, clears the selection, sets the mode and titles, wires the listeners and then calls
 * loadBuckets. The toggle image, the popup menu and the back button move between the folder list
 * (loadBuckets) and the flat video list (queryMedia), each swapping the RecyclerView's adapter.
 * Mode flags, both list adapters and the clip list are public static fields, so they outlive any
 * single activity instance. Every change to the clip list rebuilds ClipListAdapter and updates the
 * clip counter.
 */
package big.joker.videoplayer.Gallary.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import big.joker.videoplayer.AdConfig;
import big.joker.videoplayer.Gallary.config.DynamicGridView;
import big.joker.videoplayer.Gallary.config.MediaBucket;
import big.joker.videoplayer.R;
import big.joker.videoplayer.adapter.BucketAdapter;
import big.joker.videoplayer.adapter.GalleryAdapter;
import big.joker.videoplayer.model.FlaggedText;
import big.joker.videoplayer.model.TextHolder;
import big.joker.videoplayer.setting.AppSettings;
import big.joker.videoplayer.setting.SettingActivity;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GalleryActivityNew extends AppCompatActivity implements big.joker.videoplayer.GalleryCallback {
    /**
     * Whether lists use the grid layout; when the toggle flips it, the icon becomes
     * R.drawable.list for true and R.drawable.grid for false.
     */
    public static boolean gridMode = false;
    /**
     * Set to "folder" or "Video" in this class; the toggle in bindViews checks for "Video" to
     * decide whether to change the column count and re-query.
     */
    public static String browseMode = "folder";
    public static String bucketKey = "";
    public static int bucketIndex = 0;
    /**
     * Value 1 makes back clear the clips and finish; onCreate sets it to 2, which makes back
     * reload the folder list instead.
     */
    public static int backPressMode = 2;
    public static BucketAdapter bucketAdapter;
    public static GalleryAdapter videoAdapter;
    public static Date startDate;
    public static ArrayList<String> savedList;
    public static ArrayList<String> savedSecondList;
    public static boolean bucketLoaded;
    public static boolean videoLoaded;
    public static boolean selectionActive;
    public static String currentFolder;
    public static int folderCount;
    public static int videoCount;
    public static int selectedCount;
    public static int savedPosition = 0;
    public static int savedOffset = 0;
    public static GalleryActivityNew instance = null;
    public static String selectedVideoPath;
    public static int popupCount;
    public static boolean popupClosed, popupOpening, popupSwitching, popupRequested, popupOpened;
    public static int popupPosition, popupState, spareCounterZ, spareCounterA0, spareCounterB0;
    public static LinearLayout bannerContainer;
    /**
     * Set to "list" by loadBuckets and fillVideoAdapter; the toggle also handles "konu" and
     * "bucket", and ignores any other value.
     */
    public static String loadType = "konu";
    public static ArrayList<String> selectedPaths = new ArrayList();
    /**
     * Static, so picked clips survive a new instance until clearSelection runs in onCreate or back
     * finishes with backPressMode 1.
     */
    public static ArrayList<TextHolder> clipList = new ArrayList();
    public String mediaType;
    public String selectMode;
    public ClipListAdapter clipAdapter;
    public DynamicGridView dragGrid;
    public ArrayList<MediaBucket> mediaItems = new ArrayList();
    public List<String> tabTitles = new ArrayList();
    public TextView videoCounter;
    public TextView titleText;
    public ImageView toggleButton;
    public RecyclerView recyclerView;
    public RelativeLayout halfView;
    public String capturePath;
    public Uri captureUri;
    public File captureDir;
    public Cursor cursor;
    public String videoPath;
    /**
     * Running total in milliseconds of recorded clips: onActivityResult adds each clip's duration
     * and removeClip subtracts it again.
     */
    public long totalDuration = 0;
    Button doneButton;
    ArrayList<String> folderNames;
    ImageView settingButton;
    RelativeLayout controlLayout;
    /**
     * Index of the highlighted clip in clipList, set by taps and drags and moved back into range
     * by removeClip.
     */
    int selectedIndex = 0;
    Button sizeButton;
    /**
     * 0 means halfView is at its normal height, 1 means it has been made 300 pixels taller.
     */
    int sizeState = 0;
    public String fullscreenMode;
    private LinearLayout.LayoutParams previousLayoutParams;
    private LinearLayout.LayoutParams currentLayoutParams;
    private String newFolderName;
    List videoItems;

    public GalleryActivityNew() {
        new ArrayList();
        new ArrayList();
    }

    private void onSingleSelect() {
    }

    /**
     * Routes a finished capture: "multy" appends it to the clip list, while "single" and "" go to
     * onSingleSelect, whose body is empty; any other value does nothing.
     */
    private void dispatchSelectMode() {
        if (this.selectMode.equals("single")) {
            onSingleSelect();
        } else if (this.selectMode.equals("multy")) {
            addClip();
        } else if (this.selectMode.equals(""))
            onSingleSelect();
    }

    /**
     * Must run before initTabs, setupClipGrid and loadBuckets, because they use the views found
     * here (halfView, controlLayout, dragGrid, recyclerView).
     */
    private void bindViews() {
        final ImageView toggleImage = (ImageView) findViewById(R.id.viewbanava);
        toggleImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // In the flat video list the flag only changes the column count (2 or 1), and the
                // list is queried again so the new manager gets a fresh adapter.
                if (GalleryActivityNew.browseMode.equals("Video")) {
                    if (GalleryActivityNew.gridMode) {
                        GalleryActivityNew.gridMode = false;
                    } else {
                        GalleryActivityNew.gridMode = true;
                    }
                    if (GalleryActivityNew.gridMode)
                        GalleryActivityNew.this.recyclerView.setLayoutManager(new GridLayoutManager(GalleryActivityNew.this, 2));
                    else
                        GalleryActivityNew.this.recyclerView.setLayoutManager(new GridLayoutManager(GalleryActivityNew.this, 1));
                    GalleryActivityNew.this.queryMedia("", 0);
                } else {
                    Log.println(Log.ASSERT, "konu", "" + GalleryActivityNew.loadType);
                    // For "konu" only the icon and flag change; nothing is reloaded.
                    if (GalleryActivityNew.loadType.equals("konu")) {
                        if (!GalleryActivityNew.gridMode) {
                            toggleImage.setImageResource(R.drawable.list);
                            GalleryActivityNew.gridMode = true;
                        } else {
                            toggleImage.setImageResource(R.drawable.grid);
                            GalleryActivityNew.gridMode = false;
                        }
                    } else if (GalleryActivityNew.loadType.equals("bucket")) {
                        // For "bucket" the open bucket is shown again through the adapter with the
                        // saved key and index, and no folder reload follows.
                        if (GalleryActivityNew.gridMode) {
                            toggleImage.setImageResource(R.drawable.grid);
                            GalleryActivityNew.gridMode = false;
                        } else {
                            toggleImage.setImageResource(R.drawable.list);
                            GalleryActivityNew.gridMode = true;
                        }
                        GalleryActivityNew.bucketAdapter.showBucket(GalleryActivityNew.bucketKey, GalleryActivityNew.bucketIndex);
                        return;
                    } else if (!GalleryActivityNew.loadType.equals("list"))
                        return;
                    else if (!GalleryActivityNew.gridMode) {
                        // For "list" the flag flips and loadBuckets rebuilds BucketAdapter, which
                        // receives the new gridMode.
                        toggleImage.setImageResource(R.drawable.list);
                        GalleryActivityNew.gridMode = true;
                    } else {
                        toggleImage.setImageResource(R.drawable.grid);
                        GalleryActivityNew.gridMode = false;
                    }
                    GalleryActivityNew.this.loadBuckets();
                }
            }
        });


        SearchView searchView = (SearchView) findViewById(R.id.searxch);
        ((EditText) searchView.findViewById(R.id.search_src_text)).setTextColor(getResources().getColor(R.color.white));
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            public boolean onClose() {
                GalleryActivityNew.this.titleText.setVisibility(View.VISIBLE);
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                GalleryActivityNew.this.titleText.setVisibility(View.GONE);
            }
        });
        // onQueryTextChange sends its text to whichever adapters exist. Each can still be null,
        // because it is created only once its list has been loaded.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                if (GalleryActivityNew.bucketAdapter != null) {
                    GalleryActivityNew.bucketAdapter.getFilter().filter(newText);
                }
                if (GalleryActivityNew.videoAdapter != null) {
                    GalleryActivityNew.videoAdapter.getFilter().filter(newText);
                }
                return true;
            }

            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        this.halfView = (RelativeLayout) findViewById(R.id.halfview);
        this.videoCounter = (TextView) findViewById(R.id.tv_videoCounter);
        this.doneButton = (Button) findViewById(R.id.doneBtn);
        this.controlLayout = (RelativeLayout) findViewById(R.id.relative1);
        this.sizeButton = (Button) findViewById(R.id.btnViewSizeChange);
        this.recyclerView = (RecyclerView) findViewById(R.id.gridview12);
        this.dragGrid = (DynamicGridView) findViewById(R.id.dynamic_grid);
        this.settingButton = (ImageView) findViewById(R.id.setting);
        this.titleText = (TextView) findViewById(R.id.txt);
        this.toggleButton = (ImageView) findViewById(R.id.btn);
        // Starts as a single-column list; the Video-mode toggle later replaces the manager with
        // one or two columns.
        this.recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 1));
        this.recyclerView.setHasFixedSize(true);
    }

    /**
     * Turns each cursor row's "_data" path into an unflagged FlaggedText, then hands the list to a
     * new GalleryAdapter. loadType is set to "list" before the empty check, so it changes even
     * when no rows come back.
     */
    private void fillVideoAdapter(Cursor videoCursor, String mode, int lastSelection) {
        this.videoItems = new ArrayList();
        loadType = "list";
        this.mediaType.equals("video");
        // With zero rows the current adapter is kept and only a toast is shown.
        if (videoCursor.getCount() > 0) {
            for (int i = 0; i < videoCursor.getCount(); i++) {
                videoCursor.moveToPosition(i);
                int columnIndex = videoCursor.getColumnIndex("_data");
                Log.i("jj", "setAdapter: " + videoCursor.getString(columnIndex).toString());
                // FLV files are left out of the list
                if (!videoCursor.getString(columnIndex).toString().endsWith(".flv")) {
                    Log.println(Log.ASSERT, "arrayList", "" + new FlaggedText(videoCursor.getString(columnIndex).toString(), false));
                    this.videoItems.add(new FlaggedText(videoCursor.getString(columnIndex).toString(), false));
                }
            }
            // BucketAdapter.instance is passed through; GalleryAdapter does not use it.
            // The mode and lastSelection arguments go straight to GalleryAdapter.
            videoAdapter = new GalleryAdapter(this, 0, this.videoItems, false, BucketAdapter.instance, mode, lastSelection);
            // The adapter holds the FlaggedText list rather than the cursor, so queryMedia can
            // close the cursor right after this call.
            this.recyclerView.setAdapter(videoAdapter);
            return;
        }
        Toast.makeText(this, getResources().getString(R.string.gallery_no_video_toast), Toast.LENGTH_LONG).show();
    }

    /**
     * Queries MediaStore for path and id, newest first by "datetaken", for videos or, with any
     * other mediaType, images. Any exception is printed and swallowed; a null cursor also lands
     * there because fillVideoAdapter calls getCount on it.
     */
    private void queryMedia(String mode, int lastSelection) {
        try {
            Uri uri;
            if (this.mediaType.equals("video"))
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            else
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String[] projection = {"_data", "_id"};
            this.cursor = getContentResolver().query(uri, projection, null, null, "datetaken DESC");
            fillVideoAdapter(this.cursor, mode, lastSelection);
            // Closed only after a successful fill; when an exception is thrown the cursor is not
            // closed here.
            this.cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Sets selectMode to "single" and mediaType to "video", so the merge panel is hidden and the
     * control bar's margins are zeroed. tabTitles ends up with two more entries: the gallery title
     * for the media type, then the folder title.
     */
    @SuppressLint({"WrongConstant"})
    private void initTabs() {
        this.selectMode = "single";
        this.mediaType = "video";
        if (this.selectMode.equals("multy")) {
            this.halfView.setVisibility(View.VISIBLE);
        } else {
            this.halfView.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.controlLayout.getLayoutParams();
            layoutParams.bottomMargin = 0;
            layoutParams.setMargins(0, 0, 0, 0);
            this.controlLayout.setLayoutParams(layoutParams);
        }
        List list;
        Resources resources;
        int i;
        if (this.mediaType.equals("video")) {
            list = this.tabTitles;
            resources = getResources();
            i = R.string.VideogalleryString;
        } else {
            list = this.tabTitles;
            resources = getResources();
            i = R.string.ImagegalleryString;
        }
        // The video or image title string is chosen above and added first, ahead of the folder
        // title.
        list.add(resources.getString(i));
        this.tabTitles.add(getResources().getString(R.string.FolderString));

    }

    /**
     * Empties both static selection lists; onCreate calls it so clips from an earlier instance do
     * not carry over.
     */
    private void clearSelection() {
        selectedPaths.clear();
        clipList.clear();
    }

    /**
     * Attaches the clip adapter and the drag, drop, long-click and click listeners to dragGrid;
     * the column count comes from the R.integer.column_count resource.
     */
    private void setupClipGrid() {
        this.clipAdapter = new ClipListAdapter(this, clipList, getResources().getInteger(R.integer.column_count));
        this.dragGrid.setAdapter(this.clipAdapter);
        this.dragGrid.setOnDropListener(new DropListener(this));
        this.dragGrid.setOnDragListener(new DragListener());
        this.dragGrid.setOnItemLongClickListener(new ItemLongClickListener());
        this.dragGrid.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * Builds the folder list from MediaStore video rows (bucket id, display name, path), newest
     * first, then adds an empty bucket for each saved folder name that matches no bucket.
     * mediaItems is kept across calls, so the contains check keeps a bucket from being added
     * twice. If the query returns null, nothing changes and the old adapter stays.
     */
    private void loadBuckets() {
        String folderPath;
        int bucketId;
        loadType = "list";
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Reads the names saved under "MyObject" by the create-folder dialog; when nothing is
        // stored, Gson yields null for the empty string, which the null check below handles.
        this.folderNames = new Gson().fromJson(defaultSharedPreferences.getString("MyObject", ""), new TypeToken<ArrayList<String>>() {
        }.getType());
        this.cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"bucket_id", "bucket_display_name", "_data"}, null, null, "datetaken DESC");
        if (this.cursor != null) {
            while (true) {
                if (this.cursor.moveToNext()) {
                    MediaBucket mediaBucket = new MediaBucket(this.cursor.getInt(0), this.cursor.getString(1), this.cursor.getString(2), false);
                    // Duplicate detection depends on MediaBucket's equals; many rows share one
                    // bucket, and only the first row seen for it is meant to be kept.
                    if (!this.mediaItems.contains(mediaBucket)) {
                        this.mediaItems.add(mediaBucket);
                    }
                } else {
                    // Saved folders that no video bucket matches are added as empty buckets
                    if (this.folderNames != null) {
                        for (int i2 = 0; i2 < this.folderNames.size(); i2++) {
                            boolean found = false;
                            new ArrayList();
                            Iterator it = this.mediaItems.iterator();
                            while (it.hasNext()) {
                                // A match is a substring test on the bucket name, so a saved
                                // "Clips" counts as found when a bucket is named "MyClips".
                                // Because synthetic buckets added earlier are also checked, a name
                                // saved twice yields one bucket.
                                if (((MediaBucket) it.next()).name.contains(this.folderNames.get(i2))) {
                                    found = true;
                                }
                            }
                            if (!found) {
                                String path = Environment.getExternalStorageDirectory().getPath();
                                folderPath = path + "/" + this.folderNames.get(i2);
                                // Synthetic ids are 111111 plus the name's index: the first saved
                                // name gets 111111 and the third gets 111113.
                                bucketId = 111111 + i2;
                                MediaBucket mediaBucket2 = new MediaBucket(bucketId, this.folderNames.get(i2), folderPath, false);
                                this.mediaItems.add(mediaBucket2);
                            }
                        }
                    }
                    this.cursor.close();
                    Log.e("count", " " + this.mediaItems.size());
                    // A new BucketAdapter is built on each call with the current gridMode, which
                    // is how the toggle's change takes effect.
                    bucketAdapter = new BucketAdapter(this, 0, this.mediaItems, true, gridMode);
                    this.recyclerView.setAdapter(bucketAdapter);
                    return;
                }
            }
        }
    }

    /**
     * Appends the clip at videoPath to clipList, up to 10 clips, then rebuilds the grid adapter
     * and refreshes the counter, for example " 3 Clip".
     */
    private void addClip() {
        // With 10 clips already in the list, the new one is dropped and only a warning toast is
        // shown.
        if (clipList.size() >= 10) {
            Toast.makeText(this, getResources().getString(R.string.merge_max_video_alert), Toast.LENGTH_LONG).show();
            return;
        }
        // The id is the current time cast to int, so it is the low 32 bits of the millisecond
        // clock and can be negative.
        TextHolder textHolder = new TextHolder(this.videoPath, (int) System.currentTimeMillis());
        // Both branches add the clip and build a fresh ClipListAdapter, so the result is the same
        // whether or not an adapter existed.
        if (this.clipAdapter != null) {
            this.clipAdapter = null;
            clipList.add(textHolder);
            this.clipAdapter = new ClipListAdapter(this, clipList, getResources().getInteger(R.integer.column_count));
            this.dragGrid.setAdapter(this.clipAdapter);
            this.videoCounter.setText(" " + clipList.size() + " Clip");
            this.clipAdapter.notifyDataSetChanged();
        } else {
            clipList.add(textHolder);
            this.clipAdapter = new ClipListAdapter(this, clipList, getResources().getInteger(R.integer.column_count));
            this.dragGrid.setAdapter(this.clipAdapter);
            this.videoCounter.setText(" " + clipList.size() + " Clip");
            this.clipAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts an ACTION_VIEW intent for the URL; if no installed app handles it, a toast is shown
     * instead of letting ActivityNotFoundException escape.
     */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException unused) {
            Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the clip at position and subtracts its duration from totalDuration. If the file's metadata
     * can't be read, totalDuration is left unchanged.
     */
    public void removeClip(int position) {
        // ArrayList.remove throws IndexOutOfBoundsException for a position outside the list,
        // before any other state changes.
        TextHolder textHolder = clipList.remove(position);
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(textHolder.getText());
            this.totalDuration -= Long.parseLong(mediaMetadataRetriever.extractMetadata(9));
        } catch (Exception unused) {
        }
        try { mediaMetadataRetriever.release(); } catch (java.io.IOException unused) {}
        this.clipAdapter = null;
        this.clipAdapter = new ClipListAdapter(this, clipList, getResources().getInteger(R.integer.column_count));
        this.dragGrid.setAdapter(this.clipAdapter);
        this.videoCounter.setText(" " + clipList.size() + " Clip");
        this.clipAdapter.notifyDataSetChanged();
        // Keeps selectedIndex on the same clip where it can. Example: 5 clips, selectedIndex 3,
        // remove position 1, leaving 4 clips, so selectedIndex becomes 2. Removing the selected
        // clip itself resets it to 0, and removing a later clip leaves it unchanged.
        if (this.selectedIndex <= clipList.size()) {
            if (position >= this.selectedIndex) {
                if (position == this.selectedIndex) {
                    this.selectedIndex = 0;
                }
                if (this.selectedIndex <= 0) {
                    this.selectedIndex = 0;
                }
            } else {
                this.selectedIndex = this.selectedIndex - 1;
                if (this.selectedIndex <= 0) {
                    this.selectedIndex = 0;
                }
            }
        } else {
            this.selectedIndex = 0;
        }
        // Final range guard: an index equal to or past the new size, for example 3 after the list
        // shrinks to 3, falls back to 0.
        if (this.selectedIndex >= clipList.size()) {
            this.selectedIndex = 0;
        }
        clipList.size();
    }

    /**
     * Only request code 2 is handled, which matches the capture intent started by
     * CaptureDialogListener.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the camera result: the recorded file's duration decides whether the clip is used
        // or the user is asked to record again.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 2) {
            return;
        }
        if (resultCode == RESULT_OK) {
            // The path comes from the captureUri that CaptureDialogListener set, not from the
            // result intent, so that field must still hold the file that was started.
            String path = this.captureUri.getPath();
            this.videoPath = path.trim();
            Log.e("GalleryActivity", "u=" + path);
            Log.e("GalleryActivity", "videoPath=" + this.videoPath);
            long parseLong;
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(this.videoPath);
                // The duration is read in milliseconds (metadata key 9) and added to totalDuration
                // before the length check below.
                parseLong = Long.parseLong(mediaMetadataRetriever.extractMetadata(9));
                try {
                    Log.e("GalleryActivity", "timeInmillisec=" + parseLong);
                    this.totalDuration += parseLong;
                } catch (Exception e) {
                    Log.e("GalleryActivity", "exception e1=" + e);
                    if (this.mediaType.equals("video")) {
                        if (parseLong < 1000) {
                            showRecordDialog();
                        } else {
                            dispatchSelectMode();
                        }
                    } else if (!this.mediaType.equals("image")) {
                        dispatchSelectMode();
                    }
                }
            } catch (Exception e) {
                parseLong = 0;
                Log.e("GalleryActivity", "exception e1=" + e);
                if (!this.mediaType.equals("video") && !this.mediaType.equals("image")) {
                    dispatchSelectMode();
                }
            }
            try { mediaMetadataRetriever.release(); } catch (java.io.IOException unused) {}
            // Clips under 1000 ms, including any whose duration could not be read (parseLong is
            // 0), open the record-again dialog; for example 800 ms opens the dialog and 2500 ms
            // goes on to dispatchSelectMode. For "image" the method stops here.
            if (this.mediaType.equals("video")) {
                if (parseLong < 1000) {
                    showRecordDialog();
                    return;
                }
            } else if (this.mediaType.equals("image")) {
                return;
            }
            dispatchSelectMode();
        } else if (resultCode == RESULT_CANCELED) {
            // A cancelled capture and any other non-OK result show different toasts, and the clip
            // list is unchanged in both cases.
            Toast.makeText(this, getResources().getString(R.string.gallery_recording_cancle), Toast.LENGTH_LONG).show();

        } else {
            Toast.makeText(this, getResources().getString(R.string.gallery_recording_failed), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Back does not close the screen in the default mode; it returns to the folder list and
     * restores the matching title, and in single mode the banner as well.
     */
    @SuppressLint({"WrongConstant"})
    public void onBackPressed() {
        Log.println(Log.ASSERT, "isBucketload", "isBucketload");
        // Only mode 1 clears the static clip list before finishing, so picked clips do not remain
        // for the next instance.
        if (backPressMode == 1) {
            clipList.clear();
            finish();

        } else {
            // Back always shows the folder list, so the toggle acts on folders again.
            browseMode = "folder";
            // Runs loadBuckets again even if the folder list is already shown, which also picks up
            // newly saved folders.
            loadBuckets();
            if (this.selectMode.equals("multy")) {
                this.titleText.setText(getResources().getString(R.string.GalleryTextMerge).toUpperCase());
            } else {
                this.titleText.setText(getResources().getString(R.string.GalleryText));
                bannerContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The static instance points at the newest activity, and it is set before any view work.
        instance = this;
        AppSettings.getInstance(this);
        setContentView(R.layout.activity_gallery_new);
        // A banner ad view is added to banner_container; the other handlers hide or show that
        // container depending on the screen.
        final AdView mAdView = new AdView(getApplicationContext(), AdConfig.bannerId, AdSize.BANNER_HEIGHT_50);
        bannerContainer = (LinearLayout) findViewById(R.id.banner_container);
        bannerContainer.addView(mAdView);
        mAdView.loadAd();


        // Formats the launch time, which is stored under "time" only on the first launch.
        final DateFormat df = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a");
        startDate = new Date();
        String res = df.format(startDate);
        SharedPreferences shpNew = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
        final SharedPreferences.Editor editor = shpNew.edit();
        savedList = new ArrayList();
        savedSecondList = new ArrayList();
        SharedPreferences shp11 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The two saved lists are read only when their flag integers equal 1; otherwise they stay
        // as the empty lists created just above.
        if (shp11.getInt("navolavava", 0) == 1) {
            savedList = new Gson().fromJson(shp11.getString("newlist", ""), new TypeToken<ArrayList<String>>() {
            }.getType());
            if (shp11.getInt("navolavava1", 0) == 1) {
                savedSecondList = new Gson().fromJson(shp11.getString("newnewlist", ""), new TypeToken<ArrayList<String>>() {
                }.getType());
            }
        }
        // "val" is 0 only until the first launch writes 1, which keeps the stored first-launch
        // time from being overwritten.
        int i = shpNew.getInt("val", 0);
        Log.println(Log.ASSERT, "newlist", "" + GalleryActivityNew.savedList);
        // The first launch time is stored once
        if (i == 0) {
            editor.putInt("val", 1);
            editor.putString("time", res);
            editor.apply();
        }

        Log.println(Log.ASSERT, "val1111", "" + i);
        Log.println(Log.ASSERT, "d1ate1", "" + shpNew.getString("time", "0000"));
        // Order matters: views are bound first, the selection is cleared, then initTabs sets
        // selectMode and mediaType, which the later title and result code read.
        bindViews();
        clearSelection();
        initTabs();
        backPressMode = 2;
        setupExtras();
        setupClipGrid();
        // When the extra is absent, getStringExtra returns null and the equals call throws, which
        // the empty catch absorbs.
        try {
            this.fullscreenMode = getIntent().getStringExtra("fullscreenmode");
            this.fullscreenMode.equals("fullscreen");
        } catch (Exception unused) {
        }
        AppSettings.getInstance(this);
        this.sizeButton.setOnClickListener(new SizeToggleListener(this));
        this.doneButton.setOnClickListener(new MergeClickListener(this));
        this.settingButton.setOnClickListener(new MenuClickListener(this));
        this.toggleButton.setOnClickListener(new BackClickListener(this));
        // Startup always opens in folder mode with the folder list loaded.
        browseMode = "folder";
        loadBuckets();
        if (this.selectMode.equals("multy")) {
            this.titleText.setText(getResources().getString(R.string.GalleryTextMerge).toUpperCase());
        } else {
            this.titleText.setText(getResources().getString(R.string.GalleryText));
        }
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Shown when a recorded clip is shorter than one second. It cannot be dismissed by tapping
     * outside; "Yes" starts a new capture through CaptureDialogListener and "No" only closes it.
     */
    public void showRecordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Info");
        builder.setMessage("Pl.Record another video. Video should be more than 1 second.");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new CaptureDialogListener());
        builder.setNegativeButton("No", new CancelDialogListener());


        AlertDialog dialog = builder.create();
        dialog.setIcon(R.drawable.info);
        dialog.show();
    }

    public void setupExtras() {

    }

    /**
     * After a drag ends, this leaves edit mode and reattaches the clip adapter, creating it if
     * none exists, so the grid shows clipList in the order DragListener left it.
     */
    class DropListener implements DynamicGridView.OnDropListener {
        DropListener(GalleryActivityNew galleryActivityNew) {
        }

        public void onDrop() {
            GalleryActivityNew.this.dragGrid.stopEditMode();
            if (GalleryActivityNew.this.clipAdapter != null) {
                GalleryActivityNew.this.dragGrid.setAdapter(GalleryActivityNew.this.clipAdapter);
            } else {
                GalleryActivityNew.this.clipAdapter = new ClipListAdapter(GalleryActivityNew.this, GalleryActivityNew.clipList, GalleryActivityNew.this.getResources().getInteger(R.integer.column_count));
                GalleryActivityNew.this.dragGrid.setAdapter(GalleryActivityNew.this.clipAdapter);
            }
            GalleryActivityNew.this.clipAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The on-screen back button runs the same logic as the system back key.
     */
    class BackClickListener implements View.OnClickListener {
        BackClickListener(GalleryActivityNew galleryActivityNew) {
        }

        public void onClick(View view) {
            GalleryActivityNew.this.onBackPressed();
        }
    }

    /**
     * Opens the options popup anchored on the settings icon and acts on the chosen item: share,
     * rate, more apps, privacy, settings, create folder, or switching between the video and folder
     * lists.
     */
    class MenuClickListener implements View.OnClickListener {
        MenuClickListener(GalleryActivityNew galleryActivityNew) {
        }

        public void onClick(View view) {
            PopupMenu popupMenu = new PopupMenu(GalleryActivityNew.this, GalleryActivityNew.this.settingButton);
            popupMenu.getMenuInflater().inflate(R.menu.menu_main, popupMenu.getMenu());
            // Force the popup menu to show item icons
            try {
                // Reflection reaches the popup's internal "mPopup" helper to call
                // setForceShowIcon(true); if the field or method is missing, the exception is
                // printed and the menu still shows, just without icons.
                for (Field field : popupMenu.getClass().getDeclaredFields()) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object obj = field.get(popupMenu);
                        Method declaredMethod = Class.forName(obj.getClass().getName()).getMethod("setForceShowIcon", new Class[]{Boolean.TYPE});
                        declaredMethod.invoke(obj, new Object[]{Boolean.valueOf(true)});
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only share returns early; the other ids are checked one after another and the
            // listener returns true at the end.
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int itemId = menuItem.getItemId();
                    if (itemId == R.id.action_share) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "APP NAME (Open it in Google Play Store to Download the Application)");
                        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + GalleryActivityNew.this.getPackageName());
                        GalleryActivityNew.this.startActivity(Intent.createChooser(intent, "Share via"));
                        return true;
                    }
                    if (itemId == R.id.action_rate) {
                        GalleryActivityNew.this.openUrl("market://details?id=" + GalleryActivityNew.this.getPackageName());
                    }
                    if (itemId == R.id.action_more) {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"));
                        GalleryActivityNew.this.startActivity(intent2);
                    }
                    if (itemId == R.id.privcy) {
                        Intent intent3 = new Intent(Intent.ACTION_VIEW);
                        intent3.setData(Uri.parse("https://policy.example"));
                        GalleryActivityNew.this.startActivity(intent3);
                    }
                    if (itemId == R.id.action_setting) {
                        GalleryActivityNew.this.startActivity(new Intent(GalleryActivityNew.this, SettingActivity.class));
                    }
                    if (itemId == R.id.createnew) {
                        // A custom dialog asks for a folder name and cannot be dismissed by
                        // tapping outside; only the create and cancel buttons close it.
                        final Dialog dialog = new Dialog(GalleryActivityNew.this);
                        LayoutInflater layoutInflater = GalleryActivityNew.this.getLayoutInflater();
                        // Window.FEATURE_NO_TITLE has to be requested before
                        // setContentView.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        View inflate = layoutInflater.inflate(R.layout.new_folder_create_dialog, null);
                        dialog.setContentView(inflate);
                        dialog.setCancelable(false);
                        final EditText editText = (EditText) inflate.findViewById(R.id.name);
                        ((Button) inflate.findViewById(R.id.create)).setOnClickListener(new View.OnClickListener() {
                            // Makes the folder under external storage, stores the list under
                            // "MyObject" and reloads the folder list. The new name is added to
                            // the names already saved.
                            public void onClick(View view) {
                                // The typed name is used as is, so text containing "/" creates
                                // nested directories under external storage.
                                String folderPath = "/" + editText.getText().toString() + "/";
                                GalleryActivityNew.this.newFolderName = editText.getText().toString();
                                Log.println(Log.ASSERT, "name1", folderPath);
                                File file = new File(Environment.getExternalStorageDirectory().getPath() + folderPath);
                                // The boolean result of mkdirs is ignored; the name is saved and
                                // listed even if the directory could not be created.
                                file.mkdirs();
                                if (GalleryActivityNew.this.folderNames == null) {
                                    GalleryActivityNew.this.folderNames = new ArrayList();
                                }
                                // No duplicate check is done here; loadBuckets later shows a
                                // repeated name only once.
                                GalleryActivityNew.this.folderNames.add(editText.getText().toString());
                                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(GalleryActivityNew.this.getApplicationContext());
                                SharedPreferences.Editor edit = defaultSharedPreferences.edit();
                                edit.putString("MyObject", new Gson().toJson(GalleryActivityNew.this.folderNames));
                                // commit writes synchronously, so the loadBuckets call below
                                // already reads the updated "MyObject" list.
                                edit.commit();
                                GalleryActivityNew.this.loadBuckets();

                                dialog.dismiss();
                            }
                        });
                        // Cancel only dismisses the dialog; no name is saved.
                        Button button = inflate.findViewById(R.id.cancel);
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                dialog.dismiss();

                            }
                        });
                        dialog.show();
                    }
                    if (itemId == R.id.video) {

                        // Switching to the flat list hides the banner, sets browseMode so the
                        // toggle changes columns, and queries all videos.
                        GalleryActivityNew.bannerContainer.setVisibility(View.GONE);
                        GalleryActivityNew.browseMode = "Video";
                        GalleryActivityNew.this.titleText.setText("Videos");
                        GalleryActivityNew.this.queryMedia("", 0);
                    }
                    // Switching back shows the banner, reloads folders and sets the title for the
                    // current selectMode.
                    if (itemId == R.id.folder) {
                        GalleryActivityNew.browseMode = "folder";
                        GalleryActivityNew.bannerContainer.setVisibility(View.VISIBLE);

                        GalleryActivityNew.this.loadBuckets();
                        if (GalleryActivityNew.this.selectMode.equals("multy")) {
                            GalleryActivityNew.this.titleText.setText(GalleryActivityNew.this.getResources().getString(R.string.GalleryTextMerge).toUpperCase());
                        } else {
                            GalleryActivityNew.this.titleText.setText(GalleryActivityNew.this.getResources().getString(R.string.GalleryText));
                        }
                    }
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /**
     * Needs at least two clips. It then sets the merge title and joins the clip paths; for [a.mp4,
     * b.mp4] the joined string is "a.mp4###b.mp4###", with a trailing separator.
     */
    class MergeClickListener implements View.OnClickListener {
        MergeClickListener(GalleryActivityNew galleryActivityNew) {
        }

        public void onClick(View view) {
            // With fewer than two clips the method shows a toast and stops before changing the
            // title.
            if (GalleryActivityNew.clipList.size() < 2) {
                Toast.makeText(GalleryActivityNew.this.getApplicationContext(), GalleryActivityNew.this.getResources().getString(R.string.gallery_merge_video_toast), Toast.LENGTH_LONG).show();
                return;
            }

                GalleryActivityNew.this.titleText.setText(GalleryActivityNew.this.getResources().getString(R.string.MergeVideo).toUpperCase());
                String joinedPaths = "";
                int i = 0;
                // Clip paths joined with "###"
                while (i < GalleryActivityNew.clipList.size()) {
                    joinedPaths = joinedPaths + GalleryActivityNew.clipList.get(i).getText() + "###";
                    i++;
                }

        }
    }

    /**
     * Toggles the merge panel between its normal height and 300 pixels taller, using sizeState and
     * swapping the button background.
     */
    class SizeToggleListener implements View.OnClickListener {
        SizeToggleListener(GalleryActivityNew galleryActivityNew) {
        }

        public void onClick(View view) {
            LinearLayout.LayoutParams layoutParams;
            RelativeLayout relativeLayout;
            if (GalleryActivityNew.this.sizeState == 0) {
                GalleryActivityNew.this.sizeState = 1;
                GalleryActivityNew.this.sizeButton.setBackgroundResource(R.drawable.thumb_output_segment_bg_doun);
                layoutParams = (LinearLayout.LayoutParams) GalleryActivityNew.this.halfView.getLayoutParams();
                // The height changes in place on the existing params object; for example 400
                // becomes 700 and the next tap brings it back to 400.
                layoutParams.height += 300;
                relativeLayout = GalleryActivityNew.this.halfView;
            } else {
                GalleryActivityNew.this.sizeState = 0;
                GalleryActivityNew.this.sizeButton.setBackgroundResource(R.drawable.thumb_output_segment_bg_up);
                // previousLayoutParams and currentLayoutParams both refer to the same params
                // object as halfView, so the subtraction changes the params that are set again
                // below.
                GalleryActivityNew.this.currentLayoutParams = (LinearLayout.LayoutParams) GalleryActivityNew.this.halfView.getLayoutParams();
                GalleryActivityNew.this.previousLayoutParams = GalleryActivityNew.this.currentLayoutParams;
                GalleryActivityNew.this.previousLayoutParams.height -= 300;
                relativeLayout = GalleryActivityNew.this.halfView;
                layoutParams = GalleryActivityNew.this.currentLayoutParams;
            }
            relativeLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Closes the record-again dialog without starting a capture.
     */
    class CancelDialogListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
        }
    }

    /**
     * A long press starts drag mode on that cell; returning true marks the long press as handled,
     * so a normal click is not also delivered.
     */
    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        ItemLongClickListener() {
        }

        /**
         * The position i is the cell in dragGrid, which matches its index in clipList.
         */
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long j) {
            GalleryActivityNew.this.dragGrid.startEditMode(i);
            return true;
        }
    }

    /**
     * Keeps clipList in step with the grid as a dragged cell passes other cells during a drag.
     */
    class DragListener implements DynamicGridView.OnDragListener {
        DragListener() {
        }

        /**
         * Moves the item from i to i2 with adjacent swaps, shifting the items in between by one.
         * Example: [A,B,C,D] with i=1 and i2=3 gives [A,C,B,D], then [A,C,D,B].
         */
        public void onDragPositionsChanged(int i, int i2) {
            if (i != i2) {
                if (i < i2) {
                    while (i < i2) {
                        Collections.swap(GalleryActivityNew.clipList, i, i + 1);
                        i++;
                    }
                } else {
                    while (i > i2) {
                        Collections.swap(GalleryActivityNew.clipList, i, i - 1);
                        i--;
                    }
                }
            }
            // The dragged clip stays selected at its new position.
            GalleryActivityNew.this.selectedIndex = i2;
        }

        public void onDragStarted(int i) {
        }
    }

    /**
     * A tap selects a clip and refreshes the grid, which also redraws the other cells.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
        ItemClickListener() {
        }

        /**
         * clipAdapter must not be null here; setupClipGrid creates it in onCreate before any tap
         * can happen.
         */
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
            GalleryActivityNew.this.selectedIndex = i;
            GalleryActivityNew.this.clipAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts a new video capture into a time-stamped .mp4 under external storage and closes the
     * dialog.
     */
    class CaptureDialogListener implements DialogInterface.OnClickListener {
        CaptureDialogListener() {
        }

        public void onClick(DialogInterface dialogInterface, int i) {
            // The capture directory is created on first use; if it already exists it is reused.
            GalleryActivityNew.this.captureDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Videditor_CamCapture");
            if (!GalleryActivityNew.this.captureDir.exists()) {
                GalleryActivityNew.this.captureDir.mkdirs();
            }
            // The millisecond timestamp makes each file name different between captures, for
            // example Vid_Cam plus the time and ".mp4".
            GalleryActivityNew.this.capturePath = GalleryActivityNew.this.captureDir.getAbsolutePath() + "/Vid_Cam" + System.currentTimeMillis() + ".mp4";
            File file = new File(GalleryActivityNew.this.capturePath);
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            GalleryActivityNew.this.captureUri = Uri.fromFile(file);
            // EXTRA_OUTPUT tells the camera app where to write the file. onActivityResult reads it
            // back from captureUri under request code 2.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, GalleryActivityNew.this.captureUri);
            GalleryActivityNew.this.startActivityForResult(intent, 2);
            dialogInterface.cancel();
        }
    }


}
