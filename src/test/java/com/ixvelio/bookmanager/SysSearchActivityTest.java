/*
 * Exercises the search screen over the user's own books. setUp puts three books into one folder
 * with different titles, authors, publishers and inmodes; only one book has a memo. The tests fill
 * fields by typing or through the pickers beside them, start the search, and read back the Element
 * names in the result list. Restart returns to the form, and each later search first clears the
 * field the previous one used. Other tests follow a tapped result into the edit screen and back,
 * and use multi-select to cut the chosen books (returning their ids) or delete them after
 * confirmation.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SysSearchActivityTest {

    private DbHelper helper;
    /**
     * Row ids of the seeded books, compared with the ids the activity passes on or hands back.
     */
    private long kokoro, neko, ningen;

    @Before
    public void setUp() {
        helper = new DbHelper(RuntimeEnvironment.getApplication());
        // Inmode rows are created before the books, so the books' inmode values and the inmode
        // picker have data to match.
        helper.tblInmode.createInitialData();
        long folder = helper.tblFolder.createFolder(-1, "小説");
        // Two books share an author and two share a publisher, so the first entry of each of those
        // pickers counts 2 books.
        kokoro = TestBooks.insert(helper, folder, "title", "こころ", "title_kana", "ココロ", "author", "夏目 漱石",
                "author_kana", "ナツメ ソウセキ", "publisher", "新潮社", "inmode", "貸出中", "memo", "再読したい");
        neko = TestBooks.insert(helper, folder, "title", "吾輩は猫である", "title_kana", "ワガハイハネコデアル",
                "author", "夏目 漱石", "author_kana", "ナツメ ソウセキ", "publisher", "岩波書店", "inmode", "未読");
        ningen = TestBooks.insert(helper, folder, "title", "人間失格", "title_kana", "ニンゲンシッカク", "author", "太宰 治",
                "author_kana", "ダザイ オサム", "publisher", "新潮社", "inmode", "未読");
    }

    /** Started as MainActivity.sysSearch starts it. */
    private SysSearchActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SysSearchActivity.class);
        return Robolectric.buildActivity(SysSearchActivity.class, intent).setup().get();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.search_list);
    }

    private static String titles(Activity a) {
        StringBuilder sb = new StringBuilder();
        // Rows are read through the adapter, so rows that aren't laid out still count.
        for (int i = 0; i < list(a).getCount(); i++) {
            sb.append(((Element) list(a).getItemAtPosition(i)).getName()).append(",");
        }
        return sb.toString();
    }

    private static void tap(Activity a, int position) {
        ListView lv = list(a);
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
    }

    /** Opens the picker beside a field (the button at the given index of the field's row) and picks an item. */
    private static void pick(Activity a, int field, int button, int item, String expected) {
        ((ViewGroup) a.findViewById(field).getParent()).getChildAt(button).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The label is checked before the pick, so a change in the picker's order fails here
        // rather than in the later result.
        assertEquals(expected, d.getListView().getAdapter().getItem(item));
        shadowOf(d).clickOnItem(item);
    }

    /**
     * Clicks the clear button beside a field. Its index in the row differs by field: 2 for
     * publisher and author, 1 for title.
     */
    private static void clear(Activity a, int field, int button) {
        ((ViewGroup) a.findViewById(field).getParent()).getChildAt(button).performClick();
        assertEquals("", ((EditText) a.findViewById(field)).getText().toString());
    }

    /**
     * Types into one field and starts the search without using a picker.
     */
    private static void search(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
        a.findViewById(R.id.btn_syssearch_start).performClick();
    }

    @Test
    public void searchesTheOwnBooksInTheSortOrder() {
        SysSearchActivity a = start();
        a.findViewById(R.id.btn_syssearch_start).performClick();
        // With every field empty, start shows a toast and runs no search.
        assertEquals(a.getString(R.string.msg_syssearch_noinput), ShadowToast.getTextOfLatestToast());

        pick(a, R.id.txt_syssearch_publisher, 1, 0, "    2冊　新潮社");
        a.findViewById(R.id.btn_syssearch_start).performClick();
        // The default order puts author_kana first: ダザイ before ナツメ.
        assertEquals("人間失格,こころ,", titles(a));
        assertEquals("検索結果：2件", ((TextView) a.findViewById(R.id.msg_syssearch_count)).getText().toString());

        a.findViewById(R.id.btn_syssearch_restart).performClick();
        clear(a, R.id.txt_syssearch_publisher, 2);
        pick(a, R.id.txt_syssearch_author, 1, 0, "    2冊　夏目漱石");
        a.findViewById(R.id.btn_syssearch_start).performClick();
        assertEquals("こころ,吾輩は猫である,", titles(a));

        a.findViewById(R.id.btn_syssearch_restart).performClick();
        clear(a, R.id.txt_syssearch_author, 2);
        // The title field also matches the kana reading: "ワガハイ" appears only in title_kana.
        search(a, R.id.txt_syssearch_title, "ワガハイ");
        assertEquals("吾輩は猫である,", titles(a));

        a.findViewById(R.id.btn_syssearch_restart).performClick();
        clear(a, R.id.txt_syssearch_title, 1);
        // Inmode and memo together narrow the results to the one book that has both.
        pick(a, R.id.txt_syssearch_inmode, 1, 4, "貸出中");
        ((EditText) a.findViewById(R.id.txt_syssearch_memo)).setText("再読");
        a.findViewById(R.id.btn_syssearch_start).performClick();
        assertEquals("こころ,", titles(a));

        a.findViewById(R.id.btn_syssearch_restart).performClick();
        search(a, R.id.txt_syssearch_memo, "存在しない");
        // When nothing matches, the list is hidden and the empty message is shown instead.
        assertEquals(View.GONE, list(a).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.msg_syssearch_null).getVisibility());
    }

    @Test
    public void editsATappedBookAndRefreshesTheList() {
        SysSearchActivity a = start();
        search(a, R.id.txt_syssearch_author, "ダザイ");
        tap(a, 0);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(BookInputActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the tapped book's row id.
        assertEquals(ningen, edit.getLongExtra("id", 0));

        // The edit screen is built from that same intent. Its result is delivered back to the
        // search screen, which shows the new title and the saved toast.
        BookInputActivity b = Robolectric.buildActivity(BookInputActivity.class, edit).setup().get();
        ((EditText) b.findViewById(R.id.txt_book_title)).setText("人間失格(改版)");
        b.findViewById(R.id.btn_book_save).performClick();
        shadowOf(a).receiveResult(edit, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
        assertEquals("人間失格(改版),", titles(a));
        assertEquals(a.getString(R.string.msg_book_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cutsTheChosenBooks() {
        SysSearchActivity a = start();
        search(a, R.id.txt_syssearch_author, "夏目");
        a.findViewById(R.id.btn_syssearch_u_multi_select).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttons_syssearch_multi).getVisibility());
        // In multi-select mode, taps select rows instead of opening them.
        tap(a, 0);
        tap(a, 1);
        a.findViewById(R.id.btn_syssearch_u_cut).performClick();
        // Cut finishes the screen with RESULT_OK and puts the selected ids in edata, in list
        // order.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(new ArrayList<>(Arrays.asList(kokoro, neko)), shadowOf(a).getResultIntent().getSerializableExtra("edata"));
    }

    @Test
    public void deletesTheChosenBooksAfterConfirmation() throws Exception {
        SysSearchActivity a = start();
        search(a, R.id.txt_syssearch_publisher, "新潮社");
        a.findViewById(R.id.btn_syssearch_u_multi_select).performClick();
        // Select all marks both matching books, and the positive button confirms the deletion.
        a.findViewById(R.id.btn_syssearch_u_select_all).performClick();
        a.findViewById(R.id.btn_syssearch_u_trashbox).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion completes asynchronously, so the test waits until the list is empty.
        LooperWait.until(() -> list(a).getCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.msg_syssearch_null).getVisibility());
        // Only the book from the other publisher remains in the database.
        assertEquals(1, (int) helper.tblBook.getBookTotalCount());
        assertEquals("吾輩は猫である", helper.tblBook.getBookName(neko));
    }
}
