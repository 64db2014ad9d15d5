/*
 * Seeds external storage with three placeholder video files, registers MediaStoreProvider under
 * the media authority, and builds FirstScreenActivity through its full lifecycle. It then walks
 * the window's view tree with collectTexts and prints the visible texts, any permissions requested
 * and every activity started. Finally it asserts that the labels of the three home buttons are
 * present. makeVideo and findList are shared with GalleryActivityNewTest.
 */
package big.joker.videoplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import big.joker.videoplayer.mediastore.MediaStoreProvider;
import big.joker.videoplayer.popupVideoModule.FirstScreenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app's launcher screen as a new user would and prints
 * what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * mkdirs creates nested folders such as DCIM/Camera in one call. Each file holds 2048 zero
     * bytes, so its size is exactly 2 KB, but it has no playable content.
     */
    public static File makeVideo(String folder, String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        return file;
    }

    static void collectTexts(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so the walk returns without visiting its
        // children; empty texts are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The first ListView in a view tree, such as a popup menu's list in its window. */
    public static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Depth-first search. For a view that is not a ViewGroup the loop guard ends at once, and
        // the first child subtree that holds a ListView wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void launcherShowsTheHomeScreen() throws Exception {
        makeVideo("Movies", "holiday.mp4");
        makeVideo("Movies", "party.mp4");
        makeVideo("DCIM/Camera", "clip.3gp");
        // Registered before the activity is built, so queries made during setup find the seeded
        // files.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        FirstScreenActivity activity = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();

        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Shows: " + texts);
        // Null when the activity asked for no permission during setup.
        System.out.println("Asks for: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission() == null
                ? null : shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Drains the queue of started intents. An implicit intent has no component, so its action
        // is printed instead.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("Starts: " + (started.getComponent() == null ? started.getAction()
                    : started.getComponent().getClassName()));
        }
        assertTrue(texts.containsAll(Arrays.asList("Video Player", "Popup Player", "Remove Ads")));
    }
}
