/*
 * Shows one or two bitmaps passed in the launching intent's extras; when a second is present, each
 * tap on the image swaps between them and a label says which is shown. onCreate loads both and
 * calls showImage once, taps call it again, and onClickClose finishes with RESULT_OK.
 */
package com.ixvelio.bookmanager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

//　　◆画像拡大中画面
public class BookMagnifiedActivity extends Activity {
	//　　◆画像データ
	private Bitmap magnified_img01 = null;
	private Bitmap magnified_img02 = null;
	//　　◆画像拡大種別
	private int magnified_mode;
	private ImageView magnified_iv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//　　◆呼び出し元よりデータを取り出す。
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_magnified);
		// 0 means nothing shown yet; showImage treats 0 or 1 as "show the first image next" and 2
		// as "show the second next".
		magnified_mode = 0;
		magnified_iv = findViewById(R.id.img);
		Bundle b = getIntent().getExtras();
		magnified_img01 = (Bitmap) b.get("img01");
		// May be absent; then the hint and label stay hidden and every tap redraws the first
		// image.
		magnified_img02 = (Bitmap) b.get("img02");
		showImage();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	//　　◆画像クリック
	public void onClickImage(View v) {
		//　　◆画像拡大種別の表示を切り替える｡
		showImage();
	}

	//　　◆閉じるボタンクリック
	public void onClickClose(View v) {
		//　　◆処理結果をセットして終了する｡
		setResult(RESULT_OK);
		finish();
	}

	//　　◆拡大画像の表示切替
	private void showImage() {
		//　　◆表示種別により画像データを選択する｡
		setMessageVisible();
		Bitmap image = null;
		// With both images, the first call shows img01 and sets 2, the next shows img02 and sets
		// 1, and so on.
		if (magnified_mode <= 1) {
			image = magnified_img01;
			if (magnified_img02 != null) magnified_mode = 2;
		} else {
			image = magnified_img02;
			magnified_mode = 1;
		}
		//　　◆画像データをセットする｡
		magnified_iv.setImageBitmap(image);
		//　　◆画像種別メッセージを表示する｡
		TextView msgType = findViewById(R.id.msg_type);
		// Mode 2 here means img01 is on screen, so img01 gets the openbd label and img02 the saved
		// label.
		if (magnified_mode == 2 || magnified_img02 == null) {
			msgType.setText(getResources().getString(R.string.magnified_type_openbd));
		} else {
			msgType.setText(getResources().getString(R.string.magnified_type_saved));
		}
	}

	//　　◆メッセージ表示を有効にする｡
	private void setMessageVisible() {
		TextView msgTap = findViewById(R.id.msg_tap);
		TextView msgType = findViewById(R.id.msg_type);
		if (magnified_img02 == null) {
			msgTap.setVisibility(View.GONE);
			msgType.setVisibility(View.GONE);
		} else {
			msgTap.setVisibility(View.VISIBLE);
			msgType.setVisibility(View.VISIBLE);
		}
	}
}
