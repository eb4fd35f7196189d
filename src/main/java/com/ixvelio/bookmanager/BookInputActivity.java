/*
 * Runs the screen for creating, editing or deleting one book record, and chooses its mode from the
 * "id" extra. A value of -1 starts a blank record, -3 fills the fields from search results passed
 * in the extras, and any other value loads that row from the database. The inpdata map links each
 * widget ID to a column key, and loadBook, setWebSearchData, saveBook and the loader callbacks all
 * walk it to move values between widgets, the database and search results. ISBN lookups and the
 * enlarged-image lookup run through LoaderManager, with one shared progress dialog. img_org holds
 * the cover bitmap that saveBook stores.
 */
package com.ixvelio.bookmanager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BookInputActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<LinkedHashMap<String, Object>>> {
	/**
	 * Loader IDs; each one picks its own branch in both onCreateLoader and onLoadFinished.
	 */
	private final int LOADER_ID_BARCODE = 0;
	private final int LOADER_ID_PRODUCT = 1;
	private final int LOADER_ID_IMAGE = 9;
	/**
	 * Created lazily by showWaitDialog and reused for every lookup; onLoadFinished dismisses it.
	 */
	private ProgressDialog pdialog;
	private DbHelper helper = null;
	private clsImage cImage = null;
	private LoaderManager manager = null;
	/**
	 * Input-mode preset from preferences; it is copied into the mode field only for new and
	 * web-filled records, never over a loaded row.
	 */
	private String inmode_string = "";

	/**
	 * Set in onCreate and read later for image size, date defaults, background color and the ad
	 * counter.
	 */
	static SharedPreferences sp;

	/**
	 * Current cover bitmap; null means no image, which saveBook stores as an empty value.
	 */
	private Bitmap img_org;
	/**
	 * -1 for a new record, -3 for web-filled data, otherwise the row being edited; saveBook
	 * updates only when this is positive and inserts otherwise.
	 */
	private long m_id = -1;
	private long parent_id = -1;
	/**
	 * ISBN from the last barcode search, reused as the keyword when that search finds nothing and
	 * the product search is tried instead.
	 */
	private String isbnBck = "";
	/**
	 * Widget ID to column key, in the order createInputData adds them; the two date keys belong to
	 * Buttons and every other key to an EditText.
	 */
	private LinkedHashMap<Integer,String> inpdata = new LinkedHashMap<>();
	private static final int REQUEST_CAPTURE_IMAGE = 100;
	private static final int REQUEST_CAPTURE_GALLARY = 101;
	/**
	 * Built on the first onInmodeClick and kept for the life of the screen.
	 */
	private String[] ary_mode;	//貯めモード
	// パーミッション処理
	private static final int RC_HANDLE_CAMERA_PERM = 2;	//パーミッション用定数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_input);
        setSupportActionBar(findViewById(R.id.toolbar));

		//引き継ぎ
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// getLong yields 0 when the key is absent, and 0 falls through to the load branch below.
		m_id = extras.getLong("id")	;
		parent_id = extras.getLong("parent_id") ;

		/**
		 * SharedPreferences呼び出し
		 */
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		inmode_string = sp.getString("ini_value_inmode", "");

		//初期処理
		helper = new DbHelper(this);
		cImage = new clsImage();
		manager = getLoaderManager();

		//ボタンリスナーの設定
		int[] btnids = {
				R.id.btn_book_save, R.id.btn_book_shop, R.id.btn_book_img_change,
				R.id.btn_book_cancel, R.id.btn_book_delete, R.id.btn_book_isbn,
				R.id.txt_book_buy_date, R.id.txt_book_readed_date
		};
		// Every button shares one listener, which dispatches on the view ID.
		for (int btn : btnids) {
			View v = findViewById(btn);
			v.setOnClickListener(new ButtonClickListener());
		}
		// Must run before loadBook or setWebSearchData, since both iterate inpdata and would fill
		// nothing while it is empty.
		createInputData();

		//表示する画像
		Bitmap bmp = null;
		long lcnt;
		if (m_id == -1) {	//新規
			findViewById(R.id.btn_book_delete).setVisibility(View.GONE);
			//新規登録時は設定済みの入力モードを引き継ぐ
			if(inmode_string.length() > 0){
				EditText edt = findViewById(R.id.txt_book_inmode);
				edt.setText(inmode_string);
			}
			setIniBuyDate();
			setIniReadedDate();
		} else if (m_id == -3) {	//Web取得
			// Returns 0 on success and -3 on failure; on failure the image and the date and mode
			// defaults are skipped.
			lcnt = setWebSearchData(extras);
			if (lcnt >= 0) {
				if (img_org != null) {
					bmp = img_org;
				}
				//新規登録時は設定済みの入力モードを引き継ぐ
				if(inmode_string.length() > 0){
					EditText edt = findViewById(R.id.txt_book_inmode);
					edt.setText(inmode_string);
				}
				setIniBuyDate();
				setIniReadedDate();
			}
		} else {	//更新処理の場合
			// loadBook returns the stored _id when the row exists, so a positive result means
			// img_org was just set from the row.
			lcnt = loadBook(m_id);
			if (lcnt > 0) {
				if (img_org != null) {
					bmp = img_org;
				}
			}
		}

		// Runs after the fields are filled because it reads the affiliate URL field.
		setVisibleBtnShop();

		// Falls back to the bundled placeholder when no cover was found.
		if (bmp == null) {
			Resources rsrc = this.getResources();
			bmp = BitmapFactory.decodeResource(rsrc, R.mipmap.noimage);
		}
		ImageView imgv = findViewById(R.id.book_image);
		imgv.setImageBitmap(bmp);	//対象ImageView

		//上位Folder取得
		String parent_name = helper.tblFolder.getPathFromId(parent_id);
		TextView textView = findViewById(R.id.book_folder_path);
		textView.setText(parent_name);

		//画像クリックリスナーの設定
		setShowMaxImage();

		/**
		 * カラーコードの設定
		 */
		String color_code = sp.getString("ini_value_color", "");
		this.changeColor(color_code);

	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);	//スーパークラスメソッド呼び出し

		//リサイズ
		int img_max_val = 400;
		switch (sp.getString("ini_value_image_size", "")) {
			case "0" : //64
				img_max_val = 64;
				break;
			case "1" : //128
				img_max_val = 128;
				break;
			case "2" : //200
				img_max_val = 200;
				break;
			default:
				break;
		}

		// アクティビティの終了ステータスがOKで入る場合。
		if (RESULT_OK == resultCode) {
			//リクエストコードを元に処理分岐
			if (REQUEST_CAPTURE_IMAGE == requestCode) {
				if(resultData == null) {
					Resources r = getResources();
					Toast.makeText(this, r.getString(R.string.err_imgchange_camera), Toast.LENGTH_LONG).show();
				}else{
					try {
						Bundle bndl = resultData.getExtras();
						// The capture intent is sent without an output location, so the result
						// bitmap is read from the "data" extra.
						Bitmap image2 = (Bitmap) bndl.get("data");
						if (image2 == null) {
							Resources r = getResources();
							Toast.makeText(this, r.getString(R.string.err_imgchange_camera), Toast.LENGTH_LONG).show();
							return;
						}
						//リサイズ処理
						img_org = cImage.changeBitmapScale(image2, img_max_val);
						ImageView imgv = findViewById(R.id.book_image);
						imgv.setImageBitmap(image2);

					} catch (Exception ex) {
						Resources r = getResources();
						Toast.makeText(this, r.getString(R.string.err_imgchange_camera), Toast.LENGTH_LONG).show();

					}
				}
			} else if (REQUEST_CAPTURE_GALLARY == requestCode) {
				if (resultData == null) {
					Resources r = getResources();
					Toast.makeText(this, r.getString(R.string.err_imgchange_file), Toast.LENGTH_LONG).show();
				}else{
					try {
						//画像の取得
						Uri uri = resultData.getData();
						// The picked content URI is opened through the content resolver, and the
						// stream is closed once it is decoded.
						InputStream in = getContentResolver().openInputStream(uri);
						Bitmap image2 = BitmapFactory.decodeStream(in);
						in.close();
						//リサイズ処理
						image2 = cImage.changeBitmapScale(image2, img_max_val);
						img_org = image2;
						ImageView imgv = findViewById(R.id.book_image);
						imgv.setImageBitmap(image2);

					} catch (IOException ex) {
						Resources r = getResources();
						Toast.makeText(this, r.getString(R.string.err_imgchange_file), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	public Loader<ArrayList<LinkedHashMap<String, Object>>>
	onCreateLoader(int id, Bundle args) {
		MainHttpAsyncLoader loader = null;
		String url;
		// All three loaders read the "isbn" key; the product search sends it as its keyword.
		String isbn = args.getString("isbn");
		String strImageSize = sp.getString("ini_value_image_size", "");
		switch(id){
			// Query parameters are appended in order, giving a URL like
			// base?applicationId=A&affiliateId=B&outOfStockFlag=1&isbn=N.
			case LOADER_ID_BARCODE :
				url = args.getString("rakutenUrl");
				url += "?applicationId=" + args.getString("applicationId");
				url += "&affiliateId=" + args.getString("affiliateId");
				url += "&outOfStockFlag=1";
				url += "&isbn=" + isbn;
				loader = new MainHttpAsyncLoader(this, url, ParseRakutenBookData.INCLUCE_IMAGE, strImageSize, LOADER_ID_BARCODE, isbn);
				// Starts the background load at once instead of waiting for a later start call.
				loader.forceLoad();
				break;
			case LOADER_ID_PRODUCT :
				url = args.getString("rakutenUrl");
				url += "?applicationId=" + args.getString("applicationId");
				url += "&affiliateId=" + args.getString("affiliateId");
				url += "&outOfStockFlag=1";
				url += "&keyword=" + isbn;

				loader = new MainHttpAsyncLoader(this, url, ParseRakutenBookData.INCLUCE_IMAGE, strImageSize, LOADER_ID_PRODUCT, isbn);

				loader.forceLoad();
				break;
			case LOADER_ID_IMAGE:
				OpenBdHttpAsyncLoader loader2 = new OpenBdHttpAsyncLoader(this, isbn);
				loader2.forceLoad();
				// Returned directly because this loader is a different class from the search
				// loader.
				return loader2;
		}
		// Null for an ID this method does not handle.
		return loader;
	}

	@SuppressWarnings("unchecked")	//unchecked告知を抑止
	@Override
	public void onLoadFinished(Loader<ArrayList<LinkedHashMap<String, Object>>> loader,
							   ArrayList<LinkedHashMap<String, Object>> data) {
		Integer key;
		String dbKey;
		EditText editText;
		String value;
		String[] ary;
		String searchValue;
		Integer cnt;
		LinkedHashMap<String, Object> eldata;
		// The same ID that was passed to initLoader, which selects the branch below.
		int loaderId = loader.getId();

		switch (loaderId) {
			case LOADER_ID_BARCODE : //ISBNをバークード検索
				// Results are read from index 1, so a list needs at least two entries to count as
				// a hit.
				if (data == null || data.size() <= 1) {
					startBbookSearchInRakutenProduct();
					// The wait dialog stays up for the fallback search, whose result dismisses it.
					return;
				} else {
					eldata = data.get(1);

					for (Map.Entry<Integer, String> entry : inpdata.entrySet()) {
						key = entry.getKey();
						dbKey = entry.getValue();

						// Mode, memo and both dates are left as the user set them; every other
						// mapped field is overwritten from the result.
						switch (dbKey) {
							case "inmode":
							case "memo":
							case "bdate":
							case "sd_conv":
								break;
							default:
								editText = findViewById(key);
								if (editText != null) {
									value = (String) eldata.get(dbKey);
									editText.setText(value);
								}
						}
					}
					// cnt counts the items before the first exact match: with items {A,B,C}, "B"
					// gives 1, while no match gives 3, which resets to the first item; an empty
					// value also selects 0.
					searchValue = (String) eldata.get("size");
					ary = getResources().getStringArray(R.array.size_items);
					cnt = 0;
					if (searchValue.length() != 0) {
						for (String s : ary) {
							if (!searchValue.equals(s)) {
								cnt++;
							} else {
								break;
							}
						}
					}
					if (cnt >= ary.length) {
						cnt = 0; //先頭に設定
					}
					Spinner spn = findViewById(R.id.spn_book_size);
					spn.setSelection(cnt);	//判型

					// The current cover is replaced only when the result carries an image.
					Bitmap image = (Bitmap) eldata.get("image");
					if (image != null) {
						this.img_org = image;
						ImageView imgv = findViewById(R.id.book_image);
						imgv.setImageBitmap(image);
					}

					//ショップボタンの設定
					setVisibleBtnShop();
					Toast.makeText(this, getResources().getString(R.string.msg_isbn_complete), Toast.LENGTH_SHORT).show();

				}
				break;
			case LOADER_ID_PRODUCT : //書籍名で楽天商品検索
				// When the fallback search also finds nothing, an error toast is shown and the
				// fields are left unchanged.
				if (data == null || data.size() <= 1) {
					Toast.makeText(this, getResources().getString(R.string.err_isbn_server), Toast.LENGTH_SHORT).show();
				} else {
					eldata = data.get(1);

					for (Map.Entry<Integer, String> entry : inpdata.entrySet()) {
						key = entry.getKey();
						dbKey = entry.getValue();

						switch (dbKey) {
							case "inmode" :
							case "memo" :
							case "bdate" :
							case "sd_conv" :
								break;
							default :
								editText = findViewById(key);
								if (editText != null) {
									value = (String) eldata.get(dbKey);
									editText.setText(value);
								}
						}


					}
					searchValue = (String) eldata.get("size");
					ary = getResources().getStringArray(R.array.size_items);
					cnt = 0;
					if (searchValue.length() != 0) {
						for (String s : ary) {
							if (!searchValue.equals(s)) {
								cnt++;
							} else {
								break;
							}
						}
					}
					if(cnt >= ary.length){
						cnt = 0; //先頭に設定
					}
					Spinner spn = findViewById(R.id.spn_book_size);
					spn.setSelection(cnt);	//判型

					Bitmap image = (Bitmap)eldata.get("image");
					if(image != null){
						this.img_org = image;
						ImageView imgv = findViewById(R.id.book_image);
						imgv.setImageBitmap(image);
					}

					//ショップボタンの設定
					setVisibleBtnShop();
					Toast.makeText(this, getResources().getString(R.string.msg_isbn_complete), Toast.LENGTH_SHORT).show();
				}
				break;
			case LOADER_ID_IMAGE :
				Bitmap fetched_image = null;
				// This loader's result is read from index 0, unlike the search loaders, which use
				// index 1.
				if(data != null && data.size() > 0){
					eldata = data.get(0);
					fetched_image = (Bitmap)eldata.get("image");
				}
				Bitmap current_image = null;
				ImageView imgv = findViewById(R.id.book_image);
				// With no fetched image, the displayed cover goes as img01 and img02 is null;
				// otherwise the fetched image is img01 and the displayed cover is img02.
				if(fetched_image == null){
					fetched_image = ((BitmapDrawable)imgv.getDrawable()).getBitmap();
				}else{
					current_image = ((BitmapDrawable)imgv.getDrawable()).getBitmap();
				}
				Intent intent = new Intent(getApplication(), BookMagnifiedActivity.class);
				intent.putExtra("img01", fetched_image);
				intent.putExtra("img02", current_image);
				startActivity(intent);
				break;
		}
		// Reached by every branch except the barcode miss above, which keeps the dialog open for
		// its fallback.
		pdialog.dismiss();
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<LinkedHashMap<String, Object>>> loader) {
	}

	/**
	 * ボタンクリック用リスナー
	 */
	class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.btn_book_save :
					startSaveBook();
					break;

				case R.id.btn_book_cancel :
					// Result codes from this screen: -1 for cancel, 1 or -2 from save, and 2 from
					// delete.
					setResult(-1);
					finish();
					break;
				case R.id.btn_book_shop :
					IntentShop();
					break;
				case R.id.btn_book_isbn :
					//文字列の取り出し(ISBN13)
					//キーボードを消す
					InputMethodManager method = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					method.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					String isbncode = ((EditText)findViewById(R.id.txt_book_isbn)).getText().toString();
					// The minimum length comes from a resource string; shorter input is rejected
					// before any network call.
					int bar_len = Integer.parseInt(getResources().getString(R.string.barcode_len));
					if(isbncode.length() < bar_len){
						Toast.makeText(BookInputActivity.this, getResources().getString(R.string.err_isbn_input), Toast.LENGTH_SHORT).show();
					}else{
						startBbookSearchInRakuten(isbncode);
					}
					break;
				case R.id.btn_book_img_change :
					imgchangeOnClickHandler();
					break;
				case R.id.btn_book_delete :
					deleteBookPrepare();
					break;
				case R.id.txt_book_buy_date :
					inputBuyDate();
					break;
				case R.id.txt_book_readed_date :
					inputReadedDate();
					break;
			}
		}
	}

	/**
	 * 入力項目作成
	 */
	private void createInputData(){
		// Insertion order here is the order every loader, load and save loop visits the fields.
		this.inpdata.put(R.id.txt_book_title, "title");
		this.inpdata.put(R.id.txt_book_title_kana, "title_kana");
		this.inpdata.put(R.id.txt_book_isbn, "isbn");
		this.inpdata.put(R.id.txt_book_subtitle, "subtitle");
		this.inpdata.put(R.id.txt_book_subtitle_kana, "subtitle_kana");
		this.inpdata.put(R.id.txt_book_author, "author");
		this.inpdata.put(R.id.txt_book_author_kana, "author_kana");
		this.inpdata.put(R.id.txt_book_publisher, "publisher");
		this.inpdata.put(R.id.txt_book_series, "series");
		this.inpdata.put(R.id.txt_book_series_kana, "series_kana");
		this.inpdata.put(R.id.txt_book_sales_date, "sales_date");
		this.inpdata.put(R.id.txt_book_price, "price");
		this.inpdata.put(R.id.txt_book_url, "url");
		this.inpdata.put(R.id.txt_book_aff_url, "aff_url");
		this.inpdata.put(R.id.txt_book_buy_date, "bdate");
		this.inpdata.put(R.id.txt_book_readed_date, "sd_conv");
		this.inpdata.put(R.id.txt_book_memo, "memo");
		this.inpdata.put(R.id.txt_book_inmode, "inmode");
	}

	/**
	 * 項目にデータロード
	 * @param id long int 読み込み対象ID
	 * @return long int 読み込んだID(エラー時は負数)
	 */
	public long loadBook(long id){
		// Starts as the requested id and is returned unchanged when no row matches.
		long lcnt = id;
		Integer key;
		String dbKey;
		Button btnWidget;
		EditText editText;
		byte[] binary;
		String sql;
		SQLiteDatabase db;

		//メインデータの取得
		LinkedHashMap<String, Integer> col = helper.tblBook.getColumns();
		try{
			db = helper.getReadableDatabase();
		}catch(Exception ex) {
			lcnt = -1;
			return lcnt;
		}


		sql = helper.tblBook.getSelectSQL();
		// The select is narrowed to the single row with this primary key.
		sql += " WHERE _id=" + id;

		try{
			Cursor cursor = db.rawQuery(sql, null);
			if(cursor.moveToNext()){
				lcnt = cursor.getLong(col.get("_id"));
				this.parent_id = cursor.getLong(col.get("parent_id"));

				for(Map.Entry<Integer,String> entry : inpdata.entrySet()){
					key = entry.getKey();
					dbKey = entry.getValue();
					switch(dbKey){
						case "bdate":
						case "sd_conv" :
							// The date fields are Buttons, so they are read as Buttons instead of
							// EditTexts.
							btnWidget = findViewById(key);
							if(btnWidget != null){
								btnWidget.setText(cursor.getString(col.get(dbKey)));
							}
							break;
						case "size" :
							break;
						default :
							editText = findViewById(key);
							if(editText != null){
								editText.setText(cursor.getString(col.get(dbKey)));
							}
					}
				}
				// Size is not in inpdata; it is mapped to the spinner position after the loop,
				// with the same matching rule as the loader results.
				Spinner spn = findViewById(R.id.spn_book_size);
				String searchValue = cursor.getString(col.get("size"));
				String[] ary = getResources().getStringArray(R.array.size_items);
				int cnt = 0;
				if(searchValue.length() != 0){
					for (String s : ary) {
						if (!searchValue.equals(s)) {
							cnt++;
						} else {
							break;
						}
					}
				}
				if(cnt >= ary.length){
					cnt = 0; //先頭に設定
				}
				spn.setSelection(cnt);
				TextView txv = findViewById(R.id.datetimeText);
				txv.setText(cursor.getString(col.get("c_dtm")));

				// A null blob, or one of length 0 or 1, means no image; saveBook writes an empty
				// value when img_org is null.
				binary = cursor.getBlob(col.get("img"));
				if(binary == null) {
					img_org = null;
				}else{
					if(binary.length <= 1){
						img_org = null;
					}else {
						BitmapFactory.Options op = new BitmapFactory.Options();
						img_org = BitmapFactory.decodeByteArray(binary, 0, binary.length, op);
					}
				}

			}
			cursor.close();
		}catch(Exception ex){
			// Any failure while reading returns -3; the finally block closes the database
			// whichever way the read ends.
			lcnt = -3;
		}finally{
			db.close();
		}
		return lcnt;

	}

	/**
	 * Web取得データを項目にセット
	 * @param mbndl Bundle
	 * @return long lcnt 0:成功 -3:失敗
	 */
	public long setWebSearchData(Bundle mbndl){
		long lcnt = 1;
		Button btnWidget;
		EditText editText;
		String searchValue;
		searchValue = "";
		Integer key;
		String dbKey;

		try{
			for(Map.Entry<Integer,String> entry : inpdata.entrySet()){
				key = entry.getKey();
				dbKey = entry.getValue();
				// Missing keys yield null from the bundle and are passed straight to setText.
				searchValue = mbndl.getString(dbKey);
				switch(dbKey){
					case "bdate" :
					case "sd_conv" :
						btnWidget = findViewById(key);
						if(btnWidget != null){
							btnWidget.setText(searchValue);
						}
						break;
					case "size" :
						break;
					default :
						editText = findViewById(key);
						if(editText != null) {
							editText.setText(searchValue);
						}
				}
			}
			searchValue = mbndl.getString("size");
			String[] ary = getResources().getStringArray(R.array.size_items);
			int cnt = 0;
			if(searchValue.length() != 0){
				for (String s: ary) {
					// Only this size match ignores case; loadBook and the loader results compare
					// exactly.
					if(!searchValue.equalsIgnoreCase(s)){
						cnt++;
					}else{
						break;
					}
				}
			}
			Spinner spn = findViewById(R.id.spn_book_size);
			if(cnt >= ary.length){
				cnt = 0; //先頭に設定
			}
			spn.setSelection(cnt);	//判型

			// Success is set before the image is read; a failing cast in the next line still turns
			// the result into -3.
			lcnt = 0;
			img_org = (Bitmap)mbndl.get("img");

		}catch(Exception ex){
			lcnt = -3;
		}
		return lcnt;
	}

	/**
	 * DB更新
	 * @return long lcnt 保存したID(失敗時は0以下)
	 */
	public long saveBook(){
		long lcnt = 0;
		Integer key;
		ContentValues values;
		SQLiteDatabase db;

		try{
			db = helper.getWritableDatabase();
		}catch(Exception ex) {
			// -9 means the database could not be opened, so nothing was written.
			lcnt = -9;
			return lcnt;
		}

		try{
			values = new ContentValues();
			// parent_id is always written, so an update also stores the record under the current
			// folder.
			values.put("parent_id", this.parent_id);
			String dbKey;

			for(Map.Entry<Integer,String> entry : inpdata.entrySet()){
				key = entry.getKey();
				dbKey = entry.getValue();
				switch(dbKey){
					case "bdate" :
					case "sd_conv" :
						// Date Buttons are saved as shown, so a cleared date is stored as an empty
						// string.
						values.put(dbKey, ((Button)findViewById(key)).getText().toString());
						break;
					default :
						values.put(dbKey, ((EditText)findViewById(key)).getText().toString());
				}
			}
			Spinner spn = findViewById(R.id.spn_book_size);
			String val = (String)spn.getSelectedItem();
			values.put("size", val);
			// c_dtm is rewritten with the current time on every save; loadBook shows it in
			// datetimeText.
			values.put("c_dtm", (String)DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance()));
			if(img_org == null){
				// An empty value stands for no image, and loadBook reads blobs of length 1 or less
				// back as null.
				values.put("img", "");
			}else{
				values.put("img", cImage.getByteArrayFromBitmap(img_org));
			}

			// update returns the number of rows changed, which is turned into m_id on success so
			// the caller always gets an id; insert returns the new row id, or -1 when it fails.
			if(this.m_id > 0){
				lcnt = db.update(DbTblDatBook.TBL_NAME, values, "_id=" + this.m_id, null);
				if(lcnt > 0){
					lcnt = this.m_id;
				}
			}else{
				lcnt = db.insert(DbTblDatBook.TBL_NAME, null, values);
			}
			// Runs after any insert or update that did not throw, whatever count it returned.
			addAdvCounter();
		}catch(Exception ex){
			lcnt = -2;
		}finally{
			db.close();
		}

		return lcnt;
	}

	/**
	 * 登録済書籍情報削除
	 * @return long cnt
	 */
	public long deleteBook(){
		SQLiteDatabase db;
		// Returns -1 when the database will not open, -2 on error, and 0 when m_id is not positive
		// or no row matched.
		long lcnt = -1;
		try{
			db = helper.getWritableDatabase();
		} catch(Exception ex){
			return lcnt;
		}

		try{
			if(this.m_id > 0) {
				lcnt = db.delete(DbTblDatBook.TBL_NAME, "_id=" + this.m_id, null);
			}
		}catch(Exception ex){
			lcnt = -2;
		}finally{
			db.close();
		}
		return lcnt;
	}

	/**
	 * 楽天Web検索ISBN書籍検索(非同期)
	 * @param isbn String
	 */
	public void startBbookSearchInRakuten(String isbn){
		Bundle args = new Bundle();
		args.putString("rakutenUrl", getResources().getString(R.string.rakutenUrl));
		args.putString("applicationId", getResources().getString(R.string.rakutenApplicationId));
		args.putString("affiliateId", getResources().getString(R.string.rakutenaffiliateId));
		args.putString("isbn", isbn);
		// Kept so the product-search fallback can reuse this ISBN without reading the field again.
		this.isbnBck = isbn;

		showWaitDialog();
		// Destroying the old loader first makes initLoader build a new one with these args,
		// instead of handing back the cached result.
		Loader<ArrayList<LinkedHashMap<String, Object>>> loader = this.manager.getLoader(LOADER_ID_BARCODE);
		if(loader != null){
			this.manager.destroyLoader(LOADER_ID_BARCODE);
		}
		this.manager.initLoader(LOADER_ID_BARCODE, args, this);
	}

	/**
	 * 楽天Web検索書籍名書籍検索(非同期)
	 */
	public void startBbookSearchInRakutenProduct(){
		Bundle args = new Bundle();
		args.putString("rakutenUrl", getResources().getString(R.string.rakutenProductUrl));
		args.putString("applicationId", getResources().getString(R.string.rakutenApplicationId));
		args.putString("affiliateId", getResources().getString(R.string.rakutenaffiliateId));
		//検索キーワードはローダー側で"isbn"から取り出す
		args.putString("isbn", this.isbnBck);

		showWaitDialog();
		Loader<ArrayList<LinkedHashMap<String, Object>>> loader = this.manager.getLoader(LOADER_ID_PRODUCT);
		if(loader != null){
			this.manager.destroyLoader(LOADER_ID_PRODUCT);
		}
		this.manager.initLoader(LOADER_ID_PRODUCT, args, this);
	}

	private void showWaitDialog(){
		if (this.pdialog == null) {
			this.pdialog = new ProgressDialog(this);
			this.pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);	//スタイル設定 スピナー
			// Back dismisses the dialog, but the loader keeps running and onLoadFinished still
			// fires.
			this.pdialog.setCancelable(true);
			String msg = getResources().getString(R.string.msg_searching);
			this.pdialog.setMessage(msg);
		}
		this.pdialog.show();
	}
	/**
	 * 保存処理
	 */
	private void startSaveBook() {
		String isbn = ((EditText) findViewById(R.id.txt_book_isbn)).getText().toString();
		boolean err = false;
		long ext_id;
		// An empty ISBN skips the duplicate check entirely.
		if (isbn.length() > 0) {
			ext_id = helper.tblBook.getIdFromIsbn(isbn, this.m_id);
			// With m_id passed in, any positive id returned is treated as a clash, and the toast
			// is shown instead of saving.
			if ( ext_id > 0) {
				err = true;
				Toast.makeText(BookInputActivity.this, getResources().getString(R.string.err_isbn_existed), Toast.LENGTH_SHORT).show();
			}
		}
		if (!err) {
			long lcnt = saveBook();
			if (lcnt > 0) {
				//保存したIDを呼び出し元へ返す
				Intent intent = new Intent(BookInputActivity.this, WebSearchActivity.class);
				intent.putExtra("id", lcnt);
				setResult(1 , intent);
			} else {
				// The screen finishes even when the save fails, reporting -2 to the caller.
				setResult(-2);
			}
			finish();
		}
	}

	/**
	 * PRボタンの表示
	 */
	private void setVisibleBtnShop(){
		Button btnWidget = findViewById(R.id.btn_book_shop);
		String aff_url = ((EditText)findViewById(R.id.txt_book_aff_url)).getText().toString();
		// The shop button is shown only when an affiliate URL is present.
		if(aff_url.length() > 0){
			btnWidget.setVisibility(View.VISIBLE);
		}else{
			btnWidget.setVisibility(View.GONE);
		}
	}
	/**
	 * アフィリエイトURLを開く
	 */
	private void IntentShop(){
		EditText edt = findViewById(R.id.txt_book_aff_url);
		String aff_link = edt.getText().toString();
		Uri uri = Uri.parse(aff_link);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		//遷移
		startActivity(intent);
	}
	/**
	 * 拡大表示
	 */
	private void setShowMaxImage(){
		ImageView imgv = findViewById(R.id.book_image);
		imgv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				EditText edt = findViewById(R.id.txt_book_isbn);
				args.putString("isbn", edt.getText().toString());

				showWaitDialog();
				// Same destroy-then-init pattern as the searches; the ISBN is read from the field
				// at the moment of the tap.
				Loader<ArrayList<LinkedHashMap<String, Object>>> loader = manager.getLoader(LOADER_ID_IMAGE);
				if(loader != null){
					manager.destroyLoader(LOADER_ID_IMAGE);
				}
				manager.initLoader(LOADER_ID_IMAGE, args, BookInputActivity.this);
			}
		});
	}

	/**
	 * ダイアログから画像変更
	 * 関連
	 * mImageItemListener
	 */
	public void imgchangeOnClickHandler(){
		//アラートダイアログ用インスタンスを生成
		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		List<String> itemList = new ArrayList<>();
		itemList.add(getResources().getString(R.string.imgchange_camera));
		itemList.add(getResources().getString(R.string.imgchange_gallery));
		itemList.add(getResources().getString(R.string.imgchange_rotate));


		String[] items        = itemList.toArray(new String[0]);

		// The list positions 0, 1 and 2 must stay in step with the cases in mImageItemListener.
		adb.setItems(items, mImageItemListener);

		// AlertDialogを作成して表示
		AlertDialog alertDialog = adb.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();

	}

	private void rotateImage(){
		if(this.img_org == null) {
			Resources r = getResources();
			Toast.makeText(this, r.getString(R.string.err_imgchange_file), Toast.LENGTH_LONG).show();
		}else{
			Bitmap image;
			// Each call turns the stored image a further 90 degrees, so four calls bring it back
			// to its start.
			image = this.cImage.changeBitmapRotate(this.img_org, 90);
			ImageView imgv = findViewById(R.id.book_image);
			imgv.setImageBitmap(image);
			this.img_org = image;
		}
	}

	/**
	 * 画像変更ダイアログイベント処理
	 * 画像変更ダイアログのイベント処理 選択時の処理
	 */
	DialogInterface.OnClickListener mImageItemListener = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {

				case 0:	//camera
					//カメラ動作権限チェック
					int rc = ActivityCompat.checkSelfPermission(BookInputActivity.this, android.Manifest.permission.CAMERA);
					//パーミッション許可済みの場合
					if (rc == PackageManager.PERMISSION_GRANTED) {
						Intent mediaIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						startActivityForResult(mediaIntent, REQUEST_CAPTURE_IMAGE);
					} else {
						requestCameraPermission();
					}
					break;
				case 1:
					//ギャラリーから画像を選択するインテント生成
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_CAPTURE_GALLARY);
					break;
				case 2:
					rotateImage();
					break;
			}
		}
	};

	/**
	 * 登録済書籍削除処理
	 */
	private void deleteBookPrepare(){
		String title_work = ((EditText)findViewById(R.id.txt_book_title)).getText().toString();
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		String titleStr = getResources().getString(R.string.title_book_delete);
		alertDlg.setTitle(titleStr);
		alertDlg.setIcon(R.mipmap.caution);
		titleStr = "[" +  title_work + "] ";
		titleStr += getResources().getString(R.string.msg_book_delete_1) + "\n";
		titleStr += getResources().getString(R.string.msg_book_delete_2);
		alertDlg.setMessage(titleStr);

		// はいボタンクリック
		alertDlg.setPositiveButton(
				getResources().getString(R.string.btn_book_delete_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						long lcnt = deleteBook();
						// Any non-negative count finishes the screen, including 0 when no row was
						// deleted; on errors the screen stays open.
						if(lcnt >= 0){
							setResult(2);
							finish();
						}
					}
				});

		//いいえボタン処理
		alertDlg.setNegativeButton(
				getResources().getString(R.string.btn_book_delete_cancel),
				null);

		// 表示
		alertDlg.show();

	}

	/**
	 * モード入力
	 * @param view View
	 */
	public void onInmodeClick(View view){
		if(this.ary_mode == null){
			createInmodeData();
		}
		String sTitle = getResources().getString(R.string.book_select_inmode);
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(sTitle);
		// The selected item's index chooses the matching string in ary_mode.
		ab.setItems(this.ary_mode, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String bs_seltext = ary_mode[which];
				EditText et = findViewById(R.id.txt_book_inmode);
				et.setText(bs_seltext);
			}
		});
		AlertDialog alertDialog = ab.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	/**
	 * モードデータ作成
	 */
	private void createInmodeData(){
		int i;
		List<String> list = new ArrayList<>();
		// Modes from the mode table come first, then modes used by books that the table lacks: a
		// table of [A,B] and books using [B,C] give [A,B,C].
		List<String> list_mode = this.helper.tblInmode.loadData();
		List<String> list_inmode = this.helper.tblBook.loadGroupingModeData();
		for(i = 0; i < list_mode.size(); i++){
			list.add(list_mode.get(i));
		}
		String data;
		for(i = 0; i < list_inmode.size(); i++){
			data = list_inmode.get(i);
			if(!list_mode.contains(data)){
				list.add(data);
			}
		}
		this.ary_mode = list.toArray(new String[0]);

	}

	/**
	 * 購入日処理
	 */
	private void inputBuyDate(){
		Button btn = findViewById(R.id.txt_book_buy_date);
		String date_string = btn.getText().toString();
		int year;
		int month;
		int date;
		// Text shorter than 10 characters opens the picker on today; otherwise it is parsed as
		// YYYY/MM/DD, and the month is lowered by one because the picker counts months from 0.
		if(date_string.length() < 10){	//今日
			final Calendar cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			date = cal.get(Calendar.DATE);
		}else{	//登録済日
			year = Integer.parseInt(date_string.substring(0, 4));
			month = Integer.parseInt(date_string.substring(5, 7)) - 1;
			date = Integer.parseInt(date_string.substring(8, 10));
		}
		DatePickerDialog dpd = new DatePickerDialog(this, DateSetListener, year, month, date);
		// The neutral button clears the date, which is how a date is set back to empty.
		dpd.setButton(DatePickerDialog.BUTTON_NEUTRAL, getString(R.string.msg_date_clear), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearBuyDate();
			}
		});
		dpd.show();
	}
	private void setIniBuyDate(){
		// "0" means default to today; any other value leaves the field as the layout set it.
		String ini_bdate = sp.getString("ini_value_bdate", "0");
		if(ini_bdate.equals("0")){	//今日
			Button btn;
			String date_string;
			final Calendar cal = Calendar.getInstance();
			date_string = createDateString(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));

			btn = findViewById(R.id.txt_book_buy_date);
			btn.setText(date_string);

		}
	}
	DatePickerDialog.OnDateSetListener DateSetListener =
			new DatePickerDialog.OnDateSetListener(){
				@Override
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
					Button btn = findViewById(R.id.txt_book_buy_date);
					// The picker's 0-based month is raised by one before formatting.
					String date_string = createDateString(year, month + 1, dayOfMonth);
					btn.setText(date_string);
				}
			};
	private void clearBuyDate(){
		Button btn = findViewById(R.id.txt_book_buy_date);
		btn.setText("");
	}

	/**
	 * 既読日処理
	 */
	private void inputReadedDate(){
		Button btn = findViewById(R.id.txt_book_readed_date);
		String date_string = btn.getText().toString();
		int year;
		int month;
		int date;
		// Same parsing rule as inputBuyDate, so both date Buttons must hold the 10-character form
		// produced by createDateString.
		if(date_string.length() < 10){	//今日
			final Calendar cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			date = cal.get(Calendar.DATE);
		}else{	//登録済日
			year = Integer.parseInt(date_string.substring(0, 4));
			month = Integer.parseInt(date_string.substring(5, 7)) - 1;
			date = Integer.parseInt(date_string.substring(8, 10));
		}
		DatePickerDialog dpd = new DatePickerDialog(this, ReadedDateSetListener, year, month, date);
		dpd.setButton(DatePickerDialog.BUTTON_NEUTRAL, getString(R.string.msg_date_clear), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearReadedDate();
			}
		});
		dpd.show();
	}
	private void setIniReadedDate(){
		// Same rule as setIniBuyDate, read from a separate preference for the read date.
		String ini_rdate = sp.getString("ini_value_rdate", "0");
		if(ini_rdate.equals("0")) {   //今日
			Button btn;
			String date_string;
			final Calendar cal = Calendar.getInstance();
			date_string = createDateString(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));

			btn = findViewById(R.id.txt_book_readed_date);
			btn.setText(date_string);

		}
	}
	DatePickerDialog.OnDateSetListener ReadedDateSetListener =
			new DatePickerDialog.OnDateSetListener(){
				@Override
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
					Button btn = findViewById(R.id.txt_book_readed_date);
					String date_string = createDateString(year, month + 1, dayOfMonth);
					btn.setText(date_string);
				}
			};
	private void clearReadedDate(){
		Button btn = findViewById(R.id.txt_book_readed_date);
		btn.setText("");
	}

	/**
	 * YYYY/MM/DD形式で日付を取り出す
	 * @param year int
	 * @param month int
	 * @param date int
	 * @return String
	 */
	private String createDateString(int year, int month, int date){
		// Pads the year to 4 digits and the month and day to 2, giving the 10-character form whose
		// parts inputBuyDate and inputReadedDate read at offsets 0, 5 and 8.
		String date_string = "";
		date_string += String.format(Locale.JAPAN, "%1$04d", year);
		date_string += "/";
		date_string += String.format(Locale.JAPAN, "%1$02d", month);
		date_string += "/";
		date_string += String.format(Locale.JAPAN, "%1$02d", date);
		return date_string;
	}

	/**
	 * カラーデータ取得
	 * @param color_code String
	 */
	public void changeColor(String color_code){
		int colorId;
		clsColor color = new clsColor();
		clsColorData colorData;

		// Resolves the preference code to a color set; only its main background is applied, to the
		// root container.
		colorData = color.getColorData(color_code);

		colorId = getResources().getColor(colorData.main_back);

		LinearLayout container = findViewById(R.id.container_book_input);

		container.setBackgroundColor(colorId);
	}

	/**
	 * 写真の撮影権限を求める
	 */
	private void requestCameraPermission() {
		final String[] permissions = new String[]{android.Manifest.permission.CAMERA};

		// When no rationale is needed, permission is requested at once; otherwise a snackbar
		// explains why, and its action button makes the request.
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
				android.Manifest.permission.CAMERA)) {
			ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
			return;
		}

		final BookInputActivity thisActivity = this;
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityCompat.requestPermissions(thisActivity, permissions, RC_HANDLE_CAMERA_PERM);
			}
		};

		Snackbar.make(findViewById(R.id.container_book_input), R.string.err_permission_camera_rationale,
				Snackbar.LENGTH_INDEFINITE)
				.setAction(R.string.btn_barcode_ok, listener)
				.show();
	}

	/**
	 * 広告表示用のカウンタを加算するメソッド
	 */
	private void addAdvCounter(){
		// Each save adds 20 to the stored counter.
		int addAdvCntValue = 20;	//追加カウンタ値
		this.addAdvCounter(addAdvCntValue);
	}
	private void addAdvCounter(int v){
		String advKey = getResources().getString(R.string.advPrefereceKey);
		// Reads the current count (0 if absent), adds v, and writes the sum back asynchronously
		// with apply.
		int setAdvCntValue = sp.getInt(advKey, 0) + v;

		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(advKey, setAdvCntValue);
		editor.apply();
	}

}
