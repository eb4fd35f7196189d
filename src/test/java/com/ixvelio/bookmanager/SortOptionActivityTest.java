/*
 * Tests the sort option screen, a list of 19 sort keys. Tapping a key flips its direction, and a
 * long press followed by a drag reorders the list. OK saves the order, which SortOptionData turns
 * into an ORDER BY clause, while cancel leaves the saved order alone. Gestures use synthetic touch
 * events, and the main looper is advanced by hand so the long press happens at a fixed time.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SortOptionActivityTest {

    /** Started as MainActivity.selectSortOption starts it. */
    private SortOptionActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SortOptionActivity.class);
        intent.putExtra("id", -1L);
        SortOptionActivity a = Robolectric.buildActivity(SortOptionActivity.class, intent).setup().get();
        // Idled so that work posted during setup has run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String names(ListView lv, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            SortElement e = (SortElement) lv.getItemAtPosition(i);
            // Rows with getOrder 1 get an arrow, so one string shows both the position and the
            // direction of each key.
            sb.append(e.getName()).append(e.getOrder() == 1 ? "↓" : "").append(",");
        }
        return sb.toString();
    }

    private static void touch(View v, long down, int action, int y) {
        // All events share the same down time, so the view treats them as one gesture. x stays at
        // 20 and only y changes.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 20, y, 0));
    }

    @Test
    public void dragsTapsAndSavesTheOrder() {
        SortOptionActivity a = start();
        ListView lv = a.findViewById(R.id.sort_list);
        assertEquals(19, lv.getCount());
        assertEquals("著者(カナ),タイトル(カナ先頭),発売日,", names(lv, 3));

        // Tapping the first row flips its direction, which shows as the sort_up image and later as
        // the arrow in names().
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.mipmap.sort_up, shadowOf(((ImageView) lv.getChildAt(0).findViewById(R.id.sort_img)).getDrawable())
                .getCreatedFromResId());

        // Long press on the first row (rows are 100 px high), then move to the third row and release.
        long down = SystemClock.uptimeMillis();
        touch(lv, down, MotionEvent.ACTION_DOWN, 50);
        // Advancing the clock one second turns the press into a long press, which starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(lv, down, MotionEvent.ACTION_MOVE, 150);
        touch(lv, down, MotionEvent.ACTION_MOVE, 250);
        // Moving 200 px down over 100 px rows carries the first row to third place, and the next
        // two rows move up.
        touch(lv, down, MotionEvent.ACTION_UP, 250);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("タイトル(カナ先頭),発売日,著者(カナ)↓,ISBN,", names(lv, 4));

        // OK finishes with result code 1. The saved order's SQL starts with a replace( expression
        // and contains ",sales_date,author_kana DESC,isbn,".
        a.findViewById(R.id.btn_sort_ok).performClick();
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultCode());
        String sql = new SortOptionData(a).getOrderBySql();
        assertTrue(sql, sql.startsWith("replace("));
        assertTrue(sql, sql.contains(",sales_date,author_kana DESC,isbn,"));
    }

    @Test
    public void cancelKeepsTheSavedOrder() {
        SortOptionActivity a = start();
        ListView lv = a.findViewById(R.id.sort_list);
        // The tap changes only what is shown. Cancel finishes with -1, and the saved SQL still
        // starts with author_kana ascending.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        a.findViewById(R.id.btn_sort_cancel).performClick();
        assertEquals(-1, shadowOf(a).getResultCode());
        assertTrue(new SortOptionData(a).getOrderBySql().startsWith("author_kana,"));
    }
}
