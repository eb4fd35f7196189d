package com.ixvelio.bookmanager;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
			URL aURL = new URL(this.url);
			HttpURLConnection httpConnection = (HttpURLConnection)aURL.openConnection();
			httpConnection.setConnectTimeout(20000);
			httpConnection.setReadTimeout(20000);
			httpConnection.setRequestMethod("GET");
			httpConnection.connect();

			InputStream is = httpConnection.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) > 0) {
				result.write(buf, 0, len);
			}
			is.close();
			httpConnection.disconnect();

			return result.toString("UTF-8");
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return null;
	}

}
