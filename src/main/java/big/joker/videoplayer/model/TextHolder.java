/*
 * Holds a single string, set at construction and read through getText.
 */
package big.joker.videoplayer.model;

public class TextHolder {
    private String text;

    public TextHolder(String text, int flag) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

}
