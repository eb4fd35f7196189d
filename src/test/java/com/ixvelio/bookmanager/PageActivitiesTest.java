/*
 * Checks that the tutorial and privacy policy screens each load a bundled asset page into the
 * web_page WebView and finish when btn_close is clicked. The helper also opens the asset directly
 * and reads one byte from it, so a missing or empty file fails as well as a wrong URL.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.ixvelio.bookmanager.Tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class PageActivitiesTest {

    private static void showsAssetPageAndCloses(Class<? extends Activity> cls, String page) throws Exception {
        Activity a = Robolectric.buildActivity(cls).setup().get();
        assertEquals("file:///android_asset/" + page, shadowOf((WebView) a.findViewById(R.id.web_page)).getLastLoadedUrl());
        try (InputStream in = a.getAssets().open(page)) {
            assertTrue(in.read() >= 0);
        }
        a.findViewById(R.id.btn_close).performClick();
        // isFinishing confirms that the close button calls finish rather than only hiding the
        // page.
        assertTrue(a.isFinishing());
    }

    @Test
    public void tutorialAndPrivacyPolicyShowTheirPagesAndClose() throws Exception {
        showsAssetPageAndCloses(TutorialActivity.class, "tutorial.html");
        showsAssetPageAndCloses(PrivacyPolicyActivity.class, "privacy_policy.html");
    }
}
