/*
 * Loads one list thumbnail off the UI thread: the bitmap is taken from ImageCache by URL, or
 * downloaded over HTTP and then cached. onPostExecute puts it into the ImageView only if the
 * view's tag still equals the URL captured in the constructor. A null result shows the
 * book_search_x drawable, and in both cases the progress bar is hidden.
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

public class WebSearchImageAsyncLoader extends AsyncTask<String, Void, Bitmap> {
	private ProgressBar pbar;		//プログレスバー
	private ImageView imv;			//画像表示viewn
	private String tag;				//タグ
	private WebSearchAdapter adapter;

	public WebSearchImageAsyncLoader(WebSearchAdapter adapter,ImageView img,ProgressBar bar) {
	    pbar = bar;
	    this.imv = img;
	    this.adapter = adapter;
	    // Reads the tag set by WebSearchAdapter.getView; a null tag throws here, before the task
	    // starts.
	    tag = img.getTag().toString();
	}

    // 非同期処理の中身
    @Override
    public Bitmap doInBackground(String... params) {
    Bitmap linBmp;
        // All loaders that share one adapter run this block one at a time, so downloads for that
        // list never overlap.
        synchronized (adapter) {
            try {
                String url = params[0];
                //キャッシュの読み込み
                linBmp = ImageCache.getImage(params[0]);
                if (linBmp == null) {
                    HttpURLConnection httpCon = null;
                    try {
                        httpCon = (HttpURLConnection) new URL(url).openConnection();
                        httpCon.setDoInput(true);
                        httpCon.connect();
                        // リモートからイメージダウンロード
                        try (InputStream is = httpCon.getInputStream()) {
                            linBmp = BitmapFactory.decodeStream(is);
                        }
                        // The decoded bitmap is stored under the same URL key used for the lookup
                        // above.
                        ImageCache.setImage(params[0], linBmp);

                    } catch (OutOfMemoryError e) {
                        //メモリ例外
                        e.printStackTrace();
                    }catch (Exception e){
                    	e.printStackTrace();
                    }finally {
                        // The connection is released whether the download succeeded or threw.
                        if (httpCon != null) httpCon.disconnect();
                    }
                }
                Log.d("ListViewTest", "画像読み込み完了");
            } catch (Exception e) {
                Log.d("ListViewTest", "画像読み込みタスクで例外発生：" + e.toString());

                return null;
            }
        }
        // エラーが返ってきたらnullを返す。
        return linBmp;
    }


    //非同期処理終了時に呼ばれる！
    @Override
    protected void onPostExecute(Bitmap linBmp) {
        // 別スレッドのタグで実行されていないか判定。
        if(tag.equals(imv.getTag())){
                    // On a null result the "x" placeholder is shown instead.
                    if (linBmp != null) {
                        Log.d("ListViewTest", "ビューに画像をセット");
                        imv.setImageBitmap(linBmp);
                    } else {
                        imv.setImageDrawable(imv.getResources().getDrawable(R.drawable.book_search_x));
                    }
                    imv.setVisibility(View.VISIBLE);
                    pbar.setVisibility(View.GONE);
        }
    }
}
