/*
 * Copies the book and folder tables to tab-separated text files, and each book's cover image to
 * its own file, under the folder given as the task parameter, on a background thread behind a
 * progress dialog. doInBackground runs four numbered steps in order: make the image folder, write
 * the book table, write the folder table, then write the images. It stops at the first step that
 * fails. That step's number is returned and onPostExecute shows it as an error code, while
 * SUCCESS_NUM means every step finished. Screen rotation is locked in onPreExecute and released in
 * onPostExecute.
 */
package com.ixvelio.bookmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

// 本体へのバックアップ (DropboxBackupAsyncLoader と同じ構成でファイルに書き出す)
public class DataBackupAsyncLoader extends AsyncTask<String, Integer, Integer> {
    /**
     * DataRestoreAsyncLoader splits rows on the same tab, so the two must stay equal.
     */
    private final String CSV_SEP = "\t";
    private final String CSV_EXT = ".csv";
    private final String IMAGE_FOLDER = "image";
    private final String IMG_PERIOD = ".";
    // ini_value_backup_ext の "0","1" に対応する画像の形式
    // bsw は PNG の先頭に1バイト付加したもの (ギャラリーに表示されない)
    private final String[] IMG_EXTS = {"png", "bsw"};
    /**
     * 99 lies outside the step numbers 1 to 4, so success can never be mistaken for a failed step.
     */
    private final Integer SUCCESS_NUM = 99;
    private char REPLACE_CR = (char) 0x1; // バックアップ時の改行置き換え文字
    private Context context;
    private ProgressDialog pdialog;
    private DbHelper helper;
    private clsOrientationUtil clsOri;         // 画面回転抑止用

    public DataBackupAsyncLoader(Context _context, DbHelper _helper, ProgressDialog _pdialog, clsOrientationUtil _clsOri) {
        super();
        context = _context;
        helper = _helper;
        pdialog = _pdialog;
        clsOri = _clsOri;
    }

    @Override
    protected void onPreExecute() {
        clsOri.lockOrientation();
    }

    // param[0] はバックアップ先フォルダ (末尾に区切り文字付き、未マウント時は "")
    // 戻り値は成功時 SUCCESS_NUM、失敗時はその処理番号
    @Override
    public Integer doInBackground(String... param) {
        String dir = param[0];
        Integer done = 0;
        try {
            // The stored value "0" or "1" indexes IMG_EXTS, and the default "1" selects bsw. A
            // non-numeric or out-of-range value throws before any step runs, so done stays 0 and
            // the user sees "Err. 000".
            String ext = IMG_EXTS[Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("ini_value_backup_ext", "1"))];
            pdialog.setMax(100);
            publishProgress(0);
            Boolean result = true;
            // The loop condition checks result, so a failing step ends the loop and done keeps
            // that step's number.
            for (int next = 1; next <= 4 && result; next++) {
                done = next;
                switch (next) {
                    case 1: // フォルダ作成
                        File imgDir = new File(dir + IMAGE_FOLDER);
                        // A folder that already exists counts as success, and mkdirs also creates
                        // any missing parent folders.
                        result = imgDir.isDirectory() || imgDir.mkdirs();
                        break;
                    case 2:
                        result = backupCsv(dir, helper.tblBook);
                        break;
                    case 3:
                        result = backupCsv(dir, helper.tblFolder);
                        break;
                    case 4:
                        // Images go to <dir>image/<_id>.<ext>, the path the restore task reads.
                        result = backupImage(dir + IMAGE_FOLDER + File.separator, ext);
                        break;
                }
                pdialog.setProgress(next);
            }
            // done becomes 99 only when step 4 has run and returned true.
            if (result) done = SUCCESS_NUM;
        } catch (Exception e) {
            Log.d("DataBackup", "タスクで例外発生：" + e.toString());
        }
        return done;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        pdialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        pdialog.dismiss();
        if (result.equals(SUCCESS_NUM)) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.msg_backup_result_success)
                    .setNeutralButton(R.string.msg_ok, null)
                    .show();
        } else {
            // For example, a failed step 2 shows "Err. 002" under the failure message.
            String message = context.getResources().getString(R.string.msg_backup_result_fail_dropbox) + "\n\nErr. 00" + String.valueOf(result);
            new AlertDialog.Builder(context)
                    .setIcon(R.mipmap.caution)
                    .setTitle(R.string.title_backup)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.msg_ok, null)
                    .show();
        }
        clsOri.unlockOrientation();
    }

    // テーブルを <dir><テーブル名>.csv に書き出す (見出し行付き、タブ区切り、改行は REPLACE_CR)
    private Boolean backupCsv(String dir, DbTblBase tblBase) {
        Boolean result = true;
        BufferedWriter bufwriter = null;
        Cursor cursor = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            List<String> table_column = tblBase.getUsingColumns();
            // Only this call's column list loses img, so the blob is not written as text; images
            // are saved separately in step 4.
            table_column.remove("img"); // 画像データ不要
            bufwriter = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(dir + tblBase.TableName() + CSV_EXT), "UTF-8"));
            for (String name : table_column) {
                bufwriter.write(name + CSV_SEP);
            }
            bufwriter.write("\n");
            // The SELECT lists the columns in the same order as the header, so cursor column i
            // sits under header field i.
            cursor = db.rawQuery("SELECT " + String.join(",", table_column)
                    + " FROM " + tblBase.TableName() + " ORDER BY _id", null);
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // NULL は空欄で書き出す
                    bufwriter.write((cursor.isNull(i) ? "" : cursor.getString(i).replaceAll("\n", String.valueOf(REPLACE_CR))) + CSV_SEP);
                }
                bufwriter.write("\n");
            }
            cursor.close();
            bufwriter.close();
        } catch (Exception e) {
            result = false;
        } finally {
            if (cursor != null) cursor.close();
            try {
                if (bufwriter != null) bufwriter.close();
            } catch (Exception e) {
            }
            db.close();
        }
        return result;
    }

    // 画像を <imgDir><_id>.<ext> に書き出し、今回書き出さなかったファイルは削除する
    private Boolean backupImage(String imgDir, String ext) {
        Boolean result = true;
        List<String> written = new ArrayList<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT _id, img FROM " + DbTblDatBook.TBL_NAME + " ORDER BY _id", null);
            // The progress maximum becomes the row count, with a floor of 1 when the table is
            // empty.
            pdialog.setMax(Math.max(cursor.getCount(), 1));
            int index = 0;
            while (cursor.moveToNext()) {
                publishProgress(++index);
                byte[] img = cursor.getBlob(1);
                // A book with no blob, or one of at most one byte, gets no file, so any older file
                // for that book is removed by the sweep below.
                if ((img == null) || (img.length <= 1)) {
                    continue;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                String fileName = cursor.getLong(0) + IMG_PERIOD + ext;
                FileOutputStream out = new FileOutputStream(imgDir + fileName);
                // The restore task skips this first byte when it reads a .bsw file.
                if (ext.equals("bsw")) out.write(0x30); // 先頭に1バイト付加
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                written.add(fileName);
            }
            cursor.close();
            // Any file not written in this run is removed, such as images of books deleted since
            // the last backup or files with the other extension after the setting changed.
            for (File file : new File(imgDir).listFiles()) {
                if (!written.contains(file.getName())) file.delete();
            }
        } catch (Exception e) {
            result = false;
        } finally {
            db.close();
        }
        return result;
    }
}
