/*
 * Receives the home-key and recent-apps presses that HomeKeyMonitor detects.
 */
package big.joker.videoplayer.popupVideoModule;

public interface HomeKeyCallback {
    void onHomeKey();

    void onRecentApps();
}
