/*
 * Searches an online ebook catalogue by title, author and publisher and lists the hits page by
 * page. A button click goes to settingSearchPage, which checks the fields, shows a wait dialog and
 * hides the input panels. startBbookSearchInRakuten then packs the query into a Bundle and
 * restarts the single loader. onCreateLoader turns that Bundle plus page_num into a request URL,
 * and onLoadFinished appends the parsed rows to KoboSearchAdapter. Scrolling to the bottom
 * increments page_num and repeats the same path with the stored searchArgs, while tapping a row
 * offers a web search by title and author or copying the item number.
 */
package com.ixvelio.bookmanager;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own scroll, item-click, loader and text-count listener, so the list, the loader and
 * the input fields all call back into this one instance and share page_num, searchArgs and
 * viewAdapter.
 */
public class KoboSearchActivity extends AppCompatActivity
        implements AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<ArrayList<LinkedHashMap<String, Object>>>,
        IListenerTextCount
{
        
    private final int LOADER_ID_RAKUTEN = 10;
    /**
     * Hits requested per page; onScroll treats a loaded row count that is an exact multiple of
     * this as a sign that another page may exist.
     */
    private final int GET_DATA_COUNT = 30;

    private DbHelper helper = null;

    private LoaderManager manager = null;
    /**
     * Overwritten in onCreate from the launching intent and passed unchanged to WebSearchActivity.
     */
    private long parent_id = -3;

    private ProgressDialog pdialog;
    /**
     * One-based page of the current search. The start button resets it to 1 and only onScroll
     * raises it. onCreateLoader puts it into the URL, and startBbookSearchInRakuten uses it to
     * decide whether to clear the list and whether to reuse searchArgs.
     */
    private int page_num = 1;
    /**
     * The fields of the search shown in the list; later pages of it are asked with these.
     */
    private Bundle searchArgs;
    private int preMode = -1;
    /**
     * Row index last tapped; getBookItemListener does nothing while it is negative.
     */
    private int editPos = -1;
    private String[] ary_author;
    private String[] ary_publisher;

    /**
     * Filled in onCreate before initEtc reads the colour name from it, so that order must hold.
     */
    static SharedPreferences sp;

    private KoboSearchAdapter viewAdapter;
    private KoboElement targetElement;

    private void initVisibl() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kobo_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle bundle = getIntent().getExtras();
        // If the extras lack "parent_id", getLong yields 0.
        parent_id = bundle.getLong("parent_id");

        // プリファレンスの取得
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        manager = getLoaderManager();

        initVisibl();

        // initDb creates viewAdapter, which the scroll handler and changeColor (via initEtc) both
        // use, so it must run before them.
        initDb();

        initListener();

        initEtc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // この画面ではメニュー無し
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics sees each visible period.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // リストの項目を選択
        editPos = pos;
        // The dialog's listener reads editPos to find the tapped row.
        this.getBookItemOnClickHandler();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Only acts when the last visible row is the last row of the list.
     */
    @Override
    public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
        if (0 < totalCount) {
            // リスト最後に達したかを判定
            if (first + visibleCount >= totalCount) {

                int count = viewAdapter.getCount();
                // Example: with 30 rows loaded and page_num 1, limit is 30/30+1 = 2, 1 < 2 and 30
                // % 30 == 0, so page 2 is fetched. While it loads, the count stays 30 and page_num
                // is 2, so repeated scroll events at the bottom start nothing. A short page of 25
                // rows gives 25 % 30 != 0, which ends paging.
                int limit = (count / GET_DATA_COUNT) + 1;

                if (page_num < limit) {
                    if (count % GET_DATA_COUNT == 0) {
                        // 次ページを検索
                        page_num = page_num + 1;
                        this.settingSearchPage(view, preMode);
                    }
                }
            }
        }
    }

    @Override
    public Loader<ArrayList<LinkedHashMap<String, Object>>> onCreateLoader(int id, Bundle args) {
        KoboHttpAsyncLoader loader = null;

        switch (id) {
            case LOADER_ID_RAKUTEN:
                StringBuilder sb = new StringBuilder();
                sb.append(args.getString("rakutenUrl"));
                sb.append("?applicationId=" + args.getString("applicationId"));
                sb.append("&affiliateId=" + args.getString("affiliateId"));
                sb.append("&hits=" + GET_DATA_COUNT);
                sb.append("&page=" + page_num);
                sb.append("&sort=-releaseDate");

                // 入力がある条件のみセットする
                String[] aryName = {"title", "author", "publisherName"};
                for (String name : aryName) {
                    String value = args.getString(name);
                    // Empty fields are left out of the query, so the service filters only on what
                    // the user filled in. startBbookSearchInRakuten puts all three keys with
                    // non-null text.
                    if (0 < value.length()) {
                        try {
                            // Percent-encodes the value as UTF-8 so non-ASCII text and spaces
                            // survive in the URL. If encoding throws, that field is silently
                            // dropped.
                            sb.append("&" + name + "=" + URLEncoder.encode(value, "UTF-8"));
                        } catch (Exception e) {
                        }
                    }
                }
                loader = new KoboHttpAsyncLoader(this, sb.toString(), ParseRakutenKoboBookData.NOT_INCLUDE_IMAGE, "1");
                loader.forceLoad();
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<LinkedHashMap<String, Object>>> loader, ArrayList<LinkedHashMap<String, Object>> result) {
        switch (loader.getId()) {
            case LOADER_ID_RAKUTEN:
                if ((result != null) && (0 < result.size())) {
                    for (LinkedHashMap<String, Object> item : result) {
                        if (item.size() == 1) {
                            // 件数を取得する
                            TextView tv = findViewById(R.id.msg_kobosearch_count);

                            // The count text is written only while the adapter is still empty, so
                            // the first page sets it and later pages keep it. Example: 1234 is
                            // shown as "1,234" between the two resource strings.
                            if (viewAdapter.getCount() == 0) {
                                String msg = getResources().getString(R.string.msg_hitcount) +
                                        String.format(Locale.JAPAN, "%,d", (Integer) item.get("count")) +
                                        getResources().getString(R.string.msg_hittani);

                                tv.setText(msg);
                            }

                            // 検索件数を表示
                            tv.setVisibility(View.VISIBLE);
                            continue;
                        }

                        // 結果を追加する
                        addListBook(item);
                    }

                    // ダイアログを消す
                    pdialog.dismiss();

                    // リストを表示
                    ListView lv = findViewById(R.id.search_list);
                    lv.setVisibility(View.VISIBLE);
                } else {
                    // ダイアログを消す
                    pdialog.dismiss();

                    // A null or empty result shows the no-hit message and an error toast only when
                    // no earlier page was loaded. Otherwise the existing list stays and just the
                    // count line is shown again.
                    if (viewAdapter.getCount() == 0) {
                        // 該当無し
                        ListView lv = findViewById(R.id.search_list);
                        lv.setVisibility(View.GONE);

                        TextView tv = findViewById(R.id.msg_kobosearch_null);
                        tv.setVisibility(View.VISIBLE);

                        // 検索エラーを通知
                        Toast.makeText(this, getResources().getString(R.string.err_websearch_server), Toast.LENGTH_LONG).show();
                    } else {
                        // 検索件数を表示
                        TextView tv = findViewById(R.id.msg_kobosearch_count);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                // The restart panel is shown after every finished load so the user can get back to
                // the input fields.
                LinearLayout layout = findViewById(R.id.lay_kobosearch_restart);
                layout.setVisibility(View.VISIBLE);

                // リストを更新
                viewAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<LinkedHashMap<String, Object>>> data) {
    }

    /**
     * Callbacks from the clsEditTextCount wrappers registered in initListener.
     */
    @Override
    public void noExistInputText(EditText view) {
        showClearButton(view, View.GONE);
    }

    @Override
    public void ExistInputText(EditText view) {
        showClearButton(view, View.VISIBLE);
    }

    private void showClearButton(EditText view, int mode) {
        view.getId();
    }

    public void onClearTitleClick(View view) {
        textClear(R.id.txt_kobosearch_title);
    }

    public void onClearAuthorClick(View view) {
        textClear(R.id.txt_kobosearch_author);
    }

    public void onClearPublisherClick(View view) {
        textClear(R.id.txt_kobosearch_publisher);
    }

    /**
     * Empties the field with the given id; the three clear handlers differ only in the id they
     * pass.
     */
    public void textClear(int msg_id) {
        // テキストをからにする
        EditText et = findViewById(msg_id);
        et.setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void initDb() {

        // The helper is shared with the adapter and read by createAuthorData and
        // createPublisherData.
        helper = new DbHelper(this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        viewAdapter = new KoboSearchAdapter(this, helper, inflater);

        ListView lv = findViewById(R.id.search_list);
        lv.setAdapter(viewAdapter);
    }

    private void initListener() {
        int[] aryButton = {
                R.id.btn_kobosearch_start,
                R.id.btn_kobosearch_cancel,
                R.id.btn_kobosearch_cancel2,
                R.id.btn_kobosearch_restart,
        };
        // ボタン
        for (int id : aryButton) {
            // A new ButtonClickListener per button; it dispatches on the clicked view's id.
            findViewById(id).setOnClickListener(new ButtonClickListener());
        }

        // リスト
        ListView lv = findViewById(R.id.search_list);
        lv.setOnItemClickListener(this);
        lv.setOnScrollListener(this);

        int[] aryText = {
                R.id.txt_kobosearch_title,
                R.id.txt_kobosearch_author,
                R.id.txt_kobosearch_publisher,
        };
        for (int id : aryText) {
            EditText et = findViewById(id);
            // Each field gets a clsEditTextCount whose listener is this activity.
            clsEditTextCount ec = new clsEditTextCount(et);
            ec.setListener(this);
        }
    }

    private void initEtc() {
        // コントロール色を変更
        String colorName = sp.getString("ini_value_color", "");
        changeColor(colorName);
    }

    public void onPublisherClick(View v) {
        // The list is rebuilt from the local database on every click.
        createPublisherData();
        String title = getResources().getString(R.string.websearch_select_publisher);

        // ダイアログをインスタンス化
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(ary_publisher, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String base = ary_publisher[which];
                // Entries are split on the full-width space and the second piece becomes the field
                // text. Entries without that separator change nothing, and any pieces after the
                // second are dropped.
                String[] aryStr = base.split("　");
                if (1 < aryStr.length) {
                    EditText et = findViewById(R.id.txt_kobosearch_publisher);
                    et.setText(aryStr[1]);
                }
            }
        });
        // 表示
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void createPublisherData() {
        List<String> listPub;
        ArrayList<String> resultData = new ArrayList<>();
        // Grouped publisher strings from the book table become the dialog items.
        listPub = helper.tblBook.loadGroupingPublisherData();

        for (int i = 0; i < listPub.size(); i++) {
            resultData.add(listPub.get(i));
        }

        ary_publisher = listPub.toArray(new String[]{});
    }

    public void onAuthorClick(View v) {
        // Same flow as onPublisherClick, filling the author field instead.
        createAuthorData();
        String title = getResources().getString(R.string.websearch_select_auther);

        // ダイアログをインスタンス化
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(ary_author, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String base = ary_author[which];
                String[] aryStr = base.split("　");
                if (1 < aryStr.length) {
                    EditText et = findViewById(R.id.txt_kobosearch_author);
                    et.setText(aryStr[1]);
                }
            }
        });
        // 表示
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void createAuthorData() {
        List<String> listAuth;
        ArrayList<String> resultData = new ArrayList<>();
        // Grouped author strings from the book table become the dialog items.
        listAuth = helper.tblBook.loadGroupingAuthorData();

        for (int i = 0; i < listAuth.size(); i++) {
            resultData.add(listAuth.get(i));
        }

        ary_author = listAuth.toArray(new String[]{});
    }

    /**
     * Shared by the start button (page_num 1) and onScroll (page_num above 1); btn_id is passed
     * through from both callers.
     */
    private void settingSearchPage(View view, int btn_id) {
        StringBuilder sb = new StringBuilder();
        int[] aryText = {
                R.id.txt_kobosearch_title,
                R.id.txt_kobosearch_author,
                R.id.txt_kobosearch_publisher
        };

        for (int id : aryText) {
            EditText et = findViewById(id);
            sb.append(et.getText().toString());
        }
        // A new search with every field empty sends no request and hides no panel. Later pages
        // reuse the fields of their search, so they go on whatever the fields hold now.
        if (sb.length() == 0 && page_num <= 1) {
            Toast.makeText(this, getResources().getString(R.string.msg_websearch_noinput), Toast.LENGTH_SHORT).show();
            return;
        }

        // メッセージを表示
        showWaitDialog();

        // キーボードを隠す
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Needs a view attached to the window for its token; from onScroll this is the list view.
        im.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // 検索を開始
        int[] aryLayout = {
                R.id.lay_kobosearch_start,
                R.id.lay_kobosearch_button,
                R.id.lay_kobosearch_restart,
        };
        for (int id : aryLayout) {
            LinearLayout layout = findViewById(id);
            layout.setVisibility(View.GONE);
        }

        int[] arayTextView = {
                R.id.msg_kobosearch_null,
                R.id.msg_kobosearch_count,
                R.id.msg_kobosearch_exp01,
                R.id.msg_kobosearch_exp02,
                R.id.msg_kobosearch_exp03,
        };
        // The count and no-hit messages are hidden during the request; onLoadFinished shows the
        // right one again.
        for (int id : arayTextView) {
            TextView tv = findViewById(id);
            tv.setVisibility(View.GONE);
        }

        startBbookSearchInRakuten();
    }

    /**
     * The endpoint, application id and affiliate id come from string resources.
     */
    private void startBbookSearchInRakuten() {
        // 検索条件を作成
        Bundle bundle = new Bundle();
        StringBuilder sb = new StringBuilder();
        bundle.putString("rakutenUrl", getResources().getString(R.string.rakutenKoboUrl));
        bundle.putString("applicationId", getResources().getString(R.string.rakutenApplicationId));
        bundle.putString("affiliateId", getResources().getString(R.string.rakutenaffiliateId));
        bundle.putString("page", String.valueOf(page_num));

        int[] aryText = {
                R.id.txt_kobosearch_title,
                R.id.txt_kobosearch_author,
                R.id.txt_kobosearch_publisher
        };

        for (int id : aryText) {
            EditText et = findViewById(id);
            String key = "title";
            switch (id) {
                case R.id.txt_kobosearch_title:
                    key = "title";
                    break;

                case R.id.txt_kobosearch_author:
                    key = "author";
                    break;

                case R.id.txt_kobosearch_publisher:
                    key = "publisherName";
                    break;

            }

            String value = et.getText().toString();
            // Later pages take their values from searchArgs, so text edited after a search does
            // not change the pages that follow.
            if (1 < page_num) {
                value = searchArgs.getString(key);
            }
            bundle.putString(key, value);
            sb.append(value);
        }

        searchArgs = bundle;
        // Only a new search clears the list; later pages are appended to it.
        if (page_num <= 1) {
            // リストをクリア
            viewAdapter.ClearData();
        }

        // initLoader reuses an existing loader with the same id and its old arguments without
        // calling onCreateLoader. Destroying it first forces a new loader built from the new
        // bundle and page_num.
        Loader<ArrayList<LinkedHashMap<String, Object>>> loader = manager.getLoader(LOADER_ID_RAKUTEN);
        if (null != loader) {
            manager.destroyLoader(LOADER_ID_RAKUTEN);
        }
        // 新規にデータを取得する
        manager.initLoader(LOADER_ID_RAKUTEN, bundle, this);
    }

    private void showWaitDialog() {
        // The dialog is built once and reused for every request.
        if (pdialog == null) {
            pdialog = new ProgressDialog(this);
            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            // Back dismisses only the dialog; with no cancel listener set, the running loader is
            // not stopped.
            pdialog.setCancelable(true); // 進捗ダイアログはキャンセル可能

            String mes = getResources().getString(R.string.msg_searching);
            pdialog.setMessage(mes);

            Window window = pdialog.getWindow();
            // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the activity, and
            // clearing FLAG_DIM_BEHIND keeps the list undimmed while loading.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        pdialog.show();
    }

    private void addListBook(LinkedHashMap<String, Object> item) {
        // ListViewにセット
        viewAdapter.addElement(item);
    }

    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.btn_kobosearch_start:             // 検索を開始
                    // Resetting to 1 makes startBbookSearchInRakuten clear the list and read the
                    // current field text.
                    page_num = 1;
                    settingSearchPage(v, id);
                    break;

                case R.id.btn_kobosearch_cancel:            // 中止ボタン
                case R.id.btn_kobosearch_cancel2:           // 中止ボタン
                    // この画面を閉じる
                    finish();
                    break;

                case R.id.btn_kobosearch_restart:           // 再検索ボタン
                    // 再検索へ戻る
                    LinearLayout layout = findViewById(R.id.lay_kobosearch_start);
                    layout.setVisibility(View.VISIBLE);

                    layout = findViewById(R.id.lay_kobosearch_button);
                    layout.setVisibility(View.VISIBLE);

                    layout = findViewById(R.id.lay_kobosearch_restart);
                    layout.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * The option index follows the order in which getBookItemOnClickHandler adds the labels: 0
     * starts a web search by title and author, and 1 copies the item number.
     */
    DialogInterface.OnClickListener getBookItemListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int select) {
            if (editPos < 0) return;

            LinkedHashMap<String, Object> data = ((KoboElement) viewAdapter.getItem(editPos)).getData();

            switch (select) {
                case 0:
                    String title = (String) data.get("title");
                    String auther = (String) data.get("author");

                    // Webから検索する
                    webSearchTitle(title, auther);
                    break;

                case 1:
                    String copyText = (String) data.get("item_number");

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("copied_text", copyText);
                    clipboard.setPrimaryClip(clip);

                    // The toast shows the copied number followed by a resource message.
                    copyText = copyText + getResources().getString(R.string.msg_kobo_save_itemnumber);
                    Toast.makeText(KoboSearchActivity.this, copyText, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    public void getBookItemOnClickHandler() {
        String title = getResources().getString(R.string.header_kobo_click);

        // ダイアログをインスタンス化
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        ArrayList<String> resultData = new ArrayList<>();
        // The order of these two adds fixes the select values 0 and 1 handled in
        // getBookItemListener.
        resultData.add(getResources().getString(R.string.msg_kobo_click_title));
        resultData.add(getResources().getString(R.string.msg_kobo_click_itemnumber));

        String[] str_array = new String[resultData.size()];
        resultData.toArray(str_array);

        builder.setItems(str_array, getBookItemListener);

        // 表示
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public void webSearchTitle(String title, String authorName) {
        // WebSearchActivityを起動
        final Intent intent = new Intent(this, WebSearchActivity.class);
        // The "from_kobo" flag tells WebSearchActivity where the request came from; the parent id
        // is passed through.
        intent.putExtra("parent_id", parent_id);
        intent.putExtra("title", title);
        intent.putExtra("author_name", authorName);
        intent.putExtra("from_kobo", true);
        startActivity(intent);
    }

    public void onShopOpenClick(View v) {
        // The tag is the KoboElement that KoboSearchAdapter.getView set on the row's shop button.
        targetElement = (KoboElement) v.getTag();

        LinkedHashMap<String, Object> data = targetElement.getData();

        String url = (String) data.get("aff_url");

        Uri uri = Uri.parse(url);
        // Opens the item's "aff_url" in whatever app handles ACTION_VIEW for that URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void changeColor(String colorName) {
        clsColor cl = new clsColor();
        // The returned data holds resource ids, so each colour is resolved through Resources.
        clsColorData data = cl.getColorData(colorName);

        Resources r = getResources();

        int wkColor = r.getColor(data.main_back);
        LinearLayout lay = findViewById(R.id.container_kobo);
        lay.setBackgroundColor(wkColor);

        lay = findViewById(R.id.mainview);
        lay.setBackgroundColor(wkColor);

        wkColor = r.getColor(data.list_back);
        lay = findViewById(R.id.list_back_kobo);
        lay.setBackgroundColor(wkColor);

        wkColor = r.getColor(data.list_text);
        TextView tv = findViewById(R.id.msg_kobosearch_null);
        tv.setTextColor(wkColor);

        ColorDrawable cd = new ColorDrawable(r.getColor(data.list_div));

        ListView lv = findViewById(R.id.search_list);
        lv.setDivider(cd);
        // The divider is 1 dp, converted to pixels for the current display.
        lv.setDividerHeight((int) cl.convertDpToPixel(1, getApplicationContext()));

        // The adapter recolours the row text from the same colour name.
        viewAdapter.setColorName(colorName);
    }

}
