// Stand-in for the Google Mobile Ads SDK: no ad is served here; loads report no fill.
package com.google.android.gms.ads;

/**
 * The video controls of a native ad. No ad, and so no video, is ever served here.
 */
public class VideoController {

    private VideoLifecycleCallbacks callbacks;

    /**
     * Always false here; the SDK tells whether the ad has video.
     */
    public boolean hasVideoContent() {
        return false;
    }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public abstract static class VideoLifecycleCallbacks {

        public void onVideoEnd() {
        }
    }
}
