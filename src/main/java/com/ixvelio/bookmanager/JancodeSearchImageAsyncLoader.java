/*
 * Fetches one thumbnail off the UI thread and shows it: doInBackground looks the URL up in
 * ImageCache and downloads and caches it on a miss, then onPostExecute swaps the progress bar for
 * the bitmap or for an "x" drawable. The adapter passed in serves only as a lock, so all loaders
 * of one adapter fetch in turn.
 */
package com.ixvelio.bookmanager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JancodeSearchImageAsyncLoader extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView;
	private JancodeSearchAdapter adapter;
	private ProgressBar progressBar;

	public JancodeSearchImageAsyncLoader(JancodeSearchAdapter adapter, ImageView iv, ProgressBar p) {
		this.adapter = adapter;
		progressBar = p;
		imageView = iv;
	}

	@Override
	public Bitmap doInBackground(String... params) {
		// Holding the adapter's monitor serializes lookups and downloads, so a second row with the
		// same URL finds the cached bitmap if the first finished before it.
		synchronized (adapter){
			try{
			String urlStr = params[0];
			Bitmap bitmap = null;
			bitmap = ImageCache.getImage(params[0]);
			if(bitmap == null){
				HttpURLConnection conn = null;
				try {
					InputStream istr;
					URL url = new URL(urlStr);
					conn = (HttpURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.connect();
					istr = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(istr);
					istr.close();
					ImageCache.setImage(params[0], bitmap);		//画像をキャッシュに保存
				}catch (OutOfMemoryError e1) { // Bitmap生成時にOutOfMemoryが発生してしまった場合
					e1.printStackTrace();
				}catch (Exception e2) {
					e2.printStackTrace();
				}finally {
					// Runs on success and failure alike to release the connection.
					if(conn != null) conn.disconnect();
				}
			}
			Log.d("ListViewTest", "画像読み込み完了");
			return bitmap;
			}catch (Exception e){
				Log.d("ListViewTest", "画像読み込みタスクで例外発生：" + e.toString());
				return null;
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// On a null result the "x" placeholder is shown instead.
		if(result != null) {
			Log.d("ListViewTest", "ビューに画像をセット");
			imageView.setImageBitmap(result);
		} else {
			imageView.setImageDrawable(imageView.getResources().getDrawable(R.drawable.book_search_x));
		}
		imageView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}
}
