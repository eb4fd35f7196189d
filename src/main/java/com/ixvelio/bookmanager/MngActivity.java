/*
 * Lists the books whose date column falls in one chosen month, 30 rows at a time, and lets the
 * user open a book for editing or select and delete several books. onCreate builds a where clause
 * on the first seven characters of the date column and calls loadPage, which counts the matches
 * and loads the first page. onScroll then appends pages until totalCount rows are shown. Returning
 * from the edit screen refreshes only the opened row, while a multi-delete reloads from the first
 * page.
 */
package com.ixvelio.bookmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

/**
 * 購入統計・読書統計で選んだ月の本の一覧。
 * Extras: searchDate ("yyyy/MM"), title, dateMode (the date column, "bdate" or "sd_conv"). It always
 * returns RESULT_CANCELED, so the caller reloads its totals.
 */
public class MngActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * Matched in onActivityResult to know the result came from the book edit screen.
     */
    private final int REQUEST_CODE_BOOK_SAVE = 21;
    private final int PAGE_SIZE = 30;

    private DbHelper helper;
    private MngAdapter viewAdapter;
    private String dateMode;
    private String where;
    private String[] param;
    /**
     * The number of matching books, which onScroll uses to stop paging. It is reset by loadPage
     * and lowered when an edited book leaves the list.
     */
    private int totalCount;
    /**
     * The row opened for editing, which onActivityResult refreshes.
     */
    private int editPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mng);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        String searchDate = intent.getStringExtra("searchDate");
        dateMode = intent.getStringExtra("dateMode");
        setTitle(intent.getCharSequenceExtra("title") + " " + searchDate);

        helper = new DbHelper(this);
        // The adapter gets dateMode so it can read and show the same date column the filter uses.
        viewAdapter = new MngAdapter(this, helper, dateMode, (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
        viewAdapter.setColorName(PreferenceManager.getDefaultSharedPreferences(this).getString("ini_value_color", ""));
        ListView listView = findViewById(R.id.search_list);
        listView.setAdapter(viewAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        int[] btnIds = {
                R.id.btn_mng_cancel,
                R.id.btn_syssearch_u_multi_select,
                R.id.btn_syssearch_u_cancel,
                R.id.btn_syssearch_u_trashbox,
                R.id.btn_syssearch_u_select_all,
                R.id.btn_syssearch_u_select_non,
        };
        for (int btnId : btnIds) {
            findViewById(btnId).setOnClickListener(this);
        }

        // dateMode is a column name, so it is part of the SQL; the month is a parameter.
        where = "substr(" + dateMode + ", 1, 7)=?";
        param = new String[]{searchDate};
        loadPage();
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

    /**
     * 最初のページを読み込む
     */
    private void loadPage() {
        // The count comes first so that onScroll knows the total before any paging.
        totalCount = viewAdapter.countBook(where, param);
        // Offset 0, at most PAGE_SIZE rows, so this replaces the rows with the first page.
        viewAdapter.loadBook(where, param, dateMode, 0, PAGE_SIZE);
        viewAdapter.notifyDataSetChanged();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The next page is read when the last loaded row comes into view.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount < totalCount) {
            viewAdapter.loadBook(where, param, dateMode, totalItemCount, PAGE_SIZE);
            viewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Element item = (Element) viewAdapter.getItem(position);
        // In normal mode a tap opens the editor, and in any other mode it toggles the row's
        // selection.
        if (viewAdapter.getSelectMode() == MngAdapter.SELMODE_NORMAL) {
            editPosition = position;
            Intent intent = new Intent(this, BookInputActivity.class);
            intent.putExtra("id", item.getId());
            // The parent folder id is sent along with the book id to the edit screen.
            intent.putExtra("parent_id", item.getParendId());
            startActivityForResult(intent, REQUEST_CODE_BOOK_SAVE);
        } else {
            item.setSelected(!item.getSelected());
            viewAdapter.notifyDataSetChanged();
            // The trash icon shows whenever at least one row is selected.
            setMultiSelectIcon(viewAdapter.isSelectedElement());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1 saved, 2 deleted: the row is read again, or dropped when the book left this month.
        if (requestCode == REQUEST_CODE_BOOK_SAVE && (resultCode == 1 || resultCode == 2)) {
            // A return value of 1 means the row was removed from the list, so the total drops to
            // keep the paging check right.
            if (viewAdapter.reloadBook(editPosition) == 1) {
                totalCount--;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_mng_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_syssearch_u_multi_select:
                // The icon starts hidden because nothing is selected yet.
                setMultiSelectIcon(false);
                viewAdapter.setSelectMode(MngAdapter.SELMODE_MULTI);
                break;
            case R.id.btn_syssearch_u_cancel:
                // Selections are cleared before leaving multi-select mode.
                viewAdapter.setAllSelectMode(false);
                viewAdapter.setSelectMode(MngAdapter.SELMODE_NORMAL);
                break;
            case R.id.btn_syssearch_u_select_all:
                viewAdapter.setAllSelectMode(true);
                setMultiSelectIcon(viewAdapter.isSelectedElement());
                break;
            case R.id.btn_syssearch_u_select_non:
                viewAdapter.setAllSelectMode(false);
                setMultiSelectIcon(false);
                break;
            case R.id.btn_syssearch_u_trashbox:
                deleteMultiData();
                break;
        }
    }

    /**
     * 選択した本を確認のうえ削除する
     */
    private void deleteMultiData() {
        // pushElements returns the number of selected books; zero shows a toast and skips the
        // dialog.
        if (viewAdapter.pushElements() == 0) {
            Toast.makeText(this, getResources().getString(R.string.err_pop_nodata), Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle(getResources().getString(R.string.title_multi_delete));
        ad.setIcon(R.mipmap.caution);
        ad.setMessage(getResources().getString(R.string.msg_multi_delete_1)
                + "\n" + getResources().getString(R.string.msg_multi_delete_3));
        ad.setPositiveButton(getResources().getString(R.string.btn_multi_delete_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Deletion runs only after the user confirms, one book at a time, using the
                // elements popData returns.
                for (Element item : viewAdapter.popData()) {
                    helper.tblBook.deleteBook(item.getId());
                }
                // loadPage recounts and reloads from the first page, since the deleted rows shift
                // every offset.
                loadPage();
                setMultiSelectIcon(false);
            }
        });
        ad.setNegativeButton(getResources().getString(R.string.btn_multi_delete_cancel), null);
        ad.show();
    }

    /**
     * 選択の有無で削除ボタンのアイコンを切り替える
     */
    private void setMultiSelectIcon(boolean flag) {
        // flag true shows the trashbox icon, and false shows trashbox_hide.
        Drawable icon = getResources().getDrawable(flag ? R.mipmap.trashbox : R.mipmap.trashbox_hide);
        ((Button) findViewById(R.id.btn_syssearch_u_trashbox)).setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
