// Stand-in for Google Mobile Ads (AdMob, not served by any registry here): only the members this
// app calls. No network and no real ads.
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
