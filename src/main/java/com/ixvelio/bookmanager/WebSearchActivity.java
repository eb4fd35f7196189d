/*
 * Lets the user search a web book service by title, author, publisher and size, load further
 * result pages as the list scrolls, and register or manage the books found. A search runs
 * settingSearchPage, then startBbookSearchInRakuten, which packs the fields into a Bundle kept in
 * searchArgs and restarts the loader; onCreateLoader turns that Bundle plus page_num into a
 * request URL, and onLoadFinished fills viewAdapter and marks books already in the local database.
 * Tapping a row goes through addBookData either to a menu for an existing book or to
 * BookInputActivity, in some cases after a folder choice in selectFolder. onActivityResult and the
 * delete confirmation update the tapped row at editPos and return the accumulated saved_ids as the
 * activity result. onCreate must set sp and build viewAdapter before initEtc, because the color
 * and size setup read both.
 */
package com.ixvelio.bookmanager;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own list scroll and click listener, loader callback and text-count listener, so the
 * ListView, the LoaderManager and each clsEditTextCount all call back into this one instance.
 */
@ SuppressWarnings("unchecked")
public class WebSearchActivity extends AppCompatActivity
		implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<ArrayList<LinkedHashMap<String, Object>>>,IListenerTextCount {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_search);

	    Toolbar toolbar = findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);

	    // The launching intent must carry extras: parent_id and can_folder_search are read
	    // unconditionally, while author_name, title and from_kobo are optional and only prefill
	    // the form or choose the starting size.
	    Bundle bundle = this.getIntent().getExtras();
        parent_id = bundle.getLong("parent_id");
        canFolderSearch = bundle.getBoolean("can_folder_search");
	    if (bundle.containsKey("author_name")){
		    String author_name = bundle.getString("author_name");
		    if (author_name.length()>0){
			    EditText etext_author = findViewById(R.id.txt_websearch_author);
			    etext_author.setText(author_name);
			    showClearButton(etext_author, View.VISIBLE);
		    }
	        }

	    if (bundle.containsKey("title")){
			String title = bundle.getString("title");
			if (title.length()>0){
				EditText etext_title = findViewById(R.id.txt_websearch_title);
				etext_title.setText(title);
				showClearButton(etext_title, View.VISIBLE);
			}
		}

	    if (bundle.containsKey("from_kobo")){
			isFromKobo = bundle.getBoolean("from_kobo");
		}
        // sp is set here, before initEtc and onCreateLoader read the color and image-size settings
        // from it.
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        manager = getLoaderManager();

	    // The order matters: initDb creates helper and viewAdapter, and initEtc uses viewAdapter
	    // through changeColor; clicks and scrolls registered in initListener also reach both.
	    initVisibl();							//可視制御設定
	    initDb();								//DB関連
	    initListener();							//コンポーネントリスナー
	    initEtc();								//その他

    }

	/**
	 * 「スタート」
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Google Analytics にスタートを報告する
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	/**
	 * 「ストップ」
	 */
	@Override
	protected void onStop() {
		// Google Analyticsにストップを報告する
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

    @ Override
    public void onItemClick(AdapterView<?> parent, View container, int position,
                            long id) {
        // The thumbnail is taken from the row's ImageView, which must hold a BitmapDrawable or the
        // cast fails; the bitmap later travels to the input screen as the "img" extra.
        WebElement element = (WebElement) viewAdapter.getItem(position);
        ImageView imgThumb = container.findViewById(R.id.ImageThumb);
		BitmapDrawable bit = (BitmapDrawable) imgThumb.getDrawable();
		Bitmap thumb = bit.getBitmap();
		addBookData(element,position,thumb);
        return;
    }

    @ Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Fetches the next page when the last row comes into view. With GET_DATA_COUNT 30, after
        // page 1 gives 30 rows, 1 < 30/30+1 = 2 and 30 % 30 == 0, so page_num becomes 2 and page 2
        // is requested; further scroll events then see 2 < 2 as false and wait until page 2 adds
        // rows. A partial count such as 45 rows gives 45 % 30 != 0, so paging stops.
        if (totalItemCount > 0) {
            if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                int data_count = viewAdapter.getCount();
                if (page_num < ((data_count / GET_DATA_COUNT) + 1)
                        && (data_count % GET_DATA_COUNT) == 0) {
                    page_num++;
                    // The list view passed here supplies the window token that settingSearchPage
                    // uses to hide the keyboard.
                    settingSearchPage(view, preMode);
                }
            }
        }
        return;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @ SuppressWarnings("null")
    @ Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_BOOK_SAVE && this != null) {
            String message = "";
            switch (resultCode) {
                case 1: // 登録完了
                    // editPos is the row that opened the editor, so that row is flagged as
                    // registered and given its stored inmode. The id is appended to saved_ids,
                    // which does not check for repeats, and the whole list goes back as result 1
                    // on the launching intent, so the caller receives every id saved from this
                    // screen.
                    long saved_id = data.getLongExtra("id", 0);
                    WebElement webElement = (WebElement) viewAdapter
                            .getItem(editPos);
                    webElement.setIsRegisterd(true);
                    String inmode = helper.tblBook.getBookInmode(saved_id);
                    webElement.setInmode(inmode);
                    viewAdapter.notifyDataSetChanged();
                    message = getResources().getString(R.string.msg_book_saved);
                    saved_ids.add(saved_id);
                    Intent passData = getIntent();
                    passData.putExtra("saved_ids", saved_ids);
                    setResult(1, passData);
                    break;
                case -1: // 登録キャンセル
                    message = getResources().getString(
                            R.string.msg_book_save_cancel);
                    break;
                case -2: // 登録エラー
                    // Only redraws the list; the row keeps its current registered flag.
                    viewAdapter.notifyDataSetChanged();
                    message = getResources().getString(
                            R.string.err_book_saving);
                    break;
                default:
            }
            if (message.length() > 0) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        }
        return;
    }

    @ Override
    public Loader<ArrayList<LinkedHashMap<String, Object>>> onCreateLoader(int loaderId,
														  Bundle bundle) {
        // Only LOADER_ID_RAKUTEN is handled; any other id returns null.
        Loader<ArrayList<LinkedHashMap<String, Object>>> returnLoader = null;
        switch (loaderId) {
        case LOADER_ID_RAKUTEN: {
            // Builds a GET URL from the Bundle made in startBbookSearchInRakuten plus the page_num
            // field rather than the Bundle's "page" entry, asking for GET_DATA_COUNT hits sorted
            // by "-releaseDate". For page 2 this gives "...&hits=30&page=2&sort=-releaseDate",
            // followed by the search fields and the size.
            StringBuilder url = new StringBuilder();
            url.append(bundle.getString("rakutenUrl"));
            url.append("?" + "applicationId=");
            url.append(bundle.getString("applicationId"));
            url.append("&" + "affiliateId=");
            url.append(bundle.getString("affiliateId"));
            url.append("&" + "outOfStockFlag=");
            url.append("1");
            url.append("&" + "hits=");
            url.append(GET_DATA_COUNT);
            url.append("&" + "page=");
            url.append(page_num);
            url.append("&" + "sort=");
            url.append("-releaseDate");
            String[] ary_param = { "title", "author", "publisherName" };
            // Each of title, author and publisherName is appended URL-encoded as UTF-8 only when
            // it is non-empty; if encoding throws, that one parameter is dropped and the request
            // goes on without it.
            for (String param : ary_param) {
                String param_data = bundle.getString(param);
                if (param_data.length() > 0) {
                    try {
                        url.append("&" + param + "=" + URLEncoder.encode(param_data, "UTF-8"));
                    } catch (Exception e) {
                    }
                }
            }
            url.append("&" + "size=");
            // The size sent is the spinner position index, not its label.
            url.append(Integer.valueOf(bundle.getInt("size")));
            // The stored image-size setting, "" when unset, is handed to MainHttpAsyncLoader
            // together with NOT_INCLUDE_IMAGE.
            String imageSize = sp.getString("ini_value_image_size",
	                "");
            MainHttpAsyncLoader loader = new MainHttpAsyncLoader(this, url
                    .toString(), ParseRakutenBookData.NOT_INCLUDE_IMAGE,
                    imageSize, 0, "");
            // forceLoad starts the request at once, without waiting for the loader's own start.
            loader.forceLoad();
            returnLoader = loader;
        }
        }
        return returnLoader;
    }

    @ Override
    public void onLoadFinished(
            Loader<ArrayList<LinkedHashMap<String, Object>>> loader,
            ArrayList<LinkedHashMap<String, Object>> data) {
        switch (loader.getId()) {
        case LOADER_ID_RAKUTEN:
            // A null or empty result is treated as a failed or exhausted request.
            if (data != null && data.size() > 0) {
                for (LinkedHashMap<String, Object> item : data) {
                    // An entry with exactly one key is the hit-count record, read from its "count"
                    // key; every other entry is a book. The count text is written only while the
                    // adapter is still empty, that is on the first page, so later pages keep the
                    // first total; with Locale.JAPAN and "%,d", 1234 shows as "1,234".
                    if (item.size() == 1) {
                        TextView msg_index = findViewById(R.id.msg_websearch_count);
                        if (viewAdapter.getCount() == 0) {
                            String hit_count = getResources().getString(
                                    R.string.msg_hitcount)
                                    + String.format(Locale.JAPAN,
                                        "%,d", (Integer) item.get("count"))
                                    + getResources().getString(
                                            R.string.msg_hittani);
                            msg_index.setText(hit_count);
                        }
                        msg_index.setVisibility(View.VISIBLE);
                    } else {
                        String isbn = (String) item.get("isbn");
	                    // Looks up the ISBN in the local book table; a non-zero id marks the row
	                    // as registered and fetches its inmode, otherwise inmode stays empty.
	                    long registerId = helper.tblBook.getIdFromIsbn(isbn, -1);
	                    String inmode = "";					//登録アイテムの登録場所を取得
	                    if (registerId != 0) inmode = helper.tblBook.getBookInmode(registerId);
                        addListBook(item,registerId!=0,inmode);		//対象のリストを表示する
                    }
                }
                // The wait dialog from showWaitDialog is closed on both the success path and the
                // failure path.
                pdialog.dismiss();
                ListView list = findViewById(R.id.search_list);
                list.setVisibility(View.VISIBLE);
            } else {
                pdialog.dismiss();
                // With no rows at all, the list is hidden and the empty message plus a long
                // server-error toast are shown; if earlier pages are already listed, an empty
                // later page only brings the hit count back.
                if (viewAdapter.getCount() == 0) {
                    ListView list = findViewById(R.id.search_list);
                    list.setVisibility(View.GONE);
                    TextView textNull = findViewById(R.id.msg_websearch_null);
                    textNull.setVisibility(View.VISIBLE);
                    Toast.makeText(
                            this,
                            getResources().getString(
                                    R.string.err_websearch_server),
                            Toast.LENGTH_LONG).show();
                } else {
                    TextView msg_index = findViewById(R.id.msg_websearch_count);
                    msg_index.setVisibility(View.VISIBLE);
                }
            }
            // After every load the restart bar is shown so a new search can be set up, and
            // notifyDataSetChanged redraws the rows added by addListBook.
            LinearLayout lay_restart = findViewById(R.id.lay_websearch_restart);
            lay_restart.setVisibility(View.VISIBLE);
            viewAdapter.notifyDataSetChanged();
            break;
        }
    }

    @ Override
    public void onLoaderReset(
            Loader<ArrayList<LinkedHashMap<String, Object>>> loader) {
    }

    // The clsEditTextCount instances registered in initListener route here with the field
    // concerned; this and ExistInputText forward to showClearButton with GONE or VISIBLE
    // respectively.
    @Override
    public void noExistInputText(EditText etext) {
    	showClearButton(etext,View.GONE);
    }

    @Override
    public void ExistInputText(EditText etext) {
	    showClearButton(etext,View.VISIBLE);
    }

	private void showClearButton(EditText etext, int visibl) {
		etext.getId();
	}

	public void onClearTitleClick(View view) {
		textClear(R.id.txt_websearch_title);
	}
	public void onClearAuthorClick(View view) {
		textClear(R.id.txt_websearch_author);
	}
	public void onClearPublisherClick(View view) {
		textClear(R.id.txt_websearch_publisher);
	}
	// Shared by the three clear buttons; empties the field with the given resource id.
	public void textClear(int resetId){
		EditText etext = findViewById(resetId);
		etext.setText("");
	}

    /**
     * 可視制御設定
     */
    private void initVisibl() {}

    /**
     * DB関連
     */
    private void initDb() {
        // helper and viewAdapter are created here and used by nearly every later step. The adapter
        // receives the same DbHelper, which deleteBook and bookExistOnClickHandler reach through
        // viewAdapter.helper.
        helper = new DbHelper(this);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        viewAdapter = new WebSearchAdapter(this,helper, layoutInflater);
        ListView list = findViewById(R.id.search_list);
        list.setAdapter(viewAdapter);
    }

    /**
     * コンポーネントリスナー
     */
    private void initListener() {
        // One ButtonClickListener instance serves all four buttons and switches on the view id.
        ButtonClickListener btnClickListener = new ButtonClickListener();
        int[] ary_button_id = { R.id.btn_websearch_start,
                R.id.btn_websearch_cancel, R.id.btn_websearch_cancel2,
                R.id.btn_websearch_restart };
        for (int button_id : ary_button_id) {
            View btn = findViewById(button_id);
            btn.setOnClickListener(btnClickListener);
        }
        ListView list = findViewById(R.id.search_list);
        list.setOnItemClickListener(this);
        list.setOnScrollListener(this);
	    // Each search field gets a clsEditTextCount whose listener is this activity, so its
	    // callbacks arrive at noExistInputText and ExistInputText.
	    int[] ary_edtext_id = { R.id.txt_websearch_title,R.id.txt_websearch_author, R.id.txt_websearch_publisher };
	    for (int editext_id : ary_edtext_id) {
		    EditText etext = findViewById(editext_id);
		    clsEditTextCount edtext_count = new clsEditTextCount(etext);
		    edtext_count.setListener(this);
	    }
    }

    /**
     * その他の設定
     */
    private void initEtc() {
        // サイズ設定
	    Spinner spinner = findViewById(R.id.spn_websearch_book_size);
        // When opened with from_kobo, the spinner starts on KOBO_SIZE; otherwise it starts on the
        // size name last saved in "web.dat". getSizeNumFromName maps an empty or unknown name to
        // position 0.
        String size_name;
	    if (isFromKobo){
		    size_name = KOBO_SIZE;
	    }else {
		    size_name = loadPreferenceKey(KEY_SIZE);
	    }
	    int size_pos = getSizeNumFromName(size_name);
        spinner.setSelection(size_pos);

	    // The color name from the default preferences, "" when unset, is resolved by clsColor
	    // inside changeColor.
	    String color_name = sp.getString("ini_value_color",
			    "");
	    changeColor(color_name);
    }

	// 著者名カテゴリ選択
	private String[] ary_author;
	// Offers the grouped author names from the local book table; picking one can copy it into the
	// author field.
	public void onAuthorClick(View view) {
		createAuthorData();
		String title = getResources().getString(
				R.string.websearch_select_auther);
		AlertDialog.Builder ad_filter = new AlertDialog.Builder(this);
		ad_filter.setTitle(title);
		ad_filter.setItems(ary_author, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// author_pos remembers the choice so that reopening the dialog scrolls to it.
				author_pos = which;
				String auther_name = ary_author[which];
				String[] ary_select = auther_name.split("　");
				if (ary_select.length >= 2) {
					EditText editAuthor = findViewById(R.id.txt_websearch_author);
					editAuthor.setText(auther_name.replace(ary_select[0] + "　",
							""));
				}
			}
		});
		AlertDialog dialog = ad_filter.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		// After show, the list is scrolled so that the last choice sits LIST_TOP pixels from the
		// top; nothing scrolls for the first item or before any choice, since author_pos starts at
		// -1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (author_pos > 0) {
				dialog.getListView().setSelectionFromTop(author_pos, LIST_TOP);
			}
		}
	}

	private void createAuthorData() {
		ArrayList<String> folder_list = new ArrayList<String>();
		// The list is turned into ary_author, which the dialog listener indexes by the clicked
		// position.
		List<String> author_list = helper.tblBook.loadGroupingAuthorData();
		for (int i = 0; i < author_list.size(); i++) {
			folder_list.add(author_list.get(i));
		}
		ary_author = author_list.toArray(new String[0]);
	}

	// 出版社カテゴリ選択
	private String[] ary_publisher;
	// Same flow as onAuthorClick, for publishers, using publisher_pos and ary_publisher.
	public void onPublisherClick(View view) {
		createPublisherData();
		String title = getResources().getString(R.string.websearch_select_publisher);
		AlertDialog.Builder ad_filter = new AlertDialog.Builder(this);
		ad_filter.setTitle(title);
		ad_filter.setItems(ary_publisher, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				publisher_pos = which;
				String publisher_name = ary_publisher[which];
				String[] ary_select = publisher_name.split("　");
				if (ary_select.length >= 2) {
					EditText editPub = findViewById(
							R.id.txt_websearch_publisher);
					editPub.setText(publisher_name.replace(ary_select[0] + "　",
							""));
				}
			}
		});
		AlertDialog dialog = ad_filter.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (publisher_pos > 0) {
				dialog.getListView().setSelectionFromTop(publisher_pos, LIST_TOP);
			}
		}
	}

	private void createPublisherData() {
		ArrayList<String> folder_list = new ArrayList<String>();
		List<String> publisher_list = helper.tblBook.loadGroupingPublisherData();
		for (int i = 0; i < publisher_list.size(); i++) {
			folder_list.add(publisher_list.get(i));
		}
		ary_publisher = publisher_list.toArray(new String[0]);
	}

    class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
	        switch (id) {
	        // A fresh search always begins at page 1.
	        case R.id.btn_websearch_start:
		        page_num = 1;
		        settingSearchPage(v, id);
		        break;
	        // Restart only shows the search form and buttons again and hides its own bar; the
	        // current results stay until the next first-page search clears them.
	        case R.id.btn_websearch_restart:
		        LinearLayout lay_param = findViewById(R.id.lay_websearch_start);
		        lay_param.setVisibility(View.VISIBLE);
		        LinearLayout lay_button = findViewById(R.id.lay_websearch_button);
		        lay_button.setVisibility(View.VISIBLE);
		        LinearLayout lay_restart = findViewById(R.id.lay_websearch_restart);
		        lay_restart.setVisibility(View.GONE);
		        break;
	        case R.id.btn_websearch_cancel:
	        case R.id.btn_websearch_cancel2:
		        finish();
		        break;
            default:
            	break;
            }
        }
    }

	private void settingSearchPage(View v, int preMode) {
		StringBuilder check_page = new StringBuilder();
		int[] ary_edit = { R.id.txt_websearch_title,
				R.id.txt_websearch_author, R.id.txt_websearch_publisher };
		for (int edit_id : ary_edit) {
			EditText editText = findViewById(edit_id);
			check_page.append(editText.getText().toString());
		}
		// At least one of title, author or publisher must be non-empty to start a search; size
		// alone is not enough. Later pages reuse the fields of their search.
		if (check_page.length() == 0 && page_num <= 1) { // 入力項目なし

			Toast.makeText(
					WebSearchActivity.this,
					getResources().getString(R.string.msg_websearch_noinput),
					Toast.LENGTH_SHORT).show();
		} else {
			// The keyboard is hidden with v's window token, which comes from the start button or
			// the scrolled list depending on the caller. The form, the button bar, the restart bar
			// and both messages are then hidden, so only the list and the wait dialog remain while
			// loading.
			showWaitDialog();
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			int[] ary_lay = { R.id.lay_websearch_start,
					R.id.lay_websearch_button, R.id.lay_websearch_restart };
			for (int lay_id : ary_lay) {
				LinearLayout layout = findViewById(lay_id);
				layout.setVisibility(View.GONE);
			}
			int[] ary_txt = { R.id.msg_websearch_null, R.id.msg_websearch_count };
			for (int txt_id : ary_txt) {
				TextView txt_msg_index = findViewById(txt_id);
				txt_msg_index.setVisibility(View.GONE);
			}
			startBbookSearchInRakuten();
		}
	}

    /**
     * 楽天APIを使用してwebから本を検索する
     */
    private void startBbookSearchInRakuten() {
        // Packs the request into a Bundle that both feeds onCreateLoader and becomes searchArgs,
        // so later pages can repeat it.
        Bundle bundle = new Bundle();
        StringBuilder check_page = new StringBuilder();
        // RakutenAPI用
        bundle.putString("rakutenUrl", getResources().getString(
                R.string.rakutenUrl));
        bundle.putString("applicationId", getResources().getString(
                R.string.rakutenApplicationId));
        bundle.putString("affiliateId", getResources().getString(
                R.string.rakutenaffiliateId));
        bundle.putString("page", String.valueOf(page_num));
        int[] ary_edit = { R.id.txt_websearch_title,
                R.id.txt_websearch_author, R.id.txt_websearch_publisher };
        for (int edit_id : ary_edit) {
            EditText editText = findViewById(edit_id);
            // Each field id maps to the query key that onCreateLoader appends.
            String key = "title";
            switch (edit_id) {
            case R.id.txt_websearch_title:
                key = "title";
                break;
            case R.id.txt_websearch_author:
                key = "author";
                break;
            case R.id.txt_websearch_publisher:
                key = "publisherName";
                break;
            }
            String inputText = editText.getText().toString();
            // From page 2 on, the values saved with page 1 replace whatever the fields now hold,
            // so editing a field while scrolling does not mix two searches in one list.
            if (1 < page_num) inputText = searchArgs.getString(key);
            bundle.putString(key,inputText);
            check_page.append(inputText);
        }
        Spinner spinner = findViewById(R.id.spn_websearch_book_size);
        int size = spinner.getSelectedItemPosition();
        // The same rule applies to the size position.
        if (1 < page_num) size = searchArgs.getInt("size");
        bundle.putInt("size", size);
        searchArgs = bundle;
        check_page.append(size);
	    // The size label is saved as the default for the next visit. The one exception is a
	    // KOBO_SIZE choice made while isFromKobo is set, which is not saved. Once any other size
	    // is selected, isFromKobo is cleared and later choices are saved normally.
	    String size_name = (String) spinner.getSelectedItem();
	    if (isFromKobo) {
		    if (!size_name.equals(KOBO_SIZE))	savePreferenceKey(KEY_SIZE,size_name);
	    } else {
		    savePreferenceKey(KEY_SIZE, size_name);
	    }
	    if (!size_name.equals(KOBO_SIZE)){
		    isFromKobo = false;
	    }

        // Only a first page clears the list; later pages append to it.
        if (page_num <= 1)
             viewAdapter.ClearData();

	    // An existing loader is destroyed first, because initLoader with a live id would reuse the
	    // old loader and its data instead of calling onCreateLoader with the new Bundle.
	    Loader<ArrayList<LinkedHashMap<String, Object>>> loader = manager.getLoader(LOADER_ID_RAKUTEN);
	    if (loader != null) {
		    manager.destroyLoader(LOADER_ID_RAKUTEN);
	    }
        manager.initLoader(LOADER_ID_RAKUTEN, bundle, this);
    }

    /**
     * 処理中を表示する
     */
    private void showWaitDialog() {
        // Built once and reused by every search. Cancelling it only hides it; nothing stops the
        // loader, and onLoadFinished still dismisses it.
        if (pdialog == null) {
            pdialog = new ProgressDialog(this);
            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdialog.setCancelable(true);
            String search_msg = getResources().getString(R.string.msg_searching);
            pdialog.setMessage(search_msg);
            // 背面へのタッチを通し、背面を暗くしない
            Window window = pdialog.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        pdialog.show();
    }

    /**
     * 本をリストに追加する
     *
     * @param item
     */
    private void addListBook(LinkedHashMap<String, Object> item, Boolean boReg, String inmode) {
	    // boReg and inmode travel with the item, so the row can show whether and where the book is
	    // already stored.
	    viewAdapter.addElement(item, boReg, inmode);
    }

    /**
     * 選択された本を登録する
     *
     * @param element
     */
    public void addBookData(WebElement element, int position, Bitmap bitmap) {
    	// editPos records the tapped row so that onActivityResult and the delete confirmation can
    	// update it later.
    	editPos = position;
    	LinkedHashMap<String, Object> data = element.getData();
	    String isbn = (String) data.get("isbn");
	    // A positive id means the ISBN is already stored, so the existing-book menu opens instead
	    // of the input screen; existId keeps that id for the menu listener.
	    long id = helper.tblBook.getIdFromIsbn(isbn, -1);
	    if (id>0){
	    	existId = id;
		    bookExistOnClickHandler(existId);
	    }else {
		    book_intent = new Intent(this, BookInputActivity.class);
		    // An id of -3 is sent with parent_id to BookInputActivity for a new book filled from
		    // the search result.
		    book_intent.putExtra("id", (long) -3);
		    book_intent.putExtra("parent_id", parent_id);
		    Iterator<Map.Entry<String, Object>> it = element.getData().entrySet()
				    .iterator();
		    while (it.hasNext()) {
			    Map.Entry<String, Object> entry = it.next();
			    // Every value in the element's map is cast to String, so a value of any other type
			    // would throw ClassCastException.
			    book_intent.putExtra(entry.getKey(), (String) entry.getValue());
		    }
		    book_intent.putExtra("img", bitmap);
		    // When can_folder_search is set, selectFolder chooses the target folder before
		    // launching; otherwise the book goes to parent_id.
		    if (canFolderSearch){
			    String author = (String) data.get("author");
			    String author_kana = (String) data.get("author_kana");
			    String title = (String) data.get("title");
			    String title_kana = (String) data.get("title_kana");
			    selectFolder(author,author_kana,title,title_kana);
		    } else {
			    startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
			}

	    }
    }

	/**
	 * フォルダ選択
	 */
	LinkedHashMap<Long, String> list_folders;
	// Looks up folders that match the book's author and title fields. With no match, or with
	// exactly one match that equals parent_id, the input screen opens at once; otherwise the user
	// picks from a dialog.
	public void selectFolder(String author, String author_kana, String title, String title_kana) {
		list_folders = helper.tblFolder.getFoldersInBookAttr(author, author_kana, title, title_kana);
		int size = list_folders.size();
		Boolean boFolder = false;
		if (size==0){
			book_intent.putExtra("parent_id", parent_id);
			startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
			boFolder = true;
		}else if (size == 1) {
			long can_save_id = -1;
			for (Map.Entry<Long, String> entry : list_folders.entrySet()) {
				can_save_id = entry.getKey();
			}
			if (can_save_id == parent_id) {
				book_intent.putExtra("parent_id", can_save_id);
				startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
				boFolder = true;
			}
		}

		if (boFolder)return;

		// The dialog rows are: 0 skips saving with a toast, 1 uses parent_id, and 2 onward are the
		// matched folders in map order.
		ArrayList<String> folder_list = new ArrayList<String>();
		String now_folder = getResources().getString(R.string.btn_select_folder_now);
		folder_list.add(getResources().getString(R.string.btn_select_folder_ignore));
		folder_list.add(now_folder);
		for (Map.Entry<Long, String> entry : list_folders.entrySet()) {
			folder_list.add(entry.getValue());
		}

		final String[] folders = folder_list.toArray(new String[0]);
		String title_str = getResources().getString(R.string.msg_select_folder);
		AlertDialog.Builder ad_folder = new AlertDialog.Builder(this);
		ad_folder.setTitle(title_str);
		ad_folder.setItems(folders, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				long select_id =-99;
				switch (which){
					case 0:
						select_id = -2;
						String ignore_msg = getResources().getString(R.string.msg_book_save_ignore);
						Toast.makeText(WebSearchActivity.this, ignore_msg, Toast.LENGTH_SHORT).show();
						break;
					case 1:
						select_id = parent_id;
						break;
					default:
						// j starts at 1 and is increased before each comparison, so the first
						// folder matches row 2, the second row 3, and so on. With folders A and B,
						// tapping row 3 gives j = 2 for A, then 3 for B, so B's id is chosen.
						int j = 1;
						for (Map.Entry<Long, String> entry : list_folders.entrySet()) {
							j++;
							if (j == which) {
								select_id = entry.getKey();
								break;
							}
						}
						break;
				}
				// The skip row's -2 and the unmatched -99 both fail this test, so nothing
				// launches; any folder id or parent_id of -1 or more opens the input screen with
				// it.
				if (select_id>=-1) {
					book_intent.putExtra("parent_id", select_id);
					startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
				}
			}
		});
		AlertDialog dialog = ad_folder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * 選択されたアイテムを編集する
	 */
	public void editBookData(Element element) {
		// Opens the input screen on an existing book with its own id and parent, under the same
		// request code, so a save also lands in case 1 of onActivityResult.
		long bookId = element.getId();
		Intent book_intent = new Intent(this, BookInputActivity.class);
		book_intent.putExtra("id", bookId);
		book_intent.putExtra("parent_id", element.getParendId());
		startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
	}

	/**
	 * 選択されたアイテムを削除する
	 */
	private void deleteBook(long delete_id){
		// deleteId carries the id into the confirm listener below.
		deleteId = delete_id;
		String book_name = viewAdapter.helper.tblBook.getBookName(delete_id);
		AlertDialog.Builder ad_confirm = new AlertDialog.Builder(this);
		String delete =	getResources().getString(R.string.title_book_delete);
		ad_confirm.setTitle(delete);
		ad_confirm.setIcon(R.mipmap.caution);
		String msg = "["+ book_name +"] " + getResources().getString(R.string.msg_book_delete_1) + "\n" + getResources().getString(R.string.msg_book_delete_2);
		ad_confirm.setMessage(msg);
		delete = getResources().getString(R.string.btn_book_delete_ok);
		ad_confirm.setPositiveButton(delete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// On confirmation, the book is deleted and the row at editPos, set by the
						// preceding tap, is flagged unregistered; saved_ids is sent back unchanged
						// as result 1.
						viewAdapter.helper.tblBook.deleteBook(deleteId);
						WebElement webElement = (WebElement) viewAdapter.getItem(editPos);
						webElement.setIsRegisterd(false);
						viewAdapter.notifyDataSetChanged();
						Intent passData = getIntent();
						passData.putExtra("saved_ids", saved_ids);
						setResult(1, passData);
					}
				});
		String cancel = getResources().getString(R.string.btn_book_delete_cancel);
		ad_confirm.setNegativeButton(cancel, null);
		ad_confirm.show();
	}

	/**
	 * 登録されいている本の処理
	 *
	 * @param id
	 */
	public void bookExistOnClickHandler(long id) {
		String book_name = viewAdapter.helper.tblBook.getBookName(id);
		book_name = "[" + book_name + "]\n" + getResources().getString(R.string.msg_book_exist);

		AlertDialog.Builder ad_gmenu = new AlertDialog.Builder(this);
		ad_gmenu.setTitle(book_name);
		// The menu order is relied on: bookExistItemListener treats row 0 as update, 1 as delete
		// and 2 as ignore.
		ArrayList<String> menuItems = new ArrayList<String>();
		menuItems.add(getResources().getString(R.string.book_exist_update));
		menuItems.add(getResources().getString(R.string.book_exist_delete));
		menuItems.add(getResources().getString(R.string.book_exist_ignore));
		ad_gmenu.setItems(menuItems.toArray(new String[0]), bookExistItemListener);
		AlertDialog dialog = ad_gmenu.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	DialogInterface.OnClickListener bookExistItemListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			Element element = null;
			switch (which) {
			case 0:
				ElementBook eBook=new ElementBook(helper);
				// Rebuilds the stored book as an Element from existId; if loading gives null,
				// nothing opens.
				element = eBook.loadBookElement(existId);
				if (element != null) editBookData(element);
				break;

			case 1:
				deleteBook(existId);
				break;

			case 2:

				break;

			}
		}
	};

	// Reads a string from the private "web.dat" preferences file, or "" when the key is absent.
	private String loadPreferenceKey(String key){
		SharedPreferences pref = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
		String return_value = "";
		return_value = pref.getString(key, return_value);
		return return_value;
	}
	// apply makes the value readable at once and writes it to disk in the background.
	private void savePreferenceKey(String key,String value){
		SharedPreferences pref = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.apply();
	}

	/**
	 * サイズ名から位置を返す
	 * @param size_name
	 * @return
	 */
	private int getSizeNumFromName(String size_name) {
		// Counts items until the name matches, which gives its index. With three size names and
		// the second one requested, the result is 1. An unknown name runs past the end to 3, which
		// the length check turns into 0, and an empty name skips the loop and also yields 0.
		String[] ary_size_name = getResources().getStringArray(R.array.size_items);
		Integer return_value = 0;
		if (size_name.length()!=0) {
			for (String name : ary_size_name) {
				if (size_name.equals(name))
					break;
				return_value += 1;
			}
		}
		if (return_value >= ary_size_name.length) return_value = 0;
		return return_value;
	}

	/**
	 * 書店のページを開く
	 * @param view　：対象のElement
	 */
	private WebElement targetElement;
	public void onShopOpenClick(View view) {
		// The clicked view's tag must hold its WebElement. Its "aff_url" entry is opened by an app
		// that handles ACTION_VIEW for that URI, and the element is kept in targetElement.
		WebElement webElement = (WebElement) view.getTag();
		targetElement = webElement;
		Uri uri = Uri.parse((String) webElement.getData().get("aff_url"));
		Intent intent = new Intent(
				Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void changeColor(String color_name) {

		// clsColor maps the name to color resource ids for the backgrounds, list text and divider,
		// and each id is resolved to a color here.
		clsColor clsColor = new clsColor();
		clsColorData clsClr = clsColor.getColorData(color_name);
		Resources res = getResources();

		int main_back_color =res.getColor(clsClr.main_back);
		LinearLayout cntainer_web = findViewById(R.id.container_web);
		cntainer_web.setBackgroundColor(main_back_color);
		LinearLayout mainview = findViewById(R.id.mainview);
		mainview.setBackgroundColor(main_back_color);
		int list_back_color =res.getColor(clsClr.list_back);
		LinearLayout lay_back_web = findViewById(R.id.list_back_web);
		lay_back_web.setBackgroundColor(list_back_color);
		int list_text_color =res.getColor(clsClr.list_text);
		TextView textNull = findViewById(R.id.msg_websearch_null);
		textNull.setTextColor(list_text_color);

		int lsit_divider_color= res.getColor(clsClr.list_div);
		ColorDrawable divcolor  = new ColorDrawable(lsit_divider_color);
		ListView listview = this.findViewById(R.id.search_list);
		listview.setDivider(divcolor);
		// The divider is 1 dp, converted to pixels for the current screen density.
		listview.setDividerHeight((int) clsColor.convertDpToPixel(1, getApplicationContext()));

		viewAdapter.setColorName(color_name);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu resource is inflated here.
		return true;
	}

	private WebSearchAdapter viewAdapter;
	private DbHelper helper = null;
	// Built in addBookData and launched later from selectFolder or its dialog, so it must be set
	// before selectFolder runs.
	Intent book_intent;
	private ProgressDialog pdialog;
	private LoaderManager manager = null;
	// リクエストコード登録用の定数
	private final int REQUEST_BOOK_SAVE = 11;
	private final int LOADER_ID_RAKUTEN = 10;
	// Replaced in onCreate by the "parent_id" extra; getLong gives 0 when that extra is missing.
	private long parent_id = -3;
	// Ids of books saved from this screen, returned to the caller in the "saved_ids" extra.
	private ArrayList<Long> saved_ids = new ArrayList<Long>();
	// A value of -1 means no choice yet, so the author and publisher dialogs do not scroll on
	// their first open.
	private int author_pos = -1;
	private int publisher_pos = -1;
	// The page of the current search, counted from 1; the start button resets it and onScroll
	// increases it.
	private int page_num = 1;
	// The fields of the search shown in the list; later pages of it are asked with these.
	private Bundle searchArgs;
	private int preMode = -1;
	// The stored id found for the tapped book's ISBN in addBookData, used by the existing-book
	// menu.
	private long existId = -1;
	private long deleteId = -1;
	// The list position of the last tapped row; -1 before any tap.
	private int editPos = -1;
	private boolean canFolderSearch = false;
	private final String FILE_NAME = "web.dat";
	private final String KEY_SIZE = "size_name";
	// Results per page, sent as hits; onScroll also uses it to tell a full page from the last
	// page.
	private final int GET_DATA_COUNT = 30;
	// The size label selected when opened with from_kobo; while isFromKobo is set, choosing it is
	// not saved as the default.
	private final String KOBO_SIZE = "全て";
	private boolean isFromKobo = false;
	// The default shared preferences, set in onCreate before any read.
	static SharedPreferences sp;
	// The pixel offset from the top used when the author and publisher dialogs scroll to the last
	// choice.
	private final int LIST_TOP = 56;
}
