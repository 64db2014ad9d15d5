// Stand-in for the Facebook Audience Network SDK: no ad is served here; loads report no fill.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

/**
 * A native ad. No ad is ever served here: loadAd reports AdError.NO_FILL to the listener's
 * onError, posted on the main looper, and onAdLoaded is never called. With no ad, the asset
 * getters give null and hasCallToAction false.
 */
public class NativeAd implements Ad {

    private final Context context;
    private final String placementId;
    private NativeAdListener adListener;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        final NativeAdListener listener = adListener;
        // Without a listener, nothing is posted and the call just returns; the SDK would still
        // request an ad.
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(NativeAd.this, AdError.NO_FILL);
            }
        });
    }

    public String getAdvertiserName() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public boolean hasCallToAction() {
        return false;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getSponsoredTranslation() {
        return null;
    }

    public void registerViewForInteraction(View view, MediaView mediaView, AdIconView adIconView, List<View> clickableViews) {
        // No ad: there is nothing to show in the views or to report clicks for.
    }

    public void unregisterView() {
    }
}
