/*
 * Rebuilds the book and folder tables from the text files a backup wrote, then reloads each book's
 * cover from the image folder, all inside one database transaction. doInBackground runs three
 * numbered steps: book table, folder table, images. The images step depends on the book rows
 * inserted in step 1. The first failure stops the run, and the transaction ends without being
 * marked successful, so every change is rolled back. As in the backup task, the returned step
 * number becomes the error code shown in onPostExecute, and onPostExecute then shows the list
 * again from the top folder.
 */
package com.ixvelio.bookmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

// 本体からの復元 (DataBackupAsyncLoader が書き出したファイルを読み込む)
public class DataRestoreAsyncLoader extends AsyncTask<String, Integer, Integer> {
    private final String CSV_SEP = "\t";
    private final String CSV_EXT = ".csv";
    private final String IMAGE_FOLDER = "image";
    private final String IMG_PERIOD = ".";
    // 復元時に読み込みを試みる順 (bsw は先頭1バイトを除いて読み込む)
    private final String[] IMG_EXTS = {"png", "bsw", "jpg"};
    /**
     * 99 lies outside the step numbers 1 to 3.
     */
    private final Integer SUCCESS_NUM = 99;
    private char REPLACE_CR = 0x001; // 改行コードの変換用
    private Context context;
    private DbHelper helper;
    private MainFolderViewAdapter viewAdapter;
    private ProgressDialog pdialog;
    private clsOrientationUtil clsOri;

    public DataRestoreAsyncLoader(Context context, DbHelper helper, MainFolderViewAdapter viewAdapter,
                                  ProgressDialog pdialog, clsOrientationUtil clsOri) {
        this.context = context;
        this.helper = helper;
        this.viewAdapter = viewAdapter;
        this.pdialog = pdialog;
        this.clsOri = clsOri;
    }

    @Override
    protected void onPreExecute() {
        clsOri.lockOrientation();
    }

    // params[0] はバックアップのフォルダ (末尾に区切り文字付き、未マウント時は "")
    // すべて一つのトランザクションで行い、失敗した処理があれば元に戻す
    // 戻り値は成功時 SUCCESS_NUM、失敗時はその処理番号
    @Override
    public Integer doInBackground(String... params) {
        String dir = params[0];
        Integer done = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        // Every delete, insert and update below uses this db, so they all commit or roll back
        // together.
        db.beginTransaction(); // トランザクション開始
        try {
            pdialog.setMax(100);
            publishProgress(0);
            Boolean result = true;
            // A false result from any step ends the loop, and done keeps that step's number for
            // the error code.
            for (int next = 1; next <= 3 && result; next++) {
                done = next;
                switch (next) {
                    case 1:
                        result = restoreCsv(db, dir, helper.tblBook);
                        break;
                    case 2:
                        result = restoreCsv(db, dir, helper.tblFolder);
                        break;
                    case 3:
                        result = restoreImage(db, dir + IMAGE_FOLDER + File.separator);
                        break;
                }
                pdialog.setProgress(next);
            }
            if (result) {
                // The transaction is marked successful only when all three steps passed. Otherwise
                // endTransaction in the finally block rolls back, leaving the tables as they were
                // before the restore.
                db.setTransactionSuccessful();
                done = SUCCESS_NUM;
            }
        } catch (Exception e) {
            Log.d("DataRestore", "タスクで例外発生：" + e.toString());
        } finally {
            db.endTransaction();
            db.close();
        }
        return done;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        pdialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        pdialog.dismiss();
        if (result.equals(SUCCESS_NUM)) {
            new AlertDialog.Builder(context)
                    .setMessage(R.string.msg_restore_result_success)
                    .setNeutralButton(R.string.msg_ok, null)
                    .show();
        } else {
            // For example, a failed folder-table step shows "Err. 002".
            String msg = context.getResources().getString(R.string.msg_restore_result_fail_dropbox) + "\n\nErr. 00" + String.valueOf(result);
            new AlertDialog.Builder(context)
                    .setIcon(R.mipmap.caution)
                    .setTitle(R.string.title_restore)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.msg_ok, null)
                    .show();
        }
        // 一覧を最上位フォルダから表示し直す
        viewAdapter.changeFolderData(-1);
        // The list is redrawn after failures too; after a rollback it shows the unchanged data.
        viewAdapter.notifyDataSetChanged();
        clsOri.unlockOrientation();
    }

    // <dir><テーブル名>.csv でテーブルを置き換える (見出し行の列名で値を対応づける)
    private Boolean restoreCsv(SQLiteDatabase db, String dir, DbTblBase tbl) {
        Boolean result = true;
        HashMap<String, Integer> header = new HashMap<>();
        List<String> columns = tbl.getUsingColumns();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(dir + tbl.TableName() + CSV_EXT), "UTF-8"));
            String str = reader.readLine();
            // An empty file gives no header, which fails the _id check below.
            String[] strAry = (str == null) ? new String[0] : str.split(CSV_SEP);
            for (int i = 0; i < strAry.length; i++) {
                header.put(strAry[i], i);
            }
            // A file without an _id column is rejected before the delete, so the table stays
            // untouched.
            if (!header.containsKey("_id")) {
                reader.close();
                return false;
            }
            // An empty where clause deletes every row. The rows are replaced, not merged.
            db.delete(tbl.TableName(), "", null);
            while (result && ((str = reader.readLine()) != null)) {
                // split drops trailing empty fields. For example, "5\tabc\t\t" gives ["5","abc"],
                // so a column whose header index is 2 fails the length check and is left out of
                // the insert.
                strAry = str.split(CSV_SEP);
                ContentValues values = new ContentValues();
                for (String colStr : columns) {
                    Integer idx = header.get(colStr);
                    // Only columns present in both the header and getUsingColumns are set. Header
                    // fields the table doesn't use are ignored.
                    if (idx != null && idx < strAry.length) {
                        // An empty field is stored as an empty string, not NULL.
                        values.put(colStr, strAry[idx].replaceAll(String.valueOf(REPLACE_CR), "\n"));
                    }
                }
                // insert returns -1 on failure, which ends the loop and makes this step fail.
                result = db.insert(tbl.TableName(), null, values) > 0;
            }
            reader.close();
        } catch (Exception e) {
            result = false;
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    // 本ごとに <imgDir><_id>.png → .bsw → .jpg の順で読み込み、PNG で保存する
    private Boolean restoreImage(SQLiteDatabase db, String imgDir) {
        Boolean result = true;
        try {
            // The ids come from the book rows just inserted in step 1 of this transaction.
            Cursor cursor = db.rawQuery("SELECT _id FROM " + DbTblDatBook.TBL_NAME + " ORDER BY _id", null);
            pdialog.setMax(Math.max(cursor.getCount(), 1));
            int index = 0;
            while (result && cursor.moveToNext()) {
                publishProgress(++index);
                long bookId = cursor.getLong(0);
                for (String ext : IMG_EXTS) {
                    File file = new File(imgDir + bookId + IMG_PERIOD + ext);
                    // A missing file moves on to the next extension. A book with no file at all
                    // keeps the img value left by the insert.
                    if (!file.isFile()) continue;
                    byte[] data = Files.readAllBytes(file.toPath());
                    int skip = ext.equals("bsw") ? 1 : 0; // 先頭1バイトを除く
                    // For a .bsw file, decoding starts at offset 1 and reads length minus one
                    // bytes.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, skip, data.length - skip);
                    if (bitmap == null) continue; // 読み込めない場合は次の拡張子
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Every accepted format, .jpg included, is stored as PNG in the img column.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    ContentValues cv = new ContentValues();
                    cv.put("img", bos.toByteArray());
                    result = db.update(DbTblDatBook.TBL_NAME, cv, "_id=?", new String[]{String.valueOf(bookId)}) >= 0;
                    break;
                }
            }
            cursor.close();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }
}
