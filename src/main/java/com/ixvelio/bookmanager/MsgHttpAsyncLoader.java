package com.ixvelio.bookmanager;

import android.content.AsyncTaskLoader;
import android.content.Context;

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
		try {
			// 解析
			return new ParseMsgData(MainHttpAsyncLoader.getBody(this.url)).getContent();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return null;
	}

}
