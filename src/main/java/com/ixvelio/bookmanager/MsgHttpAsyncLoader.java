package com.ixvelio.bookmanager;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Downloads the body at the URL and parses it with ParseMsgData. Returns null on any failure.
 */
public class MsgHttpAsyncLoader extends AsyncTaskLoader<ArrayList<LinkedHashMap<String, Object>>> {
	private String url = null;

	/**
	 * コンストラクタ
	 * @param context 親のActivity
	 * @param url お知らせメッセージ取得先のURL
	 */
	public MsgHttpAsyncLoader(Context context, String url) {
		super(context);
		this.url = url;
	}

	// バックグラウンド処理本体
	@Override
	public ArrayList<LinkedHashMap<String, Object>> loadInBackground() {
		StringBuffer result = new StringBuffer();
		String line;
		try {
			URL aURL = new URL(this.url);
			HttpURLConnection httpConnection = (HttpURLConnection)aURL.openConnection();
			httpConnection.setConnectTimeout(20000);
			httpConnection.setReadTimeout(20000);
			httpConnection.setRequestMethod("GET");
			httpConnection.connect();

			InputStream is = httpConnection.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			while ((line = br.readLine()) != null) {
				result.append(line).append("\n");
			}
			br.close();
			httpConnection.disconnect();

			// 解析
			return new ParseMsgData(result.toString()).getContent();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return null;
	}

}
