/*
 * Runs the book search screen. The user fills up to five text fields, some by picking from lists
 * built from stored values, and the start button turns the filled fields into a SQL LIKE clause
 * with numbered parameters for the list adapter to run. Tapping a result opens the editor in
 * normal mode; in multi-select mode it toggles the item's selection. Selected items can be
 * returned to the calling screen as an id list, or deleted by a background task. After an edit or
 * delete, reloadPage refreshes the list with the same conditions through the adapter.
 */
package com.ixvelio.bookmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SysSearchActivity extends AppCompatActivity
                            implements AdapterView.OnItemClickListener, View.OnClickListener,IListenerTextCount {


    private DbHelper helper = null;
    private SysSearchAdapter viewAdapter;
    private ProgressDialog pdialog;
    /**
     * Static, so every instance of this activity shares it; it is reassigned in each onCreate
     * before initEtc reads the color setting from it.
     */
    static SharedPreferences sp;
    private String[] ary_mode;
    private String[] ary_author;
    private String[] ary_publisher;

    /**
     * Index last tapped in the author dialog, or -1 before any pick; the next dialog scrolls back
     * to it.
     */
    private int author_pos = -1;
    private int publisher_pos = -1;
    /**
     * Request code for the edit screen; onActivityResult only reacts to results that carry this
     * code.
     */
    private final int REQUEST_CODE_BOOK_SAVE = 21;
    /**
     * Offset passed to setSelectionFromTop, so a remembered dialog row is placed this far below
     * the top of the list instead of at its edge.
     */
    private final int LIST_TOP = 56;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_search);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        sp = PreferenceManager.getDefaultSharedPreferences(SysSearchActivity.this);

        // The order matters: initDb creates viewAdapter, and initListener and changeColor (called
        // from initEtc) both use it.
        initVisibl();
        initDb();
        initListener();
        initEtc();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports this screen's start and stop to Google Analytics; onStop reports before calling
        // super.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);

        super.onStop();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {

        // Result codes from the edit screen: 1 and 2 reload the search with the same conditions,
        // -1 only shows a message, and -2 redraws the current rows without querying again. Any
        // other code leaves message empty, so no toast is shown.
        switch (requestCode) {
            case REQUEST_CODE_BOOK_SAVE:
                String message = "";
                switch (resultCode){
                    case 1 :
                        reloadPage();
                        message = getResources().getString(R.string.msg_book_saved);
                        break;
                    case 2 :
                        reloadPage();
                        message = getResources().getString(R.string.msg_book_deleted);
                        break;
                    case -1 :
                        message =  getResources().getString(R.string.msg_book_save_cancel);
                        break;
                    case -2 :
                        viewAdapter.notifyDataSetChanged();
                        message =  getResources().getString(R.string.err_book_saving);
                        break;
                }
                if(message.length() > 0){
                    Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * リスト項目をクリックしたときのメソッド
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // In normal mode a tap opens the editor. In any other mode it flips the item's selected
        // flag, redraws the rows, and updates the cut and trash icons.
        Element item = (Element)viewAdapter.getItem(position);
        if(viewAdapter.getSelectMode() == SysSearchAdapter.SELMODE_NORMAL){
            editBookData(item);
        }else{
            boolean selected = item.getSelected();
            item.setSelected(!selected);
            viewAdapter.notifyDataSetChanged();
            selectedBookData(item);
        }

    }

    /**
     * データベースのインスタンス化
     */
    private void initDb(){
        // The helper is handed to the adapter, and DeleteDatasAsyncTask later reaches the tables
        // through viewAdapter.helper, so both use this same instance.
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        helper = new DbHelper(SysSearchActivity.this);

        //アダプタの設定
        viewAdapter = new SysSearchAdapter(SysSearchActivity.this,helper,inflater);
        ListView listView = findViewById(R.id.search_list);
        listView.setAdapter(viewAdapter);
    }

    private void initListener(){
        // All nine buttons are routed to onClick, which tells them apart by view id.
        int[] btnIds = {
            R.id.btn_syssearch_start,
            R.id.btn_syssearch_restart,
            R.id.btn_syssearch_cancel,
            R.id.btn_syssearch_u_multi_select,
            R.id.btn_syssearch_u_cancel,
            R.id.btn_syssearch_u_cut,
            R.id.btn_syssearch_u_trashbox,
            R.id.btn_syssearch_u_select_all,
            R.id.btn_syssearch_u_select_non,
        };
        for(int btn_id : btnIds){
            (findViewById(btn_id)).setOnClickListener(this);
        }

        ListView listView = findViewById(R.id.search_list);
        listView.setOnItemClickListener(this);

        int[]textIds = {
                R.id.txt_syssearch_inmode,
                R.id.txt_syssearch_title,
                R.id.txt_syssearch_author,
                R.id.txt_syssearch_publisher,
                R.id.txt_syssearch_memo,
        };
        // Each search field is wrapped in a clsEditTextCount with this activity set as its
        // listener, so noExistInputText and ExistInputText receive that field.
        for(int textId: textIds){
            EditText edTxt = findViewById(textId);
            clsEditTextCount clsEditTextCount = new clsEditTextCount(edTxt);
            clsEditTextCount.setListener(this);
        }
    }

    private void initEtc(){
        // Falls back to an empty name when no color has been saved, and clsColor.getColorData
        // receives that empty name.
        String ini_value_color = sp.getString("ini_value_color", "");
        changeColor(ini_value_color);
    }

    @Override
    public void noExistInputText(EditText edittext) {
        showClearButton(edittext,View.GONE);
    }

    @Override
    public void ExistInputText(EditText edittext) {
        showClearButton(edittext,View.VISIBLE);
    }

    private void showClearButton(EditText edittext,int visibl){
        edittext.getId();
    }

    public void onClearInmodeClick(View view){
        textClear(R.id.txt_syssearch_inmode);
    }
    public void onClearTitleClick(View view){
        textClear(R.id.txt_syssearch_title);
    }
    public void onClearAuthorClick(View view){
        textClear(R.id.txt_syssearch_author);
    }
    public void onClearPublisherClick(View view){
        textClear(R.id.txt_syssearch_publisher);
    }
    public void onClearMemoClick(View view){
        textClear(R.id.txt_syssearch_memo);
    }
    /**
     * Empties one search field; the five onClear methods above pass the id of their own field.
     */
    public void textClear(int id){
        EditText edTxt = findViewById(id);
        String text = "";
        edTxt.setText(text);
    }

    /**
     * ボタンをクリックしたときのメソッド
     * 抽出条件の作成・抽出の実行を行う
     * @param view  -   クリックされたボタンのビュー
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Starts as false, so every case that calls setAllSelectMode clears all selections; only
        // the select-all case sets it to true first.
        Boolean onFlag = false;
        switch(id){
            case R.id.btn_syssearch_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            // Brings back the start button and the input panels hidden by the last search, clears
            // every selection, dims the icons, and returns the list to normal mode.
            case R.id.btn_syssearch_restart:
                ((Button)this.findViewById(R.id.btn_syssearch_restart)).setVisibility(View.GONE);
                ((Button)this.findViewById(R.id.btn_syssearch_start)).setVisibility(View.VISIBLE);
                ((LinearLayout)this.findViewById(R.id.lay_syssearch_button)).setVisibility(View.VISIBLE);
                ((LinearLayout)this.findViewById(R.id.lay_syssearch_start)).setVisibility(View.VISIBLE);

                viewAdapter.setAllSelectMode(onFlag);
                setMultiSelectIcon(false);
                viewAdapter.setSelectMode(SysSearchAdapter.SELMODE_NORMAL);
                break;
            case R.id.btn_syssearch_start:
                //キーボードを隠す
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow( view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                setMultiSelectIcon(false);
                viewAdapter.setSelectMode(SysSearchAdapter.SELMODE_NORMAL);
                settingSearchPage();
                break;
            case R.id.btn_syssearch_u_cancel:
                // Clears the selection and leaves multi-select mode without changing the icons.
                viewAdapter.setAllSelectMode(onFlag);
                viewAdapter.setSelectMode(SysSearchAdapter.SELMODE_NORMAL);
                break;
            case R.id.btn_syssearch_u_cut:
                cutElement();
                break;
            case R.id.btn_syssearch_u_multi_select:
                // Enters multi-select mode with dimmed icons, since no item is selected yet.
                setMultiSelectIcon(false);
                viewAdapter.setSelectMode(SysSearchAdapter.SELMODE_MULTI);
                break;
            case R.id.btn_syssearch_u_select_all:
                // After selecting everything, changeMultiSelectIcon asks the adapter whether
                // anything is selected; on an empty result list the icons stay dimmed.
                onFlag = true;
                viewAdapter.setAllSelectMode(onFlag);
                changeMultiSelectIcon();
                break;
            case R.id.btn_syssearch_u_select_non:
                viewAdapter.setAllSelectMode(onFlag);
                setMultiSelectIcon(false);
                break;
            case R.id.btn_syssearch_u_trashbox:
                deleteMultiData();
                break;
        }
    }

    public void onInmodeClick(View view){
        // The list is rebuilt from the database on every tap, so modes added since the last dialog
        // appear. A pick overwrites the field text.
        createInmodeData();
        String title = getResources().getString(R.string.book_select_inmode);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(ary_mode
                ,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selected = ary_mode[which];
                        EditText edtBx = findViewById(R.id.txt_syssearch_inmode);
                        edtBx.setText(selected);
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

    }
    /**
     * パーチェスモードのリストを作成する
     */
    private void createInmodeData() {
        // Lists the master modes first, then appends book modes missing from the master list. For
        // example, master [A, B] and book modes [B, C] give [A, B, C].
        List<String> modeList = new ArrayList<>();

        List<String> masterModes = helper.tblInmode.loadData();
        List<String> bookModes = helper.tblBook.loadGroupingModeData();

        for(int i = 0;i < masterModes.size(); i++){
            modeList.add(masterModes.get(i));
        }
        for(int i = 0;i < bookModes.size(); i++){
            String value = bookModes.get(i);

            //masterModesに同じ名前の項目がなければ追加する
            if(!masterModes.contains(value)){
                modeList.add(value);
            }
        }

        this.ary_mode = modeList.toArray(new String[0]);
    }
    public void onAuthorClick(View view){
        createAuthorData();
        String title = getResources().getString(R.string.syssearch_select_auther);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        builder.setItems(ary_author
                ,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is stored before the check below, so a skipped entry is
                        // still remembered for scrolling.
                        author_pos = which;
                        String selected = ary_author[which];
                        String[] splits = selected.split("　");
                        if(splits.length < 2){
                            return;
                        }

                        selected =  selected.replace(splits[0] + "　","");
                        EditText edtBx = findViewById(R.id.txt_syssearch_author);
                        edtBx.setText(selected);
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        // Scrolls the new dialog to the last pick. Position 0 is skipped because it is already at
        // the top, and -1 means nothing has been picked yet.
        if(android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if(author_pos > 0){
                alertDialog.getListView().setSelectionFromTop(author_pos, LIST_TOP);
            }
        }
    }
    /**
     * 作者のリストを作成する
     */
    private void createAuthorData() {
        // Copies the author list into the array that the dialog items and its click handler both
        // index, so both see the same positions.
        List<String> arrayList = new ArrayList<>();

        List<String> authors = helper.tblBook.loadGroupingAuthorData();
        for(int i = 0;i < authors.size(); i++){
            arrayList.add(authors.get(i));
        }

        this.ary_author = arrayList.toArray(new String[0]);
    }
    public void onPublisherClick(View view){
        createPublisherData();
        String title = getResources().getString(R.string.syssearch_select_publisher);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(ary_publisher
                ,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same flow as the author dialog: the index is remembered, and the text
                        // after the first full-width-space segment goes into the publisher field.
                        publisher_pos = which;
                        String selected = ary_publisher[which];
                        String[] splits = selected.split("　");
                        if(splits.length < 2){
                            return;
                        }

                        selected =  selected.replace(splits[0] + "　","");
                        EditText edtBx = findViewById(R.id.txt_syssearch_publisher);
                        edtBx.setText(selected);
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
        if(android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if(publisher_pos > 0){
                alertDialog.getListView().setSelectionFromTop(publisher_pos, LIST_TOP);
            }
        }
    }
    /**
     * 出版社のリストを作成する
     */
    private void createPublisherData() {
        List<String> arrayList = new ArrayList<>();

        List<String> publishers = helper.tblBook.loadGroupingPublisherData();
        for(int i = 0;i < publishers.size(); i++){
            arrayList.add(publishers.get(i));
        }

        this.ary_publisher = arrayList.toArray(new String[0]);
    }
    /**
     * マルチセレクション選択の状況で
     * アイコンを変更する
     */
    public void changeMultiSelectIcon() {
        // Shows the active icons only while the adapter reports at least one selected element.
        boolean flag = viewAdapter.isSelectedElement();
        setMultiSelectIcon(flag);
    }
    /**
     * マルチセレクションが選択されたときの処理
     * カットボタンとゴミ箱ボタンのアイコンを変更する
     */
    public void setMultiSelectIcon(boolean flag) {
        int icon_cut_id;
        int icon_del_id;
        // true gives the normal cut and trashbox images; false gives their _hide variants. Each
        // image is placed above the button text.
        if(flag){
            icon_cut_id = R.mipmap.cut;
            icon_del_id = R.mipmap.trashbox;
        }else{
            icon_cut_id = R.mipmap.cut_hide;
            icon_del_id = R.mipmap.trashbox_hide;
        }
        Drawable icon_cut = getResources().getDrawable(icon_cut_id);
        Button btn_cut = findViewById(R.id.btn_syssearch_u_cut);
        btn_cut.setCompoundDrawablesWithIntrinsicBounds(null, icon_cut, null, null);

        Drawable icon_trashbox = getResources().getDrawable(icon_del_id);
        Button btn_trashbox = findViewById(R.id.btn_syssearch_u_trashbox);
        btn_trashbox.setCompoundDrawablesWithIntrinsicBounds(null, icon_trashbox, null, null);

    }

    private void cutElement(){
        Context context = viewAdapter.getActivity();
        // A count of 0 means nothing was selected; the user gets a message and stays on this
        // screen.
        int count = viewAdapter.pushElements();
        if(count == 0){
            Toast.makeText(context
                    ,context.getResources().getString(R.string.err_pop_nodata)
                    ,Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(context
                ,count + " " + context.getResources().getString(R.string.msg_pop_cut_count)
                ,Toast.LENGTH_SHORT).show();

        viewAdapter.setSelectMode(SysSearchAdapter.SELMODE_NORMAL);

        // Reuses the intent that started this activity. The ids from popData go into the "edata"
        // extra, and the activity finishes with RESULT_OK, so the caller receives the ids.
        Intent intent = this.getIntent();
        ArrayList<Long> ids = new ArrayList<>();
        for(Element item: viewAdapter.popData()) {
            ids.add(item.getId());
        }
        intent.putExtra("edata",ids);

        setResult(RESULT_OK,intent);
        finish();
    }
    /**
     * マルチ削除。選択データをゴミ箱へ移動する
     */
    private void deleteMultiData() {
        Context context = viewAdapter.getActivity();
        // The same nonzero-count check as cut runs before the confirmation dialog opens.
        int count = viewAdapter.pushElements();
        if(count == 0){
            Toast.makeText(context
                    ,context.getResources().getString(R.string.err_pop_nodata)
                    ,Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder ad = new AlertDialog.Builder(context);

        ad.setTitle(context.getResources().getString(R.string.title_multi_delete));
        ad.setIcon(R.mipmap.caution);
        ad.setMessage(context.getResources().getString(R.string.msg_multi_delete_1)
                +"\n"+context.getResources().getString(R.string.msg_multi_delete_3)
        );
        ad.setPositiveButton(context.getResources().getString(R.string.btn_multi_delete_ok)
                ,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Activity activity = viewAdapter.getActivity();
                        // Passes the adapter's whole element list; the task deletes only the
                        // entries whose selected flag is set.
                        ArrayList<Element> selected = viewAdapter.getFolderData();
                        try {
                            DeleteDatasAsyncTask asynctask = new DeleteDatasAsyncTask(activity, viewAdapter, selected);
                            asynctask.execute("start");
                        }catch (Exception e){
                        }
                    }
                });
        // A null listener means cancel only closes the dialog and the selection is kept.
        ad.setNegativeButton(context.getResources().getString(R.string.btn_multi_delete_cancel),null);
        ad.show();
    }
    /**
     * 抽出条件を作成し、抽出を実行する
     */
    private void settingSearchPage() {
        StringBuilder where = new StringBuilder();
        ArrayList<String> param = new ArrayList<String>();

        Integer idx = 1;
        // A LinkedHashMap keeps the fields in insertion order, so the ?N numbers follow the order
        // of the fields on screen. A value with two comma-separated columns matches if either
        // column contains the text.
        LinkedHashMap<Integer, String> items = new LinkedHashMap<Integer, String>();
        items.put(R.id.txt_syssearch_inmode, "inmode");
        items.put(R.id.txt_syssearch_title, "title,title_kana");
        items.put(R.id.txt_syssearch_author, "author,author_kana");
        items.put(R.id.txt_syssearch_publisher, "publisher");
        items.put(R.id.txt_syssearch_memo, "memo");

        Integer itemCount = 0;
        for(Map.Entry<Integer, String> item : items.entrySet()){
            EditText editText = findViewById(item.getKey());
            String param_value = editText.getText().toString();
            // A field with no characters adds no condition. A field holding only spaces still
            // passes this check, and after the spaces are stripped it becomes an empty parameter,
            // which makes LIKE '%%' match any non-null value.
            if(param_value.length() > 0){
                if(where.length() > 0){
                    where.append(" and ");
                }
                String[] splits = item.getValue().split(",");
                if(splits.length > 1){
                    where.append("(");
                }
                Integer i = 0;
                // Every column gets its own placeholder and its own copy of the value. Title "ab
                // c" and author "x" give (title LIKE ?1 or title_kana LIKE ?2) and (author LIKE ?3
                // or author_kana LIKE ?4), each column wrapped in Replace, with parameters [abc,
                // abc, x, x].
                for(String tblcol : splits){
                    if(i > 0){
                        where.append(" or ");
                    }
                    where.append("Replace(Replace(" + tblcol  + ", ' ', ''),'　','') LIKE '%' || ?" + idx.toString() + " || '%'");

                    param_value = param_value.replace(" ","");
                    param_value = param_value.replace("　","");
                    param.add(param_value);
                    idx++;
                    i++;
                }
                if(splits.length > 1){
                    where.append(")");
                }

            }
        }

        // If every field is empty, the user gets a message and nothing is queried or hidden.
        if(where.length() == 0){
            String msg = getResources().getString(R.string.msg_syssearch_noinput);
            Toast toast = Toast.makeText(SysSearchActivity.this, msg, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        String where_value = where.toString();
        String[] array = param.toArray(new String[0]);
        showWaitDialog();
        ((LinearLayout)this.findViewById(R.id.lay_syssearch_start)).setVisibility(View.GONE);
        ((TextView)this.findViewById(R.id.msg_syssearch_null)).setVisibility(View.GONE);
        ((LinearLayout)this.findViewById(R.id.lay_syssearch_button)).setVisibility(View.GONE);

        // The query runs on the UI thread, after the wait dialog and panel changes have been
        // requested and before the dialog is dismissed at the end of this method.
        int cnt = viewAdapter.loadBook(where_value,array);

    	// The hit count is formatted with digit grouping, so 12345 is shown as 12,345 between the
    	// two message strings.
    	String tani = getResources().getString(R.string.msg_hitcount)
    			+ String.format(Locale.JAPAN, "%,d",cnt)
    			+ getResources().getString(R.string.msg_hittani);
        TextView txtView = this.findViewById(R.id.msg_syssearch_count);
        txtView.setText(tani);
        txtView.setVisibility(View.VISIBLE);

        (this.findViewById(R.id.btn_syssearch_start)).setVisibility(View.GONE);
        (this.findViewById(R.id.btn_syssearch_restart)).setVisibility(View.VISIBLE);
        (this.findViewById(R.id.btn_syssearch_u_multi_select)).setVisibility(View.VISIBLE);
        ((LinearLayout)this.findViewById(R.id.lay_syssearch_button)).setVisibility(View.VISIBLE);

    	ListView lstView = findViewById(R.id.search_list);
        TextView msgZero = findViewById(R.id.msg_syssearch_null);
        // No hits hides the list and shows the empty-result message. Otherwise the list is
        // scrolled to the top inside post, so the scroll runs after the list has been laid out.
        if(cnt == 0){
        	lstView.setVisibility(View.GONE);
        	msgZero.setVisibility(View.VISIBLE);
        }else{
            lstView.setVisibility(View.VISIBLE);
            msgZero.setVisibility(View.GONE);
            lstView.post(new Runnable() {
                @Override
                public void run() {
                    ((ListView)findViewById(R.id.search_list)).setSelection(0);
                }
            });
        }

        pdialog.dismiss();

    }

    /**
     * 抽出条件を変更せずに、状態を変更して再表示する
     */
    private void reloadPage(){
        showWaitDialog();
        // reloadBook reruns the adapter's last query, so the conditions stay the same. The button
        // panels are left as the search set them.
        int cnt = viewAdapter.reloadBook();
        String tani = getResources().getString(R.string.msg_hitcount)
                    + String.format(Locale.JAPAN, "%,d",cnt)
                    + getResources().getString(R.string.msg_hittani);

        TextView txtView = this.findViewById(R.id.msg_syssearch_count);
        txtView.setText(tani);
        txtView.setVisibility(View.VISIBLE);

        ListView lstView = findViewById(R.id.search_list);
        TextView msgZero = findViewById(R.id.msg_syssearch_null);
        if(cnt == 0){
            lstView.setVisibility(View.GONE);
            msgZero.setVisibility(View.VISIBLE);
        }else{
            lstView.setVisibility(View.VISIBLE);
            msgZero.setVisibility(View.GONE);
        }
        pdialog.dismiss();
    }
    /**
     * 本の検索の待ち時間を表示する
     */
    private void showWaitDialog() {
        // The dialog is built once and reused for every search. It does not block touches to the
        // window behind it, does not dim that window, and can be cancelled.
        if(pdialog == null){
            pdialog = new ProgressDialog(SysSearchActivity.this);
            pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pdialog.setCancelable(true);
            String msg = getResources().getString(R.string.msg_searching);
            pdialog.setMessage(msg);
            Window dw = pdialog.getWindow();
            dw.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            dw.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        }
        pdialog.show();
    }

    /**
     * 指定された本のデータを修正する
     * @param selectedItem  - 選択されたデータ
     */
    public void editBookData(Element selectedItem) {
        long id = selectedItem.getId();
        Intent intent = new Intent(this, BookInputActivity.class);
        // Sends the element's id and parent id to BookInputActivity. Its result returns to
        // onActivityResult through REQUEST_CODE_BOOK_SAVE.
        intent.putExtra("id",id);
        intent.putExtra("parent_id",selectedItem.getParendId());
        startActivityForResult(intent, REQUEST_CODE_BOOK_SAVE);
    }

    public void selectedBookData(Element selectedItem) {
        // Called after a tap toggles an item in multi-select mode; it only updates the cut and
        // trash icons.
        changeMultiSelectIcon();
    }
    /**
     * 色を変更する
     * @param color_name    色の名前
     */
    public void changeColor(String color_name) {
        clsColor clsColor = new clsColor();
        // Looks up one set of color resources by name and applies the main background, list
        // background, empty-message text and list divider colors. The name is also forwarded to
        // the adapter.
        clsColorData cData = clsColor.getColorData(color_name);

        Resources resources = getResources();

        int resColor = resources.getColor(cData.main_back);
        LinearLayout cntSysViewBase = findViewById(R.id.container_sys);
        cntSysViewBase.setBackgroundColor(resColor);
        cntSysViewBase = findViewById(R.id.mainview);
        cntSysViewBase.setBackgroundColor(resColor);

        resColor = resources.getColor(cData.list_back);
        cntSysViewBase = findViewById(R.id.list_back_sys);
        cntSysViewBase.setBackgroundColor(resColor);

        resColor = resources.getColor(cData.list_text);
        TextView txtMsg = findViewById(R.id.msg_syssearch_null);
        txtMsg.setTextColor(resColor);

        resColor = resources.getColor(cData.list_div);
        ColorDrawable clrDraw = new ColorDrawable(resColor);
        ListView listview = findViewById(R.id.search_list);
        listview.setDivider(clrDraw);
        // One dp is converted to pixels and cut down to an int for the divider height.
        float dividerHeight = clsColor.convertDpToPixel(1.0F,getApplicationContext());
        listview.setDividerHeight((int)dividerHeight);

        viewAdapter.setColorName(color_name);

    }

    /**
     * マルチ削除のために
     *
     */
    public class DeleteDatasAsyncTask extends AsyncTask<String, Integer, Long> {
        /**
         * The deletion runs off the UI thread while a horizontal progress dialog counts up. Both
         * completion paths refresh the icons and reload the list.
         */
        ProgressDialog dialog;
        Context context;
        private SysSearchAdapter viewAdapter = null;
        private clsOrientationUtil clsOri;
        private ArrayList<Element> data;



        public DeleteDatasAsyncTask(Context context, SysSearchAdapter viewAdapter, ArrayList<Element> data){
            this.context = context;
            this.viewAdapter = viewAdapter;
            this.data = data;

            // Casts the context to Activity, so the task must be created with an Activity.
            clsOri = new clsOrientationUtil((Activity)context);
        }

        @Override
        protected void onPreExecute() {
            // Locks orientation before the dialog is shown; onPostExecute unlocks it after the
            // list reloads.
            clsOri.lockOrientation();

            this.dialog = new ProgressDialog(context);
            this.dialog.setTitle(context.getResources().getString(R.string.msg_delete_title));
            this.dialog.setMessage(context.getResources().getString(R.string.msg_delete_execution));
            this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.dialog.setCancelable(false);
            // The bar's maximum is the adapter's selected count, and progress advances once per
            // selected element, so the two counts line up.
            int max = viewAdapter.SelectedCount();
            this.dialog.setMax(max);
            this.dialog.setProgress(0);
            this.dialog.show();
        }

        @Override
        protected Long doInBackground(String... strArgs) {
            Long rtn = Long.valueOf(0);
            int i = 0;

            // Only selected entries are deleted and counted. Each one's flag is cleared
            // afterwards, so a reload or icon check no longer sees it as selected.
            for (Element folder:data) {
                if(isCancelled()){
                    //キャンセル時の処理
                    break;
                }
                if(folder.getSelected()){
                    i++;
                    publishProgress(i);

                    Long folderId = folder.getId();
                    // 種別0はフォルダ、それ以外は本
                    if(folder.getType() == Element.TYPE_FOLDER){
                        viewAdapter.helper.tblFolder.deleteFolderData(folderId);
                    }else{
                        viewAdapter.helper.tblBook.deleteBook(folderId);
                    }
                    folder.setSelected(false);
                }
            }
            return rtn;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            this.dialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            // A cancelled run refreshes the icons and the list as completion does, so rows deleted
            // before the cancel disappear.
            changeMultiSelectIcon();
            reloadPage();

            // 処理中ダイアログを閉じる
            this.dialog.dismiss();
        }


        // doInBackgroundの処理が終わった後に呼ばれるメソッド
        @Override
        protected void onPostExecute(Long result){
            // Icons are updated from the cleared flags, and the list reloads with the same search
            // conditions before the dialog closes.
            changeMultiSelectIcon();
            reloadPage();
            // 処理中ダイアログを閉じる
            this.dialog.dismiss();


            clsOri.unlockOrientation();

        }
    }


    private void initVisibl() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }

}
