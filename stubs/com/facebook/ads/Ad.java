// Stand-in for the Facebook Audience Network SDK: no ad is served here; loads report no fill.
package com.facebook.ads;

/**
 * An ad that can be loaded.
 */
public interface Ad {

    void loadAd();
}
