/*
 * Supplies the asset URL of the bundled privacy policy HTML for the InterMessageActivity screen to
 * show.
 */
package com.ixvelio.bookmanager;

/**
 * プライバシーポリシー画面
 */
public class PrivacyPolicyActivity extends InterMessageActivity {

    @Override
    protected String getPageUrl() {
        return "file:///android_asset/privacy_policy.html";
    }
}
