/*
 * Loads book search results as a Loader: loadInBackground sends a GET to the given URL, reads the
 * whole response as UTF-8, and hands the text with includeImage and imageMode to
 * ParseRakutenKoboBookData, returning the parser's list of per-book maps. Any failure prints its
 * message and returns null, so a null result means the request or the parse failed.
 */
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

public class KoboHttpAsyncLoader extends AsyncTaskLoader<ArrayList<LinkedHashMap<String, Object>>> {
	private String url = null;
	/**
	 * Starts at the parser's default, but the constructor always overwrites it with its argument.
	 */
	private Boolean includeImage = ParseRakutenKoboBookData.INCLUCE_IMAGE;
	private String imageMode;

	/**
	 * コンストラクタ
	 * @param context 親のActivity
	 * @param url 検索先WebAPIのURL
	 * @param includeImage WebAPIが取得してきたデータをパースする際に、サムネイル用画像を取得するか
	 * @param imageMode サムネイル画像をどのモードで取得してくるか
	 */
	public KoboHttpAsyncLoader(Context context, String url, Boolean includeImage, String imageMode) {
		super(context);
		this.url = url;
		this.includeImage = includeImage;
		this.imageMode = imageMode;
	}

	// バックグラウンド処理本体
	@Override
	public ArrayList<LinkedHashMap<String, Object>> loadInBackground() {
		StringBuffer result = new StringBuffer();
		String line;
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		HttpURLConnection httpConnection = null;
		try {
			URL aURL = new URL(this.url);
			httpConnection = (HttpURLConnection)aURL.openConnection();
			// 20000 ms, so connecting and each read wait at most 20 seconds before throwing into
			// the catch below.
			httpConnection.setConnectTimeout(20000);
			httpConnection.setReadTimeout(20000);
			httpConnection.setRequestMethod("GET");
			httpConnection.connect();

			is = httpConnection.getInputStream();
			isr = new InputStreamReader(is, "UTF-8");
			br = new BufferedReader(isr);

			while ((line = br.readLine()) != null) {
				// readLine drops line endings, so each line is rejoined with "\n", turning CRLF
				// text into LF.
				result.append(line).append("\n");
			}

			// 解析
			ParseRakutenKoboBookData parser = new ParseRakutenKoboBookData(result.toString(), includeImage, imageMode);
			ArrayList<LinkedHashMap<String, Object>> collection = parser.getContent();

			// The finally block still closes the reader and disconnects before this value reaches
			// the caller.
			return collection;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} finally {
			try {
				if (br != null) {
					// Closing the BufferedReader also closes the wrapped reader and input stream;
					// errors on close are ignored.
					br.close();
				}
			} catch (Exception e) {
			}
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		}
		// Reached only after the catch, so null signals failure to whoever consumes the loader's
		// result.
		return null;
	}

}
