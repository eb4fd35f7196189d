/*
 * Drives the purchase and reading statistics screens against a real DbHelper database. Each test
 * seeds books with a date in one date column, starts the activity as the main screen would, then
 * reads ElementMng rows from the search_list ListView and taps them. The month view holds twelve
 * rows for one year, so month m sits at position 12 - m: March is row 9, April row 8 and July row
 * 5. Tapping an empty month shows a toast, while a month with books starts MngActivity. A returned
 * result makes the screen read its totals from the database again.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MngStatisticsTest {

    /**
     * Opened fresh for each test. The activities read the same database, so rows inserted or
     * deleted through it change what they count.
     */
    private DbHelper helper;
    private long folder;
    /**
     * Taken from the clock, so every date is built relative to the current year, which is the year
     * the month view opens on.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);

    @Before
    public void setUp() {
        helper = new DbHelper(RuntimeEnvironment.getApplication());
        folder = helper.tblFolder.createFolder(-1, "小説");
    }

    /**
     * Inserts a book with the date in the named date column (bdate for purchases, sd_conv for
     * reading here) and the given price, and returns the row id that is later used for deletion. A
     * book with an empty date lands in no month and no year, as the counts below show.
     */
    private long book(String date, String dateColumn, int price) {
        return TestBooks.insert(helper, folder, "title", "本", dateColumn, date, "price", price);
    }

    /** Started as MainActivity.purchasingMng / readingMng start them. */
    private static <T extends Activity> T start(Class<T> cls) {
        // setup() runs the activity through create, start and resume, so the list is filled before
        // this returns.
        return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.search_list);
    }

    private static ElementMng row(Activity a, int position) {
        return (ElementMng) list(a).getItemAtPosition(position);
    }

    private static void tap(Activity a, int position) {
        ListView lv = list(a);
        // Builds a fresh row view for the position and clicks it, which fires the list's item
        // click listener without needing the row to be laid out.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    @Test
    public void purchaseCountsAmountsYearsAndMonths() {
        // Two March purchases (440 + 1000), one July, one last year, one undated, and one dated
        // only in sd_conv. The purchase screen ignores that last book, so April (row 8) stays at
        // 0.
        book(year + "/03/10", "bdate", 440);
        book(year + "/03/20", "bdate", 1000);
        long july = book(year + "/07/01", "bdate", 500);
        book((year - 1) + "/05/05", "bdate", 300);
        book("", "bdate", 700);
        book(year + "/04/01", "sd_conv", 900);
        MngPurchasingActivity a = start(MngPurchasingActivity.class);

        // This year by month, December first.
        assertEquals(12, list(a).getCount());
        assertEquals(year + "年03月", row(a, 9).getDateInfo());
        assertEquals(2, row(a, 9).getPcount());
        assertEquals(1, row(a, 5).getPcount());
        assertEquals(0, row(a, 8).getPcount());

        // The amount button turns getPcount into a yen sum: March gives 440 + 1000 = 1440, and the
        // row view formats it with a thousands separator.
        a.findViewById(R.id.rb_pmng_kingaku).performClick();
        assertEquals(1440, row(a, 9).getPcount());
        TextView count = list(a).getAdapter().getView(9, null, list(a)).findViewById(R.id.countInfo);
        assertEquals("1,440 円", count.getText().toString());

        // April has no purchases, so the tap only shows msg_mng_null. March has books and opens
        // the month list with its year/month, date column and the screen title.
        tap(a, 8);
        assertEquals(a.getString(R.string.msg_mng_null), ShadowToast.getTextOfLatestToast());
        tap(a, 9);
        Intent month = shadowOf(a).getNextStartedActivity();
        assertEquals(MngActivity.class.getName(), month.getComponent().getClassName());
        assertEquals(year + "/03", month.getStringExtra("searchDate"));
        assertEquals("bdate", month.getStringExtra("dateMode"));
        assertEquals(a.getTitle(), month.getCharSequenceExtra("title"));

        // Back from the month list (RESULT_CANCELED) the totals are read again.
        helper.tblBook.deleteBook(july);
        // The amount mode is still selected, so July's row drops from 500 to 0 after its only book
        // is deleted.
        shadowOf(a).receiveResult(month, Activity.RESULT_CANCELED, null);
        assertEquals(0, row(a, 5).getPcount());

        // The year view has one row per year, newest first, and the undated book adds none. That
        // gives two rows: this year at 1440 now that July is gone, and last year at 300.
        a.findViewById(R.id.btn_pmng_year).performClick();
        assertEquals(2, list(a).getCount());
        assertEquals(String.valueOf(year), row(a, 0).getDateStr());
        assertEquals(1440, row(a, 0).getPcount());
        assertEquals(300, row(a, 1).getPcount());
        // Tapping a year row reopens the month view for that year, so last year's May sits at 12 -
        // 5 = 7.
        tap(a, 1);
        assertEquals(12, list(a).getCount());
        assertEquals((year - 1) + "年05月", row(a, 7).getDateInfo());
        assertEquals(300, row(a, 7).getPcount());
    }

    @Test
    public void readingCountsByTheReadDate() {
        // Two books read in April and one only bought in March. The reading screen counts by
        // sd_conv, so April (row 8) shows 2 and March (row 9) shows 0.
        book(year + "/04/01", "sd_conv", 900);
        book(year + "/04/30", "sd_conv", 100);
        book(year + "/03/10", "bdate", 440);
        MngReadingActivity a = start(MngReadingActivity.class);
        assertEquals(2, row(a, 8).getPcount());
        assertEquals(0, row(a, 9).getPcount());
        tap(a, 8);
        Intent month = shadowOf(a).getNextStartedActivity();
        assertEquals(year + "/04", month.getStringExtra("searchDate"));
        // The reading screen passes sd_conv as dateMode, where the purchase screen passed bdate.
        assertEquals("sd_conv", month.getStringExtra("dateMode"));
    }
}
