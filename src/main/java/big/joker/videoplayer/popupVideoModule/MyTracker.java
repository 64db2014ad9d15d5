/*
 * Application subclass that adds no behavior.
 */
package big.joker.videoplayer.popupVideoModule;

import android.app.Application;

public class MyTracker extends Application {
}
