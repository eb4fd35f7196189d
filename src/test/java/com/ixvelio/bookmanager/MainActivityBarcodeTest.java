/*
 * Tests registration by barcode from the main screen through three inputs: the built-in
 * BarcodeCaptureActivity fed a drawn camera frame, a scanner app, and the OCR app. The last two
 * both answer with SCAN_RESULT. A code travels back to MainActivity through receiveResult and is
 * looked up. It then leads to a folder suggestion, the prefilled BookInputActivity, an error
 * dialog, or the update, delete or ignore menu for an ISBN already stored. Preferences choose the
 * reader, the repeat mode and whether the help is shown, and MainScreen helpers start the screen
 * and read its rows.
 */
package com.ixvelio.bookmanager;

import static com.ixvelio.bookmanager.MainScreen.confirm;
import static com.ixvelio.bookmanager.MainScreen.rows;
import static com.ixvelio.bookmanager.MainScreen.started;
import static com.ixvelio.bookmanager.MainScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.ixvelio.bookmanager.camera.BarcodeCaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/** Registration by barcode from the main screen: the built-in reader, the scanner app, the OCR app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityBarcodeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    private DbHelper helper;

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.start();
        helper = new DbHelper(app);
        // Camera permission is granted before each test so the built-in reader can open the camera
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** A camera preview frame (NV21) showing the EAN-13 code. */
    private static byte[] frame(String code, int width, int height) {
        // EAN13Writer draws the code as a width-by-height bit matrix, sized to the camera's
        // preview.
        BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, width, height);
        // NV21 holds a full-size luma plane followed by interleaved chroma covering half as many
        // bytes. A 640x480 frame therefore needs 307200 + 153600 bytes. Filling the whole buffer
        // with 128 leaves the chroma neutral.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            // Only the luma plane is drawn: 0 (black) where the matrix has a bar, 255 (white)
            // elsewhere.
            for (int x = 0; x < width; x++) nv21[y * width + x] = (byte) (bars.get(x, y) ? 0 : 255);
        }
        return nv21;
    }

    /** Shows the code to the reader's camera; returns the reader's result. */
    private static Intent read(BarcodeCaptureActivity capture, String code) {
        // The reader's private camera field is read by reflection. The frame then matches its
        // preview size and arrives through the shadow's preview callback, as a real frame would.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(code, size.width, size.height));
        // A single decoded frame is enough for the reader to finish with RESULT_OK.
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        return shadowOf(capture).getResultIntent();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses btn_u_barcode (the help already dismissed) and answers with the scanner app's code. */
    private static void scan(MainActivity main, String code) {
        main.findViewById(R.id.btn_u_barcode).performClick();
        // started(main) takes the intent the press has just started, so the result answers that
        // same request.
        shadowOf(main).receiveResult(started(main), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    private void noHelp() {
        // Setting BARCODE_HELP_VIEW to false in main.dat skips the help dialog the first press
        // would otherwise show.
        app.getSharedPreferences("main.dat", Context.MODE_PRIVATE).edit().putBoolean("BARCODE_HELP_VIEW", false).commit();
    }

    @Test
    public void codesReadByTheCameraAreSavedIntoTheOpenFolderOneAfterAnother() throws Exception {
        // Repeat mode "0" reopens the reader after each saved code.
        sp.edit().putString("barcode_repeat_mode", "0").commit();
        long soseki = helper.tblFolder.createFolder(-1, "漱石");
        TestBooks.insert(helper, soseki, "title", "坊っちゃん", "author", "夏目 漱石");
        long novels = helper.tblFolder.createFolder(-1, "小説");
        MainActivity main = MainScreen.start();
        // Opening the first folder row makes it the open folder. The count at the end shows the
        // saves landing in 小説.
        tap(main, 0);
        // the first press shows the help; "don't show again" goes on to the reader
        main.findViewById(R.id.btn_u_barcode).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("バーコードで登録", shadowOf(help).getTitle());
        help.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        Intent scan = started(main);
        // The reader starts with AutoCapture on, so the first read needs no tap.
        assertTrue(scan.getBooleanExtra("AutoCapture", false));
        BarcodeCaptureActivity capture = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        Intent result = read(capture, "9784101010137");
        assertEquals("9784101010137", result.getStringExtra("Barcode"));
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, result);
        // the author's books lie in 漱石 as well: the folder suggestion offers it; the open folder is chosen
        LooperWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != help);
        assertEquals(Arrays.asList("登録しない", "今のフォルダ", "漱石"),
                Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Entry 1 saves into the open folder. The new row's text begins with the looked-up title,
        // author, date and publisher.
        assertTrue(rows(main).get(0), rows(main).get(0).startsWith("こころ / 夏目 漱石 / 2004年03月　新潮社"));
        assertEquals("一覧に登録しました", ShadowToast.getTextOfLatestToast());
        // repeat mode "0": the reader opens again (without the help); a tap on the preview reads
        Intent again = started(main);
        assertEquals(BarcodeCaptureActivity.class.getName(), again.getComponent().getClassName());
        BarcodeCaptureActivity capture2 = Robolectric.buildActivity(BarcodeCaptureActivity.class, again).setup().get();
        capture2.findViewById(R.id.barcode_preview).performClick();
        shadowOf(main).receiveResult(again, Activity.RESULT_OK, read(capture2, "9784101006055"));
        LooperWait.until(() -> rows(main).size() == 2);
        assertTrue(rows(main).get(1), rows(main).get(1).startsWith("人間失格 / 太宰 治 / 2006年01月　新潮社"));
        // Both codes were saved in 小説. One more press goes straight to the reader, with no help in
        // between.
        assertEquals(2, helper.tblFolder.countBookInFolder(novels));
        main.findViewById(R.id.btn_u_barcode).performClick();
        assertEquals(BarcodeCaptureActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    public void theScannerAppsTenDigitCodeIsConvertedAndOpensThePrefilledForm() throws Exception {
        // Reader setting "1" starts the external scanner with the zxing SCAN action, not the
        // built-in camera screen.
        sp.edit().putString("ini_value_barcode_reader", "1").commit();
        noHelp();
        MainActivity main = MainScreen.start();
        main.findViewById(R.id.btn_u_barcode).performClick();
        Intent scan = started(main);
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The 10-digit 4101010137 comes back. The form opens with id -3, parent_id -1, the
        // 13-digit ISBN 9784101010137 and the looked-up title.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4101010137"));
        LooperWait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent form = started(main);
        assertEquals(BookInputActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(-3L, form.getLongExtra("id", 0));
        assertEquals(-1L, form.getLongExtra("parent_id", 0));
        assertEquals("9784101010137", form.getStringExtra("isbn"));
        assertEquals("こころ", form.getStringExtra("title"));
        // the OCR app answers the same way; a code only sold as a product is found by the product search
        main.findViewById(R.id.btn_u_ocr).performClick();
        Intent ocr = started(main);
        assertEquals("com.ixvelio.isbnmanager.MainActivity", ocr.getComponent().getClassName());
        shadowOf(main).receiveResult(ocr, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9784903312019"));
        LooperWait.until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("城下町の古地図散歩 金沢", started(main).getStringExtra("title"));
    }

    @Test
    public void aWrongLengthNoHitAndAnAlreadyRegisteredCodeAreAnswered() throws Exception {
        sp.edit().putString("ini_value_barcode_reader", "1").commit();
        noHelp();
        long kokoro = TestBooks.insert(helper, -1, "title", "こころ", "isbn", "9784101010137");
        MainActivity main = MainScreen.start();
        // A five-digit code is rejected on length before any lookup, and the toast quotes the 5
        // digits.
        scan(main, "12345");
        assertEquals("読み取ったコードの桁数(5桁)が正しくありません", ShadowToast.getTextOfLatestToast());
        // 9784000000002 has a valid length but no hit. The answer is a dialog with the barcode
        // title and a custom view.
        scan(main, "9784000000002");
        LooperWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("バーコードで登録", shadowOf(error).getTitle());
        assertTrue(shadowOf(error).getView() != null);
        // already registered: update, delete or ignore
        scan(main, "9784101010137");
        AlertDialog exist = ShadowAlertDialog.getLatestAlertDialog();
        // The stored こころ is matched by its ISBN. Its title is quoted in brackets above the three
        // choices.
        assertEquals("[こころ]\nこの本はすでに登録されています", shadowOf(exist).getTitle());
        assertEquals(Arrays.asList("更新する", "削除する", "何もしない"), Arrays.asList(shadowOf(exist).getItems()));
        shadowOf(exist).clickOnItem(0);
        // The update choice opens the form with the existing row id.
        assertEquals(kokoro, started(main).getLongExtra("id", 0));
        scan(main, "9784101010137");
        // The delete choice, once confirmed through MainScreen.confirm, removes the book. The list
        // is left empty and the book's name blank.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        confirm(null);
        assertEquals(Collections.emptyList(), rows(main));
        assertEquals("", helper.tblBook.getBookName(kokoro));
    }
}
