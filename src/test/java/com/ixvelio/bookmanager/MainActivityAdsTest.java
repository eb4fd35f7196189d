/*
 * Tests how the main screen reacts to its default SharedPreferences. The banner shows only when
 * there is neither a purchase flag nor premium points, and points are used up over time. An
 * interstitial counter is cleared once enough books exist, and free users get a limited number of
 * folder suggestions. Preferences are written with commit, so the next pause().resume() or start
 * reads them, and books are inserted straight into the database through TestBooks.
 */
package com.ixvelio.bookmanager;

import static com.ixvelio.bookmanager.MainScreen.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Ads, premium points and the free folder-suggestion allowance on the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityAdsTest {

    /**
     * One hour in milliseconds, used to set ini_value_premium_time in the past.
     */
    private static final long HOUR = 3600000L;
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private DbHelper helper;

    @Before
    public void setUp() {
        helper = new DbHelper(RuntimeEnvironment.getApplication());
    }

    private void books(int n) {
        for (int i = 0; i < n; i++) TestBooks.insert(helper, -1, "title", "本" + i);
    }

    private static boolean banner(MainActivity main) {
        LinearLayout adv = main.findViewById(R.id.lay_adv);
        // The banner counts as shown only if lay_adv is visible and its first child is an AdView.
        return adv.getVisibility() == View.VISIBLE && adv.getChildAt(0) instanceof AdView;
    }

    @Test
    public void freeUsersSeeTheBannerWithPointsOrAPurchaseNot() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(banner(c.get()));
        // An ini_value_kakin_no_adv of 1 hides lay_adv as a whole once the screen resumes.
        sp.edit().putInt("ini_value_kakin_no_adv", 1).commit();
        c.pause().resume();
        assertEquals(View.GONE, c.get().findViewById(R.id.lay_adv).getVisibility());
        sp.edit().putInt("ini_value_kakin_no_adv", 0).putInt("ini_value_premium_point", 3).commit();
        c.pause().resume();
        assertFalse(banner(c.get()));
    }

    @Test
    public void pointsRunDownOnePerSixHoursAndWhenTooFewAreLeftTheyEnd() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        long now = System.currentTimeMillis();
        // Worked example: 5 points, started 19 hours ago. Nineteen hours hold three full 6-hour
        // periods, so 3 points go and 2 remain, and the start time moves forward 18 hours, to now
        // minus one hour.
        sp.edit().putInt("ini_value_premium_point", 5).putLong("ini_value_premium_time", now - 19 * HOUR).commit();
        c.pause().resume();
        assertEquals(2, sp.getInt("ini_value_premium_point", -1));
        assertEquals(now - HOUR, sp.getLong("ini_value_premium_time", -1));   // the started period counts on
        assertFalse(banner(c.get()));
        // Another 19 hours would cost 3 points, more than the 2 left. Points and time are
        // therefore both reset to 0, a notice dialog appears and the banner comes back.
        sp.edit().putLong("ini_value_premium_time", now - 19 * HOUR).commit();
        c.pause().resume();
        assertEquals(0, sp.getInt("ini_value_premium_point", -1));
        assertEquals(0, sp.getLong("ini_value_premium_time", -1));
        assertEquals("プレミアムポイントがなくなりました",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(banner(c.get()));
    }

    @Test
    public void theInterstitialShowsPastTheCounterOnlyWith50BooksAndClearsTheCounter() {
        books(49);
        // With 49 books the counter only rises from 1001 to 1002. Once a 50th book exists, the
        // same start shows the interstitial and resets the counter to 0.
        sp.edit().putInt("ini_value_adv_counter", 1001).commit();
        MainScreen.start();
        assertEquals(1002, sp.getInt("ini_value_adv_counter", -1));      // one more view, no interstitial
        books(1);
        MainScreen.start();
        assertEquals(0, sp.getInt("ini_value_adv_counter", -1));            // shown and cleared
    }

    private static Intent web(MainActivity main) {
        main.findViewById(R.id.btn_u_web).performClick();
        return started(main);
    }

    @Test
    public void aFreeUserWithOver100BooksGetsTheFolderSuggestionFor30MoreThenTheEndNoticeOnce() {
        books(101);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        // On the first start, the current count of 101 books is stored as the baseline.
        assertEquals(101, sp.getInt("ini_value_folder_search_count", 0));   // the baseline
        Intent search = web(main);
        assertTrue(search.getBooleanExtra("can_folder_search", false));
        // Thirty more books make 131 in total, and the suggestion is still allowed. The next book
        // makes 132, 31 over the baseline: the end dialog with img_folder_search_end appears and
        // -99 is stored.
        books(30);
        shadowOf(main).receiveResult(search, 1, null);
        search = web(main);
        assertTrue(search.getBooleanExtra("can_folder_search", false));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        books(1);
        shadowOf(main).receiveResult(search, 1, null);
        AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(end != before);
        ImageView image = shadowOf(end).getView().findViewById(R.id.image);
        assertEquals(R.drawable.img_folder_search_end, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(-99, sp.getInt("ini_value_folder_search_count", 0));
        search = web(main);
        // With -99 stored the suggestion is off, and another result brings no second end dialog.
        assertFalse(search.getBooleanExtra("can_folder_search", true));
        shadowOf(main).receiveResult(search, 1, null);
        assertEquals(end, ShadowAlertDialog.getLatestAlertDialog());
        // with points there is no limit
        sp.edit().putInt("ini_value_premium_point", 5).commit();
        c.pause().resume();
        assertTrue(web(main).getBooleanExtra("can_folder_search", false));
    }
}
