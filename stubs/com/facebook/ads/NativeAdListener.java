// Stand-in for the Facebook Audience Network SDK: no ad is served here; loads report no fill.
package com.facebook.ads;

/**
 * Callbacks of a native ad load.
 */
public interface NativeAdListener extends AdListener {

    void onMediaDownloaded(Ad ad);
}
