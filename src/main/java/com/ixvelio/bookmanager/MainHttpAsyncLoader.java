package com.ixvelio.bookmanager;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Downloads the body at the URL and parses it: mode 0 with ParseRakutenBookData (Rakuten Books
 * search), mode 1 with ParseRakutenProduct (Rakuten Product search). Returns null on any failure.
 */
public class MainHttpAsyncLoader extends AsyncTaskLoader<ArrayList<LinkedHashMap<String, Object>>> {
	private String url = null;
	private Boolean includeImage;
	private String imageSize;
	private int mode;
	private String isbn;

	/**
	 * コンストラクタ
	 * @param context 親のActivity
	 * @param url 検索先WebAPIのURL
	 * @param includeImage WebAPIが取得してきたデータをパースする際に、サムネイル用画像を取得するか
	 * @param imageSize サムネイル画像をどのサイズで取得してくるか
	 * @param mode 0:楽天ブックス書籍検索 1:楽天商品検索
	 * @param isbn 楽天商品検索の結果にISBNとして入れる値
	 */
	public MainHttpAsyncLoader(Context context, String url, Boolean includeImage, String imageSize, int mode, String isbn) {
		super(context);
		this.url = url;
		this.includeImage = includeImage;
		this.imageSize = imageSize;
		this.mode = mode;
		this.isbn = isbn;
	}

	// バックグラウンド処理本体
	@Override
	public ArrayList<LinkedHashMap<String, Object>> loadInBackground() {
		try {
			String body = getBody(this.url);

			// 解析
			if (mode == 1) {
				return new ParseRakutenProduct(body, includeImage, imageSize, isbn).getContent();
			}
			return new ParseRakutenBookData(body, includeImage, imageSize).getContent();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return null;
	}

	/**
	 * GETでURLの本文をUTF-8で取得する（お知らせ・購入キーのローダーも使う）
	 */
	static String getBody(String url) throws IOException {
		HttpURLConnection httpConnection = (HttpURLConnection)new URL(url).openConnection();
		httpConnection.setConnectTimeout(20000);
		httpConnection.setReadTimeout(20000);
		httpConnection.setRequestMethod("GET");
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try (InputStream is = httpConnection.getInputStream()) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) > 0) {
				result.write(buf, 0, len);
			}
		} finally {
			httpConnection.disconnect();
		}
		return result.toString("UTF-8");
	}
}
