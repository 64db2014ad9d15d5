/*
 * Drives GalleryActivityNew under Robolectric the way the home screen's full-screen button opens
 * it. setUp grants the storage permissions, registers MediaStoreProvider and resets the static
 * gridMode; each test then seeds files with makeVideo before open builds the activity. The helpers
 * find RecyclerView rows by their text, open the gallery menu and a video's popup menu, and run
 * the main looper. The tests check the folder and video lists, search, the menu actions, rename,
 * delete, details, the player launch and banner placement, reading GalleryActivityNew's static
 * bucketAdapter, videoAdapter and selectedVideoPath directly.
 */
package big.joker.videoplayer.Gallary.Activity;

import static big.joker.videoplayer.AppStart.findList;
import static big.joker.videoplayer.AppStart.makeVideo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import big.joker.videoplayer.R;
import big.joker.videoplayer.adapter.GalleryAdapter;
import big.joker.videoplayer.mediastore.MediaStoreProvider;
import big.joker.videoplayer.model.FlaggedText;
import big.joker.videoplayer.model.SizeFormatter;
import big.joker.videoplayer.playerModule.MainActivity;
import big.joker.videoplayer.popupVideoModule.FirstScreenActivity;
import big.joker.videoplayer.setting.SettingActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/** The gallery as the home screen opens it for the full-screen player. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityNewTest {
    /**
     * Id of a folder row's name view. Video rows use R.id.name instead, which is how shown and
     * rowNamed tell the two kinds of row apart.
     */
    private static final int FOLDER_NAME = R.id.nameTextViewFromMediaChooserBucketRowView;
    private GalleryActivityNew gallery;

    @Before
    public void setUp() {
        // Granted before any activity is built, so permission checks made during setup pass and
        // the seeded files can be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // gridMode is static and survives from one test to the next.
        // listRowsMapToItemsAroundTheBanners sets it to true, so every test starts from the list
        // layout here.
        GalleryActivityNew.gridMode = false;
    }

    private GalleryActivityNew open() {
        // Extras for single selection of a video in full-screen mode.
        // folderListShowsEachVideoFolderAndCreatedFolders builds the gallery from the home
        // button's own intent instead.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivityNew.class)
                .putExtra("flag", "single").putExtra("inputType", "video").putExtra("fullscreenmode", "fullscreen");
        gallery = Robolectric.buildActivity(GalleryActivityNew.class, intent).setup().get();
        // Runs the main-thread work queued during setup before the tests read any rows.
        idle();
        return gallery;
    }

    private static void idle() {
        // Robolectric's paused looper runs queued main-thread tasks only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the list filter's worker thread publish its result. */
    private static void settle() throws InterruptedException {
        // About 400 ms in all (20 rounds of 20 ms). Filtering runs on a worker thread, so the loop
        // sleeps to give it time to finish and idles after each sleep to deliver the posted
        // result.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** Runs only the filter step a device runs off the main thread, and returns the list's row count. */
    private int rowsAfterWorkerStep(Filterable adapter, String query) throws Exception {
        // performFiltering is protected, so reflection calls it directly. The row count is read
        // before publishResults has run, which shows whether the worker step alone changed the
        // rows being shown.
        Method step = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        step.setAccessible(true);
        step.invoke(adapter.getFilter(), query);
        return gallery.recyclerView.getAdapter().getItemCount();
    }

    private View row(int position) {
        // Scrolling first makes the RecyclerView lay out the row, because
        // findViewHolderForAdapterPosition returns null for a position that has no laid-out view.
        gallery.recyclerView.scrollToPosition(position);
        idle();
        return gallery.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts the list shows in the views with this id, row by row. */
    private List<String> shown(int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < gallery.recyclerView.getAdapter().getItemCount(); i++) {
            // Rows without this id, such as banner rows or rows of the other list, are skipped, so
            // the result has one entry for each matching row.
            TextView text = row(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private View rowNamed(int id, String name) {
        for (int i = 0; i < gallery.recyclerView.getAdapter().getItemCount(); i++) {
            TextView text = row(i).findViewById(id);
            if (text != null && text.getText().toString().equals(name)) {
                return row(i);
            }
        }
        // The failure message lists the names that were present, to show what the list held
        // instead.
        throw new AssertionError("no row " + name + " in " + shown(id));
    }

    private void openFolder(String name) {
        ((View) rowNamed(FOLDER_NAME, name).findViewById(R.id.imageViewFromMediaChooserBucketRowView).getParent()).performClick();
        idle();
    }

    /** Opens the gallery menu and picks the item, as a tap on its row does. */
    private void menu(int itemId) {
        gallery.findViewById(R.id.setting).performClick();
        idle();
        // The menu lives in its own window. The last view the window manager added is the newest
        // window, so its ListView holds this menu's items.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(gallery.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView list = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // performItemClick runs the same path a tap runs, with the position also passed as
                // the row id.
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        fail("no menu item " + itemId);
    }

    /** Opens a video row's menu and picks the item. */
    private void videoMenu(String name, int itemId) {
        rowNamed(R.id.name, name).findViewById(R.id.list).performClick();
        // The row's R.id.list control opens a PopupMenu. ShadowPopupMenu returns the latest one,
        // so an item can be chosen by its id.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String storage(String path) {
        // Builds an absolute path under Robolectric's external storage, in the form the folder
        // rows display.
        return new File(Environment.getExternalStorageDirectory(), path).getPath();
    }

    @Test
    public void folderListShowsEachVideoFolderAndCreatedFolders() throws Exception {
        makeVideo("Movies", "a.mp4");
        makeVideo("Movies", "b.mp4");
        makeVideo("DCIM/Camera", "c.3gp");
        open();
        // Each name goes through the create-folder dialog. The second name contains a space, and
        // the checks below show it unchanged.
        for (String name : List.of("Mine", "Clips 2025")) {
            menu(R.id.createnew);
            Dialog create = ShadowDialog.getLatestDialog();
            ((TextView) create.findViewById(R.id.name)).setText(name);
            create.findViewById(R.id.create).performClick();
            idle();
        }
        // A fresh gallery is built from the intent the home screen's full-screen button starts, so
        // the created folders must be found again from storage, not carried over from the first
        // activity.
        FirstScreenActivity home = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();
        // Clears the intents started during the home screen's own setup, so getNextStartedActivity
        // returns the button's intent.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.btnFullscreen).performClick();
        gallery = Robolectric.buildActivity(GalleryActivityNew.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();

        assertTrue(new File(storage("Mine")).isDirectory());
        List<String> names = shown(FOLDER_NAME);
        // Four rows: the two seeded folders plus the two created ones, which show up even though
        // they hold no videos. The two files in Movies collapse into one row.
        assertEquals(4, names.size());
        assertTrue(names.containsAll(List.of("Movies", "Camera", "Mine", "Clips 2025")));
        assertEquals(storage("DCIM/Camera"), text(rowNamed(FOLDER_NAME, "Camera"), R.id.nameTextViewBucketPath));
        // An empty created folder shows the storage root as its path, while Camera shows its full
        // folder path.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), text(rowNamed(FOLDER_NAME, "Mine"), R.id.nameTextViewBucketPath));
        ImageView thumbnail = rowNamed(FOLDER_NAME, "Movies").findViewById(R.id.imageViewFromMediaChooserBucketRowView);
        // Thumbnails are a quarter of the screen width, so a 1080 px wide screen would give 270
        // px.
        int side = gallery.getResources().getDisplayMetrics().widthPixels / 4;
        assertEquals(side, thumbnail.getLayoutParams().width);
        assertNotNull(thumbnail.getDrawable());

        // R.id.viewbanava switches between one and two columns, and a second click returns to one.
        gallery.findViewById(R.id.viewbanava).performClick();
        idle();
        assertEquals(2, ((GridLayoutManager) gallery.recyclerView.getLayoutManager()).getSpanCount());
        assertNotNull(row(0).findViewById(FOLDER_NAME));
        gallery.findViewById(R.id.viewbanava).performClick();
        idle();
        assertEquals(1, ((GridLayoutManager) gallery.recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    public void folderShowsItsVideosWithSizeBadgeAndBanner() throws Exception {
        // Six videos are enough to put one banner among the rows. The .flv file and the video in
        // the other folder must not appear.
        for (int i = 1; i <= 6; i++) {
            makeVideo("Movies", "v" + i + ".mp4");
        }
        makeVideo("Movies", "skip.flv");
        makeVideo("Music", "other.mp4");
        open();
        // Moving v3's modification time an hour ahead (3600000 ms) makes v3 the only file that
        // shows the new badge.
        new File(storage("Movies/v3.mp4")).setLastModified(System.currentTimeMillis() + 3600_000);
        openFolder("Movies");

        assertEquals("Movies", gallery.titleText.getText().toString());
        List<String> names = shown(R.id.name);
        // Six names come from the seven rows, because row 5 holds a banner, as the next check
        // shows.
        assertEquals(6, names.size());
        assertTrue(names.containsAll(List.of("v1.mp4", "v2.mp4", "v3.mp4", "v4.mp4", "v5.mp4", "v6.mp4")));
        // The sixth row's ad container has exactly one child, the banner.
        assertEquals(1, ((ViewGroup) row(5).findViewById(R.id.ll_ad_container)).getChildCount());
        View newer = rowNamed(R.id.name, "v3.mp4");
        // 2048 bytes is formatted as 2.00 KB.
        assertEquals("2.00 KB", text(newer, R.id.size));
        assertEquals(View.VISIBLE, newer.findViewById(R.id.newkarva).getVisibility());
        assertEquals(View.GONE, rowNamed(R.id.name, "v1.mp4").findViewById(R.id.newkarva).getVisibility());
        assertNotNull(((ImageView) newer.findViewById(R.id.imageViewFromMediaChooserGridItemRowView)).getDrawable());

        // The first back press returns from the video list to the folders instead of closing; the
        // second one finishes the activity.
        gallery.onBackPressed();
        idle();
        // Music is listed because of other.mp4. Sorting makes the check independent of row order.
        assertEquals(List.of("Movies", "Music"), shown(FOLDER_NAME).stream().sorted().toList());
        assertFalse(gallery.isFinishing());
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void searchFiltersFoldersAndVideosByName() throws Exception {
        makeVideo("Movies", "Beach Day.mp4");
        makeVideo("Movies", "party.mp4");
        makeVideo("Music", "song.mp4");
        open();
        SearchView search = gallery.findViewById(R.id.searxch);
        // The worker step alone must leave both folder rows in place until the result is
        // published.
        assertEquals(2, rowsAfterWorkerStep(GalleryActivityNew.bucketAdapter, "mov"));
        // Lowercase mov matching Movies shows that folder search ignores case.
        search.setQuery("mov", false);
        settle();
        assertEquals(List.of("Movies"), shown(FOLDER_NAME));
        // Clearing the query brings back every folder.
        search.setQuery("", false);
        settle();
        assertEquals(2, shown(FOLDER_NAME).size());

        openFolder("Movies");
        // The same check for the video adapter: two rows stay until the filter's result is
        // published.
        assertEquals(2, rowsAfterWorkerStep(GalleryActivityNew.videoAdapter, "part"));
        search.setQuery("part", false);
        settle();
        assertEquals(List.of("party.mp4"), shown(R.id.name));
        // Both spellings match, so video search also ignores case.
        for (String query : List.of("Beach", "beach")) {
            search.setQuery(query, false);
            settle();
            assertEquals(List.of("Beach Day.mp4"), shown(R.id.name));
        }
        search.setQuery("", false);
        settle();
        assertEquals(2, shown(R.id.name).size());
    }

    @Test
    public void galleryMenuItemsDoWhatTheySay() throws Exception {
        makeVideo("Movies", "a.mp4");
        makeVideo("Music", "b.mp4");
        makeVideo("Music", "c.flv");
        open();
        // R.id.video switches to a flat list of the videos from every folder; c.flv stays out.
        menu(R.id.video);
        assertEquals(List.of("a.mp4", "b.mp4"), shown(R.id.name).stream().sorted().toList());
        gallery.findViewById(R.id.viewbanava).performClick();
        idle();
        assertEquals(2, ((GridLayoutManager) gallery.recyclerView.getLayoutManager()).getSpanCount());
        assertEquals(2, shown(R.id.name).size());
        gallery.findViewById(R.id.viewbanava).performClick();
        idle();
        assertEquals(1, ((GridLayoutManager) gallery.recyclerView.getLayoutManager()).getSpanCount());
        // After going back, the column toggle applies to the folder list, and R.id.folder then
        // keeps both folders showing.
        gallery.onBackPressed();
        idle();
        gallery.findViewById(R.id.viewbanava).performClick();
        idle();
        assertEquals(2, shown(FOLDER_NAME).size());
        menu(R.id.folder);
        assertEquals(2, shown(FOLDER_NAME).size());

        // Each of these items starts an activity. getNextStartedActivity takes them off the queue
        // in order, so each check sees only the intent of its own item.
        menu(R.id.action_setting);
        assertEquals(SettingActivity.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.action_share);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose text ends with the app's package id.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=big.joker.videoplayer"));
        menu(R.id.action_rate);
        assertEquals(Uri.parse("market://details?id=big.joker.videoplayer"), shadowOf(gallery).getNextStartedActivity().getData());
        menu(R.id.action_more);
        assertEquals(Intent.ACTION_VIEW, shadowOf(gallery).getNextStartedActivity().getAction());
        menu(R.id.privcy);
        assertEquals(Intent.ACTION_VIEW, shadowOf(gallery).getNextStartedActivity().getAction());
        // From here on, startActivity fails when no activity resolves the intent, so the rate item
        // falls back to showing a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(R.id.action_rate);
        assertEquals("You don't have Google Play installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoMenuRenamesDeletesAndShowsDetails() throws Exception {
        File a = makeVideo("Movies", "a.mp4");
        File b = makeVideo("Movies", "b.mp4");
        open();
        openFolder("Movies");

        videoMenu("a.mp4", R.id.video_rename);
        MaterialDialog rename = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The rename field is prefilled with the name without its extension, and the extension is
        // kept on rename.
        assertEquals("a", rename.getInputEditText().getText().toString());
        rename.getInputEditText().setText("trip");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        File trip = new File(a.getParent(), "trip.mp4");
        assertTrue(trip.exists());
        assertFalse(a.exists());
        // The list is rebuilt after the rename, so the new name replaces the old one in its row.
        assertEquals(List.of("b.mp4", "trip.mp4"), shown(R.id.name).stream().sorted().toList());

        SearchView search = gallery.findViewById(R.id.searxch);
        // A delete made while a search filter is active must still be gone once the filter is
        // cleared.
        search.setQuery("b", false);
        settle();
        videoMenu("b.mp4", R.id.video_delete);
        // R.id.ok confirms the delete dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idle();
        assertFalse(b.exists());
        search.setQuery("", false);
        settle();
        assertEquals(List.of("trip.mp4"), shown(R.id.name));

        videoMenu("trip.mp4", R.id.video_details);
        // With no metadata registered for the file, the dialog shows a zero duration.
        assertEquals("0 min, 0 sec", text(ShadowDialog.getLatestDialog(), R.id.duration));
        // Registers a duration of 125000 ms for the file's Uri; 125 s is shown as 2 min, 5 sec.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(gallery, Uri.fromFile(trip)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        videoMenu("trip.mp4", R.id.video_details);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("trip.mp4", text(details, R.id.name));
        assertEquals("2.00 KB", text(details, R.id.size));
        assertFalse(text(details, R.id.type).isEmpty());
        assertEquals("mp4", text(details, R.id.date));
        assertEquals("2 min, 5 sec", text(details, R.id.duration));
        assertEquals(trip.getPath(), text(details, R.id.location));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void pickingAVideoChecksItsLengthThenOpensThePlayer() throws Exception {
        File shortOne = makeVideo("Movies", "short.mp4");
        File longOne = makeVideo("Movies", "long.mp4");
        // Durations are registered by path. The 500 ms clip is refused with an Info dialog and the
        // 5000 ms clip opens the player, as the checks below show.
        ShadowMediaMetadataRetriever.addMetadata(shortOne.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
        ShadowMediaMetadataRetriever.addMetadata(longOne.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        open();
        openFolder("Movies");

        rowNamed(R.id.name, "short.mp4").findViewById(R.id.btnopen).performClick();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Info", ((TextView) info.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Nothing is started for the short clip.
        assertNull(shadowOf(gallery).getNextStartedActivity());

        info.dismiss();
        rowNamed(R.id.name, "long.mp4").findViewById(R.id.btnopen).performClick();
        Intent player = shadowOf(gallery).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), player.getComponent().getClassName());
        // The path of the picked clip is left in the static selectedVideoPath.
        assertEquals(longOne.getPath(), GalleryActivityNew.selectedVideoPath);
    }

    @Test
    public void listRowsMapToItemsAroundTheBanners() {
        open();
        List<FlaggedText> items = new ArrayList<>();
        // Fourteen items in list mode give 17 rows, with banners at rows 5, 10 and 15 and the
        // items around them in their original order.
        for (int i = 0; i < 14; i++) {
            items.add(new FlaggedText("/v/" + i + ".mp4", false));
        }
        GalleryAdapter adapter = new GalleryAdapter(gallery, 0, items, false, null, "", 0);
        gallery.recyclerView.setAdapter(adapter);
        assertEquals(17, adapter.getItemCount());
        List<String> names = shown(R.id.name);
        assertEquals(14, names.size());
        for (int i = 0; i < 14; i++) {
            assertEquals(i + ".mp4", names.get(i));
        }
        for (int row = 5; row < 17; row += 5) {
            assertNotNull(row(row).findViewById(R.id.ll_ad_container));
        }
        // Grid mode drops the banners: the row count equals the item count and row 5 is an
        // ordinary item of view type 0.
        GalleryActivityNew.gridMode = true;
        assertEquals(14, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(5));
    }

    @Test
    public void renameKeepsTheExtensionAndRefusesAnEmptyName() throws Exception {
        File a = makeVideo("Movies", "a.mp4");
        open();
        openFolder("Movies");
        GalleryAdapter adapter = GalleryActivityNew.videoAdapter;
        // An empty name returns -1 and leaves the file where it was.
        assertEquals(-1, adapter.renameFile(a.getPath(), "", 0));
        assertTrue(a.exists());
        // Returns 0 and adds .mp4 back on. The last argument is 0 in every call.
        assertEquals(0, adapter.renameFile(a.getPath(), "b", 0));
        assertTrue(new File(a.getParent(), "b.mp4").exists());
        // a.mp4 no longer exists after the rename, so renaming it again returns -1.
        assertEquals(-1, adapter.renameFile(a.getPath(), "c", 0));
    }

    @Test
    public void sizesUseBinaryUnits() {
        SizeFormatter f = new SizeFormatter();
        // Units step by powers of 1024. For example, 2621440 / 1048576 = 2.5, which is shown as
        // 2.50 MB.
        assertEquals("512 Byte", f.formatSize(512));
        assertEquals("1 KB", f.formatSize(1024));
        assertEquals("1.50 KB", f.formatSize(1536));
        assertEquals("1 MB", f.formatSize(1048576));
        assertEquals("2.50 MB", f.formatSize(2621440));
        assertEquals("1 GB", f.formatSize(1073741824L));
        assertEquals("3.00 GB", f.formatSize(3221225472L));
    }
}
