/*
 * Process-wide holder for one boolean flag, kept in a single eagerly created static instance. The
 * flag starts false, and FirstScreenActivity sets it after a denial with no rationale.
 */
package big.joker.videoplayer.popupVideoModule;

public class PopupState {
    private static PopupState instance = new PopupState();
    private boolean enabled = false;

    private PopupState() {
    }

    public static PopupState getInstance() {
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
