// Stand-in for the Play in-app billing helper: no store is here, so nothing can be bought; only a
// test may mark a SKU as owned (BillingHelper.setOwnedForTest).
package big.joker.videoplayer.popupVideoModule.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The in-app billing helper, with no store behind it. Setup succeeds; the inventory owns nothing;
 * every purchase flow finishes as a failure (billing unavailable). Results reach the listeners
 * posted on the main looper, as the real helper's asynchronous answers do. After dispose, results
 * not yet delivered are dropped.
 *
 * Only a test may mark a SKU as owned, with setOwnedForTest; the app never calls it.
 */
public class BillingHelper {

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onInventoryQueried(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    private static final Set<String> ownedForTest = new LinkedHashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;

    /** The key is not kept: no purchase is ever verified here. */
    public BillingHelper(Context context, String base64PublicKey) {
    }

    /** Test hook: the next inventory queries report sku as owned. The app never calls it. */
    public static void setOwnedForTest(String sku) {
        synchronized (ownedForTest) {
            ownedForTest.add(sku);
        }
    }

    /** Test hook: forget every SKU marked by setOwnedForTest. */
    public static void clearOwnedForTest() {
        synchronized (ownedForTest) {
            ownedForTest.clear();
        }
    }

    public void startSetup(final SetupFinishedListener listener) {
        checkNotDisposed();
        setupDone = true;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(BillingResult.RESPONSE_OK, "Setup successful."));
            }
        });
    }

    public void queryInventory(final QueryInventoryListener listener) {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        final Inventory inventory;
        synchronized (ownedForTest) {
            inventory = new Inventory(new ArrayList<>(ownedForTest));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryQueried(new BillingResult(BillingResult.RESPONSE_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        final BillingResult result;
        boolean owned;
        synchronized (ownedForTest) {
            owned = ownedForTest.contains(sku);
        }
        if (owned) {
            result = new BillingResult(BillingResult.RESPONSE_ITEM_ALREADY_OWNED, "Item already owned: " + sku);
        } else {
            result = new BillingResult(BillingResult.RESPONSE_BILLING_UNAVAILABLE, "Billing unavailable: no store on this device");
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(result, null);
            }
        });
    }

    /**
     * No purchase screen is ever started here, so no activity result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
        setupDone = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("BillingHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("BillingHelper is not set up. Can't perform operation: " + operation);
        }
    }
}
