/*
 * Lists web search results as rows. addElement appends WebElement entries and ClearData empties
 * the list, while getView fills each row from an element's field map and starts a
 * WebSearchImageAsyncLoader for its thumbnail. The ImageView's tag holds the image URL, so a
 * loader that finishes after its row was recycled leaves the view alone. setColorName picks a
 * color set that getView applies to the row texts, and loadBookElement reads one stored book by id
 * from a database the caller opens and closes.
 */
package com.ixvelio.bookmanager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

public class WebSearchAdapter extends BaseAdapter{

private Context context;
private ArrayList<WebElement> items;
public DbHelper helper;
private LayoutInflater inflater;
private clsColorData colorData = null;
private String colorName;
private clsColor cColor;

	public WebSearchAdapter(Context c, DbHelper helper, LayoutInflater inf) {
		context = c;
		this.helper = helper;
		inflater = inf;
		items = new ArrayList<WebElement>();
		cColor = new clsColor();
	}
	public int getCount() { return items.size(); }
	public Object getItem(int position) { return items.get(position); }
	public long getItemId(int position) { return position; }

	static class ViewHolder {
		ImageView img;
		ProgressBar waitbar;
		TextView title;
		TextView etcInfo;
		TextView etcExp;
		TextView sort_number;
		TextView status;
		TextView registText;
		TextView inmode;
		ImageButton btn_shop;
		String url;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		WebElement item = (WebElement)getItem(position);
		ViewHolder holder;
		if( convertView == null ){
	        holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.view_item_web_search, null, false);
			holder.waitbar = convertView.findViewById(R.id.WaitBar);
			holder.img= convertView.findViewById(R.id.ImageThumb);
			holder.title = convertView.findViewById(R.id.bookName);
			holder.etcInfo = convertView.findViewById(R.id.etcInfo);
			holder.etcExp= convertView.findViewById(R.id.etcExp);
			holder.sort_number = convertView.findViewById(R.id.sort_number);
			holder.status = convertView.findViewById(R.id.status);
			holder.registText= convertView.findViewById(R.id.registText);
			holder.inmode = convertView.findViewById(R.id.inmode);
			holder.btn_shop = convertView.findViewById(R.id.btn_shop);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// Rows are numbered from 1, so position 0 shows "1".
		String num = String.valueOf(position + 1);
		holder.sort_number.setText(num);
		LinkedHashMap<String, Object> data = item.getData();
		holder.title.setText(data.get("title").toString());
		// Author, publisher, size and series are joined with a full-width space; the same builder
		// is then reset and reused for the price line.
		StringBuilder line1 = new StringBuilder();
		line1.append(data.get("author"));
		line1.append("　");
		line1.append(data.get("publisher"));
		line1.append("　");
		line1.append(data.get("size"));
		line1.append("　");
		line1.append(data.get("series"));
		holder.etcInfo.setText(line1.toString());
		line1.setLength(0);
		// price must be a String. An empty string leaves out the price; otherwise it is parsed as
		// an int and grouped by the default locale, so "1500" shows as "1,500" where commas group
		// digits.
		String priceStr = (String) data.get("price");
		if( priceStr.length() > 0 ){
			int priceInt = Integer.parseInt(priceStr);
			String price = NumberFormat.getNumberInstance().format(priceInt);
			line1.append(convertView.getResources().getString(R.string.txt_websearch_price));
			line1.append(price);
		}
		// The second text holds the price, two full-width spaces, the sales date, a line break and
		// then the item caption.
		line1.append("　　");
		line1.append((String) data.get("sales_date"));
		line1.append("\n");
		line1.append(data.get("itemCaption"));
		holder.etcExp.setText(line1.toString());

		if( item.getIsRegisterd() ){
			holder.status.setVisibility(View.VISIBLE);
			holder.registText.setVisibility(View.VISIBLE);
		}else{
			holder.status.setVisibility(View.GONE);
			holder.registText.setVisibility(View.GONE);
		}
		holder.inmode.setText(item.getInmode());
		// Each bind resets the image to noimage and shows the progress bar, so a recycled view
		// does not show the previous row's picture while the new one loads.
		holder.waitbar.setVisibility(View.VISIBLE);
		holder.img.setVisibility(View.GONE);
		holder.img.setImageDrawable(context.getResources().getDrawable(R.mipmap.noimage));
		try{
			// If img_url is missing, the tag becomes null, the loader's constructor throws when it
			// calls toString, and the catch below shows the noimage picture without the progress
			// bar.
			String strImgURL = (String) data.get("img_url");
			// The URL must be the ImageView's tag before the loader is built, because the loader
			// copies the tag in its constructor and compares it when it finishes.
			holder.img.setTag(strImgURL);
		    //新規にスレッドを作成して、画像を読み込む
			WebSearchImageAsyncLoader loader = new WebSearchImageAsyncLoader(this,holder.img,holder.waitbar);
		    // A new loader starts on every bind, including a rebind of the same row; the loader
		    // looks in ImageCache before downloading.
		    loader.execute( strImgURL );
		}catch(Exception ex){
			//プログレスバー非表示、ImageView表示
			holder.waitbar.setVisibility(View.GONE);
			holder.img.setVisibility(View.VISIBLE);
		}
		// The shop button and the wait bar both carry this row's WebElement as their tag.
		holder.btn_shop.setTag(item);

		if( colorData != null ){
			changeColor(convertView);
		}
		holder.waitbar.setTag(item);
		return convertView;
	}
	//背景色と文字色の変更
	public void setColorName(String colorName){
		this.colorName = colorName;
		if( cColor != null ){
			colorData = cColor.getColorData(colorName);
		}
		notifyDataSetChanged();
	}
	//色の変更
	public void changeColor(View v){
		// Only the title, the number and the two info texts get the list text color; status,
		// registText and inmode keep their layout colors.
		int color_list_text = v.getResources().getColor(colorData.list_text);
		int res_id_list[] = { R.id.bookName, R.id.sort_number, R.id.etcInfo, R.id.etcExp };
		for( int id : res_id_list ){
			((TextView)v.findViewById(id)).setTextColor(color_list_text);
		}
	}
	//アイテムのクリア
	public void ClearData(){
		// Only empties the list; notifyDataSetChanged is not called here.
		items.clear();
	}
	//指定したＩＤから１レコードロードする
	public Element loadBookElement(SQLiteDatabase db,Long id){
		Element el = null;
		//クエリーの作成
		String sql = helper.tblBook.getSelectSQL() + " WHERE _id=" + id + " ORDER BY title";
		//カラムインデックスの取得
		LinkedHashMap<String,Integer> col = helper.tblBook.getColumns();
		try{
			Cursor cur = db.rawQuery(sql, null);
			// If several rows match, the last one is kept; no match, or any exception from the
			// query, gives null. The database is not closed here.
			while (cur.moveToNext()) {
				el = createBookElement(cur,col);
			}
			cur.close();
		}catch (Exception e) {
		}
		return el;
	}
	/**
	 * Builds a TYPE_BOOK Element from the cursor's current row and decodes the img blob only when
	 * it is non-empty; unlike SysSearchAdapter.loadBook it does not read bdate.
	 */
	private Element createBookElement(Cursor rs,LinkedHashMap<String,Integer> col){
		Bitmap bmp = null;
		//各カラムの情報を取得
		long _id						= rs.getLong(col.get("_id"));
		long parent_id					= rs.getLong(col.get("parent_id"));
		String title					= rs.getString(col.get("title"));
		String c_dtm					= rs.getString(col.get("c_dtm"));
		byte[] blob						= rs.getBlob(col.get("img"));
		if ( blob != null && blob.length != 0 ) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
		}
		Element.BookData book = new Element.BookData();
		book.img   				= bmp;
		book.title_kana 		= rs.getString(col.get("title_kana"));
		book.subtitle   		= rs.getString(col.get("subtitle"));
		book.subtitle_kana   	= rs.getString(col.get("subtitle_kana"));
		book.isbn   			= rs.getString(col.get("isbn"));
		book.author   			= rs.getString(col.get("author"));
		book.author_kana  		= rs.getString(col.get("author_kana"));
		book.publisher 			= rs.getString(col.get("publisher"));
		book.size 				= rs.getInt(col.get("size"));
		book.series			 	= rs.getString(col.get("series"));
		book.series_kana 		= rs.getString(col.get("series_kana"));
		book.sales_date    		= rs.getString(col.get("sales_date"));
		book.price   			= rs.getInt(col.get("price"));
		book.url  			    = rs.getString(col.get("aff_url"));
		book.inmode				= rs.getString(col.get("inmode"));
		return new Element(Element.TYPE_BOOK,_id,parent_id,title,0L,c_dtm,0,book);
	}
	//アイテム追加
	public void addElement(LinkedHashMap<String, Object> data,Boolean isRegisterd,String inmode){
		// The element is appended as given; addElement does not call notifyDataSetChanged.
		WebElement el = new WebElement(data,isRegisterd,inmode);
		items.add(el);
	}
	public void changeIsRegisterd(int position,Boolean isRegisterd){
	}
	//画像読み込み
class ImageGetTask extends AsyncTask<String,Void,Bitmap>{
	/**
	 * Does the same cache-then-download as WebSearchImageAsyncLoader and likewise shows book_search_x
	 * when it fails. The lock on context lets only one task run its body at a time.
	 */
	private ImageView image;
	private ProgressBar progress;
	private String tag;
	/**
	 * The ImageView's tag must already be set, since it is copied here for the check in
	 * onPostExecute.
	 */
	public ImageGetTask(ImageView img,ProgressBar bar){
		image = img;
		progress = bar;
		tag = img.getTag().toString();
	}
	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bmp;
	    synchronized (context) {
			try {
				// The URL is both the cache key and the download address; a cached bitmap skips
				// the network.
				bmp = ImageCache.getImage(params[0]);
				if (bmp == null) {
					// try-with-resources closes the stream even if decoding throws.
					try (InputStream is = new URL(params[0]).openStream()) {
						bmp = BitmapFactory.decodeStream(is);
					}
					ImageCache.setImage(params[0], bmp);
				}
				return bmp;

			} catch (MalformedURLException e) {
				return null;
			} catch (IOException e) {
				return null;
			}
	    }
	}
	@Override
	protected void onPostExecute(Bitmap result) {
        //  別スレッドのタグで実行されていないか判定。
        if(tag.equals(image.getTag())){

        	if( result != null ) {
                image.setImageBitmap(result);
        	}else{
                image.setImageDrawable(context.getResources().getDrawable(R.drawable.book_search_x));
            }
            progress.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
        }
	}
}

}
