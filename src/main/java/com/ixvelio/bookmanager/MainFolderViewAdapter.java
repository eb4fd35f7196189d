/*
 * Backs the main list screen, which shows one folder at a time: its child folders in name order,
 * then the books whose parent_id is that folder, plus a row of path buttons. Every navigation call
 * ends in changeFolderData, which saves the scroll offset of the folder being left, reloads the
 * rows through loadFolderData and loadFolderBook, rebuilds the path buttons, stores the folder id
 * in preferences and restores the saved scroll after layout. A back/forward history is kept in
 * stackIds and stackPos: home, down, up and path-button moves push a new entry, while
 * movePrevFolder and moveNextFolder only move the cursor. Cut and paste go through BookMoveHelper,
 * where elements are queued with their source folder, and popElement runs PasteDatasAsyncTask to
 * reparent them into the shown folder. The context must be the hosting Activity, and MainActivity
 * for some calls, because views are looked up by id on it.
 */
package com.ixvelio.bookmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MainFolderViewAdapter extends BaseAdapter {

    /**
     * Lower bound for the LIMIT that loadFolderBook puts on the book query when a maximum row
     * count is configured; for example, a maximum of 15 with 12 folder rows gives 3, which is
     * raised to 10.
     */
    public int FOLDER_MAX_BASE = 10;

    private Context context;
    private LayoutInflater inflater;

    public DbHelper helper = null;
    public BookMoveHelper mvHelper = null;
    /**
     * Rows in display order: folder elements first, then book elements; each element's selected
     * flag drives multi-select, the selection bar and the cut/trash icons.
     */
    private ArrayList<Element> folderData;

    private SharedPreferences sp;

    /**
     * Id of the folder being shown; -1 is the top level, the id the "/" button carries. It is the
     * parent_id used in both load queries and the target parent for pastes.
     */
    private long topId = -1; // 現在位置
    /**
     * Row position of an active drag, or -1 when no drag is in progress.
     */
    private int currentPosition = -1; // ドラッグ時の保存位置
    private clsColor cColor;
    private String colorName;

    private int selectMode = SELMODE_NORMAL;
    public static final int SELMODE_NORMAL = 0;
    public static final int SELMODE_MULTI = 1;

    /**
     * Navigation history. stackPos counts entries up to and including the current one, so the
     * shown folder is stackIds.get(stackPos - 1), and entries after it can be reached with
     * moveNextFolder.
     */
    private ArrayList<Long> stackIds = new ArrayList<Long>();
    private int stackPos = 0;

    /**
     * Book count mode: "0" counts while each row is drawn, "1" counts at load time, and any other
     * value counts at load time only while counter_flg is true, otherwise no count is shown.
     */
    private String folder_count_method;

    /**
     * Null means the layout's own colors are used; setColorName fills it from cColor.
     */
    private clsColorData colorData = null;
    private boolean counter_flg = true;

    private SortOptionData clsSort;

    /**
     * Book SELECT statement and column index map cached once, so getView can re-read each book row
     * by id without building them again.
     */
    String selectSql = "";
    LinkedHashMap<String, Integer> allcol;
    /**
     * Saved scroll state (first visible index and pixel offset) per folder id, kept only for the
     * top level and the path of the current folder.
     */
    LinkedHashMap<Long, listpos> firstPos;

    /**
     * Holds the target folder id for the Runnable posted in changeFolderData, which reads it only
     * after the list has been laid out.
     */
    long currId;

    /**
     * Starts at the top folder and seeds the history with it, so stackPos is 1 and movePrevFolder
     * has nothing to go back to. The constructor loads no rows; they appear only after one of the
     * navigation or reload methods runs.
     */
    public MainFolderViewAdapter(Context context, DbHelper helper, LayoutInflater inflater
    ) {
        this.context = context;
        this.helper = helper;
        this.inflater = inflater;

        this.sp = PreferenceManager.getDefaultSharedPreferences(context);
        folder_count_method =  sp.getString("ini_value_folder_count", "0");

        selectSql= helper.tblBook.getSelectSQL();
        allcol = helper.tblBook.getColumns();
        firstPos = new LinkedHashMap<>();

        this.topId = -1;

        // 設定値取得
        cColor = new clsColor();

        // init
        folderData = new ArrayList<Element>();
        mvHelper = new BookMoveHelper();

        stackPush(topId);

        // ソート設定
        clsSort = new SortOptionData(context);
    }

    public ArrayList<Element> getFolderData() {
        return folderData;
    }

    /**
     * 数表示設定を変更
     * @param c 冊数表示設定値
     */
    public void setFolderCountMethod(String c) {
        // Reloads because modes "1" and the default compute counts only while the rows are being
        // loaded.
        folder_count_method = c;

        reloadFolderData();
    }

    /**
     * フォルダデータを再読み込み
     * @param toId 移動先フォルダID
     */
    public void changeFolderData(long toId) {
        // The scroll state of the folder being left must be captured before the data is cleared.
        // Otherwise a later return to it would open at the top.
        final ListView listView = ((Activity)context).findViewById(R.id.folderView);
        int top_idx = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);  //上端に隠れたアイテムを除いた第一可視項目のview参照を得る。
        // Offset of the first visible row from the padded top edge; for example, row 5 scrolled 30
        // px above the padding is stored as (5, -30) and restored the same way by
        // setSelectionFromTop.
        int insetTop = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop()); //padding領域の影響も除く。
        firstPos.put(topId, new listpos( top_idx, insetTop));

        this.folderData.clear();

        // topId must change before loadFolderData, because both of its queries read this.topId.
        topId = toId;
        loadFolderData();

        // フォルダボタン作成
        createFolderButtons(toId);

        // Preference set
        SharedPreferences.Editor editor = this.sp.edit();
        // apply() writes the preference in the background, so navigation does not wait on disk.
        editor.putLong("ini_value_folder_id",topId);
        editor.apply();

        notifyDataSetChanged();

        currId = toId;
        // Drops saved positions for folders that are neither the top level nor on the new folder's
        // path. The restore is then posted so it runs after the list has laid out the new rows; a
        // folder with no saved entry opens at row 0.
        recreateFirstPos(currId);
        listView.post(new Runnable() {
            @Override
            public void run() {
                ListView listView = ((Activity) context).findViewById(R.id.folderView);
                if (firstPos.containsKey(currId)) {
                    listpos p = firstPos.get(currId);
                    listView.setSelectionFromTop(p.pos, p.top);
                } else {
                    listView.setSelection(0);
                }
            }
        });

        return;
    }

    /**
     * Rebuilds firstPos with only the -1 entry and the ids in the path map for toId, in that
     * order. For example, going from a child back up to its parent discards the child's entry
     * unless its id is in the parent's path map.
     */
    private void recreateFirstPos(long toId) {
        LinkedHashMap<Long, listpos> refPos = new LinkedHashMap<>();

        // トップフォルダの場合
        if ( firstPos.containsKey(-1L) ) {
            refPos.put(-1L, firstPos.get(-1L));
        }

        // フォルダの上位パスを取出
        Map<String, Long> path = helper.tblFolder.getPathListFromId(toId);
        for (Map.Entry<String, Long> entry : path.entrySet()) {
            long id = entry.getValue();

            if ( firstPos.containsKey(id) ) {
                refPos.put(id, firstPos.get(id));
            }
        }

        // データクリア
        firstPos.clear();

        // データ追加
        for( Map.Entry<Long, listpos> entry : refPos.entrySet()) {
            firstPos.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * フォルダパス分のボタンを作成
     * <pre>
     *     フォルダの上位パス分のボタンを作成する
     * </pre>
     * @param toId フォルダID
     */
    private void createFolderButtons(long toId )
    {
        // Rebuilds the breadcrumb from scratch: a home button with id -1, then for each path-map
        // entry a "/" separator and a named button, in the map's iteration order.
        Activity activity = (Activity)context;
        Resources resources = activity.getResources();

        LayoutInflater layoutInflater = (LayoutInflater) activity
                .getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout linearLayout = activity.findViewById(R.id.buttons_folder_path);

        // 表示中のボタンを消す
        linearLayout.removeAllViews();

        // "/"のボタン追加
        createFolderButton(layoutInflater, linearLayout, resources, "/", -1L, true);

        // フォルダの上位パスを取出
        Map<String, Long> path = helper.tblFolder.getPathListFromId(toId);
        for (Map.Entry<String, Long> entry : path.entrySet()) {
            String name = entry.getKey();
            long id = entry.getValue();

            // 区切りの"/"を表示
            TextView text = new TextView(context);
            text.setText("/");
            linearLayout.addView(text);

            // "/"以外のボタン追加
            createFolderButton(layoutInflater, linearLayout, resources, name, id, false);
        }

        // スクロールを右端に移動
        linearLayout.post(new Runnable() {
            @Override
            public void run() {
                HorizontalScrollView scrollView = ((Activity) context).findViewById(R.id.folder_path_scroll);
                scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        });
    }

    /**
     * フォルダボタン作成
     * <pre>
     *     フォルダパスボタンを一つだけ作成する
     * </pre>
     * @param layoutInflater レイアウトインフレータ
     * @param linearLayout  レイアウト
     * @param resources リソース
     * @param text  表示文字列
     * @param id フォルダID
     * @param isHome /（ホーム）ボタンか？
     */
    private void createFolderButton(LayoutInflater layoutInflater, LinearLayout linearLayout, Resources resources , String text, long id, boolean isHome)
    {
        // Each button keeps its folder id as a Long tag; the click handler reads it back, so the
        // tag type must stay long. The home layout gets no text from here.
        Button btn;
        LinearLayout layout;
        if ( isHome ) {
            layout = (LinearLayout) layoutInflater.inflate(R.layout.inc_btn_folder_home, null, false);
            btn = layout.findViewById(R.id.btn_folder_home);
        } else {
            layout = (LinearLayout) layoutInflater.inflate(R.layout.inc_btn_folder, null, false);
            btn = layout.findViewById(R.id.btn_folder);
            btn.setText(text);
        }
        btn.setTag(id);

        // 表示色変更
        if (colorData != null) {
            btn.setBackgroundResource(colorData.btn_folder_drawable);
            btn.setTextColor(resources.getColor(colorData.btn_folder_text));
        }

        linearLayout.addView(layout);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //　該当idのフォルダ再表示
                changeFolderData((long) view.getTag());
                // Unlike reloadFolderData, a path-button click adds a history entry, which
                // discards any forward history past the current position.
                stackPush((long) view.getTag());
                notifyDataSetChanged();
            }
        });
    }

    // フォルダデータ再読み込み
    public void reloadFolderData() {
        // Re-queries the current folder without touching the navigation history.
        changeFolderData(topId);
        notifyDataSetChanged();
    }

    public MainActivity getActivity() {
        return (MainActivity)context;
    }

    /**
     * Changes only the folder id; nothing is reloaded and the history is untouched until the next
     * reload or navigation.
     */
    public void setId(long id) {
        this.topId = id;
    }

    @Override
    public int getCount() {
        return folderData.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable across reloads.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return folderData.get(position);
    }

    static class ViewHolder {
        public ImageView img;
        public TextView title;
        public TextView authorInfo;
        public TextView etcInfo;
        public TextView includeFile;
        public TextView bdateText;
        public TextView datetimeText;
        public Button btn_detail;
    }

    /**
     * Converted views are reused through ViewHolder, so every field has to be set on each call,
     * including the selection bar and any blanked texts. Book rows are re-read from the database
     * by id on every bind, and item is replaced by that fresh element, so the title comes from the
     * database rather than the cached row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // 表示するデータを取得
        Element item = (Element) getItem(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.view_item_main, null,
                    false);

            // 各パーツを取得
            holder.img = convertView.findViewById(R.id.small_img);
            holder.title = convertView.findViewById(R.id.bookName);
            holder.authorInfo = convertView.findViewById(R.id.authorInfo);
            holder.etcInfo = convertView.findViewById(R.id.etcInfo);
            holder.includeFile = convertView.findViewById(R.id.includeFile);
            holder.bdateText = convertView.findViewById(R.id.bdateText);
            holder.datetimeText = convertView.findViewById(R.id.datetimeText);
            holder.btn_detail = convertView.findViewById(R.id.btn_detail);

            // データを保持
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // 編集モード確認
        boolean isChecked = item.getSelected();

        // 選択行表示
        TextView tvSelect = convertView.findViewById(R.id.select_line_main);
        // The selection bar is set on every bind because a recycled view may still show it from
        // another row. It appears only in multi mode for selected rows.
        if ( selectMode == SELMODE_MULTI ) {
            if ( isChecked ) {
                tvSelect.setVisibility(View.VISIBLE);
            } else {
                tvSelect.setVisibility(View.GONE);
            }
        } else {
            tvSelect.setVisibility(View.GONE);
        }

        if ( item.getType() == Element.TYPE_FOLDER ) {
            // フォルダの場合

            // フォルダ情報の画像セット
            holder.img.setImageResource(R.mipmap.folder);
            holder.authorInfo.setText("");
            holder.etcInfo.setText("");

            // 冊数カウント
            // 冊数表示
            int count = -1;
            // count stays -1 when the default branch runs with counter_flg false, and a negative
            // count leaves the label empty. For example, a count of 3 shows "3" followed by the
            // unit string.
            switch( folder_count_method ) {
                case "0":
                    // 即時計算
                    count = helper.tblFolder.countBookInFolder(item.getId());
                    break;
                case "1":
                    // 読み込み時に計算済みの冊数
                    count = item.getBookCount();
                    break;
                default:
                    // カウントしない
                    if ( counter_flg ) {
                        count = item.getBookCount();
                    }
                    break;
            }

            String str = "";
            if ( count >= 0 ) {
                str = count + context.getResources().getString(R.string.msg_list_book_tani);
            }
            holder.includeFile.setText(str);
            holder.bdateText.setText("");
        } else {
            // 書籍の場合

            // 書籍データ取得
            ElementBook elementBook = new ElementBook(helper);
            item = elementBook.loadBookElementWithDb(selectSql, allcol, item.getId());
            Element.BookData book = item.getBook();

            // DBからの情報を設定
            String str = createDispStr(book.author, "  ");
            holder.authorInfo.setText("" + str);
            String date = "";
            if ( book.sales_date != "" ) {
                date = createDispStr(book.sales_date, "　");
            }
            date += createDispStr(book.publisher, "");
            holder.etcInfo.setText(date);

            // 収録方法をセット
            holder.includeFile.setText(book.inmode);

            // 最終出力日
            holder.bdateText.setText(book.bdate);

            if ( book.img == null) {
                // 画像なしイメージをセット
                holder.img.setImageResource(R.mipmap.noimage);
            } else {
                // 画像から作成
                holder.img.setImageBitmap( book.img );
            }
        }

        // Clears only the left padding of the image and keeps the other three sides.
        holder.img.setPadding(0, holder.img.getPaddingTop(), holder.img.getPaddingRight(), holder.img.getPaddingBottom());

        holder.title.setText(item.getName());

        // The detail button carries the bound element, so its click handler can tell which row was
        // tapped.
        holder.btn_detail.setTag(item);

        if (colorData != null) {
            changeColor(convertView);
        }

        return convertView;
    }

    /**
     * Returns str with the suffix appended, or "" when str is empty; str must not be null because
     * equals is called on it.
     */
    private String createDispStr(String str, String suf) {
        return (!str.equals("")) ? str + suf : "";
    }

    /**
     * 表示色をセット
     * @param name 表示色名称
     */
    public void setColorName(String name) {
        // Every visible row is redrawn, and getView applies the new colors through changeColor
        // when colorData is set.
        colorName = name;
        if (cColor != null) {
            colorData = cColor.getColorData(name);
        }
        notifyDataSetChanged();
    }

    /**
     * 表示色に応じて部品の色を変更
     * @param view 表示部品バインド
     */
    public void changeColor(View view) {
        // Requires colorData to be non-null. Sets the selection bar's background and text colors,
        // then the shared text color on the six text views of one row.
        Resources res = view.getResources();
        int sel_bcolor = res.getColor(colorData.list_selbck);
        TextView tvSelect = view.findViewById(R.id.select_line_main);
        tvSelect.setBackgroundColor(sel_bcolor);
        tvSelect.setTextColor(res.getColor(colorData.list_seltext));

        int text_color = res.getColor(colorData.list_text);
        int[] list = { R.id.bookName, R.id.authorInfo, R.id.etcInfo
                ,R.id.includeFile, R.id.datetimeText, R.id.bdateText };
        for ( int i = 0; i < list.length; i++) {
            TextView textView = view.findViewById(list[i]);
            textView.setTextColor(text_color);
        }
    }

    /**
     * 選択要素があるかチェック
     */
    public Boolean isSelectedElement() {
        // Stops at the first selected element, so one selected row is enough to return true.
        boolean ret = false;
        for(Element elem: folderData) {
            if ( elem.getSelected() ) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * 選択要素数を取得
     */
    public int SelectedCount() {
        int ret = 0;
        for(Element elem: folderData) {
            if ( elem.getSelected() ) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Shows the paste button once the helper holds at least one queued item. The helper's return
     * value is passed through.
     */
    public int pushDatas(Long parentId, ArrayList<Element> pushData) {
        int ret = mvHelper.pushDatas(parentId, pushData);

        if ( mvHelper.count() > 0 ) {
            Button btnPaste = ((MainActivity)(this.context)).findViewById(R.id.btn_u_paste);
            btnPaste.setVisibility(View.VISIBLE);
        }
        return ret;
    }

    /**
     * Queues every row of the shown folder, with topId recorded as their source parent.
     */
    public int pushElements() {
        return mvHelper.pushDatas(topId, folderData);
    }

    public int pushElement(Element element) {
        return mvHelper.pushData(topId, element);
    }

    /**
     * Refuses the paste when the queued items came from this folder or when mvHelper.isIdAncestor
     * reports true for it; each case shows its own toast. Otherwise the paste runs asynchronously.
     * The method returns 0 in all cases, and the outcome appears only through toasts and the
     * reload after the task.
     */
    public int popElement() {
        // 親の重複チェック
        if ( mvHelper.getParentId() == topId ) {
            // 現在のフォルダが親フォルダと同じ
            Toast.makeText(context, context.getResources().getString(R.string.err_pop_sameparent)
                    , Toast.LENGTH_SHORT).show();
        } else {
            // 移動先に移動可能か（親フォルダのすべての祖先が、移動先でないかチェック）
            if ( mvHelper.isIdAncestor(helper.tblFolder, topId) ) {
                // 移動可能でない
                Toast.makeText(context, context.getResources().getString(R.string.err_pop_place)
                        , Toast.LENGTH_SHORT).show();
            } else {
                // メイン画面取得
                MainActivity mainActivity = getActivity();
                ArrayList<Element> selectedList = getFolderData();
                try {
                    //タスククラスのインスタンスを作成
                    PasteDatasAsyncTask task = new PasteDatasAsyncTask(mainActivity, this, selectedList);
                    //非同期処理を開始
                    task.execute("start");
                } catch(Exception ignore) {
                }
            }
        }
        return 0;
    }

    /**
     * ドラッグ開始イベント
     * <pre>
     *     ドラッグ開始の位置を変数に保持する
     * </pre>
     * @param position 開始時positionデータ
     */
    public void startDrag(int position)
    {
        // Records the row where a drag starts; stopDrag resets it to -1.
        currentPosition = position;
    }

    /**
     * ドラッグ処理イベント
     * <pre>
     *     ドラック開始位置を保持（移動後にも）
     * </pre>
     * @param position　ドラッグ後のpositionデータ
     */
    public void doDrag(int position)
    {
        // Position 0 is ignored, so currentPosition keeps the last non-zero row while the drag
        // passes over the first row.
        if (position == 0) return;

        currentPosition = position;
    }

    /**
     * ドラッグ逆処理イベント（タッチ解除も含む）
     * <pre>
     *     ドラッグを完了させる（タッチ解除時の呼び出し）
     * </pre>
     */
    public void stopDrag()
    {
        currentPosition = -1;
    }

    public int getSelectMode() {
        return selectMode;
    }

    /**
     * Entering multi mode first queues all current rows with topId in mvHelper. The multi-button
     * bar is then shown for multi mode and hidden for normal, and all rows are redrawn to update
     * the selection bars.
     */
    public void setSelectMode( int mode ) {
        if ( mode == SELMODE_MULTI ) {
            // 複数選択用待機
            mvHelper.pushDatas(topId, folderData);
        }

        Boolean hide = ( mode == SELMODE_NORMAL );
        selectMode = mode;

        // 複数と単体ボタン設定
        Activity activity = getActivity();
        hScrollViewSetVisible(activity, hide);

        notifyDataSetChanged();
    }

    /**
     * Sets every row's selected flag at once, for select-all or clear-all.
     */
    public void setAllSelectMode(Boolean isSelected) {
        for(Element elem: folderData) {
            elem.setSelected(isSelected);
        }
        notifyDataSetChanged();
    }

    /**
     * 複数選択ボタンの表示状態を変更
     */

    private void hScrollViewSetVisible(Activity activity, Boolean hide) {
        // hide true maps to GONE rather than INVISIBLE, so the bar takes no space.
        int visible;
        if ( hide ) {
            visible = View.GONE;
        } else {
            visible = View.VISIBLE;
        }
        HorizontalScrollView hsv = activity.findViewById(R.id.buttons_multi);
        hsv.setVisibility(visible);
    }

    /**
     * ホームフォルダへ移動
     *
     * @return ホームフォルダID
     */
    public long moveHomeFolder()
    {
        // The top level is always id -1, and the move is recorded in the history like any other
        // forward move.
        long toId = -1;
        changeFolderData(toId);
        stackPush(toId);
        notifyDataSetChanged();

        return toId;
    }

    /**
     * 下位フォルダへ移動
     * @param element 選択中項目
     * @return 下位フォルダID
     */
    public long moveDownFolder(Element element
    ) {
        // The element must be a folder row; its id becomes the new topId and a new history entry.
        long toId = element.getId();

        changeFolderData(toId);
        stackPush(toId);
        notifyDataSetChanged();

        return toId;
    }

    /**
     * 上位フォルダへ移動
     * @param element　選択中項目
     * @return 上位フォルダID
     */
    public long moveUpFolder (Element element) {
        // With no element the current folder's id is used, and otherwise the element's parent id.
        // The id returned by getParentParentId for that id is then opened and pushed onto the
        // history.
        long nowId;
        if ( element == null ) {
            // 表示中の親
            nowId = topId;
        } else {
            // 選択中の親
            nowId = element.getParendId();
        }
        long parentId = helper.tblFolder.getParentParentId(nowId);

        changeFolderData(parentId);
        stackPush(parentId);
        notifyDataSetChanged();

        return parentId;
    }

    /**
     * 前フォルダへ移動
     * @return 移動先フォルダID（移動なしは-2）
     */
    public long movePrevFolder(
    ) {
        // Steps the cursor back one entry without changing the list. For example, with stackIds
        // [-1, 5, 8] and stackPos 3, stackPos becomes 2 and folder 5 opens. At the first entry
        // nothing changes and -2 is returned.
        long toId;

        if ( stackPos > 1 ) {
            subStackPos();
            toId = stackIds.get(stackPos-1);

            changeFolderData(toId);

            notifyDataSetChanged();
        } else {
            toId = -2L;
            // 戻る処理なし
        }

        return toId;
    }

    /**
     * 次フォルダへ移動
     * @return 移動先フォルダID（移動なしは-2）
     */
    public long moveNextFolder(
    ) {
        // Steps forward only when entries remain past the cursor; for example, [-1, 5, 8] with
        // stackPos 2 moves to 3 and opens 8. Otherwise -2 is returned.
        long toId;

        if ( stackIds.size() > stackPos ) {
            addStackPos();
            toId = stackIds.get(stackPos-1);

            changeFolderData(toId);

            notifyDataSetChanged();
        } else {
            toId = -2L;
            // 進む処理なし
        }

        return toId;
    }

    /**
     * 再表示
     * @return 表示中フォルダID
     */
    public long reloadFolder()
    {
        // Re-queries the shown folder and returns its id; the history is left as is.
        long toId = topId;

        changeFolderData(toId);

        notifyDataSetChanged();

        return toId;
    }

    private void addStackPos(){
        stackPos += 1;
    }

    private void subStackPos(){
        stackPos -= 1;
    }

    /**
     * Drops every entry after the cursor, then appends and advances. For example, [-1, 5, 8] with
     * stackPos 2 plus a push of 9 gives [-1, 5, 9] with stackPos 3. The same id pushed twice is
     * stored twice.
     */
    private void stackPush(long toId)
    {
        // 戻り不可の履歴は削除
        while ( stackIds.size() > stackPos ) {
            int pos = stackIds.size();
            stackIds.remove(pos-1);
        }

        // 追加
        stackIds.add(toId);
        addStackPos();
    }

    /**
     * フォルダデータを読み取る
     *
     * @return 読み取り件数
     */
    private long loadFolderData() {
        // 戻り値作成
        long loadRecords = 0;

        // フォルダデータ読み込み準備
        SQLiteDatabase db;
        // Returns -1 without touching the rows when the database cannot be opened. Otherwise it
        // loads child folders, then books, and returns the combined count. An OutOfMemoryError
        // empties the rows, and other exceptions are shown as a toast with whatever was loaded so
        // far. The empty-folder image is shown only when the count is 0.
        try {
            db = helper.getReadableDatabase();
        } catch (Exception e) {
            return -1;
        }

        // カラム取得
        LinkedHashMap<String, Integer> column = helper.tblFolder.getColumns();

        this.folderData.clear();

        // フォルダデータ読み込み
        String sql = helper.tblFolder.getSelectSQL()
                + " WHERE parent_id=" + this.topId
                + " ORDER BY name";
        try {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                int bookCount;
                // 子フォルダのカラムに登録する情報を取得
                while (cursor.moveToNext()) {
                    // 各項目を設定
                    long id = cursor.getLong(column.get("_id"));
                    long parentId = cursor.getLong(column.get("parent_id"));
                    String name = cursor.getString(column.get("name"));
                    String cDtm = cursor.getString(column.get("c_dtm"));
                    int sortId = cursor.getInt(column.get("sort_id"));

                    loadRecords++;

                    // 冊数カウント
                    // 冊数表示
                    bookCount = 0;
                    // In mode "1", and in the default mode while counter_flg is set, the count
                    // covers books in this folder and in all of its descendant folders, as
                    // gathered by getChildrenFolders.
                    switch (folder_count_method) {
                        case "0":
                            // 即時計算（表示時に計算するためここでは数えない）
                            break;
                        case "1":
                            // フォルダごとにカウント
                            bookCount = countChildBooks(db, getChildrenFolders(db, String.valueOf(id)));
                            break;
                        default:
                            // カウントしない
                            if (counter_flg) {
                                bookCount = countChildBooks(db, getChildrenFolders(db, String.valueOf(id)));
                            }
                            break;
                    }

                    // 該当フォルダ要素を作成
                    Element folder = new Element(Element.TYPE_FOLDER, id, parentId
                            , name, sortId, cDtm, bookCount, null);
                    // フォルダ要素空のカラムを追加
                    this.folderData.add(folder);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // 子書籍登録
            loadRecords += loadFolderBook(db);

        } catch (OutOfMemoryError e) {

            this.folderData.clear();

        } catch (Exception e) {
            Toast.makeText(this.context, String.valueOf(e), Toast.LENGTH_SHORT).show();
        } finally {

            // TODO エラー発生時のログ表記
            db.close();
        }

        // 表示対象なし？
        ImageView imgNull = ((Activity)context).findViewById(R.id.img_folder_null);
        if ( loadRecords == 0 ) {
            imgNull.setVisibility(View.VISIBLE);
        } else {
            imgNull.setVisibility(View.GONE);
        }

        return loadRecords;
    }

    /**
     * Walks the folder tree one level per query and returns a comma list of the starting ids plus
     * every descendant. For example, start "3" with children 4 and 5, where 5 has child 7, gives
     * "3,4,5,7". The loop stops when a level returns no rows.
     */
    private String getChildrenFolders(SQLiteDatabase db, String parent_ids)
    {
        String id_string = parent_ids;

        while ( true ) {
            Cursor cursor;
            String sql = "SELECT _id" +
                    " FROM " + DbTblDatFolder.TBL_NAME
                    + " WHERE parent_id"
                    + " in ("
                    + parent_ids
                    + ")";

            parent_ids = "";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                if (parent_ids.length() != 0) {
                    parent_ids += ",";
                }
                String id = cursor.getString(0);
                parent_ids += id;
            }
            cursor.close();
            if (parent_ids.equals("")) {
                break;
            }else {
                if (id_string.length() != 0) {
                    id_string += ",";
                }
                id_string += parent_ids;
            }

        }

        return id_string;
    }

    /**
     * Counts books whose parent_id is in the comma list. The count(*) query gives one row, so the
     * loop adds a single value.
     */
    private int countChildBooks(SQLiteDatabase db, String children_folders) {

        Cursor cursor;
        String sql = "SELECT count(*)" +
                " FROM " + DbTblDatBook.TBL_NAME
                + " WHERE parent_id"
                + " in ("
                + children_folders
                + ")";

        int book_count = 0;

        cursor = db.rawQuery(sql, null);

        while (cursor.moveToNext()) {
            book_count += cursor.getInt(0);
        }

        cursor.close();

        return book_count;

    }
    /**
     * 子書籍を読み取り
     * <pre>
     *     下位フォルダの子書籍を表示させる
     * </pre>
     * @param db  dbオブジェクト
     * @return 書籍追加数
     */
    private long loadFolderBook(SQLiteDatabase db) {
        // Appends the books directly in the shown folder, in the order set by the sort options,
        // and returns how many were added. When ini_value_folder_max is positive, the query is
        // limited to that maximum minus the folder rows, but never below FOLDER_MAX_BASE. For
        // example, a maximum of 100 with 30 folders gives LIMIT 70, and 20 with 15 folders gives
        // 10.
        Element element;

        ElementBook loadBook = new ElementBook(helper);

        Activity activity = (Activity) context;
        LinearLayout linearLayout = activity.findViewById(R.id.lay_msg);
        // The overflow message is hidden first and shown again only if this load runs out of
        // memory.
        linearLayout.setVisibility(View.GONE);


        // 戻り値準備
        Integer insertCount = 0;
        // カラムを取得
        LinkedHashMap<String, Integer> column = helper.tblBook.getColumns();

        clsSort.ReloadData();
        String sql = "select _id, parent_id"
                + " FROM " + DbTblDatBook.TBL_NAME
                + " WHERE parent_id=" + topId
                + " ORDER BY " + clsSort.getOrderBySql();

        // A non-numeric setting makes parseInt throw here, outside the try below, so the exception
        // reaches loadFolderData's general catch and appears as a toast.
        Integer book_max = Integer.parseInt(sp.getString("ini_value_folder_max", "0"));

        if ( book_max > 0 ){
            int limit_value;

            limit_value = book_max - this.folderData.size();
            if ( limit_value < FOLDER_MAX_BASE) {
                limit_value = FOLDER_MAX_BASE;
            }
            sql += " LIMIT " + limit_value;
        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                // 該当フォルダ要素を作成
                element = loadBook.createBookElement(cursor, column, true, true);
                // 新しい要素を追加
                this.folderData.add(element);
                // 件数カウントアップ
                insertCount += 1;
            }
        } catch (OutOfMemoryError e) {
            // メモリアウト時にデータをすこし削除

            Integer delete_cnt = this.folderData.size();
            Integer i;

            // 直近の100の倍数を求める
            Integer row = delete_cnt - (delete_cnt % 100);
            // Trims the rows to below the nearest multiple of 100 of the current total. For
            // example, 357 rows keep 200, exactly 400 keep 300, and fewer than 100 keep up to 10.
            // Trimming goes by index over all rows, so folder rows can be removed too.
            if ( row < 100 ) {
                row = 10;
            } else if ( row == delete_cnt && delete_cnt >= 100 ) {
                row = delete_cnt - 100;
            } else {
                row = row - 100;
            }

            for( i = (delete_cnt - 1); i > (row - 1); i-- ) {
                this.folderData.remove(i.intValue());
            }

            // After trimming, the count becomes the total remaining rows, folders included, and
            // that number replaces "xxx" in the message.
            insertCount = this.folderData.size();

            // 過剰データありの場合
            String msg = context.getResources().getString(R.string.over_data_in_folder);
            msg = msg.replace("xxx", insertCount.toString());

            // 親画面に表示
            activity = (Activity) context;
            TextView logMsg = activity.findViewById(R.id.lbl_over_data);
            logMsg.setText(msg);

            linearLayout.setVisibility(View.VISIBLE);

        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return insertCount;
    }

    /**
     * 既存フォルダに書籍を１件追加
     * @param db dbオブジェクト
     * @param newBookId 追加書籍ID
     *  @return 追加件数
     */
    public long addFolderBook(SQLiteDatabase db, Long newBookId) {
        // Loads one book by id and appends it at the end without re-sorting. Returns 1 when an
        // element was created and 0 otherwise.
        long count = 0;

        // 要素の作成
        Element element;
        // 子要素の読み取り準備
        ElementBook loadBook = new ElementBook(helper);
        // 子要素の作成
        element = loadBook.loadBookElement(newBookId, true);
        // 子要素がある場合
        if ( element != null ) {
            // 新しい要素を追加
            this.folderData.add(element);
            // 件数カウントアップ
            count += 1;

            // リスト表示を更新
            notifyDataSetChanged();
        }

        return  count;
    }

    /**
     * Returns the id of the shown folder, which is also the parent of every book row loaded.
     */
    public long getParentId() { return topId; }

    /**
     * フォルダデータ更新
     * @param whereClause 更新条件
     * @param values 更新値
     * @return 更新件数（エラー時は-1）
     */
    public long updateFolderData(String whereClause, ContentValues values) {
        // The where clause is passed with no bound arguments, so it must be complete SQL. Returns
        // the row count from updateTableData, or -1 on failure.
        long ret = 0;

        // フォルダ更新
        ret = updateTableData( DbTblDatFolder.TBL_NAME, whereClause, values );

        // 書籍画面更新
        notifyDataSetChanged();

        return ret;
    }

    /**
     * テーブルデータ更新
     * @param tblname テーブル名
     * @param whereClause 更新条件
     * @param values 更新値
     * @return 更新件数（エラー時は-1）
     */
    private long updateTableData(String tblname, String whereClause, ContentValues values) {
        // ret stays -1 when the database cannot be opened or the update throws; the error is only
        // logged. The database is closed in every case once it has been opened.
        long ret = -1;
        SQLiteDatabase db;

        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            return -1;
        }

        try {
            ret = db.update(tblname, values, whereClause, null);
        } catch (Exception e) {
            Log.d("BuseyApplication", "エラー " + e.toString());
        } finally {
            db.close();
        }

        // 書籍画面更新
        notifyDataSetChanged();

        return ret;
    }

    /**
     * Runs the paste off the UI thread, using the outer adapter's helper, mvHelper and topId.
     * Orientation stays locked from onPreExecute until onPostExecute, so the Activity-bound dialog
     * and views stay in place while it runs.
     */
    public class PasteDatasAsyncTask extends AsyncTask<String, Integer, Long> {
        private ArrayList<Element> data;
        private MainFolderViewAdapter viewAdapter;
        private clsOrientationUtil clsOri;
        Context context;

        ProgressDialog dialog;

        public PasteDatasAsyncTask(Context mcontext, MainFolderViewAdapter adapter, ArrayList<Element> elements) {
            context = mcontext;
            viewAdapter = adapter;
            data = elements;
            // Needs an Activity as the context, because the orientation utility and the view
            // lookups use it.
            clsOri = new clsOrientationUtil((Activity) context);
        }
        /**
         * 非同期処理の前処理
         **/
        @Override
        protected void onPreExecute() {

            // Hides the paste button and shows a modal spinner that cannot be dismissed until
            // onPostExecute or onCancelled.
            clsOri.lockOrientation();

            Button btn = ((MainActivity)context).findViewById(R.id.btn_u_paste);
            btn.setVisibility(View.GONE);

            // プログレスダイアログを表示する
            dialog = new ProgressDialog(context);
            dialog.setTitle(context.getResources().getString(R.string.msg_move_title));
            dialog.setMessage(context.getResources().getString(R.string.msg_move_execution));
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setProgress(0);

            // Show it!
            dialog.show();
        }

        /**
         * 非同期処理の本処理
         **/
        @Override
        protected Long doInBackground(String... params) {
            // DBオブジェクト作成
            SQLiteDatabase db;
            // Both reparent steps run in one transaction, books first and then folders, each with
            // its own popData call. An early return skips setTransactionSuccessful, so
            // endTransaction rolls back both. The queue is cleared only when both succeed. Results
            // are 0 for success, -1 for a folder failure or a database that won't open, -2 for a
            // book failure and -3 for an exception.
            try {
                db = helper.getWritableDatabase();
            } catch (Exception ex) {
                return -1L;
            }

            try {
                db.beginTransaction();

                int updated;

                // 書籍のID変更
                updated = helper.tblBook.changeParent(db,topId, mvHelper.popData());
                if ( updated < 0 ) {
                    return -2L;
                }
                // フォルダのID変更
                updated = helper.tblFolder.changeParent(db,topId, mvHelper.popData());
                if ( updated < 0 ) {
                    return -1L;
                }

                // 成功時は変更データをクリア
                mvHelper.clear();

                // 成功時
                db.setTransactionSuccessful();

            } catch (Exception e) {
                return -3L;
            } finally {
                db.endTransaction();
                db.close();
            }

            return 0L;
        }

        /**
         * 非同期処理のプログレス処理
         **/
        @Override
        protected void onProgressUpdate(Integer... values) {
            dialog.setProgress(values[0]);
        }

        /**
         * 非同期処理中止時の後処理
         **/
        @Override
        protected void onCancelled() {
            MainFolderViewAdapter.this.changeMultiSelectIcon();
            MainFolderViewAdapter.this.reloadFolder();

            // プログレスダイアログを閉じる
            dialog.dismiss();
        }

        /**
         * 非同期処理終了時の後処理
         **/
        @Override
        protected void onPostExecute(Long result) {
            // Only -3 produces a toast. Every result still refreshes the icons and reloads the
            // folder so the list reflects whatever was committed.
            if (result == -3L) {
                Toast.makeText(context, context.getResources().getString(R.string.err_pop)
                        , Toast.LENGTH_SHORT).show();
            }
            MainFolderViewAdapter.this.changeMultiSelectIcon();
            MainFolderViewAdapter.this.reloadFolder();

            // プログレスダイアログを閉じる
            dialog.dismiss();

            clsOri.unlockOrientation();
        }
    }

    /**
     * Switches the cut and trash icons between active and greyed-out versions depending on whether
     * any row is selected.
     */
    public void changeMultiSelectIcon() {
        int cut_res;
        int trash_res;

       // カット、ごみ箱のボタン設定
        boolean enable = isSelectedElement();
        if ( enable ) {
            // 選択要素あり
            cut_res = R.mipmap.cut;
            trash_res = R.mipmap.trashbox;
        } else {
            // 選択要素なし
            cut_res = R.mipmap.cut_hide;
            trash_res = R.mipmap.trashbox_hide;
        }
        // カットボタン
        Resources resources = context.getResources();
        Drawable drawable = resources.getDrawable(cut_res);
        Button btn = ((Activity)context).findViewById(R.id.btn_u_cut);
        btn.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        // ごみ箱ボタン
        resources = context.getResources();
        drawable = resources.getDrawable(trash_res);
        btn = ((Activity)context).findViewById(R.id.btn_u_trashbox);
        btn.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    public void setCounterIcon(boolean counter_flg) {
        int counter_res;
        if ( counter_flg ) {
            counter_res = R.mipmap.counter_on;
        } else {
            counter_res = R.mipmap.counter_off;
        }
        Resources resources = context.getResources();
        resources.getDrawable(counter_res);
    }

    // 初期リストなし時の初期値作成
    public void createInitialData() {
        // フォルダ初期値セット
        helper.tblFolder.createInitialData();
        // 書籍の初期値セット
        helper.tblBook.createInitialData();
        // 収録方法の初期値セット
        helper.tblInmode.createInitialData();
    }

    /**
     * Scroll state for one folder: pos is the first visible adapter index, and top is that row's
     * pixel offset from the list's top padding, as passed to setSelectionFromTop.
     */
    class listpos
    {
        public int pos;
        public int top;

        // コンストラクタ
        public listpos( int pos, int top){
            this.pos = pos;
            this.top = top;
        }
    }
}
