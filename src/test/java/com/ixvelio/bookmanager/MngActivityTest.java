/*
 * Drives MngActivity as it is opened for one purchase month, with books written straight into a
 * DbHelper folder. The tests check that only that month's buy dates are listed, page by page. They
 * also check that edits and deletions made in BookInputActivity show in the list once their result
 * is delivered back, and that multi-select delete and cancel work. Each test waits on the main
 * looper after an action so that list loads and dialogs finish before the checks.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MngActivityTest {

    private DbHelper helper;
    /**
     * Every test book goes into this one folder, made fresh for each test.
     */
    private long folder;

    @Before
    public void setUp() {
        helper = new DbHelper(RuntimeEnvironment.getApplication());
        folder = helper.tblFolder.createFolder(-1, "小説");
    }

    /** Started as MngPurchasingActivity starts it for a tapped month. */
    private MngActivity start() {
        // The extras name the month, the title prefix and bdate as the date column to filter on.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MngActivity.class);
        intent.putExtra("searchDate", "2024/03");
        intent.putExtra("title", (CharSequence) "購入統計");
        intent.putExtra("dateMode", "bdate");
        MngActivity a = Robolectric.buildActivity(MngActivity.class, intent).setup().get();
        // The list loads through the main looper, so the test waits for it to finish before
        // reading rows.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.search_list);
    }

    /**
     * List items are Element objects, read here for their names.
     */
    private static Element row(Activity a, int position) {
        return (Element) list(a).getItemAtPosition(position);
    }

    private static void tap(Activity a, int position) {
        ListView lv = list(a);
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    @Test
    public void listsOnlyThatMonthPageByPage() {
        for (int i = 1; i <= 31; i++) {
            TestBooks.insert(helper, folder, "title", "三月" + i, "bdate", String.format("2024/03/%02d", i));
        }
        TestBooks.insert(helper, folder, "title", "四月", "bdate", "2024/04/01");
        TestBooks.insert(helper, folder, "title", "前年", "bdate", "2023/03/05");
        // This book's sd_conv falls in March but its bdate does not, so a bdate search leaves it
        // out.
        TestBooks.insert(helper, folder, "title", "読了のみ", "bdate", "2024/05/01", "sd_conv", "2024/03/02");
        MngActivity a = start();
        assertEquals("購入統計 2024/03", a.getTitle().toString());
        // The first page holds 30 of March's 31 books, in buy-date order.
        assertEquals(30, list(a).getCount());
        assertEquals("三月1", row(a, 0).getName());
        TextView date = list(a).getAdapter().getView(0, null, list(a)).findViewById(R.id.bdateText);
        assertEquals("2024/03/01", date.getText().toString());

        // Selecting the last loaded row loads the next page, which adds the 31st book.
        list(a).setSelection(29);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(31, list(a).getCount());
        assertEquals("三月31", row(a, 30).getName());
    }

    @Test
    public void editsAndDeletesTheMonthsBooks() throws Exception {
        long kokoro = TestBooks.insert(helper, folder, "title", "こころ", "bdate", "2024/03/01");
        TestBooks.insert(helper, folder, "title", "人間失格", "bdate", "2024/03/02");
        TestBooks.insert(helper, folder, "title", "坊っちゃん", "bdate", "2024/03/03");
        MngActivity a = start();

        // Tapping a row opens BookInputActivity with that book's id.
        tap(a, 0);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(kokoro, edit.getLongExtra("id", 0));
        BookInputActivity b = Robolectric.buildActivity(BookInputActivity.class, edit).setup().get();
        ((EditText) b.findViewById(R.id.txt_book_title)).setText("こゝろ");
        b.findViewById(R.id.btn_book_save).performClick();
        // Handing back the edit screen's result makes the list reload, so the changed title shows.
        shadowOf(a).receiveResult(edit, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
        assertEquals("こゝろ", row(a, 0).getName());

        b = Robolectric.buildActivity(BookInputActivity.class, edit).setup().get();
        b.findViewById(R.id.btn_book_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the delete is confirmed, its result removes こころ from the list and 人間失格 moves to
        // row 0.
        shadowOf(a).receiveResult(edit, shadowOf(b).getResultCode(), null);
        assertEquals(2, list(a).getCount());
        assertEquals("人間失格", row(a, 0).getName());

        a.findViewById(R.id.btn_syssearch_u_multi_select).performClick();
        // In multi-select mode the tap selects 坊っちゃん, which the trash button then deletes.
        tap(a, 1);
        a.findViewById(R.id.btn_syssearch_u_trashbox).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(a).getCount());
        // Only one book is left in the whole database, not just in the list.
        assertEquals(1, (int) helper.tblBook.getBookTotalCount());

        a.findViewById(R.id.btn_mng_cancel).performClick();
        assertTrue(a.isFinishing());
        // Cancel finishes the screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
