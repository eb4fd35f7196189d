/*
 * Backs a list of web search results: addElement wraps each result map with its registered flag
 * and mode in a WebElement, and getView binds one entry into a recycled row layout. Each bind
 * resets the thumbnail to a placeholder behind a progress bar and starts a
 * JancodeSearchImageAsyncLoader, which shares ImageCache and locks on this adapter so its image
 * downloads run one at a time. The inner ImageGetTask is another loader that locks on the context
 * instead and only updates a view whose tag still matches.
 */
package com.ixvelio.bookmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class JancodeSearchAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
    private ArrayList<WebElement> items;
    public DbHelper helper;

    /**
     * Keeps a row's child views in the row's tag so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder{
        TextView sort_number;
    	TextView title;
        TextView etcInfo;
        TextView status;
        TextView registText;
        TextView inmode;
        ImageButton btn_shop;
        ImageView img;
        String url;
        ProgressBar waitbar;
    }

    public JancodeSearchAdapter(Context context, DbHelper helper, LayoutInflater inflater) {
        this.context = context;
        this.helper = helper;
        this.inflater = inflater;
        items = new ArrayList<>();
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
        // Row ids are just positions, so they shift whenever items are cleared and added again.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
    	WebElement content = (WebElement) getItem(position);
        ViewHolder holder;
        // A null view means there is no row to recycle, so one is inflated and its holder stored
        // as the tag; otherwise the holder from that earlier inflation is reused.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.view_item_web_search, null, false);
            holder.waitbar = view.findViewById(R.id.WaitBar);
            holder.img = view.findViewById(R.id.ImageThumb);
            holder.title = view.findViewById(R.id.bookName);
            holder.etcInfo = view.findViewById(R.id.etcInfo);
            holder.sort_number = view.findViewById(R.id.sort_number);
            holder.status = view.findViewById(R.id.status);
            holder.registText = view.findViewById(R.id.registText);
            holder.inmode = view.findViewById(R.id.inmode);
            holder.btn_shop = view.findViewById(R.id.btn_shop);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Display numbering is 1-based: position 0 shows "1".
        String sort_number = String.valueOf(position+1);
        holder.sort_number.setText(sort_number);

        LinkedHashMap<String, Object> data = content.getData();
        // toString() requires a title entry and throws without one, while the fields appended
        // below show as the text "null" when absent.
        holder.title.setText(data.get("title").toString());

        StringBuilder info = new StringBuilder();
        info.append(data.get("author")).
                append("　　").
                append(data.get("publisher")).
                append("　　").
                append(data.get("size")).
                append("　　").
                append(data.get("series")).append("\n");
        // price must be a String: an empty one skips the price part, otherwise it has to parse as
        // an int, e.g. "1500" becomes "1,500" in a locale that groups by commas.
        String price = (String) data.get("price");
        if(price.length() > 0) {
            int i_price = Integer.parseInt(price);
            NumberFormat nf = NumberFormat.getNumberInstance();
            String num_price = nf.format(i_price);

            info.append(view.getResources().getString(R.string.txt_websearch_price)).
                    append(num_price);
        }
        info.append("　　").
        append(data.get("sales_date")).append("\n").
        append(data.get("itemCaption"));

        holder.etcInfo.setText(info.toString());
        // The status marker and its label follow the registered flag together; GONE also frees
        // their space in the row.
        if(content.getIsRegisterd()) {
            holder.status.setVisibility(View.VISIBLE);
            holder.registText.setVisibility(View.VISIBLE);
        }else{
            holder.status.setVisibility(View.GONE);
            holder.registText.setVisibility(View.GONE);
        }
        holder.inmode.setText(content.getInmode());
        // A recycled row may still show the previous item's picture, so the spinner and
        // placeholder are set before the new load starts.
        holder.waitbar.setVisibility(View.VISIBLE);
        holder.img.setVisibility(View.GONE);
        holder.img.setImageDrawable(context.getResources().getDrawable(R.mipmap.noimage));
        try {
            // The catch only covers failures while starting the task. The loader shows the "x"
            // image on a null bitmap.
            new JancodeSearchImageAsyncLoader(this, holder.img, holder.waitbar).execute((String) data.get("img_url"));
        }catch (Exception e){
            holder.waitbar.setVisibility(View.GONE);
            holder.img.setVisibility(View.VISIBLE);
        }
        // The shop button is hidden on every row of this list.
        holder.btn_shop.setVisibility(View.GONE);

        return view;
    }

    /**
     * Nothing here notifies observers, so an attached list keeps its old rows until the adapter is
     * told the data changed.
     */
    public void ClearData(){
        items.clear();
    }

    /**
     * Appends at the end, so rows show in the order they were added; as with ClearData, observers
     * are not notified here.
     */
    public void addElement(LinkedHashMap<String, Object> bookData, Boolean isRegisterd, String inmode){
        WebElement content = new WebElement(bookData, isRegisterd, inmode);
        items.add(content);
    }

    class ImageGetTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView image;
        private ProgressBar progress;
        private String tag;

        public ImageGetTask(ImageView iv, ProgressBar p) {
            image = iv;
            progress = p;
            // Captures the ImageView's tag at creation, so the view must already carry a non-null
            // tag or this throws.
            tag = iv.getTag().toString();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
        	// Locking on the shared context makes every ImageGetTask with that context check the
        	// cache and download one after another.
        	synchronized (context) {
	            URL url;
	            Bitmap bitmap = null;
	            try {
					bitmap = ImageCache.getImage(params[0]);
					// A cache miss downloads and stores the decoded bitmap under its URL string,
					// so later rows with the same URL skip the network.
					if(bitmap == null){
						url = new URL(params[0]);
						bitmap = BitmapFactory.decodeStream(url.openStream());
						ImageCache.setImage(params[0], bitmap);
					}
	            } catch (MalformedURLException e) {
	                // A bad URL or a read failure yields null, which onPostExecute turns into the
	                // "x" image.
	                return null;
	            } catch (IOException e) {
	                return null;
	            }
	    		return bitmap;
        	}
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // If the view has meanwhile been reused for another row, its tag differs and the stale
            // result is dropped, leaving that row's spinner as it is.
            if (tag.equals(image.getTag())) {
                if (result != null) {
                    image.setImageBitmap(result);
                }else{
                    Drawable d = context.getResources().getDrawable(R.drawable.book_search_x);
                    image.setImageDrawable(d);
                }
                progress.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
            }
        }
    }
}
