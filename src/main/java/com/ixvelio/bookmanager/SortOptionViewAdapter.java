/*
 * Adapts the list of sort keys to the sort list view and applies drag moves to that same list.
 * getView shows each key's name and an arrow image chosen by its direction, and reuses row views
 * through a ViewHolder. startDrag records the dragged index, doDrag moves that element to a new
 * index and shifts the elements in between by one, and stopDrag clears the index. The list belongs
 * to the caller, so every change made here is visible to whoever saves it.
 */
package com.ixvelio.bookmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SortOptionViewAdapter extends BaseAdapter{

    /** コンテキスト */
    private final Context context;

    /** レイアウト表示オブジェクト */
    private final LayoutInflater inflater;

    /** データ */
    private final ArrayList<SortElement> sortData;

    /** ドラッグ中のポジション */
    private int currentPosition = -1;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public SortOptionViewAdapter(Context context, LayoutInflater inflater, ArrayList<SortElement> sortData) {
        this.context = context;
        this.inflater = inflater;
        this.sortData = sortData;
    }

    /**
     * データの取得
     * @return ArrayList<SortElement>
     */
    public ArrayList<SortElement> getSortData(){ return sortData; }

    @Override
    public int getCount() { return sortData.size(); }
    @Override
    public Object getItem(int position) { return sortData.get(position); }
    @Override
    public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //変数定義
        View row;

        if(convertView==null) {
            ViewHolder holder = new ViewHolder();
            // The row is inflated without a parent and gets explicit layout params below.
            row = inflater.inflate(R.layout.view_item_sort, null, false);
            holder.name = row.findViewById(R.id.sort_title);
            holder.img = row.findViewById(R.id.sort_img);
            row.setTag(holder);
        }
        else {
            row=convertView;
        }

        ViewHolder holder=(ViewHolder)row.getTag();

        //表示情報の生成
        SortElement data = sortData.get(position);
        String title = data.getName();
        holder.name.setText(title);
        // Order 0 shows the down image, and any other value shows the up image.
        if (data.getOrder()  == 0) {
            holder.img.setImageResource(R.mipmap.sort_down);
        }
        else {
            holder.img.setImageResource(R.mipmap.sort_up);
        }
        // Row height is fixed at 100 pixels, because LayoutParams sizes are in pixels.
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));

        return row;
    }

    /**
     * Caches the two child views so that recycled rows skip findViewById.
     */
    static class ViewHolder{
        TextView name;
        ImageView img;
    }

    public void startDrag(int position) {
        currentPosition = position;
    }
    /**
     * Must follow startDrag with a valid index, because with currentPosition at -1 the first get
     * throws. For example, dragging [A,B,C,D] from 0 to 2 copies B to 0 and C to 1, then puts A at
     * 2, giving [B,C,A,D]. currentPosition becomes 2, so the next doDrag continues from there.
     */
    public void doDrag(int position) {
        SortElement moveData = sortData.get(currentPosition);
        int pos = currentPosition;
        if (pos < position) {
            while(pos < position) {
                sortData.set(pos, sortData.get(pos + 1));
                pos++;
            }
        }
        else if (pos > position) {
            while (pos > position) {
                sortData.set(pos, sortData.get(pos - 1));
                pos--;
            }
        }
        sortData.set(position, moveData);
        currentPosition = position;
    }
    public void stopDrag() {
        currentPosition = -1;
    }
}
