/*
 * Lists media file paths for GalleryActivityNew in a RecyclerView. In list mode a banner ad row is
 * placed at every fifth adapter row; in grid mode there are no ads. Tapping a row's thumbnail or
 * open button runs handleItemClick, which records the path as seen and reads its duration. Videos
 * shorter than a second are refused. Otherwise the path is either added to the merge clip list or
 * handed to openPlayer, which starts MainActivity or a popup service. A per-row popup menu
 * renames, deletes or describes the file, and getFilter narrows the shown list by file name.
 */
package big.joker.videoplayer.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import big.joker.videoplayer.AdConfig;
import big.joker.videoplayer.Gallary.Activity.ClipListAdapter;
import big.joker.videoplayer.Gallary.Activity.GalleryActivityNew;
import big.joker.videoplayer.R;
import big.joker.videoplayer.model.FlaggedText;
import big.joker.videoplayer.model.SizeFormatter;
import big.joker.videoplayer.model.TextHolder;
import big.joker.videoplayer.playerModule.MainActivity;
import big.joker.videoplayer.service.ApplicationOpenService;
import big.joker.videoplayer.service.DefaultService;
import big.joker.videoplayer.service.serviceThree;
import big.joker.videoplayer.service.serviceTwo;
import big.joker.videoplayer.setting.AppSettings;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Main dataset
     */
    public static List<FlaggedText> videoList;
    /**
     * Unfiltered list that getFilter searches. The constructor sets it to the same list object as
     * videoList, and filtering later replaces only videoList.
     */
    private List<FlaggedText> originalList;
    /**
     * Data index of the item most recently opened through openPlayer. It is static, so it outlives
     * any one adapter.
     */
    public static int selectedPosition;
    /**
     * Data index of the row bound last. Each bind overwrites it, so click listeners use the final
     * itemPosition captured at bind time instead.
     */
    private int position;
    private GalleryActivityNew activity;
    public View clickedView;
    /**
     * Gate checked by handleItemClick; when false, taps are ignored.
     */
    boolean clickEnabled = true;
    /**
     * Path of the row currently being bound. It is set while reading the name and reused for the
     * file-date check further down the same bind.
     */
    private String currentPath;
    /**
     * fileDate and savedDate are both cut to whole seconds by the shared date pattern before they
     * are compared to decide the new badge.
     */
    private Date fileDate;
    SharedPreferences preferences;
    private Date savedDate;
    private Date currentDate;
    /**
     * Row kinds returned by getItemViewType: 0 for a media item and 1 for a banner ad.
     */
    private int viewTypeItem = 0, viewTypeAd = 1;
    /**
     * Data index of the row whose thumbnail or open button was tapped last.
     */
    private int clickedPosition;


    /**
     * Needs a non-null photoList, since its size is read here. It stores the activity, shares
     * photoList as both the shown and the unfiltered list, and sets the activity's static
     * backPressMode to 2.
     */
    public GalleryAdapter(GalleryActivityNew activity, int columnCount, List<FlaggedText> photoList, boolean showHeader, BucketAdapter bucketAdapter, String mode, int lastSelection) {
        this.activity = activity;
        GalleryActivityNew.backPressMode = 2;
        videoList = photoList;
        originalList = videoList;
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        if (videoList.size() >= 1) {
            randomAdIndex();
        }
    }


    /**
     * Takes a data index, not an adapter row. It marks the item as opened, checks its length and
     * then dispatches it. notifyDataSetChanged at the end runs even when the alert is shown.
     */
    private void handleItemClick(View view, int position) {
        if (clickEnabled) {
            String path = videoList.get(position).text;

            // If the path is in savedList (files flagged new), it joins savedSecondList. That
            // whole list is written as JSON under "newnewlist", with "navolavava1" set to 1.
            // onBindViewHolder hides the badge for paths in savedSecondList.
            List<String> list = GalleryActivityNew.savedList;
            if (list != null) {
                for (String item : list) {
                    if (item.equals(path)) {
                        GalleryActivityNew.savedSecondList.add(item);

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        Gson gson = new Gson();
                        String json = gson.toJson(GalleryActivityNew.savedSecondList);
                        editor.putString("newnewlist", json);
                        editor.putInt("navolavava1", 1);
                        editor.commit();

                        break;
                    }
                }
            }

            /**
             * Duration Condition for video
             */
            long currentDuration = 0;
            // On any failure (unreadable source, missing key, unparsable text) the duration stays
            // 0, and totalDuration only grows when a duration was read. Because of this, an
            // unreadable video counts as shorter than a second below.
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try {
                metaRetriever.setDataSource(path);
                String convertedDur = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                currentDuration = Long.parseLong(convertedDur);
                activity.totalDuration += currentDuration;
            } catch (Exception e) {
            }
            try { metaRetriever.release(); } catch (java.io.IOException e) {}

            // Example: 850 ms shows the alert, while 1000 ms or more dispatches. Images skip the
            // length rule. A mediaType other than "video" or "image" dispatches nothing.
            if (this.activity.mediaType.equals("video")) {
                if (currentDuration < 1000L) {
                    showShortVideoAlert();
                } else {
                    dispatchSelection(path, position);
                }
            } else if (this.activity.mediaType.equals("image")) {
                dispatchSelection(path, position);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * "multy" appends the path to the clip list and "single" opens the item. Any other selectMode
     * does nothing.
     */
    private void dispatchSelection(String path, int position) {
        if (activity.selectMode.equals("multy") == true) {
            addClip(path);
        } else if (activity.selectMode.equals("single") == true) {

            playItem(position);
        }
    }


    // every fifth row of the list is an ad, so the data index lags behind
    private int toDataPosition(int displayPosition) {
        return displayPosition - (displayPosition / 5);
    }

    @SuppressLint("WrongConstant")
    static void openPlayer(int dataPosition) {
        // Expects a data index, not an adapter row. It records the path in selectedVideoPath and the index
        // in selectedPosition before starting MainActivity with the path under "id".
        GalleryActivityNew.selectedVideoPath = videoList.get(dataPosition).text;
        selectedPosition = dataPosition;
        // In popup mode a popup plays the pick instead: with several popups allowed, the first
        // free one, else DefaultService.
        if ("popumode".equals(GalleryActivityNew.instance.fullscreenMode)) {
            boolean several = AppSettings.getInstance(GalleryActivityNew.instance).isMultipleView();
            // Example with several views allowed: if DefaultService and serviceTwo are running but
            // serviceThree.instance is null, serviceThree is started. With the setting off,
            // DefaultService is always chosen.
            Class<?> popup = !several || DefaultService.instance == null ? DefaultService.class
                    : serviceTwo.instance == null ? serviceTwo.class
                    : serviceThree.instance == null ? serviceThree.class
                    : ApplicationOpenService.instance == null ? ApplicationOpenService.class : DefaultService.class;
            GalleryActivityNew.instance.startService(
                    new Intent(GalleryActivityNew.instance, popup).putExtra("mode", "popup"));
            return;
        }

        Intent intent = new Intent(GalleryActivityNew.instance, MainActivity.class);
        intent.putExtra("id", GalleryActivityNew.selectedVideoPath);
        GalleryActivityNew.instance.startActivity(intent);
        // Applies the slide animation to the transition just started; it takes effect when called
        // right after startActivity.
        GalleryActivityNew.instance.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void playItem(int position) {
        openPlayer(position);
    }


    /**
     * In grid mode rows map one to one onto items, because getItemViewType then never yields an
     * ad.
     */
    @Override
    public int getItemCount() {

        if (GalleryActivityNew.gridMode) {
            return videoList.size();
        }

        else if (videoList != null) {

            int itemCount = 0;
            if (videoList.size() > 0 && videoList.size() > 5) {
                // One ad row after the first five items, then one per further four, but only once
                // there are more than five. With 12 items this gives 12 + 2 = 14 rows, with ads at
                // rows 5 and 10, and row 13 maps back to item 11. With exactly 5 items no ad is added.
                itemCount = (videoList.size() - 2) / 4;
            }

            return videoList.size() + itemCount;
        } else return 0;

    }


    /**
     * Returns 0 when the file was renamed and -1 when aName is empty or renameTo fails. The old
     * extension, from the last '.', is kept only when the path is an existing regular file.
     * Example: "/sdcard/Movies/a.mp4" with "trip" becomes "/sdcard/Movies/trip.mp4".
     */
    public int renameFile(final String aFilePath, final String aName, final int aPosition) {
        String ext = "";
        Log.println(Log.ASSERT, "filePath", "" + aFilePath);
        Log.println(Log.ASSERT, "newName", "" + aName);
        File currentFile = new File(aFilePath);
        if (currentFile.isFile()) {
            ext = aFilePath.substring(aFilePath.lastIndexOf("."), aFilePath.length());
        }
        if (aName.length() >= 1) {
            File newFile = new File(aFilePath.substring(0, aFilePath.lastIndexOf("/")) + "/" + aName + ext);
            if (currentFile.renameTo(newFile)) {
                ContentResolver resolver = activity.getContentResolver();
                ContentValues values = new ContentValues(1);
                values.put(MediaStore.Video.Media.DATA, aFilePath.substring(0, aFilePath.lastIndexOf("/")) + "/" + aName + ext);
                // The MediaStore video row whose DATA equals the old path is pointed at the new
                // path. The current bucket is then reloaded through showBucket so the list shows
                // the new name.
                resolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Video.Media.DATA + "=?", new String[]{currentFile.getPath()});

                GalleryActivityNew.bucketAdapter.showBucket(GalleryActivityNew.bucketKey, GalleryActivityNew.bucketIndex);
                notifyDataSetChanged();
                return 0;
            }
        } else {
            return -1;
        }
        return -1;
    }


    /**
     * Falls back to RecyclerView's default, so rows carry no stable ids.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }


    /**
     * Caps the merge list at ten clips. With 9 already queued a tenth is added; with 10, a toast
     * shows merge_max_video_alert instead. Each entry pairs the path with the current time in
     * milliseconds cast to int.
     */
    @SuppressLint("WrongConstant")
    void addClip(String clipPath) {
        clickEnabled = false;
        int count = GalleryActivityNew.clipList.size();
        clickEnabled = true;

        if (count < 10) {
            GalleryActivityNew.clipList.add(new TextHolder(clipPath, (int) System.currentTimeMillis()));
            // Because clipAdapter is cleared just above, each add builds a fresh ClipListAdapter
            // over clipList, using the column_count integer, and attaches it to dragGrid.
            activity.clipAdapter = null;

            if (activity.clipAdapter != null) {
                activity.dragGrid.setAdapter(activity.clipAdapter);
            } else {
                activity.clipAdapter = new ClipListAdapter(activity, GalleryActivityNew.clipList, activity.getResources().getInteger(R.integer.column_count));
                activity.dragGrid.setAdapter(activity.clipAdapter);
                activity.clipAdapter.notifyDataSetChanged();
            }

            // Example: after the third add the counter reads " 3 Clip".
            activity.videoCounter.setText(" " + GalleryActivityNew.clipList.size() + " Clip");
            activity.clipAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(activity, activity.getResources().getString(R.string.merge_max_video_alert), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * In list mode rows 5, 10, 15 and so on are ads, and row 0 never is. This matches the extra
     * rows counted in getItemCount: with 12 items, rows 5 and 10 of 14 are ads.
     */
    @Override
    public int getItemViewType(int position) {

        if (GalleryActivityNew.gridMode) {
            return viewTypeItem;
        } else if (position > 0 && position % 5 == 0) {
            return viewTypeAd;
        } else {
            return viewTypeItem;
        }

    }

    /**
     * Item rows use create_video_list in grid mode and gallery_item_adaptor in list mode. Both
     * layouts must hold the ids GalleryViewHolder looks up. Ad rows use bannerad.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == viewTypeItem) {
            View view;

            if (GalleryActivityNew.gridMode) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.create_video_list, parent, false);
                return new GalleryViewHolder(view, viewType);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item_adaptor, parent, false);
                return new GalleryViewHolder(view, viewType);
            }
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bannerad, parent, false);
            return new GalleryViewHolder(view, viewType);
        }
    }

    /**
     * In list mode the adapter row is turned into a data index before any list access. Example:
     * row 7 becomes 7 - 7/5 = 6.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        this.position = position;
        if (!GalleryActivityNew.gridMode) {
            this.position = toDataPosition(position);
        }
        // Captured as final so the click and menu listeners keep this row's index after later
        // binds change the position field.
        final int itemPosition = this.position;

        GalleryViewHolder galleryHolder = (GalleryViewHolder) holder;

        if (galleryHolder.viewType == viewTypeAd) {
            if (GalleryActivityNew.gridMode) {
                galleryHolder.adContainer.setVisibility(View.GONE);
            } else {
                galleryHolder.adContainer.setVisibility(View.VISIBLE);
            }

            // Each bind of an ad row builds a new banner AdView for AdConfig.bannerAdUnitId and
            // loads it. It replaces whatever the recycled container held before.
            AdView adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(AdConfig.bannerAdUnitId);
            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);

            if (galleryHolder.adContainer != null) {
                galleryHolder.adContainer.removeAllViews();
            }
            galleryHolder.adContainer.addView(adView);
        } else {
            try {
                // Size comes from File.length, which is 0 for a missing file. "0 byte" is shown
                // only if reading the entry throws.
                galleryHolder.sizeText.setText("" + new SizeFormatter().formatSize(new File(videoList.get(this.position).text).length()));
                Log.println(Log.ASSERT, " mGalleryModelList", "" + videoList.get(this.position).text);
            } catch (Exception e) {
                galleryHolder.sizeText.setText("0 byte");
            }
            try {
                currentPath = videoList.get(this.position).text;
                // The name shown is the text after the last '/', so "/sdcard/DCIM/clip.mp4" shows
                // "clip.mp4".
                String filename = currentPath.substring(currentPath.lastIndexOf("/") + 1);
                Log.println(Log.ASSERT, " filename", "" + filename);
                galleryHolder.nameText.setText("" + filename);

                videoList.get(this.position);


            } catch (Exception e) {
            }
            try {
                // Glide loads the thumbnail straight from the path, using gallery_backgroundvideo
                // both while loading and on error.
                RequestBuilder<Drawable> crossFader = Glide.with(activity).load(videoList.get(this.position).text.toString());
                crossFader.apply(new RequestOptions().placeholder(R.drawable.gallery_backgroundvideo).error(R.drawable.gallery_backgroundvideo));
                crossFader.into(galleryHolder.thumbnail);
            } catch (Exception e) {
            }

            // Thumbnail and open button behave the same: both hand the bound data index to
            // handleItemClick.
            galleryHolder.thumbnail.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    clickedView = view;
                    clickedPosition = itemPosition;
                    handleItemClick(view, itemPosition);
                }
            });

            galleryHolder.openButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    clickedView = view;
                    clickedPosition = itemPosition;
                    handleItemClick(view, itemPosition);
                }
            });


            //Detecting the file modification time
            File file = new File(currentPath);
            // Formatting and reparsing through the pattern drops milliseconds. A file modified at
            // 10:15:30.742 compares as 10:15:30.000, matching the second-level precision of the
            // stored "time" string.
            Date lastModDate = new Date(file.lastModified());
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a");
            try {
                fileDate = formatter.parse(formatter.format(lastModDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            //current date
            formatter = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a");
            // The current time is used only as the fallback when "time" is absent from
            // "sharedPrefs". In that case savedDate is now, and only files modified later than
            // this second get the badge.
            currentDate = new Date();
            String currentDateString = formatter.format(currentDate);

            //shared preference
            preferences = activity.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            String savedDateString = preferences.getString("time", currentDateString);

            formatter = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a");
            try {
                savedDate = formatter.parse(savedDateString);
            } catch (ParseException e) {
                e.printStackTrace();
            }


            if (savedDate.after(fileDate)) {
                Log.println(Log.ASSERT, "Date1 is after Date2", "" + "Date1 is after Date2");
            }

            // A file modified after the saved time gets the badge. Its path is appended to
            // savedList, which must be non-null here, and the list is stored as JSON under
            // "newlist" with "navolavava" set to 1. The badge is hidden again if the path is
            // already in savedSecondList, meaning it was opened.
            if (savedDate.before(fileDate)) {
                String currentUri = videoList.get(this.position).text;
                galleryHolder.newBadge.setVisibility(View.VISIBLE);

                Log.println(Log.ASSERT, "nulllll", "" + GalleryActivityNew.savedList);
                Log.println(Log.ASSERT, "nulllllonlyuri", "" + currentUri);


                GalleryActivityNew.savedList.add(currentUri);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor1 = sharedPreferences.edit();
                Gson gson = new Gson();
                String json = gson.toJson(GalleryActivityNew.savedList);
                editor1.putString("newlist", json);
                editor1.putInt("navolavava", 1);
                editor1.commit();

                if (GalleryActivityNew.savedSecondList != null) {
                    for (String item : GalleryActivityNew.savedSecondList) {

                        if (item.equals(currentUri)) {

                            galleryHolder.newBadge.setVisibility(View.GONE);
                            break;
                        }
                    }
                }

            }

            if (savedDate.equals(fileDate)) {

            }
            // Menu items are told apart by their title text, so the titles in video_popup_menu
            // must read exactly "Rename", "Delete" and "Details".
            galleryHolder.listButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    PopupMenu popup = new PopupMenu(activity, v);

                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.video_popup_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        private Date detailDate;


                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            if (item.getTitle().equals("Rename")) {

                                // The name is prefilled without directory or extension, so
                                // "/x/clip.mp4" offers "clip". Input must be 2 to 50 characters,
                                // and the result of renameFile is not checked.
                                final String path = videoList.get(itemPosition).text;
                                final String filename = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
                                MaterialDialog.Builder dialog = new MaterialDialog.Builder(activity);
                                dialog.title("Rename file");
                                dialog.content("Please enter new file name.");
                                dialog.inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                                dialog.inputRange(2, 50);
                                dialog.positiveText("SUBMIT");
                                dialog.input(filename, filename, false, new MaterialDialog.InputCallback() {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input) {
                                        renameFile(path, input.toString(), itemPosition);
                                    }
                                });
                                dialog.show();

                            }
                            if (item.getTitle().equals("Delete")) {

                                // The dialog cannot be cancelled, so only its two buttons close
                                // it.
                                final Dialog deleteDialog = new Dialog(activity);
                                deleteDialog.setContentView(R.layout.deleted_file);
                                deleteDialog.setTitle("Video Details");
                                deleteDialog.setCancelable(false);
                                Button cancelButton = (Button) deleteDialog.findViewById(R.id.cancel);
                                Button okButton = (Button) deleteDialog.findViewById(R.id.ok);

                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        deleteDialog.dismiss();
                                    }
                                });
                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        File file = new File(videoList.get(itemPosition).text);
                                        // The file must lie under a path configured for the
                                        // "<package>.provider" FileProvider. Otherwise
                                        // getUriForFile throws before the MediaStore delete runs.
                                        Uri photoUri = FileProvider.getUriForFile(activity, activity.getApplicationContext()
                                                .getPackageName() + ".provider", file);
                                        activity.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                MediaStore.Video.Media.DATA + "=?", new String[]{file.getPath()});
                                        // itemPosition is the data index, so the entry removed
                                        // here is the one that was pressed. Its MediaStore row is
                                        // removed by path first, then the entry leaves both the
                                        // shown list and the unfiltered one.
                                        originalList.remove(videoList.remove(itemPosition));
                                        notifyDataSetChanged();
                                        deleteDialog.dismiss();

                                    }
                                });

                                deleteDialog.show();


                            }
                            // The view with id type receives the formatted modification date, and
                            // the view with id date receives the extension (for example "mp4" from
                            // "clip.mp4"). Name, full path and formatted size fill the others.
                            if (item.getTitle().equals("Details")) {
                                final Dialog dialog = new Dialog(activity);
                                dialog.setContentView(R.layout.dialog);
                                dialog.setTitle("Video Details");


                                TextView name = (TextView) dialog.findViewById(R.id.name);
                                TextView size = (TextView) dialog.findViewById(R.id.size);
                                TextView date = (TextView) dialog.findViewById(R.id.date);
                                TextView ext_type = (TextView) dialog.findViewById(R.id.type);
                                TextView durationText = (TextView) dialog.findViewById(R.id.duration);
                                TextView location = (TextView) dialog.findViewById(R.id.location);
                                final String path = videoList.get(itemPosition).text;

                                final String videoname = path.substring(path.lastIndexOf('/') + 1);
                                String ext = path.substring(path.lastIndexOf('.') + 1);
                                name.setText(videoname + "");

                                /*CODE FOR DATE*/
                                File file = new File(path);
                                Date lastModDate = new Date(file.lastModified());
                                SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a");
                                try {
                                    detailDate = formatter.parse(formatter.format(lastModDate));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                ext_type.setText(formatter.format(detailDate) + "");
                                location.setText(path + "");
                                size.setText("" + new SizeFormatter().formatSize(new File(videoList.get(itemPosition).text).length()));
                                // The dialog is shown before the duration is read, and the
                                // duration text is filled in afterwards.
                                dialog.show();


                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                long millSecond = 0;
                                try {
                                    retriever.setDataSource(activity, Uri.fromFile(file));
                                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                    millSecond = Long.parseLong(duration);
                                } catch (Exception e) {
                                }
                                try { retriever.release(); } catch (java.io.IOException e) {}

                                // Shows minutes plus the remaining seconds: 125000 ms gives "2
                                // min, 5 sec". Anything below a second is dropped, and a file
                                // whose duration cannot be read shows "0 min, 0 sec".
                                durationText.setText("" + String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(millSecond),
                                        TimeUnit.MILLISECONDS.toSeconds(millSecond) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millSecond))));
                                date.setText("" + ext);

                            }
                            // Every menu item, matched or not, is reported as handled.
                            return true;
                        }
                    });
                    popup.show();
                }
            });
        }
    }

    /**
     * An ad row fills only adContainer and a media row fills only the other views, so the unused
     * set stays null. For item rows viewType keeps Java's default 0, which equals viewTypeItem;
     * onBindViewHolder relies on this to pick the branch.
     */
    public class GalleryViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView newBadge;
        TextView sizeText;
        TextView nameText;

        ImageView listButton;
        LinearLayout openButton;
        LinearLayout adContainer;
        int viewType;

        public GalleryViewHolder(View view, int viewType) {
            super(view);
            if (viewType == viewTypeAd) {
                adContainer = (LinearLayout) view.findViewById(R.id.ll_ad_container);
                this.viewType = viewTypeAd;
            } else {
                thumbnail = (ImageView) view.findViewById(R.id.imageViewFromMediaChooserGridItemRowView);
                sizeText = (TextView) view.findViewById(R.id.size);
                openButton = (LinearLayout) view.findViewById(R.id.btnopen);
                newBadge = (ImageView) view.findViewById(R.id.newkarva);
                nameText = (TextView) view.findViewById(R.id.name);
                listButton = (ImageView) view.findViewById(R.id.list);
            }
        }
    }


    /**
     * Non-cancelable notice for videos under a second; only its Ok button, through
     * CancelClickListener, closes it.
     */
    public void showShortVideoAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Info");
        builder.setMessage("Video should be more than 1 second.");
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new CancelClickListener());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Closes the dialog whose button was pressed, whichever button it was.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {
        CancelClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }


    /**
     * Draws from 1 to 3 until the draw does not exceed the list size. With 2 items, a draw of 3 is
     * rejected and 1 or 2 is returned. An empty list would never pass, so the constructor calls it
     * only when at least one item exists.
     */
    public int randomAdIndex() {
        int randomNumber;

        do {
            Random rand = new Random();
            randomNumber = rand.nextInt(3) + 1;
        } while (videoList.size() < randomNumber);

        return randomNumber;
    }


    @Override
    public Filter getFilter() {
        // A new Filter is created on each call. Each one reads originalList and replaces the
        // static videoList.
        return new Filter() {
            // Filter runs this off the main thread, so it only builds the result. publishResults
            // assigns the shared videoList on the main thread before the refresh.
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString().toLowerCase();
                List<FlaggedText> results;
                // An empty query restores the full list held in originalList. Otherwise only the
                // file name after the last '/' is matched. Name and query are both lowercased.
                if (charString.isEmpty()) {
                    results = originalList;
                } else {

                    ArrayList<FlaggedText> filteredList = new ArrayList<>();

                    for (FlaggedText videoholder : originalList) {

                        String path = videoholder.text;
                        String orgName = path.substring(path.lastIndexOf("/") + 1);

                        // Example: the query "CAT" becomes "cat" and matches "/m/Cats.mp4", since
                        // "cats" contains it.
                        if (orgName.toLowerCase().contains(charString)) {

                            filteredList.add(videoholder);
                            Log.println(Log.ASSERT, "111--", "" + videoholder);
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
                // After an empty query videoList is originalList itself again. After any other
                // query it is a separate list holding a subset of the same entries.
                videoList = (ArrayList<FlaggedText>) results.values;
                notifyDataSetChanged();
            }
        };
    }

}
