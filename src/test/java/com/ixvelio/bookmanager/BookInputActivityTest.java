/*
 * Robolectric tests of the book entry screen. Each test opens BookInputActivity for a new book (id
 * -1), a saved row or a prefilled search hit. It drives the widgets and dialogs, then checks the
 * result code, the stored dat_book row, toasts and started intents. setUp starts the stub server
 * the lookup tests depend on, fills the state master and creates the one folder every book belongs
 * to. Tests that wait on background work poll the main looper through LooperWait.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Native graphics mode makes bitmap encoding and decoding produce real pixels, which the width and
 * height assertions need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookInputActivityTest {

    private DbHelper helper;
    /**
     * Id of the 小説 folder made in setUp; every inserted book uses it as parent, and every started
     * form gets it as parent_id.
     */
    private long folder;

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.start();
        helper = new DbHelper(RuntimeEnvironment.getApplication());
        // The state master is filled so that the state picker in addsABookTypedIn has entries to
        // list.
        helper.tblInmode.createInitialData();
        folder = helper.tblFolder.createFolder(-1, "小説");
    }

    /**
     * Asserting after the wait makes a timeout fail the test instead of letting it go on with an
     * empty form.
     */
    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        LooperWait.until(cond);
        assertTrue(cond.getAsBoolean());
    }

    /**
     * setup() runs create, start and resume, so the form is filled and clickable when this
     * returns.
     */
    private BookInputActivity start(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookInputActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("parent_id", folder);
        return Robolectric.buildActivity(BookInputActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Fails with a cast or null error if the image view holds no bitmap drawable, which also makes
     * the test fail.
     */
    private static Bitmap shown(Activity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.book_image)).getDrawable()).getBitmap();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The PNG is blank; only its width and height are checked later.
     */
    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Writes the row directly, bypassing the form. Size is always 文庫, which the form shows at
     * spinner position 2.
     */
    private long insertBook(String title, String isbn, String inmode, byte[] img) {
        ContentValues v = new ContentValues();
        v.put("parent_id", folder);
        v.put("title", title);
        v.put("isbn", isbn);
        v.put("size", "文庫");
        v.put("inmode", inmode);
        v.put("img", img);
        return helper.getWritableDatabase().insert("dat_book", null, v);
    }

    /**
     * Column indexes used by the tests: 0 parent_id, 1 title, 2 isbn, 3 size, 4 bdate, 5 sd_conv,
     * 6 inmode, 7 img, 8 author. The assertion fails when no row has the id.
     */
    private Cursor row(long id) {
        Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT parent_id, title, isbn, size, bdate, sd_conv, inmode, img, author FROM dat_book WHERE _id=?",
                new String[]{String.valueOf(id)});
        assertTrue(c.moveToFirst());
        return c;
    }

    /**
     * Decodes the img column at index 7 back to a bitmap, so tests can compare its size.
     */
    private static Bitmap image(Cursor c) {
        byte[] b = c.getBlob(7);
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    @Test
    public void addsABookTypedIn() {
        // This book's state, 貸出中, is expected later as the fifth item of the state picker.
        insertBook("走れメロス", "", "貸出中", null);
        BookInputActivity a = start(-1L);
        // A new book has nothing to delete, so the delete button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.btn_book_delete).getVisibility());
        assertEquals("/小説", text(a, R.id.book_folder_path));
        type(a, R.id.txt_book_title, "こころ");
        type(a, R.id.txt_book_author, "夏目 漱石");
        ((Spinner) a.findViewById(R.id.spn_book_size)).setSelection(2);

        a.findViewById(R.id.txt_book_buy_date).performClick();
        DatePickerDialog buy = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so (2024, 4, 1) is stored as 2024/05/01 in bdate.
        buy.updateDate(2024, 4, 1);
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.findViewById(R.id.txt_book_readed_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs work the dialogs posted to the main thread before the form is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The button that opens the state picker is the second child of the state text's parent.
        View pick = (View) a.findViewById(R.id.txt_book_inmode).getParent();
        ((ViewGroup) pick).getChildAt(1).performClick();
        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, modes.getListView().getAdapter().getCount());
        assertEquals("貸出中", modes.getListView().getAdapter().getItem(4));
        shadowOf(modes).clickOnItem(4);

        a.findViewById(R.id.btn_book_save).performClick();
        assertTrue(a.isFinishing());
        // Saving finishes with result code 1 and puts the row id in the id extra.
        assertEquals(1, shadowOf(a).getResultCode());
        Cursor c = row(shadowOf(a).getResultIntent().getLongExtra("id", 0));
        assertEquals(folder, c.getLong(0));
        assertEquals("こころ", c.getString(1));
        assertEquals("文庫", c.getString(3));
        assertEquals("2024/05/01", c.getString(4));
        assertEquals("", c.getString(5));
        assertEquals("貸出中", c.getString(6));
        assertEquals("夏目 漱石", c.getString(8));
    }

    @Test
    public void refusesAnIsbnAnotherBookHas() {
        // A second book with the same ISBN is refused with a toast, and the form stays open.
        insertBook("こころ", "9784101010137", "", null);
        BookInputActivity a = start(-1L);
        type(a, R.id.txt_book_title, "こころ(2冊目)");
        type(a, R.id.txt_book_isbn, "9784101010137");
        a.findViewById(R.id.btn_book_save).performClick();
        assertEquals(string(R.string.err_isbn_existed), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void editsDeletesAndCancels() {
        // The image is 30×40; after an edit that only touches the title, the stored image is still
        // 40 high.
        long id = insertBook("こころ", "9784101010137", "未読", png(30, 40));
        BookInputActivity a = start(id);
        assertEquals("こころ", text(a, R.id.txt_book_title));
        assertEquals(2, ((Spinner) a.findViewById(R.id.spn_book_size)).getSelectedItemPosition());
        assertEquals(30, shown(a).getWidth());
        type(a, R.id.txt_book_title, "こゝろ");
        a.findViewById(R.id.btn_book_save).performClick();
        assertEquals(1, shadowOf(a).getResultCode());
        Cursor c = row(id);
        assertEquals("こゝろ", c.getString(1));
        assertEquals(40, image(c).getHeight());

        a = start(id);
        a.findViewById(R.id.btn_book_cancel).performClick();
        // Cancel finishes with result code -1.
        assertEquals(-1, shadowOf(a).getResultCode());

        a = start(id);
        a.findViewById(R.id.btn_book_delete).performClick();
        // The delete needs a confirmation: after its positive button and an idle looper, the
        // result is 2 and dat_book is empty.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(a).getResultCode());
        assertFalse(helper.getReadableDatabase().rawQuery("SELECT _id FROM dat_book", null).moveToFirst());
    }

    @Test
    public void opensABookWhoseSizeIsNotInTheList() {
        long id = insertBook("こころ", "9784101010137", "", null);
        // A size missing from the spinner list makes the spinner fall back to position 0. Saving
        // then stores that entry, 全て, instead of Paperback.
        helper.getWritableDatabase().execSQL("UPDATE dat_book SET size='Paperback'");
        BookInputActivity a = start(id);
        assertEquals(0, ((Spinner) a.findViewById(R.id.spn_book_size)).getSelectedItemPosition());
        a.findViewById(R.id.btn_book_save).performClick();
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("全て", row(id).getString(3));
    }

    /** The extras MainActivity.setBookData sends for a Rakuten Books hit. */
    private Intent prefilled() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookInputActivity.class);
        // The form gets id -3 with the hit's fields. Saving returns a new id, which the test then
        // reads the row by.
        intent.putExtra("id", -3L);
        intent.putExtra("parent_id", folder);
        String[][] hit = {{"title", "人間失格"}, {"title_kana", "ニンゲンシッカク"}, {"subtitle", ""}, {"subtitle_kana", ""},
                {"isbn", "9784101006055"}, {"author", "太宰 治"}, {"author_kana", "ダザイ オサム"}, {"publisher", "新潮社"},
                {"size", "文庫"}, {"series", "新潮文庫"}, {"series_kana", "シンチョウブンコ"}, {"sales_date", "2006年01月"},
                {"price", "374"}, {"url", "https://books.rakuten.co.jp/rb/1234562/"},
                {"aff_url", "https://hb.afl.rakuten.co.jp/hgc/x/?pc=1234562"}, {"itemCaption", "手記"}, {"img_url", ""}};
        for (String[] kv : hit) intent.putExtra(kv[0], kv[1]);
        // The 14×20 bitmap goes in as an extra; savesAPrefilledForm expects it stored with height
        // 20.
        intent.putExtra("img", Bitmap.createBitmap(14, 20, Bitmap.Config.ARGB_8888));
        return intent;
    }

    @Test
    public void savesAPrefilledForm() {
        BookInputActivity a = Robolectric.buildActivity(BookInputActivity.class, prefilled()).setup().get();
        assertEquals("人間失格", text(a, R.id.txt_book_title));
        assertEquals("374", text(a, R.id.txt_book_price));
        // The hit's size 文庫 selects spinner position 2.
        assertEquals(2, ((Spinner) a.findViewById(R.id.spn_book_size)).getSelectedItemPosition());
        a.findViewById(R.id.btn_book_save).performClick();
        Cursor c = row(shadowOf(a).getResultIntent().getLongExtra("id", 0));
        assertEquals("9784101006055", c.getString(2));
        assertEquals("文庫", c.getString(3));
        assertEquals(20, image(c).getHeight());
    }

    @Test
    public void shopButtonOpensTheAffiliateUrl() {
        BookInputActivity a = Robolectric.buildActivity(BookInputActivity.class, prefilled()).setup().get();
        Button shop = a.findViewById(R.id.btn_book_shop);
        // The shop button shows for a hit with an affiliate URL and opens that URL. A blank new
        // form hides it.
        assertEquals(View.VISIBLE, shop.getVisibility());
        shop.performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://hb.afl.rakuten.co.jp/hgc/x/?pc=1234562", view.getDataString());
        assertEquals(View.GONE, start(-1L).findViewById(R.id.btn_book_shop).getVisibility());
    }

    @Test
    public void looksUpTheIsbnAtRakutenBooks() throws Exception {
        BookInputActivity a = start(-1L);
        type(a, R.id.txt_book_isbn, "9784101010137");
        a.findViewById(R.id.btn_book_isbn).performClick();
        waitFor(() -> text(a, R.id.txt_book_title).length() > 0);
        assertEquals("こころ", text(a, R.id.txt_book_title));
        assertEquals("ナツメ ソウセキ", text(a, R.id.txt_book_author_kana));
        assertEquals("新潮社", text(a, R.id.txt_book_publisher));
        assertEquals("440", text(a, R.id.txt_book_price));
        assertEquals(2, ((Spinner) a.findViewById(R.id.spn_book_size)).getSelectedItemPosition());
        // The cover filled in by the lookup is expected 200 high, and a completion toast follows.
        assertEquals(200, shown(a).getHeight());
        assertEquals(string(R.string.msg_isbn_complete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fallsBackToTheProductSearch() throws Exception {
        BookInputActivity a = start(-1L);
        // For this ISBN the form is still filled, but the size stays at position 0 and the cover
        // is 120 high.
        type(a, R.id.txt_book_isbn, "9784903312019");
        a.findViewById(R.id.btn_book_isbn).performClick();
        waitFor(() -> text(a, R.id.txt_book_title).length() > 0);
        assertEquals("城下町の古地図散歩 金沢", text(a, R.id.txt_book_title));
        assertEquals("北陸古地図研究会", text(a, R.id.txt_book_author));
        assertEquals("北陸文化出版", text(a, R.id.txt_book_publisher));
        assertEquals("9784903312019", text(a, R.id.txt_book_isbn));
        assertEquals(0, ((Spinner) a.findViewById(R.id.spn_book_size)).getSelectedItemPosition());
        assertEquals(120, shown(a).getHeight());
    }

    @Test
    public void refusesAShortIsbn() {
        BookInputActivity a = start(-1L);
        // Twelve digits, one fewer than an ISBN-13, get an error toast, and no dialog is opened.
        type(a, R.id.txt_book_isbn, "978410101013");
        a.findViewById(R.id.btn_book_isbn).performClick();
        assertEquals(string(R.string.err_isbn_input), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void showsTheSavedAndTheOpenBdCover() throws Exception {
        // The saved cover is 30×40. Tapping it opens BookMagnifiedActivity after background work,
        // hence the wait.
        BookInputActivity a = start(insertBook("こころ", "9784101010137", "", png(30, 40)));
        a.findViewById(R.id.book_image).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BookMagnifiedActivity.class.getName(), next.getComponent().getClassName());

        BookMagnifiedActivity m = Robolectric.buildActivity(BookMagnifiedActivity.class, next).setup().get();
        ImageView img = m.findViewById(R.id.img);
        // The magnified screen first shows a 420-high openBD image. A tap switches it to the saved
        // 40-high image, and its label changes with it.
        assertEquals(420, ((BitmapDrawable) img.getDrawable()).getBitmap().getHeight());
        assertEquals(string(R.string.magnified_type_openbd), text(m, R.id.msg_type));
        img.performClick();
        assertEquals(40, ((BitmapDrawable) img.getDrawable()).getBitmap().getHeight());
        assertEquals(string(R.string.magnified_type_saved), text(m, R.id.msg_type));
        ((ViewGroup) img.getParent()).getChildAt(3).performClick();
        assertTrue(m.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
    }

    @Test
    public void changesTheImageByCameraGalleryAndRotation() {
        // With the camera permission granted, the camera item starts the capture intent instead of
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BookInputActivity a = start(-1L);
        type(a, R.id.txt_book_title, "こころ");

        a.findViewById(R.id.btn_book_img_change).performClick();
        // Items of the image dialog: 0 camera, 1 gallery, 2 rotate.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The bitmap returned by the camera is shown as it is, without copying or scaling.
        assertEquals(photo, shown(a));

        a.findViewById(R.id.btn_book_img_change).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        Uri picked = Uri.parse("content://media/external/images/media/1");
        shadowOf(a.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(20, 10)));
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // The 20×10 gallery PNG is shown 400 wide, so it is scaled to 400×200.
        assertEquals(400, shown(a).getWidth());

        a.findViewById(R.id.btn_book_img_change).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Rotating by item 2 turns 400×200 into 200×400, so the height is now 400.
        assertEquals(400, shown(a).getHeight());

        a.findViewById(R.id.btn_book_save).performClick();
        Bitmap saved = image(row(shadowOf(a).getResultIntent().getLongExtra("id", 0)));
        assertNotNull(saved);
        // Saving keeps the rotated image, so the stored image decodes to 200×400.
        assertEquals(200, saved.getWidth());
        assertEquals(400, saved.getHeight());
    }
}
