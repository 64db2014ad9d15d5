// Stand-in for the Facebook Audience Network SDK: no ad is served here; loads report no fill.
package com.facebook.ads;

/**
 * The size of a banner ad, in dp; a width of -1 fills the parent.
 */
public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
