/*
 * Backs up the book database to Dropbox on a worker thread while a progress dialog is shown and
 * screen rotation is locked. doInBackground walks numbered steps: create the target folder, upload
 * two tables as tab-separated files, then create the image folder and upload each book's image,
 * removing remote images that have no matching book. It returns the number of the step that
 * failed, or 99 when every step completed, and onPostExecute turns that into a success or error
 * dialog. Two temporary files are created once and shared by the steps as scratch space, then
 * deleted at the end.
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
import android.widget.Toast;

import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

// Dropboxバックアップ
public class DropboxBackupAsyncLoader extends AsyncTask<String, Integer, Integer> {
    private DbxClientV2 dbxClient;
    /**
     * Prefixes for the two temporary files created in doInBackground; the second file receives the
     * converted copy in backupImage.
     */
    private final String TMP_PREFIX_01 = "mng01";
    private final String TMP_PREFIX_02 = "mng02"; // 入力用
    private final String CSV_SEP = "\t";
    private final String CSV_EXT = ".csv";
    private final String IMAGE_FOLDER = "image";
    private final String IMG_PERIOD = ".";
    private final String IMG_EXT = "png";
    private final String IMG_EXT2 = "bsw";
    /**
     * Marks a run that finished every step; any other returned number is the step that failed and
     * is shown as the error code.
     */
    private final Integer SUCCESS_NUM = 99;
    /**
     * Newlines inside column values are replaced with this control character so that each record
     * stays on one line of the backup file.
     */
    private char REPLACE_CR = (char) 0x1; // バックアップ時の改行置き換え文字
    private Context context;
    private ProgressDialog pdialog;
    private DbHelper helper;
    private clsOrientationUtil clsOri;         // 画面回転抑止用
    private clsDropboxUtl utl;

    public DropboxBackupAsyncLoader(Context _context, DbHelper _helper, ProgressDialog _pdialog, clsOrientationUtil _clsOri, clsDropboxUtl _utl) {
        super();
        context = _context;
        pdialog = _pdialog;
        helper = _helper;
        clsOri = _clsOri;
        utl = _utl;
    }

    // バックグランド処理開始前の設定
    @Override
    protected void onPreExecute() {
        // Locked before the background work starts and released in onPostExecute, so rotation
        // cannot occur during the run.
        clsOri.lockOrientation();
    }

    // バックグランド処理
    @Override
    public Integer doInBackground(String... param) {
        Integer done = 0;

        // Runs synchronized on the context object, so two loaders sharing the same context cannot
        // back up at the same time.
        synchronized (context) {
            try {
                // param[0] is the remote folder name for the table files, given without a leading
                // separator, e.g. "data" leads to "/data/<table>.csv".
                String remote_dir = param[0];
                Boolean result = true;

                // ProgressBar 設定
                pdialog.setMax(100);

                // 一時ファイル生成
                File file01 = File.createTempFile(TMP_PREFIX_01, null);
                // deleteOnExit is only a fallback; both files are also deleted explicitly after
                // the loop.
                file01.deleteOnExit();
                File file02 = File.createTempFile(TMP_PREFIX_02, null);
                file02.deleteOnExit();
                // バックアップファイルアップロード
                Integer next = 1;
                publishProgress(0);
                // Steps run in the order 1, 2, 3, 5, 6. Step 4 matches no case, so result keeps
                // its previous true value and the loop moves on. Step 6 sets next to 99, which is
                // stored in done, and next then becomes 100, ending the loop.
                while (next <= 6) {
                    switch (next) {
                        case 1:
                            result = createFolder(remote_dir);           // remoteフォルダ作成
                            // During the table steps the dialog maximum is 100, so these calls
                            // only move the bar to 1, 2 and 3.
                            pdialog.setProgress(next);
                            break;
                        case 2:
                            result = backupCsv(remote_dir, helper.tblBook, file01); // CSVバックアップ
                            pdialog.setProgress(next);
                            break;
                        case 3:
                            result = backupCsv(remote_dir, helper.tblFolder, file01); // CSVバックアップ
                            pdialog.setProgress(next);
                            break;
                        case 5:
                            // The image folder is a fixed top-level folder, independent of
                            // param[0]. The leading separator is added only after the folder check
                            // because createFolder adds its own.
                            remote_dir = IMAGE_FOLDER;
                            result = createFolder(remote_dir);           // remoteフォルダ作成
                            if (result) {
                                remote_dir = File.separator + remote_dir;
                                result = backupImage(remote_dir, file01, file02);
                            }
                            break;
                        case 6:
                            next = SUCCESS_NUM;
                            break;
                    }
                    // 最後に処理した段階（失敗時はエラー番号になる）
                    done = next;
                    if (!result) {
                        break;
                    } else {
                        next = done + 1;
                    }
                }
                // 一時ファイル削除
                if (delete(file01)) {
                    delete(file02);
                }
                Log.d("DropboxBackup", "完了");
            } catch (Exception e) {
                Log.d("DropboxBackup", "タスクで例外発生：" + e.toString());
                // Any exception returns null instead of a step number, and onPostExecute then
                // takes the failure branch.
                return null;
            }

            return done;
        }
    }

    // 進捗表示更新
    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread with the value passed to publishProgress.
        pdialog.setProgress(values[0]);
    }

    @Override // DoInBackgroundが終了すると呼ばれる
    protected void onPostExecute(Integer result) {
        pdialog.dismiss();                 // pdialog消去
        // Any value other than 99 is reported as an error, with the failed step number appended
        // after "Err. 00".
        if (result == SUCCESS_NUM) {
            alert(context.getResources().getString(R.string.msg_backup_result_success));
        } else {
            String message = context.getResources().getString(R.string.msg_backup_result_fail_dropbox) + "\n\nErr. 00" + String.valueOf(result);
            new AlertDialog.Builder(context)
                    .setIcon(R.mipmap.caution)
                    .setTitle(R.string.title_backup)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.msg_ok, null)
                    .show();
        }
        // Released after the dialog is handled, pairing the lock taken in onPreExecute.
        clsOri.unlockOrientation();
    }

    // CSVバックアップアップロード
    private Boolean backupCsv(String remote_dir, DbTblBase tblBase, File tmp_file) {
        // Writes a header row of column names, then one row per record ordered by _id. Every field
        // is followed by a tab, so each line ends with one. The file is uploaded to
        // "/<remote_dir>/<table>.csv", e.g. "/data/T.csv" for table T.
        Boolean result = true;
        String table = tblBase.TableName();
        String remote_file;
        remote_file = File.separator;
        remote_file += (remote_dir != "") ? remote_dir + File.separator : "";
        remote_file += tblBase.TableName() + CSV_EXT;

        FileOutputStream out = null;
        Cursor cursor = null;
        SQLiteDatabase db;

        try {
            db = helper.getReadableDatabase();
        } catch (Exception e) {
            return false;
        }
        try {
            out = new FileOutputStream(tmp_file);
        } catch (Exception e) {
            db.close();
            return false;
        }
        try {
            // バックアップファイル出力処理
            // タイトル
            List<String> table_column = tblBase.getUsingColumns();
            // The image blob is excluded here because backupImage uploads it separately; header
            // and SELECT are built from this same list, so their column order matches.
            table_column.remove("img"); // 画像データ不要
            OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
            BufferedWriter bufwriter = new BufferedWriter(writer);
            for (String name : table_column) {
                bufwriter.write(name + CSV_SEP);
            }
            bufwriter.write("\n");
            // データ
            String sql = "SELECT ";
            // Builds a comma-separated column list, e.g. [_id, title] gives "SELECT _id,title FROM
            // T ORDER BY _id".
            for (int i = 0; i < table_column.size(); i++) {
                sql += table_column.get(i);
                sql += (i < (table_column.size() - 1)) ? (",") : "";
            }
            sql += " FROM " + table + " ORDER BY _id";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String data;
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every value is read as text, so numbers are written in their string form.
                    data = convertForBackup(cursor.getString(i));
                    bufwriter.write(data + CSV_SEP);
                }
                bufwriter.write("\n");
            }
            cursor.close();
            bufwriter.flush();
            // Closing the writer flushes the data to tmp_file before the file is read back for
            // upload.
            bufwriter.close();
            // ファイルアップロード
            FileInputStream inputStream = new FileInputStream(tmp_file);
            try {
                // OVERWRITE replaces any earlier backup at the same path.
                utl.dbxClient.files().uploadBuilder(remote_file).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
            } catch (NetworkIOException nioEx) {
                // A network failure returns false at once; the finally blocks still close the
                // input stream, the cursor, the output stream and the database.
                return false;
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            result = false;
        } finally {
            if (cursor != null) cursor.close();
            try {
                out.close();
            } catch (Exception e) {
            }
            db.close();
        }

        return result;
    }

    /**
     * Returns true when the folder already exists or was created. Only the root listing is
     * searched, so only a single top-level folder name is found.
     */
    private Boolean createFolder(String remote_dir) {
        Boolean result = true;
        String fileName;
        ArrayList<clsDropboxUtl.DropboxEntry> list;
        clsDropboxUtl.DropboxEntry entryInfo;

        // 一覧取得
        fileName = "";
        if (remote_dir == "") {
            return result;
        }
        list = utl.getList(fileName);

        // 画像フォルダ生成
        try {
            entryInfo = getFileInfoInList(list, remote_dir);
            if (entryInfo == null) {
                fileName = File.separator + remote_dir;
                result = utl.createFolder(fileName);
            }
        } catch (SecurityException e) {
            result = false;
        }

        return result;
    }

    /**
     * Linear search returning the first entry whose name matches exactly and case-sensitively, or
     * null when none does or the list is empty.
     */
    private clsDropboxUtl.DropboxEntry getFileInfoInList(ArrayList<clsDropboxUtl.DropboxEntry> list, String target) {
        clsDropboxUtl.DropboxEntry result = null;
        for (clsDropboxUtl.DropboxEntry entryInfo : list) {
            if (entryInfo.name.equals(target)) {
                result = entryInfo;
                break;
            }
        }
        return result;
    }

    // イメージアップロード
    private Boolean backupImage(String remote_dir, File tmp_file, File conv_file) {
        // Uploads each book's image as "<_id>.png" into remote_dir and skips files whose remote
        // size already matches. Remote files with no matching book are then deleted.
        Boolean result = true;
        // When true, the upload goes through convertFile and the expected remote size is one byte
        // larger.
        Boolean convert = false; // true:コンバートする、false:コンバートしない
        Long image_id;
        Bitmap bitmap;
        String baseFileName;
        byte[] img;
        ArrayList<clsDropboxUtl.DropboxEntry> list; // リモートファイル一覧
        clsDropboxUtl.DropboxEntry entryInfo;
        SQLiteDatabase db;
        try {
            db = helper.getReadableDatabase();
        } catch (Exception e) {
            return false;
        }
        try {
            Cursor cursor;
            Long localFileSize;
            Long remoteFileSize;
            ByteArrayOutputStream bos;
            FileInputStream inputStream;
            String sql;

            // ファイルの数を取得
            sql = "SELECT count(*) FROM " + DbTblDatBook.TBL_NAME;
            cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            int fileCount = cursor.getInt(0);
            cursor.close();

            // アップロードするファイル名を取得
            list = utl.getList(remote_dir);

            // ProgressBar 設定
            fileCount = (fileCount > 0) ? fileCount : 1;
            pdialog.setMax(fileCount);

            // データ取得
            sql = "SELECT _id, img FROM " + DbTblDatBook.TBL_NAME + " ORDER BY _id";
            cursor = db.rawQuery(sql, null);
            cursor.getCount();
            int index = 0;
            // Stops after the first failed upload because result is checked before each row.
            while (cursor.moveToNext() && result) {
                index++;
                publishProgress(index);
                image_id = cursor.getLong(0);
                img = cursor.getBlob(1);
                // Rows with no blob or a single-byte blob are skipped before list.remove, so a
                // remote file with their name stays in the list and is deleted later.
                if ((img == null) || (img.length <= 1)) {
                    continue;
                }
                // bitmapを取得
                BitmapFactory.Options opts = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeByteArray(img, 0, img.length, opts);

                baseFileName = image_id + IMG_PERIOD + IMG_EXT;
                try {
                    // 作業用ファイル作成
                    bos = new ByteArrayOutputStream();
                    // ファイルチェック
                    entryInfo = getFileInfoInList(list, baseFileName);
                    // exec 0 means there is no remote file, so the bitmap is compressed straight
                    // into the temp file; 1 means the remote size differs, so the bytes already
                    // compressed into bos are reused; 2 means the sizes are equal, so the upload
                    // is skipped.
                    int exec = 0;
                    if (entryInfo == null) {
                        exec = 0;
                    } else {
                        remoteFileSize = entryInfo.size;
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        // For example, a remote entry of 5120 bytes and a 5120-byte PNG give exec
                        // 2.
                        localFileSize = (long) bos.toByteArray().length;
                        if (convert) {         // 変換時は先頭に1バイト付加される
                            localFileSize = localFileSize + 1;
                        }
                        if (remoteFileSize.equals(localFileSize)) {
                            exec = 2;
                        } else {
                            exec = 1;
                        }
                    }
                    if (exec < 2) {
                        FileOutputStream out = new FileOutputStream(tmp_file);
                        if (exec == 0) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        } else {
                            out.write(bos.toByteArray());
                        }
                        out.flush();
                        out.close();
                        if (convert) {
                            convertFile(tmp_file, conv_file); // 一時ファイルを変換して読み込む（出力ファイル、変換ファイル）
                            inputStream = new FileInputStream(conv_file);
                        } else {
                            inputStream = new FileInputStream(tmp_file);
                        }
                        // ファイル転送
                        String remote_file;
                        remote_file = remote_dir + File.separator + baseFileName;
                        try {
                            utl.dbxClient.files().uploadBuilder(remote_file).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
                        } catch (NetworkIOException ioEx) {
                            result = false;
                        } finally {
                            inputStream.close();
                        }
                    }
                    // 後処理用にリストの当該ファイルを削除
                    list.remove(entryInfo);
                } catch (Exception e) {
                    result = false;
                }
            }
            cursor.close();
            //この段階で一覧の要素数が０より多い場合はバックアップ時不要のイメージファイル
            // 当該ファイルは削除する
            if (result && (list.size() > 0)) {
                // ProgressBar 再設定
                int maxFileCount = fileCount + list.size();
                // Progress continues from index, e.g. 10 rows and 3 leftover files give a maximum
                // of 13, and the deletions show 11 to 13.
                pdialog.setMax(maxFileCount);
                //個々のファイルを削除する、エラーが発生したら検索ループを抜ける
                // pdialogの表示は削除のループ開始時に対応する
                deleteFiles(list, remote_dir + File.separator, index);
            }
        } catch (Exception e) {
            result = false;
        } finally {
            db.close();
        }

        return result;
    }

    /**
     * Copies the input to the output in 1024-byte chunks after writing one header byte, so the
     * output is one byte longer than the input. Errors are shown only in a Toast and are not
     * reported to the caller.
     */
    private void convertFile(File input_file, File output_file) {
        // ファイル読み込んで出力するだけだがHEADERに<0>を付ける処理をつける
        InputStream is;
        FileOutputStream fos;
        try {
            //入力
            is = new FileInputStream(input_file);
            //出力
            fos = new FileOutputStream(output_file);
            byte[] b = new byte[] {0x30};
            fos.write(b, 0, b.length);
            byte[] buff = new byte[1024];
            int len = 0;
            while ((len = is.read(buff, 0, buff.length)) != -1) {
                fos.write(buff, 0, len);
            }
            fos.flush();
            fos.close();
            is.close();
        } catch (Exception e) {
            Toast.makeText(context, "FileOutput エラー\n" + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    // バックアップ用置き換え
    private String convertForBackup(String data) {
        // A NULL column is written as an empty field.
        data = (data == null) ? "" : data.replaceAll("\n", String.valueOf(REPLACE_CR));

        // For example, "a\nb" becomes "a", the U+0001 character and "b".
        return data;
    }

    // リスト指定のファイル削除
    private Boolean deleteFiles(ArrayList<clsDropboxUtl.DropboxEntry> filelist, String pfx, int startIndex) {
        // Starts false, so an empty list returns false. Otherwise the loop stops at the first
        // deletion that fails and returns its result.
        Boolean result = false;
        String fileName;
        int index = startIndex;

        for (clsDropboxUtl.DropboxEntry entryInfo : filelist) {
            index++;
            pdialog.setProgress(index);
            // pfx already ends with the separator, e.g. "/image/" + "12.png".
            fileName = pfx + entryInfo.name;
            result = utl.deleteFile(fileName);
            if (!result) {
                break;
            }
        }

        return result;
    }

    // 削除＆削除漏れないか再テスト
    private Boolean delete(File file) {
        // A null or absent file counts as deleted. After a successful delete, existence is checked
        // again, so true means the file is really gone.
        Boolean result = true;
        if (file != null) {
            if (file.exists()) {
                result = file.delete();
                if (result) {
                    result = !file.exists();
                }
            }
        }
        return result;
    }

    private void alert(String message) {

        String btnYes = context.getResources().getString(R.string.msg_ok);

        // Shown without a title or icon; the neutral button only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setNeutralButton(btnYes, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
