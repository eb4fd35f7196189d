/*
 * Robolectric tests of WebSearchActivity, with the local stub server started before each test. The
 * first test covers four steps: a search with no input only shows a toast, a search by author and
 * book size lists its hits, tapping a hit starts an activity for result with that hit's id and
 * ISBN, and the chosen size is kept in the web.dat preferences. The second test checks that extras
 * describing a book or a Kobo hit fill the form and pick the size. Each test builds the activity
 * from an Intent, clicks the start button and reads the hits as WebElement items of the ListView.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebSearchActivityTest {

    @Before
    public void setUp() throws Exception {
        // Started before each test so that the activity's web searches have a server to answer
        // them.
        stubserver.StubServer.start();
    }

    /**
     * Extras come in key/value pairs of Strings, so an odd count throws
     * ArrayIndexOutOfBoundsException. A pair with the key parent_id or can_folder_search replaces
     * the default set just above. setup() runs the lifecycle through resume, so the views exist on
     * return.
     */
    private static WebSearchActivity start(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebSearchActivity.class);
        intent.putExtra("parent_id", -1L);
        intent.putExtra("can_folder_search", false);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(WebSearchActivity.class, intent).setup().get();
    }

    /**
     * Waits through LooperWait until the adapter holds at least one row, so it only suits searches
     * that are expected to find hits.
     */
    private static ListView search(WebSearchActivity a) throws InterruptedException {
        ListView list = a.findViewById(R.id.search_list);
        a.findViewById(R.id.btn_websearch_start).performClick();
        LooperWait.until(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Every adapter item must be a WebElement, or the cast throws.
     */
    private static Object field(ListView list, int pos, String key) {
        return ((WebElement) list.getAdapter().getItem(pos)).getData().get(key);
    }

    private static String text(WebSearchActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void searchesByAuthorAndSizeAndRemembersTheSize() throws Exception {
        WebSearchActivity a = start();
        // Clicked before any field is filled, so the expected result is the no-input toast and not
        // a search.
        a.findViewById(R.id.btn_websearch_start).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_websearch_noinput),
                ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.txt_websearch_author)).setText("夏目 漱石");
        ((Spinner) a.findViewById(R.id.spn_websearch_book_size)).setSelection(2);
        ListView list = search(a);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("こころ", field(list, 0, "title"));
        assertEquals("吾輩は猫である", field(list, 2, "title"));
        // The label is checked literally, including the full-width colon.
        assertEquals("検索結果：3件", text(a, R.id.msg_websearch_count));
        // After a search, the restart panel is shown and the start panel is gone.
        assertEquals(View.VISIBLE, a.findViewById(R.id.lay_websearch_restart).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.lay_websearch_start).getVisibility());

        shadowOf(list).performItemClick(1);
        Intent input = shadowOf(a).getNextStartedActivityForResult().intent;
        // The default of 0 makes a missing id fail this check instead of matching.
        assertEquals(-3L, input.getLongExtra("id", 0));
        assertEquals("9784101010038", input.getStringExtra("isbn"));

        // The spinner position 2 chosen above is saved under size_name as 文庫. A freshly started
        // activity selects position 2 again from it.
        assertEquals("文庫", a.getSharedPreferences("web.dat", Context.MODE_PRIVATE).getString("size_name", ""));
        assertEquals(2, ((Spinner) start().findViewById(R.id.spn_websearch_book_size)).getSelectedItemPosition());
    }

    @Test
    public void startsFilledFromABookOrAKoboHit() throws Exception {
        // Seeded before the activity is built, so that creating the activity can read the saved
        // size.
        RuntimeEnvironment.getApplication().getSharedPreferences("web.dat", Context.MODE_PRIVATE)
                .edit().putString("size_name", "単行本").commit();
        // With an author but an empty title, the spinner shows the saved 単行本 at position 1.
        WebSearchActivity a = start("author_name", "太宰 治", "title", "");
        assertEquals("太宰 治", text(a, R.id.txt_websearch_author));
        assertEquals(1, ((Spinner) a.findViewById(R.id.spn_websearch_book_size)).getSelectedItemPosition());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebSearchActivity.class);
        intent.putExtra("parent_id", -1L);
        intent.putExtra("title", "人間失格");
        intent.putExtra("author_name", "太宰治");
        intent.putExtra("from_kobo", true);
        // Built by hand because start accepts only String extras and always sets
        // can_folder_search. This Intent leaves can_folder_search unset and adds the boolean
        // from_kobo.
        a = Robolectric.buildActivity(WebSearchActivity.class, intent).setup().get();
        // A Kobo hit starts at position 0 even though 単行本 is saved.
        assertEquals(0, ((Spinner) a.findViewById(R.id.spn_websearch_book_size)).getSelectedItemPosition());
        ListView list = search(a);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("9784101006055", field(list, 0, "isbn"));
        // This search leaves the saved size 単行本 unchanged, while the author search above wrote its
        // selection.
        assertEquals("単行本", a.getSharedPreferences("web.dat", Context.MODE_PRIVATE).getString("size_name", ""));
        assertTrue(list.getVisibility() == View.VISIBLE);
    }
}
