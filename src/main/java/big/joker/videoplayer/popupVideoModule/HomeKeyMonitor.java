/*
 * Detects home-key and recent-apps presses by listening for close-system-dialogs broadcasts on the
 * given context and passing them to a HomeKeyCallback. setListener creates the receiver and stores
 * the callback, so it must come before register; register and unregister do nothing until it has
 * run.
 */
package big.joker.videoplayer.popupVideoModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeKeyMonitor {
    private HomeKeyCallback callback;
    private Context context;
    private IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private CloseDialogsReceiver receiver;

    public HomeKeyMonitor(Context context) {
        this.context = context;
    }

    public void register() {
        if (this.receiver != null) {
            this.context.registerReceiver(this.receiver, this.intentFilter);
        }
    }

    public void setListener(HomeKeyCallback callback) {
        this.callback = callback;
        this.receiver = new CloseDialogsReceiver();
    }

    /**
     * The receiver is kept after unregistering, so register can add it again later; this must
     * follow a matching register on the same context.
     */
    public void unregister() {
        if (this.receiver != null) {
            this.context.unregisterReceiver(this.receiver);
        }
    }

    // System dialogs are closed when the home key or the recent apps key is pressed.
    class CloseDialogsReceiver extends BroadcastReceiver {
        CloseDialogsReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // The "reason" extra names the key that closed the dialogs; other reasons or a
                // missing extra are ignored.
                String reason = intent.getStringExtra("reason");
                if (reason != null && HomeKeyMonitor.this.callback != null) {
                    if (reason.equals("homekey")) {
                        HomeKeyMonitor.this.callback.onHomeKey();
                    } else if (reason.equals("recentapps")) {
                        HomeKeyMonitor.this.callback.onRecentApps();
                    }
                }
            }
        }
    }
}
