/*
 * Pairs a text value, read directly through the public field, with an enabled flag exposed by
 * getEnabled.
 */
package big.joker.videoplayer.model;

public class FlaggedText {
    public String text = null;
    boolean enabled;

    public FlaggedText(String text, boolean enabled) {
        this.text = text;
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
