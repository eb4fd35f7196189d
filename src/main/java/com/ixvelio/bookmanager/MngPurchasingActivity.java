/*
 * Shows purchase totals as a list, either per month of one year or per year, counted either as a
 * number of books or as an amount. settingSearchPage builds a bdate year filter and passes it,
 * with the view and sum modes, to MngPurchasingAdapter. Tapping a year row drills into its months,
 * and tapping a month row that has purchases opens MngActivity for that month; a cancelled return
 * reloads the list. onCreate must run initDb before initListener and settingSearchPage, because
 * both use the list and viewAdapter.
 */
package com.ixvelio.bookmanager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MngPurchasingActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Shared default preferences, read for the saved color name.
	 */
	static SharedPreferences sp;

	private DbHelper helper = null;
	private MngPurchasingAdapter viewAdapter;
	private ProgressDialog pdialog;
	private final int REQUEST_CODE_SHOW_MONTH = 1;
	private VIEWMODE vmode;
	private SUMMODE smode;

	/**
	 * Selects whether rows are years (year) or the months of one year (month).
	 */
	public enum VIEWMODE {
		year,
		month
	}

	/**
	 * onClickMode chooses kingaku for the rb_pmng_kingaku radio button and suu otherwise;
	 * getTaniName picks the unit label from this value.
	 */
	public enum SUMMODE {
		suu,
		kingaku
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mng_purchasing);
		Toolbar mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		//設定ファイルの読み出し(sp)
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		//表示モード設定
		vmode = VIEWMODE.month;
		smode = SUMMODE.suu;

		// 各種のListener・配置などを実装する
		initVisible();
		initDb();
		initListener();
		initEtc();

		Toast.makeText(this, getResources().getString(R.string.msg_pmng_exp_purchasing), Toast.LENGTH_LONG).show();
		// Starts on the month view of the current year.
		settingSearchPage(Integer.parseInt(getYearStr()));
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
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// Only a cancelled result from the month screen triggers a reload.
		if (requestCode == REQUEST_CODE_SHOW_MONTH && resultCode == RESULT_CANCELED) {
			reloadPage();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> items, View view, int position, long id) {
		Intent intent;
		ElementMng cell = (ElementMng)viewAdapter.getItem(position);

		// In year view, the row's date string is parsed as a year, so it must be numeric.
		if (vmode == VIEWMODE.year) {
			vmode = VIEWMODE.month;
			settingSearchPage(Integer.parseInt(cell.getDateStr()));
		} else {
			if (cell.getPcount() > 0) {
				intent = new Intent(this, MngActivity.class);
				intent.putExtra("searchDate", cell.getDateStr());
				intent.putExtra("title", getTitle());
				// Passes bdate as the date column for the opened screen.
				intent.putExtra("dateMode", "bdate");
				startActivityForResult(intent, REQUEST_CODE_SHOW_MONTH);
			} else {
				Toast.makeText(MngPurchasingActivity.this, getResources().getString(R.string.msg_mng_null), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Hides the year button while the year list is already showing.
	 */
	private void initVisible() {
		//年一覧へ移るボタン
		Button yearBtn = findViewById(R.id.btn_pmng_year);
		if (vmode == VIEWMODE.year) {
			yearBtn.setVisibility(View.GONE);
		} else {
			yearBtn.setVisibility(View.VISIBLE);
		}
	}

	private void initDb() {
		//LayoutInflater生成
		LayoutInflater inflater;
		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		helper = new DbHelper(this);
		viewAdapter = new MngPurchasingAdapter(this, helper, inflater);

		ListView lv = findViewById(R.id.search_list);
		lv.setAdapter(viewAdapter);
	}

	private void initListener() {
		//ButtonListener登録
		int[] btnIdArray = {
				R.id.btn_pmng_year,
				R.id.btn_pmng_cancel };
		for (int btnId : btnIdArray) {
			View btn = findViewById(btnId);
			btn.setOnClickListener(this);
		}
		ListView lv = findViewById(R.id.search_list);
		lv.setOnItemClickListener(this);
	}

	private void initEtc() {
		changeColor(sp.getString("ini_value_color", ""));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_pmng_cancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.btn_pmng_year:
				vmode = VIEWMODE.year;
				// Year 0 applies no date filter, which lists all years.
				settingSearchPage(0);
				break;
		}

	}

	/**
	 * Recomputes the list for the chosen sum mode without changing the date filter, then updates
	 * the unit label.
	 */
	public void onClickMode(View view) {
		RadioButton rb = (RadioButton) view;
		if (rb.getId() == R.id.rb_pmng_kingaku) {
			smode = SUMMODE.kingaku;
		} else {
			smode = SUMMODE.suu;
		}
		viewAdapter.reloadData(vmode, smode);
		viewAdapter.setTani(getTaniName());
	}

	/**
	 * The dialog is shown and dismissed around a synchronous load.
	 */
	private void settingSearchPage(int year) {
		//WHERE条件の初期化・定義
		StringBuilder sb = new StringBuilder();
		ArrayList<String> sqlParamArray = new ArrayList<>();

		//---------- 年の設定 ---------- year が 0 の場合は全期間
		showWaitDialog();
		initVisible();
		viewAdapter.setYear(year);
		// Restricts bdate to one whole year through two bound parameters.
		if (year > 0) {
			sb.append(" and bdate between ? and ?");
			// Zero-pads the year to four digits, so 987 becomes 0987.
			String rangeDate = String.format(Locale.JAPAN, "%04d", year) + "/";
			sqlParamArray.add(rangeDate + "01/01");
			sqlParamArray.add(rangeDate + "12/31");
		}
		viewAdapter.setTani(getTaniName());
		String[] sqlWhereStrArray = sqlParamArray.toArray(new String[0]);

		viewAdapter.loadData(vmode, smode, sb.toString(), sqlWhereStrArray);

		//リストの表示
		ListView lv = findViewById(R.id.search_list);
		lv.setVisibility(View.VISIBLE);

		//表示ポジションの復帰（リセット）
		// Posted so the reset runs after the list has taken the new data.
		lv.post(new Runnable() {
			@Override
			public void run() {
				lv.setSelection(0);  //選択位置をリセットする
			}
		});

		//WaitDialogを終了する
		pdialog.dismiss();
	}

	private String getYearStr() {
		// Current year as a four-digit string.
		return (String) DateFormat.format("yyyy", Calendar.getInstance());
	}

	private String getTaniName() {
		String taniname;
		if (smode == SUMMODE.kingaku) {
			taniname = getResources().getString(R.string.msg_pmng_sum_kingaku);
		} else {
			taniname = getResources().getString(R.string.msg_list_book_tani);
		}
		return taniname;
	}

	/**
	 * Reapplies the current modes to the adapter without rebuilding the filter.
	 */
	private void reloadPage() {
		showWaitDialog();
		viewAdapter.setTani(getTaniName());
		viewAdapter.reloadData(vmode, smode);
		pdialog.dismiss();
	}

	//検索中 ダイアログを表示する
	private void showWaitDialog() {
		// Creates the dialog once and reuses it. Because it is not touch-modal and does not dim,
		// the screen behind it stays interactive.
		if (pdialog == null) {
			pdialog = new ProgressDialog(this);
			pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);     //回るくるくるスタイル
			pdialog.setCancelable(true);                                  //キャンセル可
			String mess = getResources().getString(R.string.msg_searching);
			pdialog.setMessage(mess);
			Window window = pdialog.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		pdialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Applies fixed resource colors for the background, list and divider, and sets a divider 1dp
	 * high converted to pixels.
	 */
	public void changeColor(String pColorName) {
		clsColor cColor = new clsColor();
		Resources res = getResources();

		//背景色を設定する
		LinearLayout ll = findViewById(R.id.mainview);
		ll.setBackgroundResource(R.color.mng_main_background);
		ll = findViewById(R.id.list_back_pmng);
		ll.setBackgroundResource(R.color.mng_list_frame);

		//区切り線の色を設定する
		int rColor = res.getColor(R.color.mng_list_sep);
		ColorDrawable cd = new ColorDrawable(rColor);
		ListView lv = findViewById(R.id.search_list);
		lv.setDivider(cd);
		lv.setBackgroundResource(R.color.mng_list_cellback_date);

		//境界線の高さを設定する
		float dps = cColor.convertDpToPixel(1, getApplicationContext());
		lv.setDividerHeight((int)dps);
	}
}
