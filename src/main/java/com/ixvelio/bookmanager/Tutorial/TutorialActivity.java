/*
 * Supplies the asset URL of the tutorial HTML page for the InterMessageActivity screen to show.
 */
package com.ixvelio.bookmanager.Tutorial;

import com.ixvelio.bookmanager.InterMessageActivity;

/**
 * チュートリアル画面（初回起動時とメニューから）
 */
public class TutorialActivity extends InterMessageActivity {

    @Override
    protected String getPageUrl() {
        return "file:///android_asset/tutorial.html";
    }
}
