/*
 * Searches a remote new-book service using the author names stored in the local database, lists
 * the hits page by page, and lets the user save, edit or delete each book. The start button, and
 * later scrolling to the list's end, restart a loader whose request takes page_num and the stored
 * user id; onLoadFinished reads two header rows, then appends one row per book to the adapter.
 * Tapping a row opens BookInputActivity, perhaps after a folder choice, or an edit/delete dialog
 * if its ISBN is already stored. onActivityResult updates that row via editPos, and saved IDs
 * return to the caller with result code 1.
 */
package com.ixvelio.bookmanager;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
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
import java.util.Map;

public class SimpleNewSearchActivity extends AppCompatActivity implements
	AbsListView.OnScrollListener,
	AdapterView.OnItemClickListener,
	LoaderManager.LoaderCallbacks<ArrayList<LinkedHashMap<String, Object>>> {

	private WebSearchAdapter viewAdapter;
	/**
	 * Request code shared by new saves and by edits, so onActivityResult handles both the same
	 * way.
	 */
	private final int REQUEST_BOOK_SAVE = 11;
	private final int LOADER_ID_BUSEY = 10;
	private final String FILE_NAME = "sinkan.dat";
	private final String USER_ID_KEY = "user_id";
	Intent book_intent;
	/**
	 * Hits requested per page; onScroll also uses it to decide whether another page may exist,
	 * since only a full page suggests more.
	 */
	private final int GET_DATA_COUNT = 30;
	private ProgressDialog pdialog;
	private WebElement targetElement;
	private WebView wView;
	private DbHelper helper = null;
	private LoaderManager manager = null;
	/**
	 * Static, so one preferences reference is shared by every instance; onCreate sets it before
	 * initEtc or any loader reads it.
	 */
	static SharedPreferences sp;
	/**
	 * Folder the caller opened this screen from; the -3 start value is replaced in onCreate, where
	 * getLong yields 0 if the extra is missing.
	 */
	private long parent_id = -3;

	// 保存した本のIDを呼び出し元へ返すために保持
	private ArrayList<Long> saved_ids = new ArrayList<>();

	/**
	 * Server-assigned user id, read from the private preferences file in initEtc and filled from
	 * the second header row of a response while still empty.
	 */
	private String user_id = "";
	/**
	 * One-based page sent with the next request; reset to 1 by the start button and raised by
	 * onScroll.
	 */
	private int page_num = 1;
	/**
	 * preMode stays -1 and is only passed along as the view id on scroll loads; for premium_point,
	 * a stored -1 means the key is not yet written.
	 */
	private int preMode = -1, premium_point;
	private long existId = -1, deleteId = -1;
	/**
	 * Adapter position of the last tapped row, read later by onActivityResult and the delete
	 * confirmation to update that same row.
	 */
	private int editPos = -1;
	private boolean canFolderSearch = false;
	boolean mIsNoAdv = false;
	LinkedHashMap<Long, String> list_folders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_new_search);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The caller must supply extras, since getExtras is dereferenced directly.
		Bundle bundle = getIntent().getExtras();
		parent_id = bundle.getLong("parent_id");
		canFolderSearch = bundle.getBoolean("can_folder_search");
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The loader manager is kept for restarting the search; after it, initDb must run before
		// initEtc because changeColor there calls viewAdapter, which initDb creates.
		manager = getLoaderManager();

		//DB初期化
		initDb();
		//リスナー設定
		initListener();
		// 細かい設定
		initEtc();
		//WebView初期化
		initWebView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics activity tracking, paired with reportActivityStop in onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The thumbnail must hold a BitmapDrawable or the cast fails; the bitmap is forwarded so
		// the input screen gets the image shown in the row.
		ImageView img = view.findViewById(R.id.ImageThumb);
		Bitmap bmp = ((BitmapDrawable) img.getDrawable()).getBitmap();
		WebElement we = (WebElement) viewAdapter.getItem(position);
		addBookData(we, position, bmp);
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 末尾までスクロールしたかを判断
		boolean loadReady = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount);

		if (loadReady) {
			int lastNumber = viewAdapter.getCount();
			// Example: after page 1 returns 30 books, lastNumber is 30, maxpage 1 and page_num 1 <
			// 2, so page 2 loads; a short page such as 25 books fails the remainder test and
			// paging stops.
			int maxpage = (lastNumber / GET_DATA_COUNT);
			// 次ページが存在する可能性がある場合
			if (page_num < (maxpage + 1) && (lastNumber % GET_DATA_COUNT == 0)) {
				// Raising page_num before the load also blocks repeat requests: while page 2 loads
				// the count is still 30, so page_num 2 < 2 fails on further scroll events.
				page_num++;
				// ListView末尾に追加
				settingSearchPage(absListView, preMode);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String msg = "";

		if (requestCode == REQUEST_BOOK_SAVE) {
			long id;
			// Result codes are 1 saved, -1 cancelled and -2 failed; any other code leaves msg
			// empty, so no toast appears.
			switch (resultCode) {
				case 1 :
					// The saved book's id marks the tapped row as registered and fetches its
					// stored input mode for display.
					id = data.getLongExtra("id", 0);
					WebElement we = (WebElement) viewAdapter.getItem(editPos);
					we.setIsRegisterd(true);
					we.setInmode(helper.tblBook.getBookInmode(id));
					viewAdapter.notifyDataSetChanged();
					msg = getResources().getString(R.string.msg_book_saved);

					// 保存したIDを呼び出し元へ返す
					saved_ids.add(id);
					// The launching intent is reused as the result, so the caller gets every id
					// saved in this session, not just the latest.
					Intent intent = this.getIntent();
					intent.putExtra("saved_ids", saved_ids);
					setResult(1, intent);
					break;
				case -1 :
					msg = getResources().getString(R.string.msg_book_save_cancel);
					break;
				case -2 :
					viewAdapter.notifyDataSetChanged();
					msg = getResources().getString(R.string.err_book_saving);
					break;
			}
			if (msg.length() > 0) {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private LinkedHashMap<String, String> createHm(String key, String keyword) {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		map.put(key, keyword);

		return map;
	}

	@Override
	public Loader<ArrayList<LinkedHashMap<String, Object>>> onCreateLoader(int id, Bundle bundle) {
		SimpleNewHttpAsyncLoader loader = null;

		switch (id) {
			case LOADER_ID_BUSEY :
			{
				String applicationUrl = bundle.getString("applicationUrl");
				String applicationId = bundle.getString("applicationId");
				String userId = this.user_id;
				// rangeMode is 1 when ads are off or any premium points are held, otherwise 0.
				String isAdv = this.mIsNoAdv || this.premium_point > 0 ? "1" : "0";

				StringBuilder sb = new StringBuilder();
				sb.append(applicationUrl);

				// Parameters are a list of one-entry maps rather than one map so their order is
				// kept and the key data[] can repeat once per author.
				ArrayList<LinkedHashMap<String, String>> list = new ArrayList<>();
				LinkedHashMap<String, String> hm;
				hm = createData("applicationId", applicationId);
				list.add(hm);
				hm = createData("hits", String.valueOf(this.GET_DATA_COUNT));
				list.add(hm);
				hm = createData("page" , String.valueOf(this.page_num));
				list.add(hm);
				hm = createData("userId", userId);
				list.add(hm);
				hm = createData("rangeMode", isAdv);
				list.add(hm);

				// data配列の作成
				List<String> mList = helper.tblBook.loadAuthorDataForSimpleNewItem();
				// Each author name is URL-encoded as UTF-8 into its own data[] entry; since the
				// catch sits outside the loop, an encoding failure drops that name and all later
				// ones while the request still goes out.
				try {
					for (String s : mList) {
						hm = createData("data[]", URLEncoder.encode(s, "UTF-8"));
						list.add(hm);
					}
				}
				catch (Exception e) {
					Log.d("SimpleNewSearch", "createPair Error");
				}

				String imageSize = sp.getString("ini_value_image_size", "");
				loader = new SimpleNewHttpAsyncLoader(this, sb.toString(), list, ParseSimpleNewBookData.NOT_INCLUDE_IMAGE, imageSize);
				// forceLoad starts the request at once, before the loader is returned to the
				// manager.
				loader.forceLoad();
				break;
			}
			default:
				break;
		}
		// Any other id yields null.
		return loader;
	}

	private LinkedHashMap<String, String> createData(String key, String keyword) {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		map.put(key, keyword);

		return map;
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<LinkedHashMap<String, Object>>> loader) {

	}

	@Override
	public void onLoadFinished(Loader<ArrayList<LinkedHashMap<String, Object>>> loader,
	                           ArrayList<LinkedHashMap<String, Object>> result) {
		int loaderId = loader.getId();

		switch (loaderId) {
			case LOADER_ID_BUSEY :
				// The first row is a header carrying the hit count, the second carries the user
				// id, and each later row is one book.
				if (result != null && result.size() > 0) {
					int hitCount = 0;
					boolean useHit = true;
					int no = 0;
					// 読み込んだ分だけ繰り返し、リスト表示
					for (LinkedHashMap<String, Object> item : result) {
						no++;
						// ヘッダ項目の処理
						if (no == 1) {
							// ヘッダ情報（先頭）。キーワードのヒット件数を表示
							TextView txtView = findViewById(R.id.msg_simple_newsearch_count);
							String count;

							// 初回ページのときのみ件数を表示
							if (viewAdapter.getCount() == 0) {
								// The adapter is empty only on the first page, so the count is
								// read and shown once; for example 1234 hits show as 1,234 between
								// the two label strings.
								hitCount = (Integer) item.get("count");
								count = getResources().getString(R.string.msg_hitcount)
										+ String.format(Locale.JAPAN, "%,d", hitCount)
										+ getResources().getString(R.string.msg_hittani);
								txtView.setText(count);
								// 見つからないときの処理
								if (hitCount == 0) {
									// With zero hits, useHit is false so the list background stays
									// hidden and the empty-result layout appears instead.
									useHit = false;
									LinearLayout layNull = findViewById(R.id.lay_newsearch_null);
									layNull.setVisibility(View.VISIBLE);
								}
							}
							txtView.setVisibility(View.VISIBLE);
						}
						else if (no == 2) {
							// ユーザID
							if ("".equals(user_id)) {
								// The returned user id is written to the private preferences file
								// so later requests and later sessions send it.
								user_id = (String) item.get("user_id");
								savePreferenceKey(USER_ID_KEY, user_id);
							}
						}
						else {
							// 登録済みか否かをチェック
							long book_id;
							String inmode = "";
							String isbn = (String) item.get("isbn");
							// A result of 0 is treated as not registered; otherwise the book's
							// stored input mode is shown with the row.
							book_id = helper.tblBook.getIdFromIsbn(isbn, -1);

							if (book_id != 0)
								inmode = helper.tblBook.getBookInmode(book_id);
							addListBook(item, book_id != 0, inmode);
						}
					}
					// Closes the wait dialog that settingSearchPage opened before the request.
					pdialog.dismiss();
					if (useHit) {
						LinearLayout layBack = findViewById(R.id.lay_list_back);
						layBack.setVisibility(View.VISIBLE);
					}
				}
				else {
					// A null or empty result with nothing listed is treated as a server failure;
					// with rows already listed it just ends paging and keeps the count visible.
					pdialog.dismiss();
					if (viewAdapter.getCount() == 0) {
						// 受信も検索も終わって何もなかった時
						LinearLayout layBack = findViewById(R.id.lay_list_back);
						layBack.setVisibility(View.GONE);
						LinearLayout layNull = findViewById(R.id.lay_newsearch_null);
						layNull.setVisibility(View.VISIBLE);
						Toast.makeText(this,
								getResources().getString(R.string.err_simple_newsearch_server),
								Toast.LENGTH_LONG).show();
					}
					else {
						TextView txtView = findViewById(R.id.msg_simple_newsearch_count);
						txtView.setVisibility(View.VISIBLE);
					}
				}
				// One notify after all rows are added redraws the list once.
				viewAdapter.notifyDataSetChanged();
				break;
			default:
				// 別の処理。現状なし
				break;
		}
	}

	private void initWebView() {
		// Shows a bundled HTML explanation page with JavaScript enabled; settingSearchPage hides
		// it once a search starts.
		wView = findViewById(R.id.web_page);
		wView.getSettings().setJavaScriptEnabled(true);
		wView.loadUrl("file:///android_asset/exp_simple_new.html");
		wView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String s) {
			}
		});
	}

	private void initDb() {
		// The adapter receives this helper, and deleteBook and bookExistOnClickHandler later reach
		// it through viewAdapter.helper.
		helper = new DbHelper(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		viewAdapter = new WebSearchAdapter(this, helper, inflater);
		ListView list = findViewById(R.id.search_list);
		list.setAdapter(viewAdapter);
	}

	private void initListener() {
		// One listener serves both buttons and branches on the view id.
		ButtonClickListener listener = new ButtonClickListener();
		int[] buttonIds = {
				R.id.btn_simple_newsearch_start,
				R.id.btn_simple_newsearch_cancel};
		View btnAction;

		for (int buttonId : buttonIds) {
			btnAction = findViewById(buttonId);
			btnAction.setOnClickListener(listener);
		}

		ListView listView = findViewById(R.id.search_list);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
	}

	private void initEtc() {
		user_id = loadPreferenceKey(USER_ID_KEY);

		String colorName = sp.getString("ini_value_color", "");
		changeColor(colorName);
		sp.getInt("ini_value_kakin_no_adv", -1);
		this.mIsNoAdv = true;
		this.premium_point = sp.getInt("ini_value_premium_point", -1);
		// A stored value of -1 means the key is absent; it is written back as 0 so later reads
		// find it.
		if (this.premium_point < 0) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("ini_value_premium_point", 0);
			editor.apply();
			this.premium_point = 0;
		}
	}

	class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int view_id = view.getId();
			switch(view_id) {
				case R.id.btn_simple_newsearch_start:
				{
					page_num = 1;	//検索ボタンが押されるたびに、page数はリセット
					settingSearchPage(view, view_id);
				}
				break;
				// Closes the screen; any result already set by a save or delete still goes back to
				// the caller.
				case R.id.btn_simple_newsearch_cancel:
					finish();
					break;
			}
		}
	}

	private void settingSearchPage(View view, int view_id) {

		// The wait dialog opens before the request, so onLoadFinished always has a dialog to
		// dismiss.
		showWaitDialog();
		//キーボードを消す
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		//各View状態初期化
		int[] vIds = {
				R.id.btn_simple_newsearch_start
		};

		Button curBtn;
		View curView;
		// With a single id the loop takes the else branch and hides the start button, so later
		// pages come only from scrolling.
		for (int i = 0; i < vIds.length; i++) {
			curView = findViewById(vIds[i]);
			if (i < vIds.length - 1 ) {
				curView.setVisibility(view.GONE);
			} else {
				curBtn = (Button) curView;
				curBtn.setVisibility(View.GONE);
			}
		}
		// The explanation WebView is hidden once results are requested.
		wView.setVisibility(View.GONE);

		// 非同期通信で検索結果を取得し、ListViewに表示
		startNewBookSearch();
	}
	private void startNewBookSearch() {
		Bundle args = new Bundle();
		String buseyUrl = getResources().getString(R.string.buseyUrl);
		String buseyId = getResources().getString(R.string.buseyApplicationId);
		args.putString("applicationUrl", buseyUrl);
		args.putString("applicationId", buseyId);
		String page = String.valueOf(page_num);
		args.putString("page", page);
		// A first-page search empties the list; later pages append to it.
		if (page_num <= 1) {
			viewAdapter.ClearData();
		}

		// An existing loader is destroyed first because initLoader would otherwise reuse it with
		// its old arguments and result instead of sending a new request.
		if (manager.getLoader(LOADER_ID_BUSEY) != null) {
			manager.destroyLoader(LOADER_ID_BUSEY);
		}
		manager.initLoader(LOADER_ID_BUSEY, args, this);
	}

	private void showWaitDialog() {
		String msg = "";

		// Built once and reused on every later search or page load.
		if (pdialog == null) {
			pdialog = new ProgressDialog(this);
			pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdialog.setCancelable(true);
			msg = getResources().getString(R.string.msg_searching);

			pdialog.setMessage(msg);
			Window window = pdialog.getWindow();
			//・FLAG_NOT_TOUCH_MODAL…モーダルにならない
			//・FLAG_DIM_BEHIND解除…背面を暗くしない
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		pdialog.show();
	}
	private void addListBook(LinkedHashMap<String, Object> item, Boolean is_registered, String inmode) {
		viewAdapter.addElement(item, is_registered, inmode);
	}

	public void addBookData(WebElement data, int pos, Bitmap img) {
		// editPos is recorded before any dialog or activity, so the result handlers update the
		// tapped row.
		editPos = pos;
		LinkedHashMap<String, Object> new_book_data = data.getData();
		String isbn = (String) new_book_data.get("isbn");
		long book_id = helper.tblBook.getIdFromIsbn(isbn, -1);
		// 登録済みなら編集・削除ダイアログ表示
		if (book_id > 0) {
			// existId is read later by bookExistItemListener when the user picks edit or delete.
			existId = book_id;
			bookExistOnClickHandler(book_id);
		} else {
			book_intent = new Intent(this, BookInputActivity.class);
			// The id -3 and parent_id go first, then every field of the search hit; each value
			// must be a String or the cast fails.
			book_intent.putExtra("id", -3L);
			book_intent.putExtra("parent_id", parent_id);
			for (Map.Entry<String, Object> entry : data.getData().entrySet()) {
				book_intent.putExtra(entry.getKey(), (String) entry.getValue());
			}
			book_intent.putExtra("img", img);
			// With folder search enabled, selectFolder may replace parent_id before launching, or
			// not launch at all.
			if (canFolderSearch) {
				selectFolder((String) new_book_data.get("author"), (String) new_book_data.get("author_kana"),
						(String) new_book_data.get("title"), (String) new_book_data.get("title_kana"));
			} else {
				startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
			}
		}
	}

	public void selectFolder(String author, String author_kana, String title, String title_kana) {

		// LinkedHashMap keeps a fixed order, so dialog positions built from it still match when
		// the click handler walks it again.
		list_folders = helper.tblFolder.getFoldersInBookAttr(author, author_kana, title, title_kana);
		final String items[];
		ArrayList<String> folder_values;

		// 候補保存先フォルダ数に応じた処理（0:上位なし, 1:自動保存）
		int folder_count = list_folders.size();
		// フォルダ指定なしの場合
		if (folder_count == 0) {
			book_intent.putExtra("parent_id", parent_id);
			startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
			return;
		}
		else if (folder_count == 1) {
			// With one candidate, the loop leaves its key in folder_id; only when it equals the
			// current folder is the book saved without asking.
			long folder_id = parent_id;

			for (Map.Entry<Long, String> entry : list_folders.entrySet()) {
				folder_id = entry.getKey();
			}
			// 候補が現在のフォルダと同じ場合のみ自動保存
			if (folder_id == parent_id) {
				book_intent.putExtra("parent_id", folder_id);
				startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
				return;
			}
		}

		// 選択肢に応じた処理
		// リストアイテムの生成
		folder_values = new ArrayList<>();
		// Positions 0 (skip) and 1 (current folder) are fixed; candidate folders follow from
		// position 2 in map order.
		folder_values.add(getResources().getString(R.string.btn_select_folder_ignore));
		folder_values.add(getResources().getString(R.string.btn_select_folder_now));
		for (Map.Entry<Long, String> entry : list_folders.entrySet()) {
			folder_values.add(entry.getValue());
		}
		items = folder_values.toArray(new String[0]);

		String msg = getResources().getString(R.string.msg_select_folder) ;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(msg);
		// リスト表示するAlertDialogを作成、表示
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// -99 marks no folder chosen; the input screen opens only if folder_id is at least
				// -1, so skipping never opens it.
				long folder_id = -99;	// 未選択

				switch (which) {
					case 0:
						Toast.makeText(SimpleNewSearchActivity.this, getResources().getString(R.string.msg_book_save_ignore), Toast.LENGTH_SHORT).show();
						break;
					case 1 :
						folder_id = parent_id;
						break;
					default:
					{
						// Example: which 3 steps idx to 2 on the first folder and 3 on the second,
						// so the second candidate is chosen.
						int idx = 1;
						for (Map.Entry<Long, String> entry : list_folders.entrySet()) {
							idx++;
							if ( idx == which) {
								folder_id = entry.getKey();
								break;
							}
						}
					}
				}
				if (folder_id >= -1) {
					book_intent.putExtra("parent_id", folder_id);
					startActivityForResult(book_intent, REQUEST_BOOK_SAVE);
				}
			}
		});
		final AlertDialog dialog = builder.create();
		// Touching outside closes the dialog and nothing is saved.
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();
	}

	public void editBookData(Element data) {
		// The result returns under REQUEST_BOOK_SAVE, so a successful edit updates the editPos row
		// just like a new save.
		long link_id = data.getId();
		Intent intent = new Intent(this, BookInputActivity.class);
		intent.putExtra("id", link_id);
		intent.putExtra("parent_id", data.getParendId());
		startActivityForResult(intent, REQUEST_BOOK_SAVE);
	}

	private void deleteBook(long book_id) {
		// Kept in a field so the OK listener below knows which book to delete.
		deleteId = book_id;

		AlertDialog.Builder builder;
		String msg, title, caption, bookName;

		bookName = viewAdapter.helper.tblBook.getBookName(book_id);
		// メッセージ作成
		title = getResources().getString(R.string.title_book_delete);
		caption = "[" + bookName + "] " + getResources().getString(R.string.msg_book_delete_1) +
				"\n" + getResources().getString(R.string.msg_book_delete_2);

		builder = new AlertDialog.Builder(SimpleNewSearchActivity.this);
		builder.setTitle(title);

		builder.setIcon(R.mipmap.caution);
		builder.setMessage(caption);
		builder.setPositiveButton(getResources().getString(R.string.btn_book_delete_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes the book, clears the mark on the editPos row, and sets result 1 with
				// saved_ids so the caller learns something changed even if nothing was saved here.
				viewAdapter.helper.tblBook.deleteBook(deleteId);
				WebElement we = (WebElement) viewAdapter.getItem(editPos);
				we.setIsRegisterd(false);
				viewAdapter.notifyDataSetChanged();

				Intent intent = SimpleNewSearchActivity.this.getIntent();
				intent.putExtra("saved_ids", saved_ids);
				setResult(1, intent);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.btn_book_delete_cancel), null);
		builder.show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so the options menu has no entries.
		return true;
	}
	public void bookExistOnClickHandler(long book_id) {
		AlertDialog.Builder builder;
		CharSequence items[];
		String title, bookName;

		// The three choices below must stay in the order bookExistItemListener expects: 0 update,
		// 1 delete, 2 ignore.
		bookName = viewAdapter.helper.tblBook.getBookName(book_id);

		title = "[" + bookName + "]\n" + getResources().getString(R.string.msg_book_exist);
		builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		// 選択肢を配列で
		ArrayList<String> values = new ArrayList<>();
		values.add(getResources().getString(R.string.book_exist_update));
		values.add(getResources().getString(R.string.book_exist_delete));
		values.add(getResources().getString(R.string.book_exist_ignore));
		items = values.toArray(new String[0]);
		builder.setItems(items, bookExistItemListener);

		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();
	}

	DialogInterface.OnClickListener bookExistItemListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Element data;

			switch (which) {
				case 0 :
					// 編集処理
					data = new ElementBook(helper).loadBookElement(existId);
					// If no element loads for existId, nothing opens.
					if (data != null) {
						editBookData(data);
					}
					break;
				case 1 :
					deleteBook(existId);
					break;
				case 2 :
					break;
				default:
					break;
			}
		}
	};

	private String loadPreferenceKey(String item_key) {
		// A private file separate from the default preferences; a missing key reads as an empty
		// string.
		SharedPreferences data = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		return data.getString(item_key, "");
	}

	private void savePreferenceKey(String item_key, String item_data) {
		SharedPreferences data = getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = data.edit();
		e.putString(item_key, item_data);
		e.apply();
	}

	public void onShopOpenClick(View view) {
		// エレメント情報はタグに設定されている
		targetElement = (WebElement) view.getTag();
		LinkedHashMap<String, Object> data = targetElement.getData();
		String uri_str = (String) data.get("aff_url");
		// The aff_url value is handed to whatever app handles ACTION_VIEW for that URI.
		Uri url = Uri.parse(uri_str);
		Intent intent = new Intent(Intent.ACTION_VIEW, url);
		startActivity(intent);
	}

	// 指定の色設定を各Viewに反映
	public void changeColor(String colorName)
	{
		// Looks up the color set by name and applies it to the main background, list background,
		// empty-result text and a 1dp list divider converted to pixels.
		clsColor c = new clsColor();
		clsColorData cd = c.getColorData(colorName);
		Resources r = this.getResources();

		int colorInt;
		LinearLayout container = findViewById(R.id.container_new);
		colorInt = r.getColor(cd.main_back);
		container.setBackgroundColor(colorInt);

		LinearLayout listBack = findViewById(R.id.lay_list_back);
		colorInt = r.getColor(cd.list_back);
		listBack.setBackgroundColor(colorInt);

		TextView msgNull = findViewById(R.id.msg_newsearch_null);
		msgNull.setTextColor(r.getColor(cd.list_text));
		colorInt = r.getColor(cd.list_div);
		ColorDrawable divColor = new ColorDrawable(colorInt);
		ListView listView = findViewById(R.id.search_list);
		listView.setDivider(divColor);
		listView.setDividerHeight((int) c.convertDpToPixel(1, getApplicationContext()));

		// The adapter receives the name too, so its rows use the same color set.
		viewAdapter.setColorName(colorName);
	}
}
