/*
 * Holds one analytics Tracker for the whole app: it is built on the first call from the
 * tracking-id string resource and reused after that. The method is synchronized, so callers on
 * different threads get the same instance.
 */
package com.ixvelio.bookmanager;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class BuseyApplication extends Application {

    private Tracker mTracker;

    // アクセス解析用トラッカー
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
