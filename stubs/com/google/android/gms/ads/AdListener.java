// Stand-in for the Google Mobile Ads SDK: no ad is served here; loads report no fill.
package com.google.android.gms.ads;

/**
 * Callbacks of an ad load. Here the only one ever called is onAdFailedToLoad, with
 * AdRequest.ERROR_CODE_NO_FILL.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
