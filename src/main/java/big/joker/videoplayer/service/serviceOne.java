/*
 * Does no work of its own and refuses binding, since onBind returns null. Its only shared state is
 * the static playState, which StartService reads and writes.
 */
package big.joker.videoplayer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service started by StartService. playState is the launch gate StartService reads: only 100
 * starts this service, and StartService moves it to 250 before the start. It starts at 0.
 */
public class serviceOne extends Service {
    public static int playState;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
