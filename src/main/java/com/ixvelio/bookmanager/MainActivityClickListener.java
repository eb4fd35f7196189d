/*
 * Handles clicks on the main screen's buttons and toggles. Each click goes through one switch on
 * the view id. Some buttons go straight to optional callbacks that the host registers with the
 * set/remove pairs. Others act on the shared MainFolderViewAdapter: creating folders, cut and
 * paste, multi-delete and selection modes. The rest start a barcode or OCR scan in another
 * activity for a result, or switch between four toggle tabs so that at most one panel shows.
 * Multi-delete runs in DeleteDatasAsyncTask, which deletes the selected rows off the UI thread
 * behind a progress dialog and then reloads the adapter.
 */
package com.ixvelio.bookmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.preference.PreferenceManager;

import com.ixvelio.bookmanager.camera.BarcodeCaptureActivity;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

public class MainActivityClickListener implements View.OnClickListener
{
    /**
     * Single source for the host activity, the database helper, the folder contents and the
     * selection state. Every action here reaches the screen through it.
     */
    private MainFolderViewAdapter folderViewAdapter;

    /**
     * Default shared preferences of the app, read on every click for the barcode reader setting.
     * It is static, so each new instance overwrites the value for all instances.
     */
    static SharedPreferences sp;
    /**
     * Request code passed to startActivityForResult by both barcode paths, inner and outer, so one
     * result handler can serve either scanner.
     */
    private final int REQUEST_CODE_BARCODE = 2;
    /**
     * Separate request code for the OCR app launch, so its result can be told apart from a barcode
     * result.
     */
    private final int REQUEST_OCR = 17;
    private final String BARCODE_READER_DEFAULT = "0";

    /**
     * Name of a private preferences file, kept apart from the default preferences, that holds only
     * the barcode help flag.
     */
    private final String FILE_NAME = "main.dat";
    private final String BARCODE_HELP_SHOW = "BARCODE_HELP_VIEW";

    /**
     * Copy of the reader setting taken at the start of each onClick. readBarcode compares it
     * against "1" later, even when it runs from a dialog button.
     */
    private String barcode_reader_type = "0";

    //イベントリスナー
    public MainActivityClickListener(MainFolderViewAdapter folderViewAdapter) {
        super();
        this.folderViewAdapter = folderViewAdapter;
        // The preferences are bound to the adapter's activity, so the adapter must already hold
        // its activity when this listener is built.
        this.sp = PreferenceManager.getDefaultSharedPreferences(folderViewAdapter.getActivity());
    }

    /**
     * Dispatches by view id. Callback buttons do nothing while no handler is registered, because
     * each call is guarded by a null check.
     */
    public void onClick(View v) {
        // The setting is re-read on every click so a change made on the settings screen applies at
        // once. When it is missing the empty default is used, and readBarcode then takes the inner
        // scanner.
        barcode_reader_type = this.sp.getString("ini_value_barcode_reader", "");

        switch (v.getId()) {
            case R.id.btn_u_search:
                if(this.sysSearchlistener != null){
                    sysSearchlistener.sysSearch();
                }
                break;
            case R.id.btn_u_kobo_search:
                if(this.koboSearchlistener != null){
                    koboSearchlistener.koboSearch();
                }
                break;
            case R.id.btn_u_simple_new_search:
                if(this.simpleNewSearchlistener != null){
                    simpleNewSearchlistener.simpleNewSearch();
                }
                break;
            case R.id.btn_u_web:
                if(this.webSearchlistener != null){
                    webSearchlistener.webSearch();
                }
                break;
            case R.id.btn_u_jancode:
                if(this.jancodeSearchlistener != null){
                    jancodeSearchlistener.jancodeSearch();
                }
                break;
            case R.id.btn_u_book_plus:
                if(this.bookInputlistener != null){
                    bookInputlistener.inputBookData();
                }
                break;
            case R.id.btn_u_barcode:
                // The mode is stored on the activity before the scan starts: 1 marks the barcode
                // path and 2 marks the OCR path below.
                this.folderViewAdapter.getActivity().isbn_mode = 1;
                // The help flag defaults to true, so the first scan always shows the explanation
                // dialog. Only its cancel button turns the flag off, and both of its buttons still
                // go on to scan.
                if(loadKeyBarcodeHelp()) {
                    showBarcodeDescription();
                }
                else {
                    readBarcode();
                }
                break;
            case R.id.btn_u_ocr:
                this.folderViewAdapter.getActivity().isbn_mode = 2;
                readBarcodeByOcr();
                break;
            case R.id.btn_u_folder_plus:
                createFolder();
                break;
            case R.id.btn_u_multi_select:
                // Entering multi-select only changes the adapter's mode. The cut, trash and
                // select-all buttons act on whatever that mode lets the user mark.
                folderViewAdapter.setSelectMode(MainFolderViewAdapter.SELMODE_MULTI);
                break;
            case R.id.btn_u_cut:
                cutElement();
                break;
            case R.id.btn_u_paste:
                pasteElement();
                break;
            case R.id.btn_u_sort_down:
                if(this.sortOptionlistener != null){
                    sortOptionlistener.selectSortOption();
                }
                break;

            case R.id.btn_u_select_all:
                // Marks or clears every element in the adapter. The selection callback then gets
                // null instead of a single element, so the host must treat null as a change to the
                // whole set.
                folderViewAdapter.setAllSelectMode(true);
                if(this.bookSelectedlistener != null){
                    bookSelectedlistener.selectedBookData(null);
                }
                break;

            case R.id.btn_u_select_non:
                folderViewAdapter.setAllSelectMode(false);
                if(this.bookSelectedlistener != null){
                    bookSelectedlistener.selectedBookData(null);
                }
                break;

            case R.id.btn_u_trashbox:
                // Deletion first checks that something is selected, then asks for confirmation
                // before any row is removed.
                deleteMultiData();
                break;
            case R.id.btn_u_cancel:
                folderViewAdapter.setSelectMode(MainFolderViewAdapter.SELMODE_NORMAL);
                break;

            case R.id.btn_u_mng_purchasing:
                if(this.purchasingMnglistener != null){
                    purchasingMnglistener.purchasingMng();
                }
                break;

            case R.id.btn_u_mng_reading:
                if(this.readingMnglistener != null){
                    readingMnglistener.readingMng();
                }
                break;

            case R.id.btn_u_show_faq:
                if(this.showFaqlistener != null){
                    showFaqlistener.showFaq();
                }
                break;

            case R.id.btn_u_free_premium:
                if(this.showFreePremiumlistener != null){
                    showFreePremiumlistener.showFreePremium();
                }
                break;

            // Each toggle is paired with the panel it opens. The same four pairs are listed in
            // setAllToggleOff, so a new tab must be added in both places.
            case R.id.tgl_book_search:
                swToggle(v.getId(), R.id.btn_c_book_search);
                break;
            case R.id.tgl_book_save:
                swToggle(v.getId(), R.id.btn_c_book_save);
                break;
            case R.id.tgl_folder_move:
                swToggle(v.getId(), R.id.btn_c_folder_move);
                break;
            case R.id.tgl_etc:
                swToggle(v.getId(), R.id.btn_c_etc);
                break;
        }
    }

    /**
     * By the time onClick runs, the ToggleButton has already flipped its checked state. If the
     * click turned the toggle on, it becomes bold and its panel shows. If the click turned off the
     * active toggle, it is checked again, so one tab stays active and its panel stays visible.
     */
    private void swToggle(int id, int layout_id){

        boolean togle_chek;

        // Closing the other tabs first means that at most one panel shows at a time. It also
        // resets the adapter to normal selection mode on every tab switch.
        setAllToggleOff(id);
        ToggleButton ts = this.folderViewAdapter.getActivity().findViewById(id);
        LinearLayout ll = this.folderViewAdapter.getActivity().findViewById(layout_id);

        //トグルの状態をチェックする。
        togle_chek = ts.isChecked();

        if(togle_chek){
            ts.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));   // 太字に変更
            ll.setVisibility(View.VISIBLE);
        }
        else{
            // This branch is reached only when the user clicked the tab that was already open. The
            // bold face and visible panel from the earlier click stay as they are.
            ts.setChecked(true);
        }
    }

    /**
     * トグルボタンを変更するメソッド
     * @param toggle_btn：クリックしたトグルボタンのＩＤ
     */
    private void setAllToggleOff(int toggle_btn){
        // Maps each toggle id to the panel it controls. HashMap order is unspecified, but that
        // does not matter here because each entry is handled on its own.
        HashMap<Integer, Integer> map = new HashMap<>();
        // マップに値をセット
        int innert_key = 0;         //HashMap初期化時のインサート時に、キーに使用する
        int innert_value = 0;       //HashMap初期化時のインサート時に、値に使用する

        innert_key = R.id.tgl_folder_move;
        innert_value = R.id.btn_c_folder_move;
        map.put(innert_key, innert_value);

        innert_key = R.id.tgl_book_save;
        innert_value = R.id.btn_c_book_save;
        map.put(innert_key, innert_value);

        innert_key = R.id.tgl_book_search;
        innert_value = R.id.btn_c_book_search;
        map.put(innert_key, innert_value);

        innert_key = R.id.tgl_etc;
        innert_value = R.id.btn_c_etc;
        map.put(innert_key, innert_value);

        // マップのすべてのキーに対して処理を行う
        for ( Map.Entry<Integer, Integer> entry : map.entrySet() ) {

            // The clicked toggle is skipped so that its new state, which swToggle reads next, is
            // left alone.
            if(entry.getKey() != toggle_btn){
                ToggleButton ts = this.folderViewAdapter.getActivity().findViewById(entry.getKey());
                LinearLayout ll = this.folderViewAdapter.getActivity().findViewById(entry.getValue());

                // Only toggles that are on are reset. Toggles that are already off keep their
                // panel as it is.
                if(ts.isChecked()) {
                    ts.setChecked(false);
                    ts.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));          // 標準に変更
                    ll.setVisibility(View.GONE);
                }
            }

        }
        // Any multi-select in progress is dropped whenever tabs change, which also happens when
        // the user reopens the same tab.
        folderViewAdapter.setSelectMode(MainFolderViewAdapter.SELMODE_NORMAL);
    }

    /**
     * フォルダを作成する
     */
    private void createFolder() {
        // Captured as final so the anonymous button handler below can read the activity and the
        // text field after this method returns.
        final MainActivity activity = this.folderViewAdapter.getActivity();
        final EditText editText = new EditText(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.title_folder_create);
        builder.setMessage(R.string.msg_folder_create);
        builder.setView(editText);
        builder.setPositiveButton(R.string.btn_folder_create_ok,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String text = editText.getText().toString();
                // Input that is empty or only whitespace is ignored and the dialog simply closes.
                // When the text is accepted, it is stored untrimmed, so "  A " is saved with its
                // spaces.
                if(text.trim().length() > 0) {
                    long parentId = folderViewAdapter.getParentId();
                    // The new folder is created under the folder being shown now, which the
                    // adapter reports as its parent id.
                    long result = folderViewAdapter.helper.tblFolder.createFolder(parentId, text);
                    // A result of zero or more counts as success and triggers a reload. A negative
                    // result leaves the list unchanged and shows no message.
                    if(result >= 0){
                        //フォルダ内データリロード
                        folderViewAdapter.reloadFolder();
                        //表示更新
                        folderViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // A null listener on the cancel button just closes the dialog.
        builder.setNegativeButton( R.string.btn_folder_create_cancel, null);
        builder.show();
    }

    /**
     * 選択された項目をスタックにプッシュ
     */
    private void cutElement() {
        int result;
        Context context = this.folderViewAdapter.getActivity();

        // pushElements returns how many selected elements it took. Zero means nothing was
        // selected, and the user gets an error toast in place of a paste button.
        result = this.folderViewAdapter.pushElements();
        if(result == 0){
            Toast.makeText(context, context.getResources().getString(R.string.err_pop_nodata), Toast.LENGTH_SHORT).show();
        }
        else {
            //貼り付けボタン表示
            Button btnU = this.folderViewAdapter.getActivity().findViewById(R.id.btn_u_paste);
            // The paste button appears only after a successful cut and is hidden again after a
            // successful paste, so it is visible exactly while cut elements are waiting.
            btnU.setVisibility(View.VISIBLE);
            // For example, cutting 3 items shows "3 " followed by the localized cut-count message.
            Toast.makeText(context, result + " " + context.getResources().getString(R.string.msg_pop_cut_count), Toast.LENGTH_SHORT).show();
            //選択モード終了
            folderViewAdapter.setSelectMode(MainFolderViewAdapter.SELMODE_NORMAL);
        }
    }

    /**
     * スタックに入れられた品の入庫を行う
     */
    private void pasteElement() {
        int result = 0;
        MainActivity activity = this.folderViewAdapter.getActivity();
        // popElement returns how many held elements it placed into the current folder.
        result = this.folderViewAdapter.popElement();
        // A result of zero or less leaves the paste button visible and shows no message, so the
        // user can try again in another folder.
        if(result > 0) {
            //貼り付けボタン非表示
            Button btnU = activity.findViewById(R.id.btn_u_paste);
            btnU.setVisibility(View.GONE);

            //アイコン切り替え
            this.folderViewAdapter.changeMultiSelectIcon();
            //フォルダ内データリロード
            this.folderViewAdapter.reloadFolder();
            //表示更新
            this.folderViewAdapter.notifyDataSetChanged();
            //入庫完了メッセージ出力
            Toast.makeText(activity, result + activity.getResources().getString(R.string.msg_pop_paste_count) + " " + activity.getResources().getString(R.string.msg_pop_complete), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 複数選択データの削除処理を行う
     */
    private void deleteMultiData(){
        int result;
        final Context context = this.folderViewAdapter.getActivity();

        // pushElements is used here to count the selection: zero stops with the same no-data toast
        // as cut. Any other count opens the confirmation dialog.
        result = this.folderViewAdapter.pushElements();
        if(result == 0){
            Toast.makeText(context, context.getResources().getString(R.string.err_pop_nodata), Toast.LENGTH_SHORT).show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.title_multi_delete));
            builder.setIcon(R.mipmap.caution);
            // The dialog body is made from three message strings: a blank line separates the first
            // from the other two.
            builder.setMessage(context.getResources().getString(R.string.msg_multi_delete_1) +"\n\n" + context.getResources().getString(R.string.msg_multi_delete_2) + "\n" + context.getResources().getString(R.string.msg_multi_delete_3));
            builder.setPositiveButton(context.getResources().getString(R.string.btn_multi_delete_ok),  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity activity = folderViewAdapter.getActivity();
                    // The whole folder list is passed, not just the selected items. The task
                    // itself skips elements whose selected flag is not set.
                    ArrayList<Element> data = folderViewAdapter.getFolderData();

                    try {
                        // The task locks the screen orientation and shows its own progress dialog.
                        // This click handler returns at once, and the reload happens in the task's
                        // completion callbacks.
                        new DeleteDatasAsyncTask(activity, folderViewAdapter, data).execute("start");
                    }
                    catch (Exception e){
                    }
                }
            });
            builder.setNegativeButton(context.getResources().getString(R.string.btn_multi_delete_cancel),  null);
            builder.show();
        }
    }

    /**
     * バーコード／ＩＳＢＮを読み取る（内部のバーコードスキャナーを使用する場合
     */
    private void readInnerBarcode() {

        Activity activity = this.folderViewAdapter.getActivity();
        // Explicit intent to the bundled capture activity, with three boolean extras that turn on
        // auto focus, flash and automatic capture.
        Intent intent = new Intent(activity, BarcodeCaptureActivity.class);
        // オートフォーカス有効化
        intent.putExtra("AutoFocus", true);
        // フラッシュ使用有効化
        intent.putExtra("UseFlash", true);
// 自動キャプチャ有効化
        intent.putExtra("AutoCapture", true);

        try {
            // The result comes back to the activity's onActivityResult under REQUEST_CODE_BARCODE.
            // If the activity cannot be found, nothing happens.
            activity.startActivityForResult(intent, REQUEST_CODE_BARCODE);
        } catch (ActivityNotFoundException anfe) {
        }
    }


    /**
     * バーコード／ＩＳＢＮを読み取る（外部のバーコードスキャナーを使用する場合
     */
    private void readOuterBarcode() {

        Activity activity = this.folderViewAdapter.getActivity();
        // Implicit scan action, restricted with setPackage to one scanner package. If that package
        // is not installed, startActivityForResult throws ActivityNotFoundException in place of
        // showing an app chooser.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.setPackage("com.google.zxing.client.android");
        // Asks the external scanner for one-dimensional codes only, which is the format of ISBN
        // and JAN barcodes.
        intent.putExtra("SCAN_MODE", "ONE_D_MODE");

        try {
            activity.startActivityForResult(intent, REQUEST_CODE_BARCODE);
        } catch (ActivityNotFoundException anfe) {
            // When the scanner is missing, the user is offered its store page. The negative button
            // only closes the dialog and starts no scan.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.title_scanner_error);
            builder.setMessage(R.string.msg_scanner_error);
            builder.setPositiveButton(R.string.btn_scanner_positive,  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //ZXingのgooglePlayを表示
                    Uri uri = Uri .parse("market://details?id=com.google.zxing.client.android");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    folderViewAdapter.getActivity().startActivity(intent);
                }
            });

            builder.setNegativeButton(R.string.btn_scanner_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Explains barcode scanning before the first scan. The layout is inflated without a parent
     * because the AlertDialog supplies the container through setView.
     */
    private void showBarcodeDescription() {
        final Activity activity = this.folderViewAdapter.getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.lbl_barcode_title));
        builder.setIcon(R.mipmap.caution);
        View barcodeLayout = LayoutInflater.from(activity).inflate(R.layout.alert_barcode_description, null, false);

        builder.setPositiveButton(activity.getResources().getString(R.string.brn_barcode_description_ok),  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK starts the scan but leaves the help flag true, so the dialog shows again next
                // time.
                readBarcode();
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.brn_barcode_description_cancel),  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel saves the flag as false, so later barcode clicks skip straight to
                // readBarcode, and it still starts this scan.
                saveKeyBarcodeHelp(false);
                readBarcode();
            }
        });
        builder.setView(barcodeLayout);
        builder.show();
    }

    /**
     * Returns true until saveKeyBarcodeHelp(false) has run, because a missing key falls back to
     * the default of true.
     */
    private Boolean loadKeyBarcodeHelp(){
        // 設定情報の読み込み
        final String KEY_BARCODE_HELP_VIEW = BARCODE_HELP_SHOW;
        final Boolean DEFAULT_BARCODE_HELP_VIEW = true;

        Activity activity = this.folderViewAdapter.getActivity();
        // Reads from the private main.dat preferences file, not the default preferences used for
        // the reader type, so the two settings are kept in separate files.
        SharedPreferences sp = activity.getSharedPreferences(FILE_NAME, activity.MODE_PRIVATE);
        return sp.getBoolean(KEY_BARCODE_HELP_VIEW, DEFAULT_BARCODE_HELP_VIEW);
    }

    /**
     * Writes the help flag to the same file and key that loadKeyBarcodeHelp reads.
     */
    private void saveKeyBarcodeHelp(Boolean flg){
        // 設定情報の保存
        final String KEY_BARCODE_HELP_VIEW = BARCODE_HELP_SHOW;

        Activity activity = this.folderViewAdapter.getActivity();
        SharedPreferences sp = activity.getSharedPreferences(FILE_NAME, activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_BARCODE_HELP_VIEW, flg);
        // apply writes asynchronously, but the in-memory value is updated at once, so a barcode
        // click right after this already sees the new flag.
        editor.apply();
    }

    /**
     * Chooses the scanner from the value cached in onClick.
     */
    private void readBarcode(){
        // Only the exact string "1" picks the external scanner. "0", the empty default and any
        // other value all use the bundled capture activity.
        if(barcode_reader_type.equals("1")){
            readOuterBarcode();
        }
        else {
            readInnerBarcode();
        }
    }

    /**
     * Starts a separate ISBN app through an explicit package and class name. Its result comes back
     * under REQUEST_OCR after isbn_mode has been set to 2.
     */
    private void readBarcodeByOcr(){
        Activity activity = this.folderViewAdapter.getActivity();
        Intent intent = new Intent();

        intent.setClassName("com.ixvelio.isbnmanager", "com.ixvelio.isbnmanager.MainActivity");

        try {
            // The extra cmd=1 is passed to the other app with the launch.
            intent.putExtra("cmd","1");
            //返り値をCallbackさせるため
            activity.startActivityForResult(intent, REQUEST_OCR);
        } catch (ActivityNotFoundException anfe) {
            // Same fallback as the external barcode scanner: a dialog that offers the app's store
            // page, or closes.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.title_ocr_error);
            builder.setMessage(R.string.msg_ocr_error);
            builder.setPositiveButton(R.string.btn_ocr_positive,  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri .parse("market://details?id=com.ixvelio.isbnmanager");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    folderViewAdapter.getActivity().startActivity(intent);
                }
            });

            builder.setNegativeButton(R.string.btn_ocr_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
    *Regists your handler for this event
    */

    public void setBookInputListener(BookInputListenerInterface listeners)
    {
        // Only one handler is held per event. Setting a new one replaces the old, and remove sets
        // it back to null so the matching button does nothing.
        bookInputlistener = listeners;
    }

    /**
     * removes your handler
     */
    public void removeBookInputListener(){
        bookInputlistener = null;
    }

    /**
     * InnerListener that dispatches the events by upper class
     */
    private BookInputListenerInterface bookInputlistener = null;

    /**
     * Declares an interface that you should return if any event is generated
     */
    public interface BookInputListenerInterface extends EventListener
    {
        /**
         * Called with no arguments when the add-book button is clicked. The host decides how the
         * book is entered.
         */
        void inputBookData();
    }

    /**
     *Regists your handler for this event
     */
    public void setSysSearchListener(SysSearchListenerInterface listener)
    {
        sysSearchlistener = listener;
    }

    /**
     * removes your handler
     */
    public void removeSysSearchListener(){
        sysSearchlistener = null;
    }

    /**
     * InnerListener that dispatches the events by upper class
     */
    private SysSearchListenerInterface sysSearchlistener = null;

    /**
     * Declares an interface that you should return if any event is generated
     */
    public interface SysSearchListenerInterface extends EventListener
    {
        /**
         * Called for the main search button. Each of the search callbacks below is tied to exactly
         * one button id in onClick.
         */
        void sysSearch();
    }

    /**
     *Regists your handler for this event
     */
    public void setSortOptionListener(SortOptionListenerInterface listener)
    {
        sortOptionlistener = listener;
    }

    /**
     * removes your handler
     */
    public void removeSortOptionListener(){
        sortOptionlistener = null;
    }

    /**
     * InnerListener that dispatches the events by upper class
     */
    private SortOptionListenerInterface sortOptionlistener = null;

    /**
     * Declares an interface that you should return if any event is generated
     */
    public interface SortOptionListenerInterface extends EventListener
    {
        /**
         * Fired by the sort button. The listener neither sorts nor reloads itself, so the handler
         * must refresh the list.
         */
        void selectSortOption();
    }

  /**
     *Regists your handler for this event
     */
    public void setKoboSearchListener(KoboSearchListenerInterface listeners)
    {
        koboSearchlistener = listeners;
    }

    /**
     * removes your handler
     */
    public void removeKoboSearchListener(){
        koboSearchlistener = null;
    }

    /**
     * InnerListener that dispatches the events by upper class
     */
    private KoboSearchListenerInterface koboSearchlistener = null;

    /**
     * Declares an interface that you should return if any event is generated
     */
    public interface KoboSearchListenerInterface extends EventListener
    {
        void koboSearch();
    }

    /**
     *Regists your handler for this event
     */
    public void setSimpleNewSearchListener(SimpleNewSearchListenerInterface listeners)
    {
        simpleNewSearchlistener = listeners;
    }

    /**
     * removes your handler
     */
    public void removeSimpleNewSearchListener(){
        simpleNewSearchlistener = null;
    }

    /**
     * InnerListener that dispatches the events by upper class
     */
    private SimpleNewSearchListenerInterface simpleNewSearchlistener = null;

    /**
     * Declares an interface that you should return if any event is generated
     */
    public interface SimpleNewSearchListenerInterface extends EventListener
    {
        void simpleNewSearch();
    }

    /**
     *Regists your handler for this event
     */
    public void setWebSearchListener(WebSearchListenerInterface listeners)
    {
        webSearchlistener = listeners;
    }

    /**
     * removes your handler
     */
    public void removeWebSearchListener(){
        webSearchlistener = null;
    }

    /**
     * InnerListener that dispatches the events by upper class
     */
    private WebSearchListenerInterface webSearchlistener = null;

    /**
     * Declares an interface that you should return if any event is generated
     */
    public interface WebSearchListenerInterface extends EventListener
    {
        void webSearch();
    }

    /**
     *Regists your handler for this event
     */
    public void setJancodeSearchListener(JancodeSearchListenerInterface listeners)
    {
        jancodeSearchlistener = listeners;
    }

    /**
     * removes your handler
     */
    public void removeJancodeSearchListener(){
        jancodeSearchlistener = null;
    }

    /**
     * InnerListener that dispatches the events by upper class
     */
    private JancodeSearchListenerInterface jancodeSearchlistener = null;

    /**
     * Declares an interface that you should return if any event is generated
     */
    public interface JancodeSearchListenerInterface extends EventListener
    {
        void jancodeSearch();
    }

    /**
     *Regists your handler for this event
     */
    public void setPurchasingMngListener(PurchasingMngListenerInterface listener)
    {
        purchasingMnglistener = listener;
    }

    /**
     * removes your handler
     */
    public void removePurchasingMngListener(){
        purchasingMnglistener = null;
    }

    /**
     * InnerListener that dispatches the events by upper class
     */
    private PurchasingMngListenerInterface purchasingMnglistener = null;

    /**
     * Declares an interface that you should return if any event is generated
     */
    public interface PurchasingMngListenerInterface extends EventListener
    {
        void purchasingMng();
    }
    /**
     *Regists your handler for this event
     */
    public void setReadingMngListener(ReadingMngListenerInterface listener)
    {
        readingMnglistener = listener;
    }

    /**
     * removes your handler
     */
    public void removeReadingMngListener(){
        readingMnglistener = null;
    }

    /**
     * InnerListener that dispatches the events by upper class
     */
    private ReadingMngListenerInterface readingMnglistener = null;

    /**
     * Declares an interface that you should return if any event is generated
     */
    public interface ReadingMngListenerInterface extends EventListener
    {
        void readingMng();
    }
    /**
     *Regists your handler for this event
     */
    public void setShowFaqListener(ShowFaqListenerInterface listener)
    {
        showFaqlistener = listener;
    }

    /**
     * removes your handler
     */
    public void removeShowFaqListener(){
        showFaqlistener = null;
    }

    /**
     * InnerListener that dispatches the events by upper class
     */
    private ShowFaqListenerInterface showFaqlistener = null;

    /**
     * Declares an interface that you should return if any event is generated
     */
    public interface ShowFaqListenerInterface extends EventListener
    {
        void showFaq();
    }

    /**
     *Regists your handler for this event
     */
    public void setShowFreePremiumListener(ShowFreePremiumListenerInterface listener)
    {
        showFreePremiumlistener = listener;
    }

    /**
     * removes your handler
     */
    public void removeShowFreePremiumListener(){
        showFreePremiumlistener = null;
    }

    /**
     * InnerListener that dispatches the events by upper class
     */
    private ShowFreePremiumListenerInterface showFreePremiumlistener = null;

    /**
     * Declares an interface that you should return if any event is generated
     */
    public interface ShowFreePremiumListenerInterface extends EventListener
    {
        void showFreePremium();
    }

    /**
     *Regists your handler for this event
     */
    public void setBookSelectedListener(BookSelectedListenerInterface listener)
    {
        bookSelectedlistener = listener;
    }

    /**
     * removes your handler
     */
    public void removeBookSelectedListener(){
        bookSelectedlistener = null;
    }

    /**
     * InnerListener that dispatches the events by upper class
     */
    private BookSelectedListenerInterface bookSelectedlistener = null;

    /**
     * Declares an interface that you should return if any event is generated
     */
    public interface BookSelectedListenerInterface extends EventListener
    {
        /**
         * Gets null from the select-all and select-none buttons, which signals a change to the
         * whole selection rather than one element.
         */
        void selectedBookData(Element e);
    }

    /**
     * 複数選択アイテム削除処理
     */
    public class DeleteDatasAsyncTask extends AsyncTask<String, Integer, Long> {
        /**
         * Created in onPreExecute and used in the progress and finish callbacks, so it is non-null
         * in every method after the task starts.
         */
        ProgressDialog dialog;
        Context context;
        private MainFolderViewAdapter viewAdapter;
        private ArrayList<Element> data;
        /**
         * Locks the orientation while the task runs, so a rotation does not recreate the activity
         * under the open dialog. It needs an Activity, which is why the context is cast in the
         * constructor.
         */
        private clsOrientationUtil clsOri;

        /**
         * The context must be an Activity, or the cast in this constructor fails. The data list is
         * the adapter's own folder list, so flags cleared in the background show up in the
         * adapter.
         */
        public DeleteDatasAsyncTask(final Context context, MainFolderViewAdapter viewAdapter, ArrayList<Element> data) {
            this.context = context;
            this.viewAdapter = viewAdapter;
            this.data = data;

            //画面回転禁止
            clsOri = new clsOrientationUtil((Activity)this.context);
        }

        @Override
        protected void onPreExecute() {
            //画面回転禁止
            clsOri.lockOrientation();

            //プログレスバー表示
            dialog = new ProgressDialog(context);
            dialog.setTitle(context.getResources().getString(R.string.msg_delete_title));
            dialog.setMessage(context.getResources().getString(R.string.msg_delete_execution));
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);
            // The progress maximum is the adapter's selected count, taken before any flag is
            // cleared. For 3 selected out of 10, the bar runs to 3.
            int select_count=this.viewAdapter.SelectedCount();
            dialog.setMax(select_count);
            dialog.setProgress(0);
            dialog.show();
        }

        @Override
        protected Long doInBackground(String... strings) {
            int list_count = 0;
            Long tbl_id;

            // Loops over every element but counts only the selected ones. A cancel is checked
            // before each element, so a cancel stops between deletions and never in the middle of
            // one.
            for(Element e: this.data){
                //キャンセルされたら中断
                if(isCancelled()){
                    break;
                }

                if(e.getSelected()){
                    list_count++;
                    // Sends the running count, not an index. With selections at positions 2, 5 and
                    // 9, the bar shows 1, 2 and 3.
                    publishProgress(list_count);
                    //DBから削除
                    tbl_id = e.getId();

                    //種別0はフォルダ
                    if(e.getType() == Element.TYPE_FOLDER){
                        // Folders and books are stored in different tables, so the element's type
                        // decides which delete call gets its id.
                        this.viewAdapter.helper.tblFolder.deleteFolderData(tbl_id);
                    }
                    else {
                        this.viewAdapter.helper.tblBook.deleteBook(tbl_id);
                    }
                    // Clearing the flag means that a later run over the same list, or the reload,
                    // will not treat the element as selected again.
                    e.setSelected(false);                                        //フォルダ選択フラグクリア
                }
            }
            // The return value is always 0L; onPostExecute does not use it.
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            //プログレスバーの進捗表示を進める
            dialog.setProgress(values[0]);
        }

        @Override
        protected void onCancelled() {
            // On cancel the adapter is reloaded so that rows deleted before the stop disappear,
            // and then the dialog closes.
            super.onCancelled();

            //アイコン切り替え
            folderViewAdapter.changeMultiSelectIcon();
            //フォルダ内データリロード
            folderViewAdapter.reloadFolder();
            dialog.dismiss();
        }

        /**
         * Runs on the UI thread after every selected element has been handled. It restores the
         * icon and reloads from the database so the deleted rows vanish.
         */
        @Override
        protected void onPostExecute(Long result) {
            //処理終了後の処理
            //アイコン切り替え
            folderViewAdapter.changeMultiSelectIcon();
            //フォルダ内データリロード
            folderViewAdapter.reloadFolder();
            //画面回転禁止解除
            dialog.dismiss();
            // Releases the orientation lock taken in onPreExecute, after the dialog has been
            // dismissed.
            clsOri.unlockOrientation();
        }
    }
}
