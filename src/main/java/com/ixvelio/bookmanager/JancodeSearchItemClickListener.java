/*
 * Turns a tap on a search result row into a callback: onItemClick finds the tapped WebElement
 * through the adapter, takes the bitmap the row's thumbnail now shows, and passes both with the
 * position to the registered BookAddListenerInterface. With no listener set, the tap is not passed
 * on.
 */
package com.ixvelio.bookmanager;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;

import java.util.EventListener;

public class JancodeSearchItemClickListener implements OnItemClickListener {

	private JancodeSearchAdapter adapter;

	// Activityに処理を返すinterface
	public interface BookAddListenerInterface extends EventListener{
		public void addBookData(WebElement content, int position, Bitmap bitmap);
	}

	// BookAddListenerListnerの保存場所
	private BookAddListenerInterface bookAddlistener = null;

	// コンストラクタ
	public JancodeSearchItemClickListener(JancodeSearchAdapter a){
		adapter = a;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {

		// Reads from the adapter field, not from the AdapterView parameter of the same name.
		WebElement content = (WebElement) this.adapter.getItem(position);

		ImageView img = view.findViewById(R.id.ImageThumb);
        // The cast requires the thumbnail's current drawable to be a BitmapDrawable, and the row
        // may still show its placeholder if its download has not finished.
        BitmapDrawable bmpd = (BitmapDrawable) img.getDrawable();
        Bitmap bmp = bmpd.getBitmap();

		// リスナが登録されていれば呼び出す
		if(this.bookAddlistener != null) {
			this.bookAddlistener.addBookData(content, position, bmp);
		}
	}

	//---- イベントリスナ登録関連 ----//
	// リスナを登録する
	public void setBookAddListener(BookAddListenerInterface listener) {
		// Only one listener is held; setting another replaces it.
		this.bookAddlistener = listener;
	}
	// リスナを削除する
	public void removeBookAddListener() {
		this.bookAddlistener = null;
	}
}
