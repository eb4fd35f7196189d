/*
 * Shows totals of book rows grouped by the sd_conv date, either per month of one year or per year,
 * through MngReadingAdapter. It starts in month mode for the current year, counting rows.
 * settingSearchPage stores the year on the adapter, builds a date-range filter and loads.
 * reloadPage and onClickMode instead rerun the adapter's saved filter under the current modes.
 * Tapping a year row switches to month mode for that year, and tapping a month row whose total is
 * not zero opens MngActivity for that month. vmode and smode hold the shared state passed to every
 * load.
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

public class MngReadingActivity extends AppCompatActivity  implements AdapterView.OnItemClickListener, View.OnClickListener{
    //enum=====
    public enum VIEWMODE{
        year,
        month
    }
    /**
     * suu counts rows and kingaku sums price in the adapter's query.
     */
    public enum SUMMODE{
        suu,
        kingaku
    }
    //定数=====
    private final int REQUEST_CODE_SHOW_MONTH = 1;      //[読了冊数]月一覧表示
    //共有変数=====
    static SharedPreferences sp;
    //変数=====
    private ProgressDialog pdialog;     // プログレスダイアログ
    private DbHelper helper = null;
    private VIEWMODE vmode;     //表示モード
    private SUMMODE smode;      //集計モード
    private MngReadingAdapter viewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mng_reading);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //共有変数
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        //変数
        vmode = VIEWMODE.month;     //月別で表示
        smode = SUMMODE.suu;        //件数集計
        //画面初期化
        initVisible();
        // Must run before settingSearchPage, which uses the adapter created here.
        initDb();
        initListener();
        initEtc();
        /** 説明表示 */
        Resources res = getResources();
        String expStr = res.getString(R.string.msg_pmng_exp_reading);      //処理説明
        Toast.makeText(MngReadingActivity.this, expStr, Toast.LENGTH_LONG).show();
        //DB検索
        //今年のデータを表示
        settingSearchPage(Integer.parseInt(getYearStr()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics用
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        // Analytics用
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only a cancelled return from the month detail screen triggers a reload of the totals.
        if(requestCode == REQUEST_CODE_SHOW_MONTH && resultCode == RESULT_CANCELED){
            reloadPage();
        }
    }

    /**
     * DB検索
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ElementMng itemData = (ElementMng)viewAdapter.getItem(position);
        //年単位の表示のときは、クリック時は月のデータを表示
        if(vmode==VIEWMODE.year){
            vmode = VIEWMODE.month;
            settingSearchPage(Integer.parseInt(itemData.getDateStr()));
            return;
        }
        //検索処理
        if(0< itemData.getPcount()){
            Intent intent = new Intent(MngReadingActivity.this, MngActivity.class);
            // Here dateStr is yyyy/mm, e.g. 2024/03, and dateMode names the column it is matched
            // against.
            intent.putExtra("searchDate", itemData.getDateStr());
            intent.putExtra("title",getTitle());
            intent.putExtra("dateMode", "sd_conv");
            startActivityForResult(intent, REQUEST_CODE_SHOW_MONTH);
        }else{
            //データがないが時は、処理を行わない
            Resources res = getResources();
            String nulStr = res.getString(R.string.msg_mng_null);      //処理説明
            Toast.makeText(MngReadingActivity.this, nulStr, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * 表示設定
     */
    private void initVisible(){
        //年単位ボタン
        Button ybtn = findViewById(R.id.btn_pmng_year);
        // The year button is only offered in month mode, because pressing it switches to year
        // mode.
        if(vmode==VIEWMODE.year){
            ybtn.setVisibility(View.GONE);
        }else{
            ybtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 各種DBオブジェクトの作成
     */
    private void initDb(){
        // Layoutインフレータの生成
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // DBヘルパーを生成する
        helper = new DbHelper(this);
        viewAdapter = new MngReadingAdapter(this, helper, inflater);
        //リストビュー
       ListView listView = findViewById(R.id.search_list);
       listView.setAdapter(viewAdapter);
    }

    /**
     * リスナーのセット
     */
    private void initListener(){
        //ボタン
        int[] btns = {R.id.btn_pmng_year, R.id.btn_pmng_cancel};
        // Both buttons share onClick, which tells them apart by id.
        for (int id : btns) {
            findViewById(id).setOnClickListener(this);
        }
        //リスト
        ListView listView = findViewById(R.id.search_list);
        listView.setOnItemClickListener(this);
    }

    /**
     * 未分類の色設定
     */
    private void initEtc(){
        //背景色の設定
        changeColor(sp.getString("ini_value_color", ""));
    }

    /**
     * [ボタンクリック]
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_pmng_cancel:
                // Closes the screen and returns RESULT_CANCELED to the caller.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_pmng_year:
                vmode = VIEWMODE.year;
                // Year 0 adds no date range, so every year with data is loaded.
                settingSearchPage(0);
                break;
        }
    }

    /**
     * [集計モード]変更
     */
    public void onClickMode(View view){
        // Any radio button other than rb_pmng_kingaku selects suu.
        if(((RadioButton)view).getId()==R.id.rb_pmng_kingaku) smode = SUMMODE.kingaku;
        else smode = SUMMODE.suu;
        // Reruns the last filter with the new total mode; the unit set next is read when the rows
        // are drawn.
        viewAdapter.reloadData(vmode, smode);
        //単位のセット
        viewAdapter.setTani(getTaniName());
    }

    /**
     * 設定情報をもとに表示の設定
     */
    private void settingSearchPage(int year){
        StringBuilder sb = new StringBuilder();
        ArrayList<String> argsAry = new ArrayList<>();
        String startDate, endDate, ymStr, datemd;

        /**
         * 検索処理中アイコン表示
         */
        showWaitDialog();

        /**
         * 表示関係の再設定
         */
        initVisible();

        //アダプタに対象年を登録
        viewAdapter.setYear(year);

        //対象年の範囲でセット
        if(0<year) {
            // The fragment starts with " and" because the adapter appends it after its own WHERE
            // condition. The comparison is on text: year 2024 gives 2024/01/01 and 2024/12/31 as
            // the two ? values, in that order.
            sb.append(" and sd_conv between ? and ?");
            ymStr = String.format(Locale.JAPAN, "%04d", year) + "/";
            datemd = "01/01";
            startDate = ymStr + datemd;
            datemd = "12/31";
            endDate = ymStr + datemd;
            argsAry.add(startDate);
            argsAry.add(endDate);

        }
        viewAdapter.setTani(getTaniName());

        /**
         * 検索処理
         */
        String[] params = argsAry.toArray(new String[0]);
        // For year 0, both the filter and the argument array are empty; the adapter saves them for
        // later reloads.
        viewAdapter.loadData(vmode, smode, sb.toString(), params);
        //リストを表示
        final ListView listView = findViewById(R.id.search_list);
        listView.setVisibility(LinearLayout.VISIBLE);
        //表示位置の設定(リストの一番上に表示位置を指定)
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(0);
            }
        });

        //検索中アイコン非表示
        pdialog.dismiss();
    }

    /**
     * 今年の年を取得
     */
    private String getYearStr(){
        // Four-digit year of the device's current date.
        return (String) DateFormat.format("yyyy", Calendar.getInstance());
    }

    /**
     * [集計モード]単位の取得
     */
    private String getTaniName(){
        Resources res = getResources();
        String tmpstr;
        //単位の設定
        if(smode==SUMMODE.kingaku) tmpstr = res.getString(R.string.msg_pmng_sum_kingaku);      //金額
        else tmpstr = res.getString(R.string.msg_list_book_tani);       //冊

        return tmpstr;
    }

    /**
     * 画面の再表示
     */
    private void reloadPage(){
        //検索処理中アイコン表示
        showWaitDialog();
        //単位のセット
        viewAdapter.setTani(getTaniName());
        // The unit is set before the reload, and the adapter's saved filter is reused with the
        // current modes.
        viewAdapter.reloadData(vmode, smode);
        //検索中アイコン非表示
        pdialog.dismiss();
    }

    /**
     * ダイアログの表示
     */
    private void showWaitDialog(){
        // The dialog is built once and reused by every later search.
        if(pdialog==null){
            // 検索中アイコン表示
            pdialog = new ProgressDialog(this);
            //スタイル指定
            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            //キャンセル可
            pdialog.setCancelable(true);
            //メッセージをセット
            pdialog.setMessage(getResources().getString(R.string.msg_searching));
            //ダイアログ外のタッチは背後に渡し、背景は暗くしない
            Window pw = pdialog.getWindow();
            pw.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            pw.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        //表示
        pdialog.show();
    }

    /**
     * 画面色の設定
     */
    public void changeColor(String itemColor) {
        clsColor col = new clsColor();

        Resources res = this.getResources();

        LinearLayout lay = findViewById(R.id.mainview);
        //背景色
        lay.setBackgroundResource(R.color.mng_main_background);
        lay = findViewById(R.id.list_back_pmng);
        lay.setBackgroundResource(R.color.mng_list_frame);
        //セパレータの色
        ColorDrawable separator = new ColorDrawable(res.getColor(R.color.mng_list_sep));
        //リストの背景色
        ListView list = findViewById(R.id.search_list);
        list.setDivider(separator);
        //一般
        list.setBackgroundResource(R.color.mng_list_cellback_date);
        // Called after setDivider, which takes the height from the drawable; this sets the divider
        // to 1dp converted to pixels.
        list.setDividerHeight((int) col.convertDpToPixel(1f, getApplicationContext()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any menu items.
        return true;
    }
}
