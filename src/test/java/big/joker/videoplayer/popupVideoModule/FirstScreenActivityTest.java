/*
 * Robolectric tests of FirstScreenActivity, the home screen: the storage and phone-state
 * permission request it makes, how it handles each answer, the dialog it shows after a permanent
 * denial, its three buttons and the LauncherScreen splash it starts. Helpers build a set-up
 * activity, feed it a permission result, find the permission dialog and click a view, then read
 * back the intent the click started. A permanent denial is remembered in PopupState beyond one
 * activity, so it is cleared around every test and inside the loop that needs a fresh request on
 * each round.
 */
package big.joker.videoplayer.popupVideoModule;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import big.joker.videoplayer.Gallary.Activity.GalleryActivityNew;
import big.joker.videoplayer.Gallary.config.LibrarySettings;
import big.joker.videoplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstScreenActivityTest {
    /**
     * The screen asks for these two in this order, storage first, so answer() passes its results
     * in the same order.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;
    private final Application app = RuntimeEnvironment.getApplication();

    // PopupState is process-wide, and Robolectric keeps static state from one test to the next.
    @Before
    @After
    public void forgetPermanentDenial() {
        // Turning PopupState off is how the tests drop a remembered permanent denial, so that the
        // next home() requests the permissions again.
        PopupState.getInstance().setEnabled(false);
    }

    /**
     * True while the screen's home-key receiver is still registered on the application: setup adds
     * it and destroy must take it off again.
     */
    private boolean homeKeyMonitorRegistered() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof HomeKeyMonitor.CloseDialogsReceiver);
    }

    // The home screen with the splash's start already taken off the list of started activities.
    private FirstScreenActivity home() {
        FirstScreenActivity activity = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();
        // setup() has already started the splash, so dropping it here lets click() read the
        // button's own start as the next started activity.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    // The system answers the home screen's permission request; true: it would ask again.
    private FirstScreenActivity answer(boolean askAgain, int storage, int phone) {
        FirstScreenActivity activity = home();
        // The rationale flag decides what kind of denial it is: true means the system would ask
        // again, false means the denial is permanent.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, askAgain);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, askAgain);
        // The request made during setup supplies the request code and the permission order, so the
        // result array lines up as storage, then phone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{storage, phone});
        return activity;
    }

    private AlertDialog permissionDialog() {
        // Checks that the latest dialog is still showing and carries the permission title, so a
        // dismissed or different dialog fails here.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Allow Permission",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers can post work such as a finish or an activity start, so the main looper
        // is drained before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent click(FirstScreenActivity activity, int button) {
        activity.findViewById(button).performClick();
        // home() left the started-activity queue empty, so this is the activity this click
        // started, or null if it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertGallery(Intent intent, String mode) {
        // The gallery intent must carry the LibrarySettings values for single selection and video
        // input, plus the player mode string.
        LibrarySettings settings = LibrarySettings.getInstance(app);
        assertEquals(GalleryActivityNew.class.getName(), intent.getComponent().getClassName());
        assertEquals(settings.getSingleValue(), intent.getExtras().get("flag"));
        assertEquals(settings.getVideoValue(), intent.getExtras().get("inputType"));
        assertEquals(mode, intent.getStringExtra("fullscreenmode"));
    }

    @Test
    public void startAsksForStorageAndPhoneStateAndWatchesTheHomeKey() {
        ActivityController<FirstScreenActivity> controller = Robolectric.buildActivity(FirstScreenActivity.class).setup();
        // Both permissions go out in a single request, storage first.
        assertArrayEquals(new String[]{STORAGE, PHONE},
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        assertTrue(homeKeyMonitorRegistered());
        controller.pause().stop().destroy();
        assertFalse(homeKeyMonitorRegistered());
    }

    @Test
    public void permissionAnswersFinishWithToastOrSendToSettings() {
        shadowOf(app).grantPermissions(STORAGE, PHONE);
        // With both permissions granted, the screen neither requests them nor shows the dialog.
        assertNull(shadowOf(home()).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(app).denyPermissions(STORAGE, PHONE);

        // Denials the system would ask again about: the toast names them and the screen ends.
        String[] toasts = {"Video Popup needs Write Storage Permission to work.",
                "Video Popup needs Read Phone State Permission to work.",
                "Video Popup needs Read Phone State and  Write Storage Permissions to work."};
        // Each pair is {storage, phone}; the toast names the one that was denied, or both when
        // both were.
        int[][] answers = {{PERMISSION_DENIED, PERMISSION_GRANTED}, {PERMISSION_GRANTED, PERMISSION_DENIED},
                {PERMISSION_DENIED, PERMISSION_DENIED}};
        for (int i = 0; i < toasts.length; i++) {
            assertTrue(answer(true, answers[i][0], answers[i][1]).isFinishing());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        assertNull(ShadowDialog.getLatestDialog());

        // A permanent denial: the dialog, whose Cancel ends the screen.
        FirstScreenActivity denied = answer(false, PERMISSION_GRANTED, PERMISSION_DENIED);
        assertFalse(denied.isFinishing());
        // Here the positive button is the one that ends the screen, so the screen stays open until
        // the user presses it.
        press(permissionDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(denied.isFinishing());

        // From then on the screen shows the dialog without asking; Open Settings opens the app's
        // page, and the dialog is back on return while a permission is missing.
        FirstScreenActivity again = home();
        assertNull(shadowOf(again).getLastRequestedPermission());
        AlertDialog dialog = permissionDialog();
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // The negative button opens the system details page for this package.
        Intent settings = shadowOf(again).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
        // Returning cancelled while a permission is still missing must bring up a fresh dialog,
        // not the old one, and keep the screen open.
        shadowOf(again).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNotSame(dialog, permissionDialog());
        assertFalse(again.isFinishing());
    }

    @Test
    public void aPermanentDenialWithAnyOtherShowsOneDialogOverAScreenThatStays() {
        // Only phone's rationale flag changes in the loop; storage stands as the permanent denial
        // in both rounds.
        shadowOf(app).denyPermissions(STORAGE, PHONE);
        for (boolean phoneAskAgain : new boolean[]{true, false}) {
            FirstScreenActivity activity = home();
            // Clearing earlier dialogs lets the size check count only what this answer showed: a
            // single dialog, even for two denials.
            ShadowDialog.reset();
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, phoneAskAgain);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            permissionDialog();
            assertFalse(activity.isFinishing());
            // Otherwise the remembered denial would make the next round's home() skip the request
            // that this loop answers.
            forgetPermanentDenial();
        }
    }

    @Test
    public void videoPlayerOpensTheGalleryFullScreen() {
        assertGallery(click(home(), R.id.btnFullscreen), "fullscreen");
    }

    @Test
    public void popupPlayerAsksForOverlayFirstThenOpensTheGalleryInPopupMode() {
        FirstScreenActivity activity = home();
        // Without overlay permission, the popup button first sends the user to the system overlay
        // page for this package.
        ShadowSettings.setCanDrawOverlays(false);
        Intent prompt = click(activity, R.id.btnPopup);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, prompt.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), prompt.getData());
        // Coming back while overlays are still refused gives a toast and starts nothing.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertEquals("Popup mode cannot be used without this Permission", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        prompt = click(activity, R.id.btnPopup);
        // The permission is granted before the result arrives, and the gallery opens even though
        // the result is RESULT_CANCELED: the screen goes by the permission itself, not by the
        // result code.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertGallery(shadowOf(activity).getNextStartedActivity(), "popumode");
        // Once allowed, the button opens the gallery straight away.
        assertGallery(click(activity, R.id.btnPopup), "popumode");
    }

    @Test
    public void removeAdsOpensThePurchaseScreen() {
        Intent intent = click(home(), R.id.btnRemoveAds);
        assertEquals(InAppActivity.class.getName(), intent.getComponent().getClassName());
        // The purchase screen opened by the intent stays up after setup.
        assertFalse(Robolectric.buildActivity(InAppActivity.class, intent).setup().get().isFinishing());
    }

    // One frame at a time: idleFor moves the clock first, so one long step would be a single frame.
    private static void pass(long millis) {
        // The loop takes millis divided by the frame delay steps, rounding up, so every frame's
        // animation callback runs in turn.
        for (long t = 0; t < millis; t += ShadowChoreographer.getFrameDelay().toMillis()) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        }
    }

    @Test
    public void splashFadesInOverTheHomeScreenIgnoresBackAndCloses() {
        shadowOf(app).grantPermissions(STORAGE, PHONE);
        // With the permissions already granted, the splash is the only activity the screen starts.
        FirstScreenActivity home = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LauncherScreen.class.getName(), intent.getComponent().getClassName());
        ShadowChoreographer.setPaused(true); // frames come only as the test moves the clock
        LauncherScreen splash = Robolectric.buildActivity(LauncherScreen.class, intent).setup().get();
        View title = splash.findViewById(R.id.imgAppTitleIcon);
        View message = splash.findViewById(R.id.imgAppMsg);
        assertEquals(View.INVISIBLE, title.getVisibility());
        // Back pressed before the animation ends is ignored: the splash is still open later on.
        splash.onBackPressed();
        // At 2.5 s the icon has fully faded in and the title is shown, while the message is still
        // hidden.
        pass(2500);
        assertEquals(1f, splash.findViewById(R.id.imgAppIcon).getAlpha(), 0f);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(View.INVISIBLE, message.getVisibility());
        // At 4.2 s the message is shown, but the splash stays open.
        pass(1700);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertFalse(splash.isFinishing());
        // At 5.7 s the message has fully faded in and the splash is finishing.
        pass(1500);
        assertEquals(1f, message.getAlpha(), 0f);
        assertTrue(splash.isFinishing());
    }
}
