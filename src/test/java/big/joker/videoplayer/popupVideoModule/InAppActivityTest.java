/*
 * Robolectric tests of InAppActivity, the purchase screen: the offer dialog it shows, what happens
 * when billing fails, and how an owned product suppresses the offer. BillingHelper's owned state
 * is static, so it is cleared after each test. The helpers set up the screen, run the main looper
 * so that posted dialogs appear, and return whichever dialog is showing.
 */
package big.joker.videoplayer.popupVideoModule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import big.joker.videoplayer.R;
import big.joker.videoplayer.popupVideoModule.billing.BillingHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InAppActivityTest {

    @After
    public void unpaid() {
        BillingHelper.clearOwnedForTest();
    }

    static InAppActivity open() {
        InAppActivity a = Robolectric.buildActivity(InAppActivity.class).setup().get();
        // The offer dialog appears only once posted work has run.
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one was dismissed, which lets a test assert
        // that no offer is up.
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    @Test
    public void removeAdsOffersTheBuyAndAFailedPurchaseClosesTheScreen() {
        // The screen is reached through the home screen's remove-ads button, so the test uses the
        // intent the app really sends.
        FirstScreenActivity home = Robolectric.buildActivity(FirstScreenActivity.class).setup().get();
        home.findViewById(R.id.btnRemoveAds).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(InAppActivity.class.getName(), started.getComponent().getClassName());
        InAppActivity a = Robolectric.buildActivity(InAppActivity.class, started).setup().get();
        idle();

        AlertDialog offer = shownDialog();
        assertEquals("Video Popup player", ((TextView) offer.findViewById(R.id.alertTitle)).getText().toString());
        // The purchase fails in this environment and an error dialog replaces the offer; its
        // message holds only the prefix, and the screen stays open until the neutral button closes
        // it.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        AlertDialog error = shownDialog();
        assertNotSame(offer, error);
        assertEquals("Error purchasing: ", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertFalse(a.isFinishing());
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void remindMeLaterClosesAndAnOwnedPurchaseShowsNoOffer() {
        InAppActivity a = open();
        // The negative button, remind me later, closes the screen.
        shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());

        // With the product marked owned before the screen opens, the screen sets purchased, shows
        // no offer and stays open.
        BillingHelper.setOwnedForTest("vidpopup0001");
        a = open();
        assertTrue(a.purchased);
        assertNull(shownDialog());
        assertFalse(a.isFinishing());
    }
}
