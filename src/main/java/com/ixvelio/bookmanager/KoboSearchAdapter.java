/*
 * Backs the search result list with KoboElement wrappers around each parsed result map; addElement
 * appends one and ClearData empties the list without notifying. getView fills each row with a
 * one-based number, the title, an author/publisher/series line, a price/date/item-number/caption
 * block, a thumbnail loaded asynchronously and a shop button tagged with the element. setColorName
 * looks up the colour set once and redraws, after which every row getView returns gets that text
 * colour.
 */
package com.ixvelio.bookmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class KoboSearchAdapter extends BaseAdapter {

    private ArrayList<KoboElement> items;
    private Context context;
    private clsColorData colorData = null;
    private String colorName;
    private LayoutInflater inflater;

    /**
     * Kept for the adapter's lifetime; the activity passes in its own DbHelper.
     */
    public DbHelper helper;
    private clsColor cColor;

    public KoboSearchAdapter(Context context, DbHelper helper, LayoutInflater inflater) {
        this.context = context;
        this.helper = helper;
        this.inflater = inflater;
        items = new ArrayList<>();

        cColor = new clsColor();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled through the ViewHolder, so every field, including the image and
        // spinner, is reset on each call.
        KoboElement data = (KoboElement) getItem(position);
        ViewHolder holder;
        View view = null;

        if (convertView == null) {
            holder = new ViewHolder();

            view = inflater.inflate(R.layout.view_item_kobo_search, null, false);

            holder.waitbar = view.findViewById(R.id.WaitBar);
            holder.img = view.findViewById(R.id.ImageThumb);
            holder.title = view.findViewById(R.id.bookName);
            holder.etcInfo = view.findViewById(R.id.etcInfo);
            holder.etcExp = view.findViewById(R.id.etcExp);
            holder.sort_number = view.findViewById(R.id.sort_number);
            holder.btn_shop = view.findViewById(R.id.btn_shop);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // 並び順番号
        String work = String.valueOf(position + 1);
        holder.sort_number.setText(work);

        LinkedHashMap<String, Object> item = data.getData();
        // 書籍名
        holder.title.setText(item.get("title").toString());

        StringBuilder sb = new StringBuilder();

        sb.append(item.get("author"));
        sb.append("　");
        sb.append(item.get("publisher"));
        sb.append("　");
        sb.append(item.get("series"));
        holder.etcInfo.setText(sb.toString());

        sb.setLength(0);
        work = (String) item.get("price");
        // An empty price is skipped. Otherwise it is parsed as an int and grouped in the device
        // locale, e.g. "1200" becomes "1,200" in English locales.
        if (0 < work.length()) {
            int price = Integer.parseInt(work);
            String strPrice = NumberFormat.getNumberInstance().format(price);
            sb.append(view.getResources().getString(R.string.txt_websearch_price));
            sb.append(strPrice);
        }

        sb.append("　");
        sb.append((String) item.get("sales_date"));

        sb.append("　");
        sb.append((String) item.get("item_number"));

        sb.append("\n");
        sb.append(item.get("itemCaption"));
        holder.etcExp.setText(sb.toString());

        // Shows the spinner and the placeholder image until the loader finishes.
        holder.waitbar.setVisibility(View.VISIBLE);
        holder.img.setVisibility(View.GONE);
        holder.img.setImageDrawable(this.context.getResources().getDrawable(R.mipmap.noimage));

        try {
            // 画像を遅延表示する
            String imgUrl = (String) item.get("img_url");
            // Tags the image with the URL it should show now; ImageGetTask's onPostExecute uses
            // the same tag check to skip stale results.
            holder.img.setTag(imgUrl);
            new KoboSearchImageAsyncLoader(this, holder.img, holder.waitbar).execute(imgUrl);
        } catch (Exception e) {
            // 画像はエラー
            holder.waitbar.setVisibility(View.GONE);
            holder.img.setVisibility(View.VISIBLE);
        }

        // ショップボタンに要素をセット
        holder.btn_shop.setTag(data);

        // Text colours are applied only after setColorName has set colorData.
        if (colorData != null) {
            this.changeColor(view);
        }

        view.findViewById(R.id.WaitBar).setTag(data);

        return view;
    }

    /**
     * Looks up the colour data once and redraws all visible rows with it.
     */
    public void setColorName(String colorName) {
        this.colorName = colorName;
        if (cColor != null) {
            this.colorData = cColor.getColorData(this.colorName);
        }
        notifyDataSetChanged();
    }

    public void changeColor(View view) {

        // All four text views share the list_text colour.
        int color = view.getResources().getColor(colorData.list_text);

        int[] aryText = {
                R.id.bookName,
                R.id.sort_number,
                R.id.etcInfo,
                R.id.etcExp
        };

        for (int id : aryText) {
            TextView tv = view.findViewById(id);
            tv.setTextColor(color);
        }
    }

    public void ClearData() {
        items.clear();
    }

    public void addElement(LinkedHashMap<String, Object> item) {
        KoboElement add;
        add = new KoboElement(item);
        items.add(add);
    }

    static class ViewHolder {
        ProgressBar waitbar;
        ImageView img;
        TextView title;
        TextView sort_number;
        TextView etcInfo;
        TextView etcExp;
        ImageButton btn_shop;
        String url;
    }

    /**
     * Captures the image's tag at construction, so the ImageView must be tagged before the task is
     * created.
     */
    class ImageGetTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView image;
        private ProgressBar progress;
        private String tag;

        public ImageGetTask(ImageView image, ProgressBar progress) {
            this.image = image;
            this.progress = progress;
            this.tag = image.getTag().toString();

        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Locking on the shared context makes all tasks of this adapter download one at a
            // time.
            synchronized (context) {
                Bitmap bitmap = null;
                try {
                    // The cache is checked first; a downloaded bitmap is stored under its URL for
                    // later rows.
                    bitmap = ImageCache.getImage(params[0]);
                    if (bitmap == null) {
                        URL imageUrl = new URL(params[0]);
                        InputStream imageIs = null;

                        imageIs = imageUrl.openStream();
                        bitmap = BitmapFactory.decodeStream(imageIs);
                        ImageCache.setImage(params[0], bitmap);
                    }
                } catch (MalformedURLException e1) {
                    // A bad URL or read error yields null, which onPostExecute turns into the
                    // fallback drawable.
                    return null;
                } catch (IOException e) {
                    return null;
                }
                return bitmap;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // 画面更新
            if (tag.equals(image.getTag())) {
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                } else {
                    image.setImageDrawable(context.getResources().getDrawable(R.drawable.book_search_x));
                }
                progress.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
            }
        }
    }

}
