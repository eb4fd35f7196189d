/*
 * Reuses the message screen but points its WebView at a bundled help page chosen by the int extra
 * "id". For example, id 3 loads help_3.html, and a missing extra loads help_0.html.
 */
package com.ixvelio.bookmanager;

/**
 * ヘルプ画面。extra "id" のヘルプページ (assets/help_<id>.html) を表示する
 */
public class InterHelpActivity extends InterMessageActivity {

    @Override
    protected String getPageUrl() {
        return "file:///android_asset/help_" + getIntent().getIntExtra("id", 0) + ".html";
    }
}
