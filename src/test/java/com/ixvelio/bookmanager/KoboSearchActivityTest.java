/*
 * Tests the book search screen, started with parent_id -1. A publisher or author search fills
 * search_list with KoboElement hits, and the next page loads once the last row is selected. A
 * failed cover download must still end with the image view shown. A tapped hit offers a web search
 * or copying its item number. The author picker lists authors already stored in dat_book, and
 * every wait for background work goes through LooperWait.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KoboSearchActivityTest {

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.start();
    }

    /** As MainActivity.koboSearch starts it. */
    private static KoboSearchActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KoboSearchActivity.class);
        intent.putExtra("parent_id", -1L);
        return Robolectric.buildActivity(KoboSearchActivity.class, intent).setup().get();
    }

    private static Map<String, Object> hit(ListView list, int pos) {
        return ((KoboElement) list.getAdapter().getItem(pos)).getData();
    }

    @Test
    public void loadsTheNextPageAtTheEndOfTheList() throws Exception {
        KoboSearchActivity a = start();
        ((EditText) a.findViewById(R.id.txt_kobosearch_publisher)).setText("講談社");
        a.findViewById(R.id.btn_kobosearch_start).performClick();
        ListView list = a.findViewById(R.id.search_list);
        LooperWait.until(() -> list.getAdapter().getCount() > 0);
        // The first page holds 30 of the 34 hits reported by the count label.
        assertEquals(30, list.getAdapter().getCount());
        assertEquals("検索結果：34件", ((TextView) a.findViewById(R.id.msg_kobosearch_count)).getText().toString());
        assertEquals("徳川家康(十四)", hit(list, 0).get("title"));

        // Selecting row 29, the last row of the first page, requests the next page. The four
        // remaining hits are appended, so the count becomes 34 and row 30 is the first hit of the
        // new page.
        list.setSelection(29);
        LooperWait.until(() -> list.getAdapter().getCount() > 30);
        assertEquals(34, list.getAdapter().getCount());
        assertEquals("宮本武蔵(五)", hit(list, 30).get("title"));
        assertEquals("2000001000031", hit(list, 30).get("item_number"));
    }

    @Test
    public void showsTheErrorImageWhenACoverFails() throws Exception {
        KoboSearchActivity a = start();
        String url = "https://thumbnail.image.rakuten.co.jp/0_mall/rakutenkobo-ebooks/cabinet/0001/2000009999999.jpg?_ex=120x120";
        // The image view starts hidden and tagged with the URL it is waiting for, the same as a
        // list row would be. When the download fails, the loader must hide the progress bar and
        // make the image visible.
        ImageView img = new ImageView(a);
        img.setTag(url);
        img.setVisibility(View.GONE);
        ProgressBar bar = new ProgressBar(a);
        ListView list = a.findViewById(R.id.search_list);
        // The loader is run directly on the list's own adapter instead of through a list row.
        new KoboSearchImageAsyncLoader((KoboSearchAdapter) list.getAdapter(), img, bar).execute(url);
        LooperWait.until(() -> bar.getVisibility() == View.GONE);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, img.getVisibility());
    }

    @Test
    public void picksAnOwnAuthorAndActsOnAHit() throws Exception {
        // One book by 夏目 漱石 in dat_book gives the author picker exactly one entry. Choosing it
        // fills the field as 夏目漱石, without the space.
        ContentValues v = new ContentValues();
        v.put("parent_id", -1);
        v.put("title", "こころ");
        v.put("author", "夏目 漱石");
        new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("dat_book", null, v);
        KoboSearchActivity a = start();
        // With every search field empty, start only toasts msg_websearch_noinput.
        a.findViewById(R.id.btn_kobosearch_start).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_websearch_noinput),
                ShadowToast.getTextOfLatestToast());

        // The picker button is reached as the third child of the author field's parent layout, so
        // this lookup depends on that layout's child order.
        EditText author = a.findViewById(R.id.txt_kobosearch_author);
        ((ViewGroup) author.getParent()).getChildAt(2).performClick();
        AlertDialog authors = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, authors.getListView().getCount());
        shadowOf(authors).clickOnItem(0);
        assertEquals("夏目漱石", author.getText().toString());
        a.findViewById(R.id.btn_kobosearch_start).performClick();
        ListView list = a.findViewById(R.id.search_list);
        LooperWait.until(() -> list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("こころ", hit(list, 0).get("title"));

        // Menu entry 0 opens WebSearchActivity with the hit's title, the searched author name and
        // from_kobo set.
        shadowOf(list).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebSearchActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("こころ", web.getStringExtra("title"));
        assertEquals("夏目漱石", web.getStringExtra("author_name"));
        assertTrue(web.getBooleanExtra("from_kobo", false));

        // Entry 1 on the second hit copies that hit's item_number to the clipboard.
        shadowOf(list).performItemClick(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(hit(list, 1).get("item_number"), clip.getPrimaryClip().getItemAt(0).getText().toString());

        // The shop button in the first visible row opens the hit's aff_url with ACTION_VIEW once
        // the looper has been idled.
        list.getChildAt(0).findViewById(R.id.btn_shop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(hit(list, 0).get("aff_url"), shop.getDataString());
    }
}
