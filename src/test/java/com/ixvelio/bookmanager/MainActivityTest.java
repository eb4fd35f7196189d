/*
 * Drives MainActivity under Robolectric against a real DbHelper database and checks what a user
 * sees: the first start, folder navigation and history, book rows and their detail menus, cut and
 * paste, start-up dialogs, the screens each button opens, and server messages. Rows are written
 * straight into the database through helper, and MainScreen reads the list and presses rows,
 * detail items and dialog buttons. The small helpers here read the path bar, count table rows and
 * look up folder ids by name. Each test starts the StubServer and opens a new DbHelper first.
 */
package com.ixvelio.bookmanager;

import static com.ixvelio.bookmanager.MainScreen.confirm;
import static com.ixvelio.bookmanager.MainScreen.detail;
import static com.ixvelio.bookmanager.MainScreen.rows;
import static com.ixvelio.bookmanager.MainScreen.started;
import static com.ixvelio.bookmanager.MainScreen.startedClass;
import static com.ixvelio.bookmanager.MainScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The main screen: the start, folders, books, moving, its dialogs and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * MainActivity also runs on this application context, so the DbHelper and the preferences the
     * tests use are the ones the screen reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Books and folders inserted through this helper appear in the screen's lists the next time it
     * reloads.
     */
    private DbHelper helper;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so network requests the screen makes on start get an answer; the
        // server-message test depends on the pages it returns.
        stubserver.StubServer.start();
        helper = new DbHelper(app);
    }

    /**
     * Counts every row in the table, so a deletion can be checked in the database and not only on
     * screen.
     */
    private long count(String table) {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table);
    }

    /**
     * longForQuery returns the first row's id and throws when no folder has that name, so call it
     * only before a rename.
     */
    private long folderId(String name) {
        return DatabaseUtils.longForQuery(helper.getReadableDatabase(),
                "SELECT _id FROM dat_folder WHERE name=?", new String[]{name});
    }

    /** The path bar's folder buttons, from the home button down. */
    private static List<Button> pathBar(MainActivity main) {
        // The path bar holds one LinearLayout per folder, with the button as its first child;
        // children that are not LinearLayouts are skipped.
        List<Button> ret = new ArrayList<>();
        LinearLayout bar = main.findViewById(R.id.buttons_folder_path);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof LinearLayout) ret.add((Button) ((LinearLayout) bar.getChildAt(i)).getChildAt(0));
        }
        return ret;
    }

    /**
     * Gives the path as button texts, with "／" standing for the home folder.
     */
    private static List<String> path(MainActivity main) {
        List<String> ret = new ArrayList<>();
        for (Button b : pathBar(main)) ret.add(b.getText().toString());
        return ret;
    }

    /**
     * The folder-plus button opens a dialog with an edit field, and confirm types the name and
     * presses OK.
     */
    private static void newFolder(MainActivity main, String name) {
        main.findViewById(R.id.btn_u_folder_plus).performClick();
        confirm(name);
    }

    @Test
    public void theLauncherStartsTheMainScreenAndTheFirstStartOpensTheTutorial() {
        // The package's launch intent must name MainActivity, which proves it is the launcher
        // screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(main.getApplication() instanceof BuseyApplication);
        assertEquals("蔵書管理", main.getSupportActionBar().getTitle());
        // startedClass takes the started intent off the queue, so the next check of this
        // activity's queue sees only later starts.
        assertEquals(".Tutorial.TutorialActivity", startedClass(main));
        // With an empty database, the empty-folder picture is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_folder_null).getVisibility());
        // not on the second start
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertNull(startedClass(main));
    }

    @Test
    public void foldersAreMadeOpenedLeftRenamedAndDeletedWithTheirContents() {
        MainActivity main = MainScreen.start();
        newFolder(main, "小説");
        assertEquals(Arrays.asList("小説 / 0冊"), rows(main));
        tap(main, 0);
        assertEquals(Arrays.asList("／", "小説"), path(main));
        newFolder(main, "文庫");
        // The id is kept before the folder is renamed, because folderId finds folders by name and
        // later checks need this one.
        long novels = folderId("小説");
        // The books go straight into the database; the screen shows them when each folder is
        // opened later.
        TestBooks.insert(helper, folderId("文庫"), "title", "羅生門");
        TestBooks.insert(helper, novels, "title", "坊っちゃん");
        // Folders come before books, so row 0 is 文庫 even though 坊っちゃん is also in 小説.
        tap(main, 0);
        assertEquals(Arrays.asList("／", "小説", "文庫"), path(main));
        assertEquals(Arrays.asList("羅生門"), rows(main));
        // Back climbs the history, and at the home folder it ends the screen
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(Arrays.asList("文庫 / 1冊", "坊っちゃん"), rows(main));
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        // A folder's count includes books in its subfolders: one in 小説 plus one in 文庫 makes 2冊.
        assertEquals(Arrays.asList("小説 / 2冊"), rows(main));
        // At the home folder Back is not consumed, so it returns false and the activity finishes.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertTrue(main.isFinishing());
        // up through the path bar
        tap(main, 0);
        tap(main, 0);
        // Index 0 is home, so index 1 jumps to 小説 and skips the history steps in between.
        pathBar(main).get(1).performClick();
        assertEquals(Arrays.asList("文庫 / 1冊", "坊っちゃん"), rows(main));
        pathBar(main).get(0).performClick();
        // rename and delete from the detail button
        detail(main, 0, 0);
        confirm("文学");
        assertEquals(Arrays.asList("文学 / 2冊"), rows(main));
        assertEquals("文学", helper.tblFolder.getFolderName(novels));
        // Item 1 is delete, and its message starts with the folder name in brackets.
        detail(main, 0, 1);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("[文学]"));
        confirm(null);
        assertEquals(Arrays.asList(), rows(main));
        // Deleting 文学 also removes its subfolder and both books, so both tables end up empty.
        assertEquals(0, count("dat_folder") + count("dat_book"));
    }

    @Test
    public void aJumpThroughThePathBarIsUndoneByBack() {
        MainActivity main = MainScreen.start();
        newFolder(main, "小説");
        tap(main, 0);
        newFolder(main, "文庫");
        tap(main, 0);
        pathBar(main).get(0).performClick();
        // A path-bar jump is pushed onto the history like an open, so one Back returns to the path
        // before the jump.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(Arrays.asList("／", "小説", "文庫"), path(main));
    }

    @Test
    public void booksAreListedAddedEditedDeletedFiledByAuthorAndSearched() {
        // Parent -1 is the home folder, the same value the add-book intent carries when started at
        // home.
        long kokoro = TestBooks.insert(helper, -1, "title", "こころ", "author", "夏目 漱石", "author_kana", "ナツメ",
                "sales_date", "2004年03月", "publisher", "新潮社", "inmode", "文庫", "bdate", "2024/05/01");
        long rashomon = TestBooks.insert(helper, -1, "title", "羅生門", "author", "芥川 龍之介", "author_kana", "アクタガワ");
        MainActivity main = MainScreen.start();
        // sorted by author kana
        assertEquals(Arrays.asList("羅生門 / 芥川 龍之介",
                "こころ / 夏目 漱石 / 2004年03月　新潮社 / 文庫 / 2024/05/01"), rows(main));
        // Adding at home starts BookInputActivity with id -1 for a new book and the current folder
        // as parent_id.
        main.findViewById(R.id.btn_u_book_plus).performClick();
        Intent add = started(main);
        assertEquals(BookInputActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(-1L, add.getLongExtra("id", 0));
        assertEquals(-1L, add.getLongExtra("parent_id", 0));
        // Row 1 is こころ because ナツメ sorts after アクタガワ, and tapping a book opens it for editing by
        // its id.
        tap(main, 1);
        assertEquals(kokoro, started(main).getLongExtra("id", 0));
        // web search by author, and by author and title
        detail(main, 1, 5);
        Intent search = started(main);
        assertEquals(WebSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("夏目 漱石", search.getStringExtra("author_name"));
        assertEquals("", search.getStringExtra("title"));
        detail(main, 1, 6);
        assertEquals("こころ", started(main).getStringExtra("title"));
        // a folder named after the author, with the book moved into it
        detail(main, 1, 3);
        confirm(null);
        assertEquals("フォルダを作成して本を移動しました", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("夏目 漱石 / 1冊", "羅生門 / 芥川 龍之介"), rows(main));
        // parent_id comes back as a string column, so it is parsed before being compared with the
        // new folder's id.
        assertEquals(folderId("夏目 漱石"), Long.parseLong(helper.tblBook.getBookColumnData(kokoro, "parent_id")));
        // After the move the folder is row 0 and 羅生門 is row 1, so this deletes 羅生門.
        detail(main, 1, 1);
        confirm(null);
        assertEquals(Arrays.asList("夏目 漱石 / 1冊"), rows(main));
        // getBookName gives an empty string for a book that is no longer stored.
        assertEquals("", helper.tblBook.getBookName(rashomon));
    }

    @Test
    public void cutRowsMoveOnPasteButNotIntoTheirOwnFolderOrInsideWhatWasCut() throws Exception {
        // Home ends up holding A, B, x, y and z in that order: folders first, then books sorted by
        // author_kana, which is set to the title.
        long a = helper.tblFolder.createFolder(-1, "A");
        helper.tblFolder.createFolder(a, "A1");
        helper.tblFolder.createFolder(-1, "B");
        for (String title : new String[]{"x", "y", "z"}) TestBooks.insert(helper, -1, "title", title, "author_kana", title);
        MainActivity main = MainScreen.start();
        View paste = main.findViewById(R.id.btn_u_paste);
        // one row cut with the detail button, pasted into A
        detail(main, 2, 2);
        assertEquals("1 件を切り取りました", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, paste.getVisibility());
        // Pasting into the folder the row was cut from is refused, and the cut is kept.
        paste.performClick();
        assertEquals("切り取ったフォルダと同じ場所です", ShadowToast.getTextOfLatestToast());
        tap(main, 0);
        paste.performClick();
        // The paste finishes asynchronously, so the test waits until A holds A1 and x.
        LooperWait.until(() -> rows(main).size() == 2);
        assertEquals(Arrays.asList("A1 / 0冊", "x"), rows(main));
        // A successful paste uses up the cut, so the paste button hides.
        assertEquals(View.GONE, paste.getVisibility());
        // several rows: select all / none, then two rows, cut, pasted into B
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // In multi-select mode a tap selects a row instead of opening it.
        main.findViewById(R.id.btn_u_multi_select).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttons_multi).getVisibility());
        main.findViewById(R.id.btn_u_select_all).performClick();
        main.findViewById(R.id.btn_u_select_non).performClick();
        main.findViewById(R.id.btn_u_cut).performClick();
        // Select all followed by select none leaves nothing selected, so the cut reports no data.
        assertEquals("切り取ったデータがありません", ShadowToast.getTextOfLatestToast());
        // Home now holds A, B, y and z, so rows 2 and 3 are y and z.
        tap(main, 2);
        tap(main, 3);
        main.findViewById(R.id.btn_u_cut).performClick();
        assertEquals("2 件を切り取りました", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.buttons_multi).getVisibility());
        // The cut ended multi-select mode, so tapping row 1 opens B again.
        tap(main, 1);
        paste.performClick();
        LooperWait.until(() -> rows(main).size() == 2);
        assertEquals(Arrays.asList("y", "z"), rows(main));
        // a folder cut is not pasted inside itself
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // Cuts folder A itself from its detail menu.
        detail(main, 0, 2);
        tap(main, 0);
        tap(main, 0);
        // A1 is inside the cut folder A, so pasting there is refused.
        paste.performClick();
        assertEquals("切り取ったフォルダの中には貼り付けできません", ShadowToast.getTextOfLatestToast());
        // A1 still reports A as its parent, so nothing was moved.
        assertEquals(a, helper.tblFolder.getParentParentId(folderId("A1")));
        // several rows deleted after confirmation
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        main.findViewById(R.id.btn_u_multi_select).performClick();
        tap(main, 0);
        // Deleting A also deletes x inside it, leaving only y and z from the earlier move into B.
        main.findViewById(R.id.btn_u_trashbox).performClick();
        confirm(null);
        LooperWait.until(() -> rows(main).size() == 1);
        assertEquals(Arrays.asList("B / 2冊"), rows(main));
        assertEquals(2, count("dat_book"));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The custom view of the latest dialog, where the about and rating dialogs keep their text
     * fields.
     */
    private static View latestDialogView() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /**
     * Calls the selection handler with the menu item directly, without opening the drawer.
     */
    private static void drawer(MainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
    }

    @Test
    public void aboutTheNewFunctionNoticeOnceAndTheRatingRequestAfterFiveStartsWith100Books() {
        for (int i = 0; i < 100; i++) TestBooks.insert(helper, -1, "title", "本" + i);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        sp.edit().putString("MSG_DATE_CHK", "9999/12/31").commit();   // no server message today
        MainActivity main = MainScreen.start();                         // 1: the tutorial
        drawer(main, R.id.nav_about_app);
        assertEquals("登録数： 100冊", text(latestDialogView(), R.id.itemCount));
        // The about dialog also shows the new-function text with the app version.
        assertTrue(text(latestDialogView(), R.id.txtNewFunction).startsWith("バージョン：2.1.3"));
        sp.edit().putString("ini_value_new_function", "20200101").commit();   // an update from an older version
        MainScreen.start();                                             // 2: the new-function notice
        assertTrue(text(latestDialogView(), R.id.txtNewFunction).contains("バージョンアップしました\n新機能"));
        // The notice stores the current new-function value, so later starts don't show it again.
        assertEquals("20240401", sp.getString("ini_value_new_function", ""));
        MainScreen.start();                                             // 3: the folder-search intro
        // The intro dialog is kept to show that the next starts open no newer dialog.
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(R.drawable.img_folder_search_start, shadowOf(((ImageView)
                latestDialogView().findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        MainScreen.start();
        MainScreen.start();
        // Two more starts bring no dialog, so the latest dialog is still the intro.
        assertEquals(intro, ShadowAlertDialog.getLatestAlertDialog());
        MainScreen.start();                                             // the fifth start that counts
        // The rating request reuses the about layout with the book count hidden.
        assertEquals(View.GONE, latestDialogView().findViewById(R.id.itemCount).getVisibility());
        assertEquals("評価する", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Once the request is shown, EVALUATE_SHOW is set to -1, and a later start leaves it at -1
        // without asking again.
        assertEquals(-1, sp.getInt("EVALUATE_SHOW", 0));
        MainScreen.start();
        assertEquals(-1, sp.getInt("EVALUATE_SHOW", 0));
    }

    @Test
    public void everyButtonAndDrawerItemOpensItsScreenAndTheListReloadsAsTheResultSays() {
        MainActivity main = MainScreen.start();
        // button or drawer item, the screen, the result it returns (null: none), whether the list reloads
        Object[][] table = {
                {R.id.btn_u_search, ".SysSearchActivity", Activity.RESULT_CANCELED, true},
                {R.id.btn_u_kobo_search, ".KoboSearchActivity", Activity.RESULT_CANCELED, true},
                {R.id.btn_u_simple_new_search, ".SimpleNewSearchActivity", Activity.RESULT_CANCELED, true},
                {R.id.btn_u_web, ".WebSearchActivity", Activity.RESULT_CANCELED, true},
                {R.id.btn_u_jancode, ".JancodeSearchActivity", Activity.RESULT_CANCELED, true},
                {R.id.btn_u_book_plus, ".BookInputActivity", 1, true},
                {R.id.btn_u_book_plus, ".BookInputActivity", -1, false},
                {R.id.btn_u_sort_down, ".SortOptionActivity", 1, true},
                {R.id.btn_u_sort_down, ".SortOptionActivity", -1, false},
                {R.id.btn_u_mng_purchasing, ".MngPurchasingActivity", Activity.RESULT_CANCELED, true},
                {R.id.btn_u_mng_reading, ".MngReadingActivity", Activity.RESULT_CANCELED, true},
                {R.id.btn_u_show_faq, ".FaqActivity", null, false},
                {R.id.btn_u_free_premium, ".PremiumActivity", null, false},
                {R.id.nav_tutorial, ".Tutorial.TutorialActivity", null, false},
                {R.id.nav_settings, ".SettingActivity", Activity.RESULT_CANCELED, false},
                {R.id.nav_settings_advanced, ".SettingAdvancedActivity", Activity.RESULT_CANCELED, false},
                {R.id.nav_premium_service, ".PremiumActivity", Activity.RESULT_CANCELED, false},
                {R.id.nav_backup_to_cloud, ".DropboxBackupActivity", Activity.RESULT_CANCELED, false},
                {R.id.nav_privacypolicy, ".PrivacyPolicyActivity", null, false},
        };
        // One book is added per table row, so a reload shows exactly one more row than the list
        // did before.
        int books = 0;
        for (Object[] row : table) {
            int id = (Integer) row[0];
            // The new book is only in the database until the screen reloads its list.
            TestBooks.insert(helper, -1, "title", "本" + books++);
            int before = rows(main).size();
            // Ids that findViewById can't find are drawer menu items, so they go through drawer
            // instead of a click.
            if (main.findViewById(id) != null) main.findViewById(id).performClick();
            else drawer(main, id);
            Intent intent = started(main);
            assertEquals(row[1], intent.getComponent().getShortClassName());
            // A null result means the screen returns nothing, and no result is delivered.
            if (row[2] != null) shadowOf(main).receiveResult(intent, (Integer) row[2], null);
            // For example, on the first row books is 1 and before is 0, so a reload expects 1 row;
            // the message names the screen and the result code.
            assertEquals(row[1] + " " + row[2], (Boolean) row[3] ? books : before, rows(main).size());
        }
        // after a Dropbox restore the home folder shows the restored data
        newFolder(main, "小説");
        tap(main, 0);
        drawer(main, R.id.nav_restore_to_cloud);
        Intent restore = started(main);
        assertEquals(".DropboxRestoreActivity", restore.getComponent().getShortClassName());
        // The database is changed behind the screen, so the list only matches it if it reloads.
        helper.getWritableDatabase().execSQL("DELETE FROM dat_book");
        TestBooks.insert(helper, -1, "title", "復元した本");
        shadowOf(main).receiveResult(restore, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("小説 / 0冊", "復元した本"), rows(main));
    }

    @Test
    public void aServerMessageIsShownOnceNotTwice() throws Exception {
        // These preferences mark the tutorial, new-function notice and folder-search intro as
        // already seen, so the message page is the only screen started.
        app.getSharedPreferences("main.dat", Context.MODE_PRIVATE).edit().putBoolean("HELP_VIEW", true).commit();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        sp.edit().putString("ini_value_new_function", app.getString(R.string.ver_new_function))
                .putInt("ini_value_show_folder_search_intro", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The message check runs asynchronously, so the test waits until an activity has been
        // started.
        LooperWait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        // the message for everyone; the one for users with 100 books is not for this user
        assertEquals("https://busey.example.com/msg/page/20240401.html", started(main).getStringExtra("url"));
        // The message for users with 100 books was not opened, so nothing else is queued.
        assertNull(started(main));
        // asked again with 100 books: only the new one opens
        for (int i = 0; i < 100; i++) TestBooks.insert(helper, -1, "title", "本" + i);
        // Clearing MSG_DATE_CHK makes the next start check for messages again.
        sp.edit().putString("MSG_DATE_CHK", "").commit();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        LooperWait.until(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals("https://busey.example.com/msg/page/20240601.html", started(again).getStringExtra("url"));
        // The message already shown is not opened a second time.
        assertNull(started(again));
    }
}
