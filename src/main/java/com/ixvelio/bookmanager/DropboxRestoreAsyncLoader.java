/*
 * Restores the book database from a Dropbox backup on a background thread while a progress dialog
 * is shown. doInBackground runs five numbered steps inside one SQLite transaction. The steps list
 * the backup folder, reload two tables from tab-separated CSV files through restoreCsv, fetch each
 * book's cover from the image folder through restoreImage and loadImg, and finally mark the
 * transaction successful. A failed step stops the loop, the transaction is ended without being
 * marked, and the step number becomes the result. onPostExecute turns that result into a success
 * or error dialog and reports it to DropboxRestoreActivity, after onPreExecute has locked the
 * screen orientation for the run.
 */
package com.ixvelio.bookmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.DbxClientV2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

// DataBase の復旧処理
public class DropboxRestoreAsyncLoader extends AsyncTask<String, Integer, Integer> {
    /**
     * Prefixes for the two temporary files: the first receives each downloaded CSV and image, and
     * the second receives the BSW copy with its first byte removed.
     */
    private final String TMP_PREFIX_01 = "mng01";
    private final String TMP_PREFIX_02 = "mng02";
    /**
     * Splits both the header row and every data row in restoreCsv.
     */
    private final String CSV_SEP = "\t"; // CSV 内の区切り文字
    private final String CSV_EXT = ".csv";
    private final String IMAGE_FOLDER = "image";
    private final String IMG_PERIOD = ".";
    /**
     * Image extensions are tried in this order for each book; a file that is missing or will not
     * decode falls through to the next extension.
     */
    private final String IMG_EXT  = "png";  // 復旧時に最初に読み込みを試みる拡張子
    private final String IMG_EXT2 = "bsw";  // 復旧時に 次に読み込みを試みる拡張子
    private final String IMG_EXT3 = "jpg";  // 復旧時にに最後に読み込みを試みる拡張子

    /**
     * Kept apart from the step numbers 1 to 4 that doInBackground otherwise returns, so
     * onPostExecute can tell full success from the step where the restore stopped.
     */
    private final Integer SUCCESS_NUM = 99; // 成功を示す返却値

    /**
     * Backed-up text stores its newlines as this character; convertForRestore turns each one back
     * into a newline before the insert.
     */
    private char REPLACE_CR = 0x001; // 改行コードの変換用

    private DbxClientV2 dbxClient;
    private Context context;
    private DbHelper helper;
    private ProgressDialog pdialog;
    private clsOrientationUtil clsOri;
    private clsDropboxUtl utl;

    // コンストラクタ
    public DropboxRestoreAsyncLoader(Context context, DbHelper helper, ProgressDialog pdialog,
                                     clsOrientationUtil clsOri, clsDropboxUtl utl) {
        // The caller owns the dialog, helper and utilities; utl also supplies the Dropbox client
        // used for every download.
        this.context = context;
        this.pdialog = pdialog;
        this.helper = helper;
        this.clsOri = clsOri;
        this.utl = utl;
    }

    @Override
    protected void onPreExecute() {
        // ProgressDialog が表示されている間は画面の回転をロックする。
        clsOri.lockOrientation();
    }

    @Override
    public Integer doInBackground(String... params) {
        // Holds the Context's monitor for the whole restore, so other code synchronizing on the
        // same Context object waits until it ends.
        synchronized (context) {
            String folderName;
            ArrayList<clsDropboxUtl.DropboxEntry> dbxEntries = null;
            Integer _return = 0;

            try {
                folderName = params[0];

                Boolean boolResult = true;

                // ProgressDialog の 設定
                pdialog.setMax(100);

                // Both temp files are created once and reused; each FileOutputStream opened on
                // them truncates the earlier content, so one download never mixes with the
                // previous one.
                File tfBook = File.createTempFile(TMP_PREFIX_01, null);   // 自動で削除されるTmpFile
                tfBook.deleteOnExit();

                File tfImage = File.createTempFile(TMP_PREFIX_02, null);  // 自動で削除されるTmpFile
                tfImage.deleteOnExit();

                // DB のオープン
                SQLiteDatabase db;
                try {
                    db = helper.getReadableDatabase();
                } catch (Exception e){
                    return null;
                }

                try {
                    // Every delete and insert made by the steps below belongs to this transaction;
                    // unless step 5 runs, endTransaction rolls them back and the old rows remain.
                    db.beginTransaction(); // トランザクション開始
                    publishProgress(0); // 0% を 表示

                    int procNum = 1; // 実行する処理の番号
                    int endNum  = 5; // 最終処理番号
                    // The loop ends at the first step that sets boolResult false, leaving _return
                    // at that step's number. For example, a missing folder CSV in step 3 returns
                    // 3, and the rows already replaced in step 2 are rolled back.
                    while((boolResult) && (procNum <= endNum)) {
                        switch (procNum){
                            case 1: // CSV の有無を確認
                                dbxEntries = utl.getList(folderName);
                                // The backup folder must list at least three entries before any
                                // table is touched.
                                boolResult = (dbxEntries.size() >= 3); //CSV が三つ未満の場合はエラー
                                _return = procNum;
                                break;

                            case 2: // [target]tblBook
                                // dbxEntries に入ってる CSV ファイル名の比較、処理実行判断
                                if (getFileInfoInList(dbxEntries, helper.tblBook.TableName() + CSV_EXT) != null) {
                                    boolResult = restoreCsv(db, folderName, helper.tblBook, tfBook,
                                            true);
                                } else {
                                    boolResult = false;
                                }
                                // Progress here is only the step number against the max of 100 set
                                // above; restoreImage later replaces the max with the book count.
                                pdialog.setProgress(procNum);
                                _return = procNum;
                                break;

                            case 3: // [target]tblFolder
                                if (getFileInfoInList(dbxEntries, helper.tblFolder.TableName() + CSV_EXT) != null) {
                                    boolResult = restoreCsv(db, folderName, helper.tblFolder, tfBook,
                                            false);
                                } else {
                                    boolResult = false;
                                }
                                pdialog.setProgress(procNum);
                                _return = procNum;
                                break;

                            case 4: // [target]画像
                                // Images are read from a fixed root-level image folder, not from
                                // the folder passed in params[0]; tfBook is reused as the download
                                // target.
                                folderName = File.separator + IMAGE_FOLDER; // 画像フォルダ
                                boolResult = restoreImage(db, folderName, tfBook, tfImage);
                                _return = procNum;
                                break;

                            case 5:
                                // トランザクションを成功させる
                                db.setTransactionSuccessful();
                                _return = SUCCESS_NUM;
                                break;
                        }
                        procNum++;
                    }

                    // TmpFile を削除
                    if (delete(tfBook)) delete(tfImage);
                    Log.d("DropboxRestore", "完了");

                    // Commits if step 5 marked the transaction successful, otherwise rolls back.
                    db.endTransaction();
                    db.close();

                } catch (Exception e){
                    Log.d("DropboxRestore", "タスクで例外発生：" + e.toString());
                    // トランザクションを戻して DB を閉じる
                    db.endTransaction();
                    db.close();
                    return null;
                }

            } catch(Exception e) {
                Log.d("DropboxRestore", "タスクで例外発生：" + e.toString());
                return null;
            }

            return _return;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // ProgressDialog の値を変更
        pdialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // result is SUCCESS_NUM or the step where the restore stopped. A failure shows the error
        // text followed by "Err. 00" and the result, so a stop at step 2 reads "Err. 002".
        pdialog.dismiss();
        String msg;

        boolean success = false;
        if (result == SUCCESS_NUM){
            success = true;
            alert(context.getResources().getString(R.string.msg_restore_result_success));
        } else {
        	msg = context.getResources().getString(R.string.msg_restore_result_fail_dropbox) + "\n\nErr. 00" + String.valueOf(result);
            new AlertDialog.Builder(context)
                    .setIcon(R.mipmap.caution) // アイコン
                    .setTitle(R.string.title_restore) // タイトル
                    .setMessage(msg)  // メッセージ
                    .setCancelable(false) // 戻るボタンの操作の可否※falseにすると使用不可能。
                    .setPositiveButton(R.string.msg_ok, null) // OK ボタン
                    .show();
        }

        // Activity へ結果(true/false)を渡す.
        DropboxRestoreActivity activity = (DropboxRestoreActivity)context;
        // The cast requires the task to be created with a DropboxRestoreActivity as its context;
        // any other Context throws ClassCastException here.
        activity.setResult(success);

        // 画面回転のロックを解除
        clsOri.unlockOrientation();
    }

    // DataBase 復旧用 CSV の読み込み実行
    private Boolean restoreCsv(SQLiteDatabase db, String folderName, DbTblBase tbl, File tempFile, Boolean isCheckImage) {
        // Downloads the table's CSV into tempFile, then replaces every row of the table with the
        // file's contents. Returns false on a download failure, a header without _id, an insert
        // that yields no positive row id, or any read exception; the caller's transaction undoes a
        // partial replacement.
        Boolean bl_return = true;
        // Maps each CSV header name to its column position in the tab-split rows.
        HashMap<String, Integer> targetHeader = new HashMap<>();

        // Dropbox→ファイル
        String dbxFilePath = "";
        try {
            // The path is the separator, the folder when given, the table name and ".csv"; for
            // example, folder "bk" and a table named "books" give "/bk/books.csv".
            dbxFilePath = File.separator;
            if (folderName != ""){
                dbxFilePath += folderName + File.separator;
            }
            dbxFilePath += tbl.TableName() + ".csv";

            // The stream is closed in finally so tempFile is complete before it is read back
            // below, even when the download throws.
            FileOutputStream outputStream = new FileOutputStream(tempFile);
            try {
                utl.dbxClient.files().download(dbxFilePath).download(outputStream);
            } finally {
                outputStream.close();
            }

        } catch (NetworkIOException e) {
            // ネットワークエラー
            bl_return = false;
        } catch (DbxException e) {
            // その他のエラー
            e.printStackTrace();
            bl_return = false;
        } catch (FileNotFoundException e) {
            // ファイル出力エラー
            e.printStackTrace();
            bl_return = false;
        } catch (IOException e) {
            // ストレージ容量不足 etc...
            e.printStackTrace();
            bl_return = false;
        }

        // Stops before touching the table when the file could not be fetched.
        if (bl_return == false) return bl_return;


        // ファイル→ＤＢ

        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(tempFile);
        } catch (Exception e){
            return false;
        }

        try {
            // [inputStream]を、ヘッダ情報からハッシュマップを作成
            String str;
            int idx = 0;
            String[] strAry;
            InputStreamReader istResult = null;
            BufferedReader brResult = null;
            List<String> columns = tbl.getUsingColumns();

            istResult = new InputStreamReader(inputStream, "UTF-8");
            brResult = new BufferedReader(istResult);

            int row = 0;
            // Reading ends at end of file or at the first failure, so no rows are inserted after
            // one fails.
            while (((str = brResult.readLine()) != null) && (bl_return)){
                // String.split drops trailing empty fields, so a row whose last columns are blank
                // can be shorter than the header; the bounds check below leaves those columns out.
                strAry = str.split(CSV_SEP);
                // The first line is the header, whose names are mapped to positions. The table is
                // emptied only when _id is among them, and inside the caller's transaction, so a
                // later failure rolls the deletion back.
                if (row == 0){
                    // 列ヘッダからハッシュマップ作成
                    for (String colStr : strAry) {
                        targetHeader.put(colStr, idx);
                        idx++;
                    }

                    // _id が設定されていないと処理を継続できない
                    if (targetHeader.containsKey("_id") == false) {
                        bl_return = false;

                    } else {
                        // CSV 読み込み前に ＤＢ を消す
                        db.delete(tbl.TableName(), "", null);
                    }
                } else {
                    // insert returns the new row id, or -1 on failure; only a positive id counts
                    // as success.
                    ContentValues values = new ContentValues();
                    int dataIdx;

                    // Copies only the columns that the table uses and the header names. For
                    // example, header "_id", "title" and row "5", "A" + REPLACE_CR + "B" give
                    // _id=5 and title "A\nB", and every other used column is left out of the
                    // insert.
                    for (String colStr : columns) {
                        if (targetHeader.containsKey(colStr)){
                            dataIdx = targetHeader.get(colStr);
                            if (dataIdx >= 0) {
                                if (dataIdx < strAry.length) {
                                    values.put(colStr, convertForRestore(strAry[dataIdx]));
                                }
                            }
                        }
                    }

                    // INSERT に失敗した場合はエラーとする
                    if (db.insert(tbl.TableName(), null, values) > 0){
                        ;

                    } else {
                        bl_return = false;

                    }
                }
                row++;
            }
            brResult.close();
        } catch(Exception e) {
            // Any read or SQL exception while loading rows fails the whole table.
            bl_return = false;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }

        // 処理結果を返す
        return bl_return;
    }

    /**
     * Linear scan returning the first entry whose name equals fileName exactly (case-sensitive),
     * or null when none does; loadImg uses it against the listing once per extension per book.
     */
    private clsDropboxUtl.DropboxEntry getFileInfoInList(ArrayList<clsDropboxUtl.DropboxEntry> entryList, String fileName){
        clsDropboxUtl.DropboxEntry ent_return = null;
        clsDropboxUtl.DropboxEntry ent;

        for(Iterator<clsDropboxUtl.DropboxEntry> itr = entryList.iterator(); itr.hasNext();){
            ent = itr.next();

            if (ent.name.equals(fileName) == true){
                ent_return = ent;
                break;
            }
        }

        return ent_return;
    }

    // BookImage の復旧
    private Boolean restoreImage(SQLiteDatabase db, String folderName, File tempFile, File tempFile2) {
        // For each book in _id order, tries PNG, then BSW, then JPG through loadImg, and stores
        // the first image that downloads and decodes. A book with none of the three files is
        // skipped. A download or conversion failure or an exception on any tried extension stops
        // the loop and returns false.
        Boolean bl_return = true;

        try {
            ArrayList<clsDropboxUtl.DropboxEntry> entryList = utl.getList(folderName);

            int bookCount = 0;
            int chkNext = 0;
            long book_id;

            // MngBook の件数を取得
            Cursor cursor = db.rawQuery("SELECT count(*) FROM " + DbTblDatBook.TBL_NAME, null);
            cursor.moveToFirst();
            bookCount = cursor.getInt(0);
            cursor.close();

            // MngBook 件数が０の場合は、１で上書きしておく
            if (bookCount == 0) bookCount = 1;

            // bookCount was raised to 1 for an empty table so the dialog's max is never 0; curPos
            // then counts 1 to bookCount as books are processed.
            int curPos = 0;
            pdialog.setMax(bookCount); // ProgressBar 初期化

            // 画像の書き込みは、画像のバイト配列を UPDATE に組み込むことで行う
            cursor = db.rawQuery("SELECT _id FROM " + DbTblDatBook.TBL_NAME + " ORDER BY _id", null);
            // The loop stops after the current book once bl_return turns false.
            while ((cursor.moveToNext()) && (bl_return)) {
                curPos++; // FileProgress
                publishProgress(curPos);
                book_id = cursor.getLong(0);

                // 画像読み込み開始(絞り込み処理は関数の中)
                // 処理の優先順序の設定
                //  画像ファイルは PNG → BSW →  JPG
                //  両方のファイルが存在する場合は、PNG が優先される

                chkNext = loadImg(db, tempFile, tempFile2, entryList, folderName, book_id, IMG_EXT, false);
                // loadImg returns 1 to move on to the next extension, 0 when the image was stored,
                // and -1 on error. For example, a book with only 7.jpg gets 1 from PNG, 1 from
                // BSW, then 0 from JPG.
                if (chkNext == 1) {

                    // PNG 読み込み失敗時 BSW を読み込み
                    chkNext = loadImg(db, tempFile, tempFile2, entryList, folderName, book_id, IMG_EXT2, true);
                    if (chkNext == 1){

                        // BSW 読み込み失敗時 JPG を読み込み
                        chkNext = loadImg(db, tempFile, tempFile2, entryList, folderName, book_id, IMG_EXT3, false);
                        // A result of 1 from JPG means the book has no usable image; it is skipped
                        // without failing the restore.
                        if (chkNext == -1){

                            // 復旧JPG がエラーの場合、復旧処理自体をエラーとする
                            bl_return = false;
                        }
                    } else {
                        if (chkNext < 0) {
                            // BSW復旧エラーの場合、復旧処理自体をエラーとする
                            bl_return = false;
                        }
                    }
                } else {
                    if (chkNext < 0) {
                        // PNG復旧エラーの場合、復旧処理自体をエラーとする
                        bl_return = false;
                    }
                }
            }
            cursor.close();

        } catch(Exception e) {
            bl_return = false;
        }

        return bl_return;
    }

    /**
     * Downloads <folderName>/<bookId>.<imgExt> and writes it to that book's img column. With stripFirstByte
     * the first byte is stripped before decoding (used for BSW). Returns 0, 1 or -1 as
     * restoreImage expects.
     */
    private int loadImg(SQLiteDatabase db, File tempFile, File tempFile2,  ArrayList<clsDropboxUtl.DropboxEntry> targetFiles, String folderName, Long bookId, String imgExt, Boolean stripFirstByte) {
        // Starts at -1 so any failure after the listing check, including a caught exception,
        // reports an error.
        int chk_return = -1;
        Boolean boolMethodResult = false;
        Bitmap b_img;
        ContentValues cv;

        FileInputStream fis;

        // For example, book 42 with extension png gives "42.png", fetched from "/image/42.png"
        // when folderName is the image folder.
        String downFileName = bookId + IMG_PERIOD + imgExt;
        String dbxFilePath = folderName + File.separator + downFileName;

        try {
            // Existence is checked against the listing taken once in restoreImage, so a missing
            // extension costs no download attempt.
            clsDropboxUtl.DropboxEntry ent = getFileInfoInList(targetFiles, downFileName);
            // 対象ファイルが無い場合は次の拡張子を試す
            if (ent == null) return 1;

            try {
                FileOutputStream outputStream = new FileOutputStream(tempFile);
                try {
                    utl.dbxClient.files().download(dbxFilePath).download(outputStream);
                } finally {
                    outputStream.close();
                }

                boolMethodResult = true;
            } catch (NetworkIOException e) {
                // ネットワークエラー
                boolMethodResult = false;
            } catch (DbxException e) {
                // その他のエラー
                e.printStackTrace();
                boolMethodResult = false;
            } catch (FileNotFoundException e) {
                // ファイル出力エラー
                e.printStackTrace();
                boolMethodResult = false;
            } catch (IOException e) {
                // ストレージ容量不足 etc...
                e.printStackTrace();
                boolMethodResult = false;
            }

            if (boolMethodResult == false){
                return chk_return;
            }

            // BSW の場合は先頭1バイトを除いたファイルに変換してから読み込む
            File loadFile;
            if (stripFirstByte) {
                if (!convertFile(tempFile, tempFile2)) return chk_return;
                loadFile = tempFile2;
            } else {
                loadFile = tempFile;
            }

            fis = new FileInputStream(loadFile);
            // An undecodable file yields null, which leaves loadResult at 1 so the next extension
            // is tried instead of failing the restore.
            b_img = BitmapFactory.decodeStream(fis); // デコードできない場合は null

            // DB 書き込み
            int loadResult = 1;
            if (b_img != null) {
                cv = new ContentValues();
                // Whatever the source format, the bitmap is stored re-encoded as PNG bytes.
                cv.put("img", getByteArrayFromBitmap(b_img));
                if (db.update(DbTblDatBook.TBL_NAME, cv, "_id=" + bookId, null) >= 0){
                    loadResult = 0;
                }
            }
            fis.close();
            chk_return = loadResult;

        } catch(Exception e) {
            ;
        }

        // 処理結果を返す
        return chk_return;
    }

    // BSW ファイルの先頭1バイトを除いてコピーする
    private Boolean convertFile(File file1, File file2) {
        // Copies file1 to file2 without its first byte, in 1024-byte chunks. Returns false on a
        // read or write error, which loadImg reports as a failed read.
        Boolean bl_return = true;
        // Both streams start null so finally closes only the ones that were opened.
        InputStream is = null;
        FileOutputStream os = null;
        try
        {
            is = new FileInputStream( file1 );
            if (!file2.exists()) {
                file2.createNewFile();
            }
            os = new FileOutputStream(file2);

            byte[] buffer = new byte[1024];
            int read;

            // The outer loop runs once: its first chunk is written from offset 1, the inner loop
            // copies the rest unchanged, and break leaves. For example, a 2500-byte file reads
            // 1024, 1024 and 452 bytes and writes 1023, 1024 and 452, giving 2499. An empty file
            // writes nothing.
            while ((read = is.read(buffer, 0, buffer.length)) != -1) {
                // 先頭の1バイトを削除する処理
                os.write(buffer, 1, read - 1);

                // 次ループは本来の通りで良い
                while ((read = is.read(buffer, 0, buffer.length)) != -1) {
                    os.write(buffer, 0, read);
                }
                break; // 先頭の処理は1回だけ
            }
            os.flush();

        }
        catch (Exception e)
        {
            // エラー
            Log.d("DropboxRestore", "FileOutput エラー：" + e.toString());
            bl_return = false;
        }
        finally
        {
            // A close failure also returns false, since the copy may then be incomplete.
            try {
                if (os != null) os.close();
                if (is != null) is.close();
            } catch (IOException e) {
                bl_return = false;
            }
        }
        return bl_return;
    }

    private String convertForRestore(String str){
        // 改行の置換文字を改行コードに戻す
        str = str.replaceAll(String.valueOf(REPLACE_CR), "\n");

        return str;
    }

    public byte[] getByteArrayFromBitmap(Bitmap bitmap)
    {
        // PNG is lossless, so the quality of 100 has no effect; the whole encoded image is held in
        // memory as the returned array.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bArray = bos.toByteArray();
        return bArray;
    }

    // フォルダ内のファイルを削除
    private Boolean deleteFiles(ArrayList<clsDropboxUtl.DropboxEntry> dbxEntries, String folderPath, int pdCount) {
        // Deletes each listed entry at folderPath + name and advances the dialog by one per entry
        // from pdCount, stopping at the first failed deletion. folderPath must end with a
        // separator because the name is appended directly. Returns the last deletion's result, so
        // an empty list returns false.
        Boolean b_return = false;

        for(clsDropboxUtl.DropboxEntry dbxEntry: dbxEntries){
            pdCount++;
            pdialog.setProgress(pdCount);

            String tgtFilePath = folderPath + dbxEntry.name;
            b_return = utl.deleteFile(tgtFilePath);
            if (b_return == false) break;
        }

        return b_return;
    }

    /**
     * Returns true when the file is null or already gone; otherwise returns true only if delete
     * succeeds and the file no longer exists.
     */
    private Boolean delete(File tempFile){
        Boolean b_return = true;

        // TmpFile を削除
        if ((tempFile != null) && (tempFile.exists())) {
            b_return = tempFile.delete();

            // 削除後もファイルが残っている場合は false
            if (b_return == true) b_return = !tempFile.exists();
        }

        return b_return;
    }

    // エラーダイアログの表示
    private void showErrorDialog(String msg){

        // The OK handler does nothing; the dialog dismisses itself when the button is pressed.
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setMessage(msg)
                .setPositiveButton(R.string.msg_dropbox_error_ok, new DialogInterface.OnClickListener(){
                	public void onClick(DialogInterface dialog, int which){
                        ;
                    }
                })
                .show();
    }

    /**
     * Shows one neutral OK button that only dismisses the dialog; onPostExecute uses it for the
     * success message.
     */
    private void alert(String message) {
        String _ok = context.getResources().getString(R.string.msg_ok);

        AlertDialog.Builder bld = new AlertDialog.Builder(context);

        bld.setMessage(message);
        bld.setNeutralButton(_ok, null);
        bld.create().show();
    }
}
