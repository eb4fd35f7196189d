package com.ixvelio.bookmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The device-storage backup, started as MainActivity.backupData starts it (MainActivity itself
 * joins the build with the main-screen issue; MainActivityBackupTest then runs the whole path).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataBackupAsyncLoaderTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private String backup(String dir, String... sql) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DbHelper helper = new DbHelper(activity);
        BackupTestData.seed(helper);
        for (String s : sql) {
            helper.getWritableDatabase().execSQL(s);
        }
        ProgressDialog pdialog = new ProgressDialog(activity);
        pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pdialog.show();
        new DataBackupAsyncLoader(activity, helper, pdialog, new clsOrientationUtil(activity)).execute(dir);
        String message = BackupTestData.resultMessage(null);
        assertFalse(pdialog.isShowing());
        return message;
    }

    @Test
    public void writesTablesAndImagesInTheDropboxLayout() throws Exception {
        File dir = storage.newFolder("backup");
        new File(dir, "image").mkdir();
        Files.write(new File(dir, "image/9.png").toPath(), new byte[]{1, 2});  // of a book gone since
        assertEquals("バックアップしました", backup(dir.getPath() + File.separator));

        String books = new String(Files.readAllBytes(new File(dir, "dat_book.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(books.startsWith("_id\tparent_id\ttitle\ttitle_kana\t"));
        assertTrue(books.contains("\n1\t1\t坊っちゃん\t") && books.contains("一行目\u0001二行目\t\n"));
        String folders = new String(Files.readAllBytes(new File(dir, "dat_folder.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(folders.startsWith("_id\tparent_id\tname\tsort_id\tc_dtm\t\n1\t-1\t小説\t1\t\t\n"));
        // ini_value_backup_ext not set yet: "1", bsw, a PNG behind one byte
        String[] images = new File(dir, "image").list();
        Arrays.sort(images);
        assertArrayEquals(new String[]{"1.bsw", "3.bsw"}, images);
        byte[] bsw = Files.readAllBytes(new File(dir, "image/1.bsw").toPath());
        assertEquals(0x30, bsw[0]);
        assertArrayEquals(BackupTestData.png(Color.RED), Arrays.copyOfRange(bsw, 1, bsw.length));
    }

    @Test
    public void aNullValueIsWrittenAsAnEmptyField() throws Exception {
        File dir = storage.newFolder("backup");
        assertEquals("バックアップしました", backup(dir.getPath() + File.separator,
                "UPDATE dat_folder SET c_dtm=NULL, sort_id=NULL WHERE _id=1"));
        String folders = new String(Files.readAllBytes(new File(dir, "dat_folder.csv").toPath()), StandardCharsets.UTF_8);
        assertTrue(folders.contains("\n1\t-1\t小説\t\t\t\n"));
    }

    @Test
    public void aFailingStepIsReportedByItsNumber() throws Exception {
        File notAFolder = storage.newFile("backup");
        assertEquals("バックアップに失敗しました\n\nErr. 001", backup(notAFolder.getPath() + File.separator));
    }
}
