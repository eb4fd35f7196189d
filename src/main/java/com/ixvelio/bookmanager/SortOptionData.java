/*
 * Holds the sort keys offered for book lists and keeps each key's position and direction in a
 * private SharedPreferences file. The constructor builds a fixed set of keys with default
 * positions. It then overlays any stored position and direction for each key id and sorts the keys
 * into resultData. getData exposes that list for editing, saveData writes a list back as
 * consecutive positions starting at 1, and getOrderBySql turns resultData into a comma-separated
 * ORDER BY clause body. Stored values are matched to keys only by numeric id.
 */
package com.ixvelio.bookmanager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 並べ替えオプションデータ
 *
 */
public class SortOptionData {

    /** ファイル名 */
    private final String FILE_NAME = "sort.dat";

    /** キー(並び順) */
    private final String KEY_SORT = "SKEY_1_";

    /** キー(昇順/降順) */
    private final String KEY_ORDER = "SKEY_2_";

    /** コンテキスト */
    Context context;

    /** 取得されたデータ */
    private ArrayList<SortElement> orgData;

    /** 編集後のデータ */
    private ArrayList<SortElement> resultData;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public SortOptionData(Context context) {
        this.context = context;
        // Loading happens here, so getData returns a filled list as soon as the object exists.
        loadData();
    }

    public ArrayList<SortElement> getData() {
        // Returns the live list, not a copy, so a caller's edits change what getOrderBySql
        // produces and what the caller later passes to saveData.
        return resultData;
    }


    /**
     * データを読込
     */
    private void loadData() {
        //変数定義
        orgData = new ArrayList<>();
        resultData = new ArrayList<>();

        //データ定義
        createInitialData();

        //SharedPreferences の読み取りのオブジェクトを取得
        SharedPreferences pref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        // TreeMap iterates its keys in ascending order, so the loop at the end yields elements in
        // position order.
        Map<Integer, SortElement> map = new TreeMap<>();

        for(SortElement data: orgData)
        {
            Integer id = data.getId();
            // A value of -1 means the key was never saved, so it keeps its default position from
            // createInitialData (21 to 39). Those defaults sort after positions written by
            // saveData, which start at 1.
            Integer position = pref.getInt(KEY_SORT + id, -1);
            if (position < 0) {
                position = data.getSortId();
            }
            // Bumps a taken position upward until it is free, so no element overwrites another in
            // the map. For example, if 5 and 6 are taken, a second 5 becomes 7.
            while(map.containsKey(position)) {
                position++;
            }
            data.setSortId(position);
            // Direction falls back to 0 (ascending) when nothing is stored.
            data.setOrder(pref.getInt(KEY_ORDER + id, 0));
            map.put(position, data);
        }
        //resultDataに設定
        resultData.clear();
        for (Map.Entry<Integer, SortElement> entry : map.entrySet()) {
            resultData.add(entry.getValue());
        }
        // loadData ends with orgData set to null, and ReloadData checks for that null.
        orgData.clear();
        orgData = null;
    }

    /**
     * データを再読込
     */
    public void ReloadData() {
        // After every completed load orgData is null, so this check passes and loadData rebuilds
        // the data from storage. That also assigns resultData a new list, and lists handed out
        // earlier by getData are no longer updated.
        if (orgData == null) {
            loadData();
        }
    }


    /**
     * データを保存
     *
     * @param newData 保存する並べ替え条件
     * @return 成功時 1、失敗時 -1
     */
    public Integer saveData(ArrayList<SortElement> newData) {
        Integer ret = -1;
        int index = 1;
        try {
            //SharedPreferences の読み取りのオブジェクトを取得
            SharedPreferences pref = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            //SharedPreferences の編集クラスを取得
            SharedPreferences.Editor editor = pref.edit();

            for (SortElement sort: newData)
            {
                int id = sort.getId();
                // Positions are written as 1, 2, 3 and so on in list order, so the list's current
                // order is what gets saved, whatever each element's sortId holds.
                editor.putInt(KEY_SORT + id, index++);
                editor.putInt(KEY_ORDER + id, sort.getOrder());
            }

            //コミット
            editor.apply();

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so 1 means the edits were accepted, not that the file has been written.
            ret = 1;
        }
        catch(Exception ex) {
            ret = -1;
        }
        return ret;
    }


    /**
     * ソートSQL文の取得
     *
     * @return String
     */
    public String getOrderBySql() {
        // Joins each key's column expression with commas in list order and appends DESC where the
        // order is 1. For example, author_kana followed by a descending sales_date gives
        // "author_kana,sales_date DESC". An empty list yields an empty string.
        StringBuilder ret = new StringBuilder();
        for (SortElement sort : resultData) {
            if (ret.length() > 0) {
                ret.append(",");
            }
            ret.append(sort.getColumn());
            if (sort.getOrder() == 1) {
                ret.append(" DESC");
            }
        }
        return ret.toString();
    }


    /**
     * Builds the fixed list of sort keys. Each addData call passes the id used as the storage key,
     * a column or SQL expression, a label resource, a default position and a default direction of
     * 0. The defaults 21 to 39 set the initial order, with author_kana first.
     */
    private void createInitialData() {
        // title_kanaから全角・半角スペースを削除し、小書き文字を通常の文字に置き換えるsql文の定義
        LinkedHashMap<String, String> spaceMap = new LinkedHashMap<>();
        spaceMap.put("　", "");
        spaceMap.put(" ", "");
        spaceMap.put("-", "ー");
        spaceMap.put("っ", "つ");
        spaceMap.put("ゃ", "や");
        spaceMap.put("ゅ", "ゆ");
        spaceMap.put("ょ", "よ");
        spaceMap.put("ッ", "ツ");
        spaceMap.put("ャ", "ヤ");
        spaceMap.put("ュ", "ユ");
        spaceMap.put("ョ", "ヨ");
        spaceMap.put("ぁ", "あ");
        spaceMap.put("ぃ", "い");
        spaceMap.put("ぅ", "う");
        spaceMap.put("ぇ", "え");
        spaceMap.put("ぉ", "お");
        spaceMap.put("ァ", "ア");
        spaceMap.put("ィ", "イ");
        spaceMap.put("ゥ", "ウ");
        spaceMap.put("ェ", "エ");
        spaceMap.put("ォ", "オ");

        // Wraps the expression once per map entry in insertion order, which LinkedHashMap
        // preserves, so the first entry is the innermost replace and is applied right after
        // upper().
        String titleKatanaString = "upper(title_kana)";
        for(Map.Entry<String, String> replacement : spaceMap.entrySet()) {
            titleKatanaString = "replace(" + titleKatanaString + ",'" + replacement.getKey() + "','" + replacement.getValue() + "')";
        }

        //データを追加
        addData(160, "author_kana", R.string.book_author_kana, 21, 0);
        addData(114, titleKatanaString, R.string.book_title_kana_sub, 22, 0);
        addData(210, "sales_date", R.string.book_sales_date, 23, 0);
        addData(140, "isbn", R.string.book_isbn, 24, 0);
        addData(100, "title", R.string.book_title, 25, 0);
        // This key sorts by the first five characters of the title after full-width and half-width
        // spaces are removed.
        addData(104, "substr(replace(replace(title,'　',''),' ',''), 1, 5)", R.string.book_title_sub, 26, 0);
        addData(110, "title_kana", R.string.book_title_kana, 27, 0);
        addData(120, "subtitle", R.string.book_subtitle, 28, 0);
        addData(130, "subtitle_kana", R.string.book_subtitle_kana, 29, 0);
        addData(150, "author", R.string.book_author, 30, 0);
        addData(170, "publisher", R.string.book_publisher, 31, 0);
        addData(180, "size", R.string.book_size, 32, 0);
        addData(190, "series", R.string.book_series, 33, 0);
        addData(200, "series_kana", R.string.book_series_kana, 34, 0);
        addData(220, "price", R.string.book_price, 35, 0);
        addData(230, "inmode", R.string.book_inmode, 36, 0);
        addData(240, "c_dtm", R.string.book_create_date, 37, 0);
        addData(250, "bdate", R.string.book_bdate, 38, 0);
        addData(260, "sd_conv", R.string.book_rdate, 39, 0);
    }


    private void addData(int id, String column, int titleId, int sortId, int order) {
        // The label is resolved from resources when the data loads.
        String name = context.getResources().getString(titleId);
        orgData.add(new SortElement(id, column, name, sortId, order));
    }
}
