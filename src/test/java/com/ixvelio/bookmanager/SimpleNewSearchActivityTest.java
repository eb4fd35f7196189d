/*
 * Runs the new-release search against a stub server. search() starts the activity as the main
 * screen does and checks that the explanation page is loaded into web_page. It then presses start
 * and waits until the result count is visible. Books are written straight into dat_book to give
 * the search authors to look for. Results are WebElement items with a registered flag. A user id
 * is kept in the sinkan.dat preferences and carried over between searches.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleNewSearchActivityTest {

    private DbHelper helper;

    @Before
    public void setUp() throws Exception {
        // Started before the activity can send its request.
        stubserver.StubServer.start();
        helper = new DbHelper(RuntimeEnvironment.getApplication());
    }

    /** As MainActivity.simpleNewSearch starts it; then its start button. */
    private static SimpleNewSearchActivity search() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleNewSearchActivity.class);
        intent.putExtra("parent_id", -1L);
        intent.putExtra("can_folder_search", false);
        SimpleNewSearchActivity a = Robolectric.buildActivity(SimpleNewSearchActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/exp_simple_new.html",
                shadowOf((WebView) a.findViewById(R.id.web_page)).getLastLoadedUrl());
        a.findViewById(R.id.btn_simple_newsearch_start).performClick();
        // The count message only turns visible after the reply has been handled, so once it shows,
        // the list can be read.
        LooperWait.until(() -> a.findViewById(R.id.msg_simple_newsearch_count).getVisibility() == View.VISIBLE);
        return a;
    }

    private static SharedPreferences sinkan() {
        // The user id is kept in this private preferences file, not in the default preferences.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sinkan.dat", Context.MODE_PRIVATE);
    }

    private void insertBook(String title, String isbn) {
        // Writes a row directly into dat_book under parent id -1 with a fixed author and size,
        // bypassing the app's own insert path.
        ContentValues v = new ContentValues();
        v.put("parent_id", -1);
        v.put("title", title);
        v.put("isbn", isbn);
        v.put("author", "夏目 漱石");
        v.put("size", "文庫");
        helper.getWritableDatabase().insert("dat_book", null, v);
    }

    @Test
    public void listsTheNewestBooksOfTheOwnAuthors() throws Exception {
        insertBook("こころ", "9784101010137");
        insertBook("坊っちゃん", "");
        insertBook("三四郎", "");
        SimpleNewSearchActivity a = search();
        // Four results come back for these books, and the explanation page is hidden once results
        // are shown.
        assertEquals("検索結果：4件", ((TextView) a.findViewById(R.id.msg_simple_newsearch_count)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.web_page).getVisibility());
        ListView list = a.findViewById(R.id.search_list);
        assertEquals(4, list.getAdapter().getCount());
        WebElement first = (WebElement) list.getAdapter().getItem(0);
        assertEquals("夢十夜", first.getData().get("title"));
        assertFalse(first.getIsRegisterd());
        assertTrue(((WebElement) list.getAdapter().getItem(1)).getIsRegisterd());
        String user = sinkan().getString("user_id", "");
        // The first search stores a non-empty user id. The second search at the end must keep that
        // same id.
        assertFalse(user.isEmpty());

        // Tapping a result starts the book input screen for a result. The intent carries id -3
        // rather than a database row id, along with the result's ISBN.
        shadowOf(list).performItemClick(0);
        Intent input = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(-3L, input.getLongExtra("id", 0));
        assertEquals("9784845631230", input.getStringExtra("isbn"));

        search();
        assertEquals(user, sinkan().getString("user_id", ""));
    }

    @Test
    public void saysWhenThereIsNothingNew() throws Exception {
        SimpleNewSearchActivity a = search();
        // With no books in the database the search still runs and shows the empty-result layout
        // and message, and it still stores a user id.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_newsearch_null).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.msg_newsearch_null).getVisibility());
        assertEquals("検索結果：0件", ((TextView) a.findViewById(R.id.msg_simple_newsearch_count)).getText().toString());
        assertFalse(sinkan().getString("user_id", "").isEmpty());
    }
}
