/*
 * Toggles a tapped sort key between ascending (0) and descending (1) in the adapter's list, so any
 * order other than 0 becomes 0. It then redraws the rows so the arrow image updates.
 */
package com.ixvelio.bookmanager;

import android.view.View;
import android.widget.AdapterView;

/**
 * 各Item押下時のイベント
 *
 */
public class SortOptionViewItemClickListener implements AdapterView.OnItemClickListener{

    private SortOptionViewAdapter viewAdapter = null;

    /**
     * コンストラクタ
     *
     * @param viewAdapter Adapter
     */
    public SortOptionViewItemClickListener(SortOptionViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SortElement item = (SortElement)viewAdapter.getItem(position);
        if (item.getOrder() == 0) {
            item.setOrder(1);
        }
        else {
            item.setOrder(0);
        }
        viewAdapter.notifyDataSetChanged();
    }
}
