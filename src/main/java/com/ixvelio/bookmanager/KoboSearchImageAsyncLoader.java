/*
 * Loads a search-result image on a background thread, first by URL from ImageCache and otherwise
 * by downloading and decoding it over HTTP, then caching it. The result then goes into the row's
 * ImageView and the progress bar is hidden. The view's tag is taken at construction so the result
 * can be matched to the view later. The body runs under a lock on the adapter, so tasks sharing
 * one adapter load one at a time.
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

/**
 * 画像を読み込むためのタスク
 *
 */
public class KoboSearchImageAsyncLoader extends AsyncTask<String,Void,Bitmap> {
    private ImageView imv;
    private ProgressBar pbar;
    private KoboSearchAdapter adapter;
    private String tag;

    public KoboSearchImageAsyncLoader(KoboSearchAdapter adapter, ImageView imv, ProgressBar pbar){
        this.adapter=adapter;
        this.pbar=pbar;
        this.imv=imv;
        // The view must already carry a non-null tag, or this throws NullPointerException.
        tag=imv.getTag().toString();
    }

    @Override
    public Bitmap doInBackground(String... params){
        // Serializes the cache lookup and download among all tasks that share this adapter.
        synchronized (adapter){
            try {
                Bitmap bmp=null;
                // params[0] is both the download URL and the cache key.
                bmp=ImageCache.getImage(params[0]);
                if(bmp==null) {
                    HttpURLConnection con = null;
                    try {
                        URL url=new URL(params[0]);
                        con = (HttpURLConnection) url.openConnection();
                        con.setDoInput(true);
                        con.connect();
                        InputStream in = con.getInputStream();
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                        ImageCache.setImage(params[0],bmp);

                    }catch(OutOfMemoryError oome) {
                        oome.printStackTrace();
                    }catch(Exception ex) {
                        ex.printStackTrace();
                    }finally {
                        // Runs on success and failure alike, releasing the connection.
                        if(con!=null) {
                            con.disconnect();
                        }
                    }
                }
                Log.d("ListViewTest", "画像読み込み完了");
                return bmp;
            } catch (Exception ex) {
                Log.d("ListViewTest","画像読み込みタスクで例外発生："+ex.toString());
            }
            return null;
        }
    }


    @Override
    protected  void onPostExecute(Bitmap imgtmp){
        // The image is set only while the view's tag still equals the tag taken at construction,
        // so a row reused for another item keeps its own image. On a null bitmap the "x"
        // placeholder is shown instead.
        if(this.tag.equals(this.imv.getTag())) {
            Log.d("ListViewTest", "ビューに画像をセット");
            if(imgtmp!=null) {
                this.imv.setImageBitmap(imgtmp);
            } else {
                this.imv.setImageDrawable(this.imv.getResources().getDrawable(R.drawable.book_search_x));
            }
            this.imv.setVisibility(View.VISIBLE);
            this.pbar.setVisibility(View.GONE);
        }
    }

}
