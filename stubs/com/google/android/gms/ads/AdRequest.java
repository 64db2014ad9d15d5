// Stand-in for the Google Mobile Ads SDK: no ad is served here; loads report no fill.
package com.google.android.gms.ads;

/**
 * An ad request. It carries nothing: no request ever reaches an ad server here.
 */
public class AdRequest {

    /** The ad request was successful, but no ad was returned (no fill). */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
