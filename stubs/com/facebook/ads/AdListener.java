// Stand-in for the Facebook Audience Network SDK: no ad is served here; loads report no fill.
package com.facebook.ads;

/**
 * Callbacks of an ad load. Here only onError is ever called, with AdError.NO_FILL.
 */
public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
