// Stand-in for the Google Mobile Ads SDK: no ad is served here; loads report no fill.
package com.google.android.gms.ads;

/**
 * Video options of a native ad request. The app sets none.
 */
public final class VideoOptions {

    private VideoOptions() {
    }

    public static final class Builder {

        public Builder() {
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
