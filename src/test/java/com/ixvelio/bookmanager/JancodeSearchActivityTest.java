/*
 * Exercises JancodeSearchActivity, started as the main screen starts it. A code that is typed in,
 * or returned by the OCR app, is searched, and the hits appear as WebElement rows in search_list.
 * Tapping a new hit picks a folder and opens BookInputActivity; tapping a hit already in dat_book
 * offers update, delete or ignore. Each test seeds the database through DbHelper and reads the
 * hits only after search has idled the main looper. Results from the activities started along the
 * way are fed back by hand with receiveResult.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class JancodeSearchActivityTest {

    private DbHelper helper;
    private long folder;

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.start();
        helper = new DbHelper(RuntimeEnvironment.getApplication());
        helper.tblInmode.createInitialData();
        // Every search started by start() receives this folder id as parent_id.
        folder = helper.tblFolder.createFolder(-1, "小説");
    }

    /** As MainActivity.jancodeSearch starts it. */
    private JancodeSearchActivity start(boolean canFolderSearch) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JancodeSearchActivity.class);
        intent.putExtra("parent_id", folder);
        intent.putExtra("can_folder_search", canFolderSearch);
        return Robolectric.buildActivity(JancodeSearchActivity.class, intent).setup().get();
    }

    private static ListView search(JancodeSearchActivity a, String code) throws InterruptedException {
        ListView list = a.findViewById(R.id.search_list);
        ((EditText) a.findViewById(R.id.txt_jancode_search_text)).setText(code);
        // Pressing start begins an asynchronous search. LooperWait then idles the main looper
        // until a row appears or the no-hit message becomes visible, so callers can check either
        // outcome. If neither happens within LooperWait's bound, the list is returned as it
        // stands.
        a.findViewById(R.id.btn_jancode_search_start).performClick();
        LooperWait.until(() -> list.getAdapter().getCount() > 0
                || a.findViewById(R.id.msg_jancode_search_null).getVisibility() == View.VISIBLE);
        return list;
    }

    private static WebElement row(ListView list, int pos) {
        return (WebElement) list.getAdapter().getItem(pos);
    }

    /**
     * Writes the row straight into dat_book, so a later search for this ISBN finds the book
     * already registered. The return value is the new row id.
     */
    private long insertBook(long parent, String title, String isbn, String author) {
        ContentValues v = new ContentValues();
        v.put("parent_id", parent);
        v.put("title", title);
        v.put("isbn", isbn);
        v.put("author", author);
        v.put("inmode", "未読");
        return helper.getWritableDatabase().insert("dat_book", null, v);
    }

    @Test
    public void findsA10DigitIsbnAndSavesTheHitInTheSuggestedFolder() throws Exception {
        // A book by the same author, kept in its own folder 漱石, is what makes the folder picker
        // list 漱石 after its two fixed entries.
        long soseki = helper.tblFolder.createFolder(-1, "漱石");
        insertBook(soseki, "坊っちゃん", "9784101010038", "夏目 漱石");
        JancodeSearchActivity a = start(true);
        // The 10-digit code 4101010137 is typed, and the form later receives 9784101010137, so the
        // activity turns it into the 13-digit form before passing it on. Because can_folder_search
        // is true, txt_jancode_exp01 stays hidden.
        ListView list = search(a, "4101010137");
        assertEquals(1, list.getCount());
        assertEquals("こころ", row(list, 0).getData().get("title"));
        assertFalse(row(list, 0).getIsRegisterd());
        assertEquals(View.GONE, a.findViewById(R.id.txt_jancode_exp01).getVisibility());

        shadowOf(list).performItemClick(0);
        AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
        // The picker has three entries with 漱石 at position 2. Clicking that entry starts the form
        // with id -3, 漱石's id as parent_id, and the converted ISBN.
        assertEquals(3, folders.getListView().getCount());
        assertEquals("漱石", folders.getListView().getItemAtPosition(2));
        shadowOf(folders).clickOnItem(2);
        Intent input = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(-3L, input.getLongExtra("id", 0));
        assertEquals(soseki, input.getLongExtra("parent_id", 0));
        assertEquals("9784101010137", input.getStringExtra("isbn"));

        BookInputActivity b = Robolectric.buildActivity(BookInputActivity.class, input).setup().get();
        b.findViewById(R.id.btn_book_save).performClick();
        Intent saved = shadowOf(b).getResultIntent();
        // Results are not routed between activities built separately in Robolectric, so the form's
        // result is handed to the search activity by hand.
        shadowOf(a).receiveResult(input, shadowOf(b).getResultCode(), saved);
        assertTrue(row(list, 0).getIsRegisterd());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_book_saved), ShadowToast.getTextOfLatestToast());
        // After the save, the search activity sets result code 1 and puts the saved row id first
        // in saved_ids. The stored book's parent_id is 漱石's id.
        assertEquals(1, shadowOf(a).getResultCode());
        ArrayList<?> ids = (ArrayList<?>) shadowOf(a).getResultIntent().getSerializableExtra("saved_ids");
        assertEquals(saved.getLongExtra("id", 0), ids.get(0));
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT parent_id FROM dat_book WHERE isbn=?",
                new String[]{"9784101010137"});
        assertTrue(c.moveToFirst());
        assertEquals(soseki, c.getLong(0));
    }

    @Test
    public void fallsBackToTheProductSearchAndTellsWhatIsMissing() throws Exception {
        JancodeSearchActivity a = start(false);
        // Pressing start with the field empty only shows the no-input toast, and no search starts.
        a.findViewById(R.id.btn_jancode_search_start).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_jancode_search_noinput),
                ShadowToast.getTextOfLatestToast());

        // One hit is expected, with the isbn and the publisher filled in its row data.
        ListView list = search(a, "9784903312019");
        assertEquals(1, list.getCount());
        assertEquals("9784903312019", row(list, 0).getData().get("isbn"));
        assertEquals("北陸文化出版", row(list, 0).getData().get("publisher"));

        // A code with no hit leaves the adapter empty and makes msg_jancode_search_null visible,
        // the second exit condition that search waits for.
        list = search(a, "9784000000000");
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.msg_jancode_search_null).getVisibility());
    }

    @Test
    public void aRegisteredBookOffersUpdateDeleteOrIgnore() throws Exception {
        long id = insertBook(folder, "人間失格", "9784101006055", "太宰 治");
        JancodeSearchActivity a = start(false);
        ListView list = search(a, "9784101006055");
        // The ISBN is already in dat_book, so the row is marked registered and carries the stored
        // inmode 未読.
        assertTrue(row(list, 0).getIsRegisterd());
        assertEquals("未読", row(list, 0).getInmode());

        shadowOf(list).performItemClick(0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The menu for a registered row has three entries. Entry 0 opens the form with the
        // existing row id; entry 1 asks for confirmation before deleting.
        assertEquals(3, menu.getListView().getCount());
        shadowOf(menu).clickOnItem(0);
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(id, edit.getLongExtra("id", 0));

        shadowOf(list).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmed delete run. Afterwards the row is no longer marked registered
        // and getIdFromIsbn returns 0 for the ISBN.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(row(list, 0).getIsRegisterd());
        assertEquals(0, helper.tblBook.getIdFromIsbn("9784101006055", -1));
    }

    @Test
    public void searchesTheCodeTheOcrAppReads() throws Exception {
        JancodeSearchActivity a = start(false);
        // The OCR button starts another package's activity for a result, with cmd set to 1. Its
        // SCAN_RESULT is returned with result code -1 (RESULT_OK), which starts a search with no
        // button press.
        a.findViewById(R.id.btn_jancode_ocr).performClick();
        Intent ocr = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.ixvelio.isbnmanager", ocr.getComponent().getPackageName());
        assertEquals("1", ocr.getStringExtra("cmd"));

        shadowOf(a).receiveResult(ocr, -1, new Intent().putExtra("SCAN_RESULT", "9784101092010"));
        ListView list = a.findViewById(R.id.search_list);
        LooperWait.until(() -> list.getCount() > 0);
        assertEquals("銀河鉄道の夜", row(list, 0).getData().get("title"));
    }
}
