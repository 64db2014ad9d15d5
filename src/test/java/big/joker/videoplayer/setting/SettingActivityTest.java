/*
 * Robolectric tests of SettingActivity, which lists three boolean settings as rows with check
 * boxes. openFromGalleryMenu reaches the activity the way a user does, through the gallery's
 * settings button and popup menu. It registers the media-store provider under authority media so
 * the gallery's queries resolve. shownChecks lays the list out and reads each row's check box, and
 * stored reads the same three settings from AppSettings in row order. Together they let the tests
 * compare what is shown with what is saved after each click.
 */
package big.joker.videoplayer.setting;

import static big.joker.videoplayer.AppStart.findList;
import static big.joker.videoplayer.AppStart.makeVideo;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import big.joker.videoplayer.Gallary.Activity.GalleryActivityNew;
import big.joker.videoplayer.R;
import big.joker.videoplayer.mediastore.MediaStoreProvider;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** AppSettings keeps the preferences of the first context it saw: give each test its own. */
    @Before
    public void freshSettings() throws Exception {
        // Without clearing the private static instance, a singleton created on an earlier test's
        // application would survive into this one.
        Field f = AppSettings.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Opens SettingActivity from the gallery's menu, as a user does. */
    static SettingActivity openFromGalleryMenu() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        GalleryActivityNew g = Robolectric.buildActivity(GalleryActivityNew.class,
                new Intent().putExtra("fullscreenmode", "fullscreen")).setup().get();
        g.findViewById(R.id.setting).performClick();
        // Idling the main looper runs the work the click posted, so the popup window is attached
        // before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl wm = Shadow.extract(g.getWindowManager());
        // The popup is the last view added to the window manager, and its menu list is looked up
        // inside it.
        ListView menu = findList(wm.getViews().get(wm.getViews().size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Every row is compared with the title and clicked on a match; if no row is titled
            // "Settings", no activity starts.
            if ("Settings".equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString())) {
                menu.performItemClick(null, i, i);
            }
        }
        // Building from the intent the gallery started gives SettingActivity the same extras as a
        // real launch.
        return Robolectric.buildActivity(SettingActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
    }

    static boolean[] shownChecks(ListView list) {
        // A ListView creates its row views only during layout, so without measure and layout
        // getChildCount is 0 and no row could be read. The array has one entry per row laid out,
        // so comparing it with three values also checks that exactly three rows exist.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        boolean[] checks = new boolean[list.getChildCount()];
        for (int i = 0; i < checks.length; i++) {
            checks[i] = ((CheckBox) list.getChildAt(i).findViewById(R.id.checkBox1)).isChecked();
        }
        return checks;
    }

    static boolean[] stored(AppSettings s) {
        // The order matches the rows: multiple video popups, background audio, then the audio-only
        // notification player.
        return new boolean[]{s.isMultipleView(), s.isBackgroundPlaying(), s.isBackgroundPlayingPopup()};
    }

    @Test
    public void galleryMenuOpensSettingsWhoseRowsFlipAndPersist() throws Exception {
        makeVideo("VideoPopup/part", "cut.mp4");
        textVideoSubtitileActivity subtitles = Robolectric.buildActivity(textVideoSubtitileActivity.class).setup().get();

        SettingActivity s = openFromGalleryMenu();

        // By the time settings are open, the flow is expected to have removed the VideoPopup
        // folder made above, to be finishing the subtitle activity, and to have added no ad view.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "VideoPopup").exists());
        assertTrue(subtitles.isFinishing());
        assertEquals(0, ((ViewGroup) s.findViewById(R.id.native_ad_container)).getChildCount());
        ListView list = s.findViewById(R.id.listView1);
        String[] titles = {"Enable Multiple Video Popups ", "Enable Audio in BackGround ",
                "Enable Audio Only Player in Notification "};
        String[] descriptions = {"(For Video Popup Mode only)", "(For Full Screen Mode only)", "(For Video Popup Mode only)"};
        // A new install shows every row checked: the three settings default to on.
        assertArrayEquals(new boolean[]{true, true, true}, shownChecks(list));
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.code)).getText().toString());
            assertEquals(descriptions[i], ((TextView) list.getChildAt(i).findViewById(R.id.mode)).getText().toString());
        }

        // Clicking row 1 must clear only its own check.
        list.performItemClick(list.getChildAt(1), 1, 1);

        assertArrayEquals(new boolean[]{true, false, true}, shownChecks(list));
        // A separate AppSettings built on the application reads the stored values back, which
        // shows the click was written and not only held in memory.
        assertArrayEquals(new boolean[]{true, false, true}, stored(new AppSettings(RuntimeEnvironment.getApplication())));
        s.findViewById(R.id.btn).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void eachRowFlipsOnlyItsOwnSettingAndShowsIt() {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ListView list = s.findViewById(R.id.listView1);
        AppSettings settings = AppSettings.getInstance(s);
        boolean[] expected = {true, true, true};
        // Row 2 is flipped twice to show it also turns back on. Starting from all true, row 2
        // gives {true, true, false}, row 0 gives {false, true, false}, row 2 gives {false, true,
        // true} and row 1 gives {false, false, true}.
        for (int row : new int[]{2, 0, 2, 1}) {
            expected[row] = !expected[row];
            // expected is flipped before the click, so each assertion compares against the state
            // that click should produce.
            list.performItemClick(null, row, row);
            assertArrayEquals("after row " + row, expected, stored(settings));
            assertArrayEquals("after row " + row, expected, shownChecks(list));
        }
        // A redraw hands each row its own view back, and each shows its own setting.
        settings.setMultipleView(expected[0] = !expected[0]);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // shownChecks lays the list out again, so the rows are rebound after the change. Setting
        // multiple view back to true gives {true, false, true}.
        assertArrayEquals(expected, shownChecks(list));
    }
}
