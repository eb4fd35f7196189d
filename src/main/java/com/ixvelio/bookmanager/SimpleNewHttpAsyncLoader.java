/*
 * Turns the ordered parameter maps into one form-encoded body, POSTs it with 20-second connect and
 * read timeouts, and gathers the whole UTF-8 reply as text. That text goes to
 * ParseSimpleNewBookData together with the image flag and size, and its content list is the
 * loader's result. Any exception from building the body, connecting, reading or parsing is printed
 * and ends the load with null. For an HTTP error status, getInputStream throws an IOException, so
 * that also gives null.
 */
package com.ixvelio.bookmanager;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts the parameters to the URL as a form and parses the answer with ParseSimpleNewBookData.
 * Returns null on any failure.
 */
public class SimpleNewHttpAsyncLoader extends AsyncTaskLoader<ArrayList<LinkedHashMap<String, Object>>> {
	private String url = null;
	private ArrayList<LinkedHashMap<String, String>> params;
	private Boolean includeImage;
	private String imageSize;

	/**
	 * コンストラクタ
	 * @param context 親のActivity
	 * @param url 新刊検索のURL
	 * @param params 送信する項目(1項目ずつのMapを送信順に並べたもの。data[]の値はURLエンコード済み)
	 * @param includeImage 取得したデータをパースする際に、サムネイル用画像を取得するか
	 * @param imageSize サムネイル画像をどのサイズで取得してくるか
	 */
	public SimpleNewHttpAsyncLoader(Context context, String url, ArrayList<LinkedHashMap<String, String>> params,
									Boolean includeImage, String imageSize) {
		super(context);
		this.url = url;
		this.params = params;
		this.includeImage = includeImage;
		this.imageSize = imageSize;
	}

	// バックグラウンド処理本体
	@Override
	public ArrayList<LinkedHashMap<String, Object>> loadInBackground() {
		StringBuffer result = new StringBuffer();
		String line;
		try {
			// 送信データの作成
			StringBuilder form = new StringBuilder();
			for (LinkedHashMap<String, String> param : params) {
				for (Map.Entry<String, String> entry : param.entrySet()) {
					// The & goes before every pair except the first, so maps [{a=1}, {b=x y}]
					// produce a=1&b=x+y.
					if (form.length() > 0) form.append("&");
					String value = entry.getValue();
					// Values under data[] arrive already encoded, as the constructor doc says, so
					// encoding them again would turn each % into %25. Keys are always encoded, so
					// data[] itself is sent as data%5B%5D.
					if (!"data[]".equals(entry.getKey())) value = URLEncoder.encode(value, "UTF-8");
					form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(value);
				}
			}

			URL aURL = new URL(this.url);
			HttpURLConnection httpConnection = (HttpURLConnection) aURL.openConnection();
			httpConnection.setConnectTimeout(20000);
			httpConnection.setReadTimeout(20000);
			httpConnection.setRequestMethod("POST");
			// setDoOutput must be set before getOutputStream, or the request body cannot be
			// written.
			httpConnection.setDoOutput(true);
			httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Try-with-resources closes the request stream, which completes the body before the
			// reply is read.
			try (OutputStream os = httpConnection.getOutputStream()) {
				os.write(form.toString().getBytes("UTF-8"));
			}

			try (BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream(), "UTF-8"))) {
				while ((line = br.readLine()) != null) {
					// readLine strips line breaks, so one is added back after each line. The last
					// line therefore always ends with a newline, even when the body had none.
					result.append(line).append("\n");
				}
			} finally {
				// Disconnecting in finally releases the connection even when reading the reply
				// throws.
				httpConnection.disconnect();
			}

			// 解析
			return new ParseSimpleNewBookData(result.toString(), includeImage, imageSize).getContent();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return null;
	}

}
