// Stand-in for the Facebook Audience Network SDK: no ad is served here; loads report no fill.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A banner view that stays empty: no ad is ever served.
 */
public class AdView extends FrameLayout implements Ad {

    private String placementId;
    private AdSize adSize;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadAd() {
        // Nothing is served. The app's code sets no listener on a banner, so there is no one to
        // tell of the missing fill.
    }
}
