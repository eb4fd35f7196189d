package com.ixvelio.bookmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Books, folders and images for the backup and restore tests, and a wait for background work. */
final class BackupTestData {

    private BackupTestData() {
    }

    /** The message of the dialog a loader shows at its end (not the progress dialog, nor before). */
    static String resultMessage(AlertDialog before) throws InterruptedException {
        LooperWait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Descriptors of this process still open on the Dropbox loaders' temporary files (mng0…). */
    static int openTempFiles() {
        File[] fds = new File("/proc/self/fd").listFiles();
        int n = 0;
        for (File fd : (fds == null) ? new File[0] : fds) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).getFileName().toString().startsWith("mng0")) n++;
            } catch (IOException closedMeanwhile) {
                // not open any more
            }
        }
        return n;
    }

    static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    /** Two folders (one inside the other) and three books, two with an image, one memo of two lines. */
    static void seed(DbHelper helper) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues f = new ContentValues();
        f.put("parent_id", -1);
        f.put("name", "小説");
        f.put("sort_id", 1);
        long novels = db.insert("dat_folder", null, f);
        f.put("parent_id", novels);
        f.put("name", "文庫");
        f.put("sort_id", 2);
        long bunko = db.insert("dat_folder", null, f);
        Object[][] books = {
                {novels, "坊っちゃん", "夏目漱石", "一行目\n二行目", png(Color.RED)},
                {bunko, "羅生門", "芥川龍之介", "", null},
                {-1L, "銀河鉄道の夜", "宮沢賢治", "メモ", png(Color.BLUE)},
        };
        for (Object[] book : books) {
            ContentValues b = new ContentValues();
            b.put("parent_id", (Long) book[0]);
            b.put("title", (String) book[1]);
            b.put("author", (String) book[2]);
            b.put("memo", (String) book[3]);
            b.put("price", 500);
            b.put("img", (byte[]) book[4]);
            db.insert("dat_book", null, b);
        }
        db.close();
    }

    /** Every row of both tables, images included, as text to compare. */
    static List<String> rows(DbHelper helper) {
        List<String> ret = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        for (String table : new String[]{"dat_folder", "dat_book"}) {
            Cursor c = db.rawQuery("SELECT * FROM " + table + " ORDER BY _id", null);
            while (c.moveToNext()) {
                StringBuilder sb = new StringBuilder(table);
                for (int i = 0; i < c.getColumnCount(); i++) {
                    sb.append('|').append(c.getType(i) == Cursor.FIELD_TYPE_BLOB
                            ? Arrays.toString(c.getBlob(i)) : c.getString(i));
                }
                ret.add(sb.toString());
            }
            c.close();
        }
        db.close();
        return ret;
    }
}
