// Stand-in for the Facebook Audience Network SDK: no ad is served here; loads report no fill.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The AdChoices badge of a native ad: a plain empty view here.
 */
public class AdChoicesView extends FrameLayout {

    /**
     * Ignores the ad and the flag; the SDK draws the AdChoices icon.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }

    public AdChoicesView(Context context) {
        super(context);
    }

    public AdChoicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
