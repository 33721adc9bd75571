// Stand-in for Google Mobile Ads (AdMob)'s AdRequest: an empty request built with its Builder.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
