package com.ixvelio.bookmanager;

import android.content.AsyncTaskLoader;
import android.content.Context;

/**
 * Downloads the body at the URL as it is (PremiumActivity compares it with "true"). Returns null
 * on a communication error.
 */
public class ParchaseKeyHttpAsyncLoader extends AsyncTaskLoader<String> {
	private String url = null;

	/**
	 * コンストラクタ
	 * @param context 親のActivity
	 * @param url 購入キー確認先のURL
	 */
	public ParchaseKeyHttpAsyncLoader(Context context, String url) {
		super(context);
		this.url = url;
	}

	// バックグラウンド処理本体
	@Override
	public String loadInBackground() {
		try {
			return MainHttpAsyncLoader.getBody(this.url);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return null;
	}

}
