// Stand-in for Google Mobile Ads (AdMob, not served by any registry here): only the members this
// app calls. No network and no real ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** The banner: a real, empty view of the ad's size. */
public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /** Shows nothing: no ad is fetched. */
    public void loadAd(AdRequest request) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
