/*
 * A list whose rows are reordered by dragging, with the adapter doing the actual moves. The
 * long-press listener starts the drag and sets the dragging flag. onTouchEvent reads that flag:
 * while it is set, each move reports the row under the finger, and lifting or cancelling ends the
 * drag. The adapter must be a SortOptionViewAdapter, because both paths cast it.
 */
package com.ixvelio.bookmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * 並べ替え条件の一覧。行を長押しして指を動かすと、その行を移動します
 * (SortOptionViewAdapter の startDrag / doDrag / stopDrag)。
 */
public class SortOptionView extends ListView {

    /** ドラッグ中か */
    private boolean dragging = false;

    public SortOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A long press starts the drag, so a short move still scrolls the list and a tap still
        // flips the order.
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ((SortOptionViewAdapter) getAdapter()).startDrag(position);
                dragging = true;
                // Returning true consumes the long press, so no click is also delivered for that
                // row.
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragging) {
            SortOptionViewAdapter adapter = (SortOptionViewAdapter) getAdapter();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // pointToPosition gives INVALID_POSITION when the finger is over a divider or
                    // outside the rows; such moves are skipped, and the last valid row is kept.
                    int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                    if (position != INVALID_POSITION) {
                        adapter.doDrag(position);
                        // The list is refreshed after every valid move, so the row's new place
                        // shows at once.
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    adapter.stopDrag();
                    dragging = false;
                    break;
            }
        }
        // Events are always passed on to ListView too, so its own touch handling keeps running
        // during a drag.
        return super.onTouchEvent(ev);
    }
}
