/*
 * Looks up a book by a barcode typed or scanned into the text box, using a web book-search
 * service, and lets the user register each hit in the local database. A search checks the text
 * length and starts an ISBN loader. If that loader returns too few maps, a keyword loader reruns
 * the same code, kept in isbnBck. onLoadFinished marks each hit as registered when the database
 * already has its ISBN. Tapping a hit runs addBookData, which offers update or delete for a known
 * book or opens BookInputActivity, sometimes after a folder choice. Results come back through
 * onActivityResult, which updates the tapped row stored in editPos.
 */
package com.ixvelio.bookmanager;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Serves as its own loader callback, as the book-add listener of the list click handler, and as
 * the text-count listener, so all async results and list taps arrive back in this one instance.
 */
public class JancodeSearchActivity extends AppCompatActivity implements
        JancodeSearchItemClickListener.BookAddListenerInterface,
        LoaderManager.LoaderCallbacks<ArrayList<LinkedHashMap<String, Object>>>,
        IListenerTextCount {
    /**
     * Request codes for startActivityForResult; they share no namespace with the loader ids below,
     * so REQUEST_BOOK_SAVE and LOADER_ID_PRODUCT both being 11 does not clash.
     */
    final private int REQUEST_OCR = 1;
    final private int REQUEST_BOOK_SAVE = 11;

    final private int LOADER_ID_RAKUTEN = 10;
    final private int LOADER_ID_PRODUCT = 11;

    /**
     * Sent as the hits parameter of every search URL; page_num picks which block of this many
     * results is fetched.
     */
    final private int GET_DATA_COUNT = 30;
    private JancodeSearchAdapter viewAdapter;

    private DbHelper helper = null;
    private LoaderManager manager = null;
    /**
     * Folder that new books go into by default; onCreate overwrites it from the launching intent,
     * where Bundle.getLong yields 0 if the key is absent.
     */
    private long parent_id = -3;
    /**
     * Ids of books saved during this activity's life; the whole list is put on the result intent
     * each time another book is saved.
     */
    private ArrayList<Long> saved_ids = new ArrayList<>();
    private int page_num = 1;
    private String searchAutherName = "";
    private ProgressDialog pdialog;
    /**
     * existId, deleteId and editPos carry state from a tap into later dialog callbacks and
     * activity results, so they must be set before the dialog or activity they serve is shown.
     */
    private long existId = -1;
    private long deleteId = -1;
    private int editPos = -1;
    static SharedPreferences sp;
    /**
     * Last code sent to the ISBN search, reused as the keyword when the fallback product search
     * runs.
     */
    private String isbnBck = "";
    /**
     * When true, adding a book may first ask which folder to use, based on folders matching the
     * book's author and title.
     */
    private boolean canFolderSearch = false;
    Intent book_intent;
    LinkedHashMap<Long, String> list_folders;


    // ===============================
    // AppCompatActivity override
    // ===============================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_jancode_search);
        Toolbar toolbar = findViewById(R.id.toolbar);


        setSupportActionBar(toolbar);

        // フォルダーIDの取得
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // A missing author_name extra leaves the search box empty; a non-empty one is placed in
        // the box but does not start a search.
        parent_id = extras.getLong("parent_id");
        canFolderSearch = extras.getBoolean("can_folder_search");
        if (extras.containsKey("author_name")) {
            searchAutherName = extras.getString("author_name");
            if (searchAutherName.length() > 0) {
                EditText edit = findViewById(R.id.txt_jancode_search_text);
                edit.setText(searchAutherName);
            }
        }

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        manager = getLoaderManager();

        // initDb must run before initListener, because the list click handler is built around the
        // viewAdapter that initDb creates.
        initVisibl();
        initDb();
        initListener();
        initEtc();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }


    @Override
    protected void onStop() {
        // Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The book editor's result code says what happened; RESULT_OK is -1 on Android, so the
        // four cases -1, 2, -2 and 1 are all distinct.
        if (requestCode == REQUEST_BOOK_SAVE) {
            String msg = "";
            long bookId = 0;
            switch (resultCode) {
                case RESULT_OK:
                    msg = getResources().getString(R.string.msg_book_save_cancel);
                    break;

                case 2:
                    msg = getResources().getString(R.string.msg_book_deleted);
                    break;

                case -2:
                    viewAdapter.notifyDataSetChanged();
                    msg = getResources().getString(R.string.err_book_saving);
                    break;

                case 1:
                    // Code 1 means a book was saved: the row tapped at editPos is flagged
                    // registered with the stored mode, and the activity's own result is set to 1
                    // with every id saved so far.
                    bookId = data.getLongExtra("id", 0);
                    WebElement wd = (WebElement) viewAdapter.getItem(editPos);
                    wd.setIsRegisterd(true);
                    wd.setInmode(helper.tblBook.getBookInmode(bookId));
                    viewAdapter.notifyDataSetChanged();
                    msg = getResources().getString(R.string.msg_book_saved);
                    saved_ids.add(bookId);

                    Intent intent = getIntent();
                    intent.putExtra("saved_ids", saved_ids);
                    setResult(1, intent);
                    break;

                default:
                    break;
            }

            if (msg.length() > 0)
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return;
        }

        // From here on only the scanner reply is handled; any other request code is ignored.
        if (requestCode != REQUEST_OCR)
            return;


        // スキャナーアプリからの返答を処理
        try {
            // A missing data intent or extra throws here and is swallowed by the catch; otherwise
            // the scanned text fills the box and a programmatic click runs the same path as the
            // search button.
            String contents = data.getStringExtra("SCAN_RESULT");
            EditText edit = findViewById(R.id.txt_jancode_search_text);
            edit.setText(contents);

            Button btn_start = findViewById(R.id.btn_jancode_search_start);
            btn_start.performClick();
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public Loader<ArrayList<LinkedHashMap<String, Object>>> onCreateLoader(int id, Bundle args) {
        MainHttpAsyncLoader loader = null;
        String url = "";

        switch (id) {
            case LOADER_ID_RAKUTEN:
                String search_string = "";
                try {
                    // The search text is URL-encoded as UTF-8, which every JVM supports, so the
                    // empty-string fallback stays unused in practice.
                    search_string = URLEncoder.encode(args.getString("sch_string"), "UTF-8");
                } catch (Exception e) {
                    // この例外が発生することはない
                }

                String name = args.getString("sch_name");
                // The ISBN query adds outOfStockFlag=1, which the product query below leaves out;
                // both sort by release date descending.
                url = new StringBuilder().append(args.getString("rakutenUrl"))
                        .append("?applicationId=" + args.getString("applicationId"))
                        .append("&affiliateId=" + args.getString("affiliateId"))
                        .append("&outOfStockFlag=1")
                        .append("&hits=" + GET_DATA_COUNT)
                        .append("&page=" + page_num)
                        .append("&sort=-releaseDate")
                        .append("&" + name + "=" + search_string).toString();

                String size = sp.getString("ini_value_image_size", "");
                // The last two arguments differ between the two loaders: 0 with an empty string
                // here, 1 with the encoded keyword for the product search.
                loader = new MainHttpAsyncLoader(this, url, ParseRakutenBookData.NOT_INCLUDE_IMAGE, size,
                        0, "");
                loader.forceLoad();
                break;

            case LOADER_ID_PRODUCT:
                String search_string2 = "";
                try {
                    search_string2 = URLEncoder.encode(args.getString("sch_string"), "UTF-8");
                } catch (Exception e) {
                    // この例外が発生することはない
                }

                String name2 = args.getString("sch_name");
                url = new StringBuilder().append(args.getString("rakutenUrl"))
                        .append("?applicationId=" + args.getString("applicationId"))
                        .append("&affiliateId=" + args.getString("affiliateId"))
                        .append("&hits=" + GET_DATA_COUNT)
                        .append("&page=" + page_num)
                        .append("&sort=-releaseDate")
                        .append("&" + name2 + "=" + search_string2).toString();

                String size2 = sp.getString("ini_value_image_size", "");
                loader = new MainHttpAsyncLoader(this, url, ParseRakutenBookData.NOT_INCLUDE_IMAGE, size2,
                        1, search_string2);
                loader.forceLoad();
                break;

            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<LinkedHashMap<String, Object>>> loader) {
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<LinkedHashMap<String, Object>>> loader,
                               ArrayList<LinkedHashMap<String, Object>> data) {
        switch (loader.getId()) {
            case LOADER_ID_RAKUTEN:
                // More than one map is required before the hits are used; maps with at most one
                // entry are skipped. A nonzero id from getIdFromIsbn is taken as an existing book,
                // and its stored mode is shown on the row.
                if (data != null && data.size() > 1) {
                    // ListViewにデータをセット
                    for (LinkedHashMap<String, Object> map : data) {
                        if (map.size() <= 1)
                            continue;

                        String isbn = (String) map.get("isbn");

                        long book_id = helper.tblBook.getIdFromIsbn(isbn, -1);
                        String inmode = "";
                        if (book_id != 0)
                            inmode = helper.tblBook.getBookInmode(book_id);
                        addListBook(map, book_id != 0, inmode);
                    }
                    pdialog.dismiss();

                    TextView txt01 = findViewById(R.id.txt_jancode_exp01);
                    txt01.setVisibility(View.GONE);

                    TextView txt02 = findViewById(R.id.txt_jancode_exp02);
                    txt02.setVisibility(View.GONE);
                    ImageView imgex02 = findViewById(R.id.img_jancode_exp02);
                    imgex02.setVisibility(View.GONE);
                } else {
                    pdialog.dismiss();
                    // No usable ISBN hits: the product search is started with the saved code
                    // instead of showing an error, and the wait dialog is shown again only if that
                    // search also fails to return.
                    startBbookSearchInRakutenProduct();
                }
                viewAdapter.notifyDataSetChanged();
                break;

            case LOADER_ID_PRODUCT:
                // Same row building as the ISBN branch; when this fallback also comes back with
                // too little, the empty-result message and a server error toast are shown instead.
                if (data != null && data.size() > 1) {
                    // ListViewにデータをセット
                    for (LinkedHashMap<String, Object> map : data) {
                        if (map.size() <= 1)
                            continue;

                        String isbn = (String) map.get("isbn");

                        long book_id = helper.tblBook.getIdFromIsbn(isbn, -1);
                        String inmode = "";
                        if (book_id != 0)
                            inmode = helper.tblBook.getBookInmode(book_id);
                        addListBook(map, book_id != 0, inmode);
                    }
                    pdialog.dismiss();

                    TextView txt01 = findViewById(R.id.txt_jancode_exp01);
                    txt01.setVisibility(View.GONE);

                    TextView txt02 = findViewById(R.id.txt_jancode_exp02);
                    txt02.setVisibility(View.GONE);
                    ImageView imgex02 = findViewById(R.id.img_jancode_exp02);
                    imgex02.setVisibility(View.GONE);
                } else {
                    pdialog.dismiss();
                    TextView txt = findViewById(R.id.msg_jancode_search_null);
                    txt.setVisibility(View.VISIBLE);
                    Toast.makeText(this, getResources().getString(R.string.err_jancode_search_server), Toast.LENGTH_LONG).show();
                }
                viewAdapter.notifyDataSetChanged();
                break;

            default:
                break;
        }
    }

    // ===============================
    // init Component
    // ===============================
    private void initVisibl() {
    }

    private void initEtc() {
    }

    private void initDb() {
        // The adapter takes the same DbHelper, and later code reaches the database both through
        // helper and through viewAdapter.helper.
        helper = new DbHelper(this);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        viewAdapter = new JancodeSearchAdapter(this, helper, layoutInflater);
        ListView listView = findViewById(R.id.search_list);
        listView.setAdapter(viewAdapter);
    }

    private void initListener() {
        // ボタンのイベントリスナー追加
        final int[] BUTTON_IDS = {
                R.id.btn_jancode_search_start,
                R.id.btn_jancode_search_cancel,
                R.id.btn_jancode_ocr
        };
        ButtonClickListener btnClkListener = new ButtonClickListener();
        for (int btn_id : BUTTON_IDS) {
            findViewById(btn_id).setOnClickListener(btnClkListener);
        }

        // リストをクリックされた時の処理
        JancodeSearchItemClickListener searchItemClickListener = new JancodeSearchItemClickListener(viewAdapter);
        ListView list = findViewById(R.id.search_list);
        list.setOnItemClickListener(searchItemClickListener);
        searchItemClickListener.setBookAddListener(this);

        // テキストエリアの状態変化監視
        final int[] TXT_IDS = {
                R.id.txt_jancode_search_text
        };
        for (int txt_id : TXT_IDS) {
            EditText edittext = findViewById(txt_id);
            // The counter watches the edit box and calls ExistInputText or noExistInputText as
            // text appears or disappears.
            clsEditTextCount listner = new clsEditTextCount(edittext);
            listner.setListener(this);
        }
    }


    // ===============================
    // interface IListenerTextCount
    // ===============================
    @Override
    public void ExistInputText(EditText edittext) {
        showClearButton(edittext, View.VISIBLE);
    }

    @Override
    public void noExistInputText(EditText edittext) {
        showClearButton(edittext, View.GONE);
    }

    private void showClearButton(EditText edittext, int visible) {
        edittext.getId();
    }

    // ===============================
    // initInnerClass
    // ===============================
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // 検索開始
                case R.id.btn_jancode_search_start:
                    // A new search always starts from the first page of results.
                    page_num = 1;
                    settingSearchPage(view);
                    break;

                case R.id.btn_jancode_search_cancel:
                    // Leaving with the cancel button sets RESULT_OK with no data intent.
                    setResult(RESULT_OK);
                    finish();
                    break;

                // OCR読み取り
                case R.id.btn_jancode_ocr:
                    //キーボードを隠す
                    InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    readBarcodeByOcr();
                    break;


                default:
                    break;
            }
        }
    }

    /**
     * Empties the search box; the text watcher then reports that no input exists.
     */
    public void onClearJancodeClick(View view) {
        // 編集ボックスをクリア
        EditText edittext = findViewById(R.id.txt_jancode_search_text);
        edittext.setText("");
    }

    private void readBarcodeByOcr() {
        Intent intent = new Intent();
        // Opens a separate scanner app by explicit class name, with cmd set to "1"; its reply
        // arrives in onActivityResult under REQUEST_OCR.
        intent.setClassName("com.ixvelio.isbnmanager", "com.ixvelio.isbnmanager.MainActivity");
        try {
            intent.putExtra("cmd", "1");
            startActivityForResult(intent, REQUEST_OCR);
        } catch (ActivityNotFoundException e) {
            // The scanner app is not installed, so the user is offered its store page through a
            // market URI or can dismiss the dialog.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_scanner_error)
                    .setMessage(R.string.msg_scanner_error)
                    .setPositiveButton(R.string.btn_scanner_positive,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Uri uri = Uri.parse("market://details?id=com.ixvelio.isbnmanager");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(R.string.btn_scanner_negative,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .show();
        }
    }

    private void settingSearchPage(View view) {
        EditText sch = findViewById(R.id.txt_jancode_search_text);
        String isbn = sch.getText().toString();

        // ISBNの正当性チェック
        int barcode_len = Integer.parseInt(getResources().getString(R.string.barcode_len));
        int barcode_len_small = Integer.parseInt(getResources().getString(R.string.barcode_len_small));
        // Only the two configured barcode lengths are accepted; anything else shows a toast and no
        // search starts.
        if (isbn.length() != barcode_len) {
            if (isbn.length() != barcode_len_small) {

                Toast.makeText(this, getResources().getString(R.string.msg_jancode_search_noinput), Toast.LENGTH_SHORT).show();
                return;
            }

            // バーコードが10桁ならISBN13に変換する
            isbn = convertIsbn10To13(isbn);
        }

        showWaitDialog();

        //キーボードを隠す
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // テキストメッセージを消去
        TextView txt = findViewById(R.id.msg_jancode_search_null);
        txt.setVisibility(View.GONE);

        startBbookSearchInRakuten(isbn);
    }

    private String convertIsbn10To13(String isbn10) {
        // Any input that is not exactly 10 characters yields an empty string; the old check digit
        // at index 9 is dropped and recomputed.
        if (isbn10.length() != 10)
            return "";

        String isbn12 = "978" + isbn10.substring(0, 9);
        int sum = 0;
        int evenSum = 0;

        // Each pass adds one digit at an odd position (weight 1) to sum and the following
        // even-position digit (weight 3) to evenSum, covering all 12 digits. Example: 0306406152
        // gives 978030640615; odd digits 9+8+3+6+0+1=27, even digits 7+0+0+4+6+5=22, so 27+66=93.
        for (int n = 0; n < 6; n++) {
            int nn = n * 2;
            sum = sum + Integer.parseInt(isbn12.substring(nn, nn + 1));
            evenSum = evenSum + Integer.parseInt(isbn12.substring(nn + 1, nn + 2));
        }
        sum = sum + evenSum * 3;
        // The outer modulo maps a result of 10 to 0 for sums that are multiples of ten. For the
        // example sum 93: 93 % 10 is 3, 10 - 3 is 7, so the result is 9780306406157.
        return isbn12 + String.valueOf((10 - sum % 10) % 10);
    }

    private void startBbookSearchInRakuten(String isbn) {
        Bundle bandle = new Bundle();
        bandle.putString("rakutenUrl", getResources().getString(R.string.rakutenUrl));
        bandle.putString("applicationId", getResources().getString(R.string.rakutenApplicationId));
        bandle.putString("affiliateId", getResources().getString(R.string.rakutenaffiliateId));
        bandle.putString("page", String.valueOf(page_num));
        bandle.putString("sch_name", "isbn");
        bandle.putString("sch_string", isbn);
        // Saved so that startBbookSearchInRakutenProduct can search the same code as a keyword if
        // this lookup finds nothing.
        isbnBck = isbn;

        //バインドするRakutenItemDateの初期化
        viewAdapter.ClearData();

        // initLoader would reuse a live loader and keep its old arguments, so the existing one is
        // destroyed first to force onCreateLoader to run with the new bundle.
        Loader loader = manager.getLoader(LOADER_ID_RAKUTEN);
        if (loader != null) {
            manager.destroyLoader(LOADER_ID_RAKUTEN);
        }
        manager.initLoader(LOADER_ID_RAKUTEN, bandle, this);
    }

    private void startBbookSearchInRakutenProduct() {
        Bundle bandle = new Bundle();
        bandle.putString("rakutenUrl", getResources().getString(R.string.rakutenProductUrl));
        bandle.putString("applicationId", getResources().getString(R.string.rakutenApplicationId));
        bandle.putString("affiliateId", getResources().getString(R.string.rakutenaffiliateId));
        bandle.putString("page", String.valueOf(page_num));
        bandle.putString("sch_name", "keyword");
        bandle.putString("sch_string", isbnBck);

        //バインドするRakutenItemDateの初期化
        viewAdapter.ClearData();

        // Same destroy-then-init step as the ISBN search, so each fallback uses the current
        // isbnBck.
        Loader loader = manager.getLoader(LOADER_ID_PRODUCT);
        if (loader != null) {
            manager.destroyLoader(LOADER_ID_PRODUCT);
        }
        manager.initLoader(LOADER_ID_PRODUCT, bandle, this);
    }


    private void showWaitDialog() {
        // The dialog is created once and reused for every search. FLAG_NOT_TOUCH_MODAL lets
        // touches outside it reach the activity, and clearing FLAG_DIM_BEHIND keeps the list
        // visible.
        if (pdialog == null) {
            pdialog = new ProgressDialog(JancodeSearchActivity.this);
            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdialog.setCancelable(true);
            String msg = getResources().getString(R.string.msg_searching);
            pdialog.setMessage(msg);

            Window window = pdialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        pdialog.show();
    }

    private void addListBook(LinkedHashMap<String, Object> data, Boolean isUpdate, String inmode) {
        viewAdapter.addElement(data, isUpdate, inmode);
    }

    @Override
    public void addBookData(WebElement data, int pos, Bitmap bitmap) {
        // Recorded first so that the save or delete outcome can later update this exact row.
        editPos = pos;

        // 本編集画面へ移行
        LinkedHashMap<String, Object> map = data.getData();
        String isbn = (String) map.get("isbn");
        long id = helper.tblBook.getIdFromIsbn(isbn, -1);
        // A positive id means the ISBN is already stored: the update/delete/ignore dialog is shown
        // instead of creating a duplicate.
        if (id > 0) {
            existId = id;
            bookExistOnClickHandler(id);
            return;
        }

        book_intent = new Intent(this, BookInputActivity.class);
        // An id of -3 asks the editor for a new book. Every value in the web data map is cast to
        // String, so a non-String value would throw ClassCastException here.
        book_intent.putExtra("id", -3L);
        book_intent.putExtra("parent_id", parent_id);

        Set<Map.Entry<String, Object>> web_data = data.getData().entrySet();
        for (Map.Entry<String, Object> e : web_data) {
            book_intent.putExtra(e.getKey(), (String) e.getValue());
        }
        book_intent.putExtra("img", bitmap);

        // With folder search on, the editor is launched only after selectFolder decides the target
        // folder.
        if (canFolderSearch) {
            selectFolder((String) map.get("author"), (String) map.get("author_kana"),
                    (String) map.get("title"), (String) map.get("title_kana"));
        } else {
            startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
        }
    }

    public void selectFolder(String auther, String auther_kana, String title, String title_kana) {
        // Folders matching the book's author and title decide the flow: none launches at once with
        // parent_id, and exactly one equal to parent_id also launches at once without a dialog.
        list_folders = helper.tblFolder.getFoldersInBookAttr(auther, auther_kana,
                title, title_kana);

        // 所属するフォルダが存在しない場合は、選択ダイアログを表示しない
        if (list_folders.size() == 0) {
            book_intent.putExtra("parent_id", parent_id);
            startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
            return;
        }

        boolean has_sel_folder = false;
        if (list_folders.size() == 1) {
            long fid = parent_id;
            // The loop runs once for a single-entry map and just pulls out its only key.
            for (Map.Entry<Long, String> f : list_folders.entrySet()) {
                fid = f.getKey();
            }
            if (fid == parent_id) {
                book_intent.putExtra("parent_id", fid);
                startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
                has_sel_folder = true;
            }
        }

        // フォルダが存在する場合は、選択ダイアログを表示する
        if (has_sel_folder)
            return;

        // Items 0 and 1 are the fixed ignore and current-folder choices, and folder names follow
        // in map order from index 2.
        ArrayList<String> message = new ArrayList<>();
        message.add(getResources().getString(R.string.btn_select_folder_ignore));
        message.add(getResources().getString(R.string.btn_select_folder_now));
        for (Map.Entry<Long, String> f : list_folders.entrySet()) {
            message.add(f.getValue());
        }

        // ダイアログ表示
        String[] message_array = message.toArray(new String[0]);
        String dialog_title = getResources().getString(R.string.msg_select_folder);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dialog_title);
        builder.setItems(message_array,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -99 acts as a no-choice marker. Ignore, or an index with no matching
                        // folder, leaves it below -1, so the editor is not opened.
                        long fid = -99;
                        switch (which) {
                            case 0: // 登録しない
                                Toast.makeText(JancodeSearchActivity.this,
                                        getResources().getString(R.string.msg_book_save_ignore), Toast.LENGTH_SHORT).show();
                                break;
                            case 1: // カレントフォルダに登録
                                fid = parent_id;
                                break;
                            default:
                                // フォルダ一覧は3番目の項目から始まる
                                int cnt = 1;
                                for (Map.Entry<Long, String> f : list_folders.entrySet()) {
                                    if (++cnt == which) {
                                        fid = f.getKey();
                                        break;
                                    }
                                }
                                break;
                        }

                        if (fid >= -1) {
                            book_intent.putExtra("parent_id", fid);
                            startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
                        }
                    }
                }
        );
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Opens the editor on an existing book, keeping that book's own folder as parent_id; the
     * outcome returns through onActivityResult under REQUEST_BOOK_SAVE.
     */
    public void editBookData(Element data) {
        long id = data.getId();
        Intent intent = new Intent(this, BookInputActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("parent_id", data.getParendId());
        startActivityForResult(intent, REQUEST_BOOK_SAVE);
    }

    private void deleteBook(long bookId) {
        // Stored in a field because the confirm button's callback reads it after this method
        // returns.
        deleteId = bookId;
        String book_title = viewAdapter.helper.tblBook.getBookName(bookId);

        StringBuilder msg = new StringBuilder().append("[")
                .append(book_title).append("] ")
                .append(getResources().getString(R.string.msg_book_delete_1))
                .append("\n")
                .append(getResources().getString(R.string.msg_book_delete_2));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.title_book_delete));
        builder.setIcon(R.mipmap.caution);
        builder.setMessage(msg);
        builder.setPositiveButton(getResources().getString(R.string.btn_book_delete_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // After deleting, the row at editPos is flagged unregistered; editPos
                        // still points at the row tapped in addBookData.
                        viewAdapter.helper.tblBook.deleteBook(deleteId);

                        WebElement wd = (WebElement) viewAdapter.getItem(editPos);
                        wd.setIsRegisterd(false);
                        viewAdapter.notifyDataSetChanged();
                    }
                }
        );
        builder.setNegativeButton(getResources().getString(R.string.btn_book_delete_cancel), null);
        builder.show();
    }

    /**
     * Shown when a tapped hit is already in the database. Its three items match cases 0 to 2 of
     * bookExistItemListener, which acts on existId set just before this call.
     */
    public void bookExistOnClickHandler(long id) {
        DbHelper helper = viewAdapter.helper;
        String bookName = helper.tblBook.getBookName(id);

        String title = new StringBuilder()
                .append("[").append(bookName).append("]").append("\n").append(getResources().getString(R.string.msg_book_exist)).toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        ArrayList<String> menu = new ArrayList<>();
        menu.add(getResources().getString(R.string.book_exist_update));
        menu.add(getResources().getString(R.string.book_exist_delete));
        menu.add(getResources().getString(R.string.book_exist_ignore));

        String[] menuArray = menu.toArray(new String[0]);
        builder.setItems(menuArray, bookExistItemListener);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    DialogInterface.OnClickListener bookExistItemListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0: // 上書き保存
                    // Reloads the stored book by existId; if loading returns null, nothing
                    // happens.
                    Element existElm = new ElementBook(helper).loadBookElement(existId);
                    if (existElm != null)
                        editBookData(existElm);
                    break;
                case 1: // 既存本を削除
                    deleteBook(existId);
                    break;
                case 2: // Noop
                    break;
                default:
                    break;
            }
        }
    };
}
