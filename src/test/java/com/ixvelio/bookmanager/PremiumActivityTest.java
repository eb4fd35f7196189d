/*
 * Exercises the premium screen against a stub server and the default shared preferences. It checks
 * how stored points are shown and that a billing purchase ends in a cancellation dialog without
 * setting PREF_KAKIN_NO_ADV to 1. It also checks that the free points are granted once with their
 * time recorded, and that a purchase key is refused both when empty and when the server rejects
 * it. LooperWait.until covers every step the activity finishes asynchronously: billing readiness,
 * the dialog, and the server's reply.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, so requests made while the screen sets up reach
        // the stub.
        stubserver.StubServer.start();
        sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String text(PremiumActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPointsAndBuyingThroughBillingUnlocksNothing() throws Exception {
        // Written before the activity is built, because the shown count is read when it starts.
        sp.edit().putInt(PremiumActivity.PREF_PREMIUM_POINT, 5).apply();
        PremiumActivity a = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        assertEquals("5", text(a, R.id.point_amount));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_02).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lay_01).getVisibility());

        View buy = a.findViewById(R.id.btn_premium_ticket_buy);
        // The buy button only becomes enabled after billing is ready, so the click waits for it.
        LooperWait.until(buy::isEnabled);
        buy.performClick();
        LooperWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("キャンセルされました。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The flag must not have become 1 and lay_01 stays hidden, so the cancelled purchase
        // changed nothing.
        assertNotEquals(1, sp.getInt(PremiumActivity.PREF_KAKIN_NO_ADV, -1));
        assertEquals(View.GONE, a.findViewById(R.id.lay_01).getVisibility());
    }

    @Test
    public void freePointsAreGivenOnceAndStartTheClock() throws Exception {
        ActivityController<PremiumActivity> c = Robolectric.buildActivity(PremiumActivity.class).setup();
        PremiumActivity a = c.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_premium_free_point).getVisibility());
        long before = System.currentTimeMillis();
        // One tap grants 72 points, hides the offer, and stores both the points and the grant time
        // in preferences.
        a.findViewById(R.id.btn_premium_free_point).performClick();
        assertEquals("72", text(a, R.id.point_amount));
        assertEquals(View.GONE, a.findViewById(R.id.lay_premium_free_point).getVisibility());
        assertEquals(72, sp.getInt(PremiumActivity.PREF_PREMIUM_POINT, 0));
        // MainActivity.checkPremiumPoint counts the 6-hour periods from this time
        long time = sp.getLong(PremiumActivity.PREF_PREMIUM_TIME, 0);
        assertTrue(before <= time && time <= System.currentTimeMillis());
        // The first instance is torn down completely, so the second one can only know what was
        // saved to preferences.
        c.pause().stop().destroy();

        PremiumActivity again = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        // A second instance neither offers the free points again nor adds to them: the count is
        // still 72.
        assertEquals(View.GONE, again.findViewById(R.id.lay_premium_free_point).getVisibility());
        assertEquals("72", text(again, R.id.point_amount));
    }

    @Test
    public void purchaseKeyIsRefusedByTheServerAndWhenEmpty() throws Exception {
        PremiumActivity a = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        String refused = a.getString(R.string.err_premium_purchase_key);
        // With the key field empty, the refusal toast is already shown when the click returns,
        // without waiting on the server.
        a.findViewById(R.id.btn_premium_purchase_key).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());

        // Cleared so that the wait below can only end on a toast caused by the server's reply.
        ShadowToast.reset();
        ((EditText) a.findViewById(R.id.txt_premium_purchase_key)).setText("ABCD-1234-EFGH");
        a.findViewById(R.id.btn_premium_purchase_key).performClick();
        LooperWait.until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // A refused key leaves the flag and lay_01 as they were, just like the cancelled purchase.
        assertNotEquals(1, sp.getInt(PremiumActivity.PREF_KAKIN_NO_ADV, -1));
        assertEquals(View.GONE, a.findViewById(R.id.lay_01).getVisibility());
    }
}
