/*
 * Routes a tap on a row of the main list. In multi-select mode every row, folder or book, only
 * toggles its selection and reports it. Otherwise a folder row opens that folder through the
 * adapter, and a book row goes to the edit listener. Both listeners are optional and set after
 * construction; a null listener skips that report.
 */
package com.ixvelio.bookmanager;

import android.view.View;
import android.widget.AdapterView;

import java.util.EventListener;

/**
 * メイン画面の一覧の各Item押下時のイベント
 * <pre>
 *     フォルダは開き、本は編集する。複数選択中は選択状態を切り替える。
 * </pre>
 */
public class MainFolderViewItemClickListener implements AdapterView.OnItemClickListener {

    private MainFolderViewAdapter viewAdapter = null;

    /**
     * コンストラクタ
     *
     * @param viewAdapter Adapter
     */
    public MainFolderViewItemClickListener(MainFolderViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Element item = (Element) viewAdapter.getItem(position);
        // The mode is checked first, so in multi-select mode tapping a folder selects it instead
        // of opening it.
        if (viewAdapter.getSelectMode() == MainFolderViewAdapter.SELMODE_MULTI) {
            // 選択状態の切り替え
            item.setSelected(!item.getSelected());
            // The list is redrawn before the listener runs, so the listener sees the toggled
            // state.
            viewAdapter.notifyDataSetChanged();
            if (bookSelected2listener != null) {
                bookSelected2listener.selectedBookData(item);
            }
        } else if (item.getType() == Element.TYPE_FOLDER) {
            // 下位フォルダへ移動
            viewAdapter.moveDownFolder(item);
        } else if (bookEdit2listener != null) {
            // A book tap with no edit listener set does nothing.
            bookEdit2listener.editBookData(item);
        }
    }

    /**
     * Regists your handler for this event
     */
    public void setBookEdit2Listener(BookEdit2ListenerInterface listener) {
        bookEdit2listener = listener;
    }

    private BookEdit2ListenerInterface bookEdit2listener = null;

    public interface BookEdit2ListenerInterface extends EventListener {
        void editBookData(Element e);
    }

    /**
     * Regists your handler for this event
     */
    public void setBookSelected2Listener(BookSelected2ListenerInterface listener) {
        bookSelected2listener = listener;
    }

    private BookSelected2ListenerInterface bookSelected2listener = null;

    public interface BookSelected2ListenerInterface extends EventListener {
        void selectedBookData(Element e);
    }
}
