/*
 * Lets the user reorder the sort keys for the book list, set each one's direction, and then save
 * or discard the result. onCreate loads the stored keys through SortOptionData and hands that same
 * list to SortOptionViewAdapter for display. It also attaches a row click listener that flips a
 * key's direction. OK writes the list back and closes with result 1 on success or -2 on failure,
 * while Cancel closes with -1. Activity start and stop are reported to Google Analytics.
 */
package com.ixvelio.bookmanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

/**
 * 並べ替えの条件を設定します
 *
 */
public class SortOptionActivity extends AppCompatActivity{

    /** データ */
    private SortOptionData clsData;

    /** 並べ替え条件 */
    private ArrayList<SortElement> sortData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort_option);
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //各種クラスの生成
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        //ボタン登録
        int[] btns = {
                R.id.btn_sort_ok,
                R.id.btn_sort_cancel
        };
        for(int btn : btns) {
            // Both buttons share one listener class, which tells them apart by view id.
            this.findViewById(btn).setOnClickListener(new ButtonClickListener());
        }

        //データの取得
        clsData = new SortOptionData(this);
        // getData returns the list that SortOptionData keeps, and the adapter edits it in place,
        // so reorders and direction toggles reach saveData without being copied.
        sortData = clsData.getData();

        //表示処理
        SortOptionView mainView = this.findViewById(R.id.sort_list);
        SortOptionViewAdapter customAdapter=new SortOptionViewAdapter(this, layoutInflater, sortData);
        mainView.setAdapter(customAdapter);

        //各行クリック時
        mainView.setOnItemClickListener(new SortOptionViewItemClickListener(customAdapter));

        //タイトル表示
        Toast.makeText(this, this.getResources().getString(R.string.title_sort_setting), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without adding any items, so no menu entries are created here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * GoogleAnalytics のアクセス解析処理
     */
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
    /**
     * GoogleAnalytics のアクセス解析処理
     */
    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * OKボタン押下時の処理
     */
    public long saveData() {
        // Narrows the Integer result (1 on success, -1 on a caught exception) to a long, and the
        // OK handler treats only a positive value as saved.
        return clsData.saveData(sortData).intValue();
    }


    /**
     * ボタン押下時の処理
     */
    class ButtonClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //OKボタン
                case R.id.btn_sort_ok:
                    // Result codes for the caller are 1 for saved and -2 for a failed save, and
                    // the activity closes in both cases.
                    if (saveData() > 0) {
                        SortOptionActivity.this.setResult(1);
                    } else {
                        SortOptionActivity.this.setResult(-2);
                    }
                    SortOptionActivity.this.finish();
                    break;

                //キャンセル
                case R.id.btn_sort_cancel:
                    // Cancel discards the in-memory edits, because only the OK path calls
                    // saveData.
                    SortOptionActivity.this.setResult(-1);
                    SortOptionActivity.this.finish();
                    break;

                default:
                    break;
            }
        }
    }

}
