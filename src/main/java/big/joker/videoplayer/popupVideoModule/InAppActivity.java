/*
 * Offers the ad-removal purchase. onCreate creates a BillingHelper and starts setup, and a
 * successful setup queries the inventory. If "vidpopup0001" is not owned, a buy dialog opens; Buy
 * starts the purchase flow and the other button closes the screen. Purchase results return through
 * onActivityResult to the helper, and each error path shows an alert whose OK button finishes the
 * activity. onDestroy disposes of the helper and sets it to null, and every billing listener
 * checks for null first, so callbacks that arrive later are dropped.
 */
package big.joker.videoplayer.popupVideoModule;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import big.joker.videoplayer.R;
import big.joker.videoplayer.popupVideoModule.billing.BillingHelper;
import big.joker.videoplayer.popupVideoModule.billing.BillingResult;
import big.joker.videoplayer.popupVideoModule.billing.Inventory;
import big.joker.videoplayer.popupVideoModule.billing.Purchase;
import big.joker.videoplayer.setting.AppSettings;

import org.json.JSONException;

public class InAppActivity extends AppCompatActivity {
    /**
     * The listeners are created with the activity and hold a reference to it; the helper receives
     * them later, at query and purchase time.
     */
    BillingHelper.QueryInventoryListener inventoryListener = new InAppInventoryListener(this);
    /**
     * Set from the inventory query; true suppresses the buy dialog and leaves the screen open on
     * its layout.
     */
    boolean purchased = false;
    BillingHelper.PurchaseFinishedListener purchaseListener = new InAppPurchaseListener(this);
    BillingHelper billingHelper;

    class InAppInventoryListener implements BillingHelper.QueryInventoryListener {
        final InAppActivity inAppActivity;

        InAppInventoryListener(InAppActivity inAppActivity) {
            this.inAppActivity = inAppActivity;
        }

        @Override
        public void onInventoryQueried(BillingResult billingResult, Inventory inventory) {
            if (this.inAppActivity.billingHelper != null) {
                // A failed query shows the alert, and its OK button closes the screen.
                if (billingResult.isFailure()) {
                    this.inAppActivity.showErrorMessage("Failed to query inventory: " + billingResult);
                    return;
                }
                this.inAppActivity.purchased = inventory.hasPurchase("vidpopup0001");
                InAppActivity inAppActivity = this.inAppActivity;
                if (!inAppActivity.purchased) {
                    inAppActivity.showBuyDialog();
                }
            }
        }
    }

    class InAppPurchaseListener implements BillingHelper.PurchaseFinishedListener {
        final InAppActivity inAppActivity;

        InAppPurchaseListener(InAppActivity inAppActivity) {
            this.inAppActivity = inAppActivity;
        }

        @Override
        public void onPurchaseFinished(BillingResult billingResult, Purchase purchase) {
            if (this.inAppActivity.billingHelper != null) {
                // A failure with response 7 returns silently with the screen left open; any other
                // failure shows an alert that finishes the activity. A success leaves the screen
                // unchanged whatever the SKU.
                if (billingResult.isFailure()) {
                    if (billingResult.getResponse() != 7) {
                        this.inAppActivity.showErrorMessage("Error purchasing: ");
                        return;
                    }
                    return;
                } else if (purchase.getSku().equals("vidpopup0001")) {
                    return;
                } else {
                    return;
                }
            }
        }
    }

    class BuyClickListener implements DialogInterface.OnClickListener {
        final InAppActivity inAppActivity;

        BuyClickListener(InAppActivity inAppActivity) {
            this.inAppActivity = inAppActivity;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            BillingHelper helper = this.inAppActivity.billingHelper;
            InAppActivity activity = this.inAppActivity;
            // 11011 is the request code for the purchase flow; its result comes back through
            // onActivityResult to the helper.
            helper.launchPurchaseFlow(activity, "vidpopup0001", 11011, activity.purchaseListener, null);
        }
    }

    class BuyLaterListener implements DialogInterface.OnClickListener {
        final InAppActivity inAppActivity;

        BuyLaterListener(InAppActivity mainActivity) {
            this.inAppActivity = mainActivity;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            this.inAppActivity.finish();
        }
    }

    class FinishOnOkListener implements DialogInterface.OnClickListener {
        final InAppActivity inAppActivity;

        FinishOnOkListener(InAppActivity mainActivity) {
            this.inAppActivity = mainActivity;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            this.inAppActivity.finish();
        }
    }

    /**
     * Every error goes through showAlert, whose only button finishes the activity.
     */
    void showErrorMessage(String message) {
        showAlert(message);
    }

    void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so OK is the only way to dismiss it.
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setNeutralButton("OK", new FinishOnOkListener(this));
        builder.create().show();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_in_app);
        // Called only for its side effect; the returned instance is not kept.
        AppSettings.getInstance(this);
        this.billingHelper = new BillingHelper(this, "BASE64_PUBLIC_KEY_PLACEHOLDER");
        // Setup reports through InAppSetupListener, which starts the inventory query only when
        // setup succeeds.
        this.billingHelper.startSetup(new InAppSetupListener(this));
    }

    class InAppSetupListener implements BillingHelper.SetupFinishedListener {
        final InAppActivity inAppActivity;

        InAppSetupListener(InAppActivity inAppActivity) {
            this.inAppActivity = inAppActivity;
        }

        @Override
        public void onSetupFinished(BillingResult billingResult) {
            if (!billingResult.isSuccess()) {
                this.inAppActivity.showErrorMessage("Problem setting up in-app billing: " + billingResult);
            } else if (this.inAppActivity.billingHelper != null) {
                this.inAppActivity.billingHelper.queryInventory(this.inAppActivity.inventoryListener);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            if (false) {
                throw (JSONException) null;
            }
            // If the helper is gone or it consumes the result, the superclass call is skipped;
            // only results the helper does not take reach the superclass.
            if (this.billingHelper == null || this.billingHelper.handleActivityResult(requestCode, resultCode, intent)) {
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BillingHelper helper = this.billingHelper;
        if (helper != null) {
            try {
                // An IllegalArgumentException from dispose is ignored so the helper is still
                // cleared.
                helper.dispose();
            } catch (IllegalArgumentException unused) {
            }
            this.billingHelper = null;
        }
    }

    public void showBuyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Video Popup player");
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setCancelable(false);
        builder.setMessage("Would you like to buy full version of the App to remove Ads.");
        builder.setPositiveButton("Buy", new BuyClickListener(this));
        builder.setNegativeButton("Remind Me Later", new BuyLaterListener(this));
        builder.create().show();
    }
}
