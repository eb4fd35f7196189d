// Stand-in for Google Analytics (not served by any registry here): only the members this app
// calls. Nothing is recorded or sent.
package com.google.android.gms.analytics;

public class Tracker {
    Tracker() {
    }
}
