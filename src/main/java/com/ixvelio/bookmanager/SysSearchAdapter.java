/*
 * Shows the books found by a SQL search as list rows and tracks which of them are selected in
 * multi-select mode. loadBook builds a SELECT from the book table's base query, the caller's WHERE
 * fragment and the current sort order, and fills folderData with Element rows; getView draws each
 * row from that list, and reloadBook repeats the last query. setSelectMode switches between normal
 * and multi mode, swaps the activity's buttons and, on entering multi mode, hands the current list
 * to the BookMoveHelper. setColorName loads a color set that getView then applies to every row it
 * draws.
 */
package com.ixvelio.bookmanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SysSearchAdapter extends BaseAdapter{
	public static final int SELMODE_NORMAL = 0;
	public static final int SELMODE_MULTI = 1;

	private Context context;
    private ArrayList<Element> folderData;
    public DbHelper helper;
    private LayoutInflater inflater;
    public BookMoveHelper mvHelper = null;
    /**
     * Passed as the first argument of every BookMoveHelper push from this adapter; nothing here
     * changes it after construction.
     */
    private long topId = -2;
    /**
     * Either SELMODE_NORMAL or SELMODE_MULTI; getView shows selection marks only in SELMODE_MULTI.
     */
    private int selectMode = SELMODE_NORMAL;

	private SortOptionData clsSort;
	/**
	 * Remembered by loadBook so that reloadBook can run the same condition again.
	 */
	private String lastExecSql;
	private String[] lastParam;

	/**
	 * Stays null until setColorName is called; while it is null, getView leaves the layout's own
	 * colors.
	 */
	private clsColorData colorData = null;
	private String colorName;
	private clsColor cColor;

	public SysSearchAdapter(Context c, DbHelper helper,LayoutInflater inf) {
		context = c;
	    this.helper = helper;
	    inflater = inf;
		cColor = new clsColor();
	    folderData = new ArrayList<Element>();
	    mvHelper = new BookMoveHelper();
		clsSort = new SortOptionData(c);
	}
	public ArrayList<Element> getFolderData(){
        return folderData;
    }
	/**
	 * The context given to the constructor must be an Activity, otherwise this cast throws
	 * ClassCastException; setSelectMode depends on it.
	 */
	public Activity getActivity(){
		return (Activity)context;
	}

	public int getCount() {
	    return folderData.size();
	}

	public Object getItem(int position) {
		return folderData.get(position);
	}

	public long getItemId(int position) {
	    return position;
	}

	static class ViewHolder {
		ImageView img;
	    TextView title;
	    TextView authorInfo;
	    TextView etcInfo;
	    TextView includeFile;
	    TextView bdateText;
	    TextView datetimeText;
	    Button btn_detail;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		Element item = (Element)getItem(position);
		ViewHolder holder;

		if( convertView == null ){
			//表示する項目がない場合は作成する
	        holder = new ViewHolder();
			// The holder caches the child views so that a recycled row skips the findViewById
			// lookups.
			convertView = inflater.inflate(R.layout.view_item_sys, null, false);
			holder.img= convertView.findViewById(R.id.small_img);
			holder.title = convertView.findViewById(R.id.bookName);
			holder.authorInfo = convertView.findViewById(R.id.authorInfo);
		    holder.etcInfo = convertView.findViewById(R.id.etcInfo);
		    holder.includeFile=convertView.findViewById(R.id.includeFile);
		    holder.bdateText=convertView.findViewById(R.id.bdateText);
		    holder.datetimeText=convertView.findViewById(R.id.datetimeText);
		    holder.btn_detail=convertView.findViewById(R.id.btn_detail);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		//複数選択モードで選択中の場合、選択行を表示する
		boolean selFlg = item.getSelected();
		// Looked up on every call rather than kept in the holder; it is hidden in normal mode and
		// for unselected items, so a recycled view never keeps the mark of its previous row.
		TextView selectLine = convertView.findViewById(R.id.select_line_main);
		if( selectMode == SELMODE_MULTI ){
			if( selFlg ){
				selectLine.setVisibility(View.VISIBLE);
			}else{
				selectLine.setVisibility(View.GONE);
			}
		}else{
			selectLine.setVisibility(View.GONE);
		}

		// Only the left padding is reset, to 0; top, right and bottom keep their values from the
		// layout.
		holder.img.setPadding(0, holder.img.getPaddingTop(), holder.img.getPaddingRight(), holder.img.getPaddingBottom());
		holder.title.setText(item.getName());

		//詳細ボタンを非表示
		holder.btn_detail.setVisibility(View.GONE);
		
		//フォルダは処理しない 
		if(item.getType() != Element.TYPE_FOLDER){
			Element.BookData book = item.getBook();
			// The folder path of the item's parent goes into the author line in brackets, so a
			// path P shows as "[ P ]".
			String pname = "[ " + helper.tblFolder.getPathFromId(item.getParendId()) + " ]";
			holder.authorInfo.setText("" + pname);
			StringBuilder etcInfo = new StringBuilder();
			// Each text part is followed by its separator and is dropped together with it when
			// empty. Example: sales_date "S", price 1200, author "" and publisher "P" give "S  " +
			// price label + "1,200 " + "P", with the grouping taken from the default locale.
			etcInfo.append(createDispStr(book.sales_date, "  "));
			// A price of 0 or less adds neither the label nor a number.
			if( book.price > 0 ){
				String price = NumberFormat.getNumberInstance().format(book.price);
				etcInfo.append(convertView.getResources().getString(R.string.txt_websearch_price));
				etcInfo.append(price);
				etcInfo.append(" ");
			}
			etcInfo.append(createDispStr(book.author, "  "));
			etcInfo.append(createDispStr(book.publisher, ""));
			holder.etcInfo.setText(etcInfo.toString());
			holder.includeFile.setText(book.inmode);
			holder.bdateText.setText(book.bdate);
			// A book with no stored image, or one whose blob could not be decoded, shows the
			// noimage bitmap.
			if( book.img == null ){
				holder.img.setImageResource(R.mipmap.noimage);
			}else{
				holder.img.setImageBitmap(book.img);
			}

		}
		// changeColor reads colorData, so it runs only after setColorName has been called.
		if( colorData != null ){
			changeColor(convertView);
		}
		return convertView;
	}
    /**
     * Returns baseText followed by addStr, or "" when baseText is empty, so an empty field adds no
     * separator.
     */
    private String createDispStr(String baseText,String addStr){
    	String rtn = "";
    	if(!baseText.equals("")){
    		rtn = baseText + addStr;
    	}
    	return rtn;
    }
	/**
	 * The name is passed to clsColor.getColorData, then every visible row is redrawn so that
	 * getView applies the new colors.
	 */
	public void setColorName(String colorName){
		this.colorName = colorName;
		if( cColor != null ){
			colorData = cColor.getColorData(colorName);
		}
		notifyDataSetChanged();
	}

	//色の変更
	public void changeColor(View v){
		// Sets the background and text colors of the selection line and the text color of five row
		// views; authorInfo keeps its layout color.
		Resources resources = v.getResources();
		//行色表示の更新
		int seltext_color = resources.getColor(colorData.list_selbck);
		((TextView)v.findViewById(R.id.select_line_main)).setBackgroundColor(seltext_color);
		int color_list_text = resources.getColor(colorData.list_text);
		int res_id_list[] = { R.id.bookName,R.id.etcInfo,R.id.includeFile ,R.id.datetimeText,R.id.bdateText};
		for( int id : res_id_list ){
			((TextView)v.findViewById(id)).setTextColor(color_list_text);
		}
		seltext_color = resources.getColor(colorData.list_seltext);
		((TextView)v.findViewById(R.id.select_line_main)).setTextColor(seltext_color);
	}
	//選択中の項目があるか
	public Boolean isSelectedElement(){
		Boolean isSelect = false;
		// Stops at the first selected element; an empty list gives false.
		for( Element element : folderData ){
			if( element.getSelected() == true ){
				isSelect = true;
				break;
			}
		}
		return isSelect;
	}
	//選択している項目の数を返す
	public int SelectedCount(){
		int cnt = 0;
		for( Element element : folderData ){
			if( element.getSelected() == true ) cnt++;
		}
		return cnt;
	}
	//移動用ヘルパーからデータを取得
	public ArrayList<Element> popData(){
		return mvHelper.popData();
	}
	//移動用ヘルパーにデータを保存
	public int pushElements(){
		// Hands the whole current list, with topId, to the helper and returns the helper's result.
		return mvHelper.pushDatas(topId, folderData);
	}
	public int pushElement(Element elem){
		return mvHelper.pushData(topId, elem);
	}
	//選択モード取得
	public int getSelectMode() {
		return selectMode;
	}
	//選択モードの変更
	public void setSelectMode(int selectMode) {
		// Entering multi mode stores the current list in the move helper before the mode changes;
		// leaving it stores nothing.
		if(selectMode == SELMODE_MULTI){
			//選択モードの間は情報を保存しておく
			mvHelper.pushDatas(topId, folderData);
		}
		Boolean isNormalMode = selectMode == SELMODE_NORMAL;
		this.selectMode = selectMode;
		// Normal mode shows the single multi-select button and hides the strip of multi-select
		// buttons; multi mode does the reverse.
		hScrollViewSetVisible(getActivity(),isNormalMode);
		notifyDataSetChanged();
	}

	//指定された条件ですべてのデータを選択状態／解除状態にする
	public void setAllSelectMode(Boolean mode){
		for( Element element : folderData ){
			int tp = element.getType();
			// Only book elements change; folders keep their selection flag.
			if( tp == Element.TYPE_BOOK ){
				element.setSelected(mode);
			}
		}
		notifyDataSetChanged();
	}

	//水平スクロールとそのメインとなるボタンの表示制御
	private void hScrollViewSetVisible(Activity a,Boolean doesVisible){
		// With doesVisible true the button is VISIBLE and the scroll strip GONE, with false the
		// other way round. Both views must exist in the activity's layout.
		int bVis = View.GONE;
		int hVis = View.VISIBLE;
		if( doesVisible ){
			bVis = View.VISIBLE;
			hVis = View.GONE;
		}
		((Button)a.findViewById(R.id.btn_syssearch_u_multi_select)).setVisibility(bVis);
		((HorizontalScrollView)a.findViewById(R.id.buttons_syssearch_multi)).setVisibility(hVis);
	}
	//データベースから読み込み
	public int loadBook(String sql,String[] param){
		//最後に実行したSQLを記憶
		lastExecSql = sql;
		lastParam = param;
		//検索結果リストのクリア
		folderData.clear();
		//カラムインデックスの取得
		LinkedHashMap<String,Integer> col = helper.tblBook.getColumns();
		//ソートオプションの再読み込み
		clsSort.ReloadData();
		//SQLiteDatabase 取得
		SQLiteDatabase db=null;
		// If the database cannot be opened, the list stays cleared, the error is shown as for a
		// failed query and 0 is returned.
		try{
			db = helper.getReadableDatabase();
		}catch(Exception ex){
			Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
			notifyDataSetChanged();
			return 0;
		}
		int bookCount = 0;
		//クエリーの作成
		String selectSql = helper.tblBook.getSelectSQL() + " WHERE " + sql + " ORDER BY " + clsSort.getOrderBySql();
		Cursor cur = null;
		try{
			cur = db.rawQuery(selectSql, param);
			// Each row becomes one TYPE_BOOK Element; column positions come from the table's
			// column map, not from lookups on the cursor.
			while (cur.moveToNext()) {
				//各カラムの情報を取得
				long _id						= cur.getLong(col.get("_id"));
				long parent_id					= cur.getLong(col.get("parent_id"));
				String title					= cur.getString(col.get("title"));
				String c_dtm					= cur.getString(col.get("c_dtm"));
				byte[] blob						= cur.getBlob(col.get("img"));
				Bitmap bmp = null;
				// A null or zero-length blob leaves bmp null, which getView shows as noimage.
				if ( blob != null && blob.length != 0 ) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					bmp = BitmapFactory.decodeByteArray(blob, 0, blob.length, options);
				}
				// If the query throws part way, the method returns the number of rows read so far,
				// and folderData keeps those rows.
				bookCount++;
				Element.BookData book = new Element.BookData();
				book.img   				= bmp;
				book.title_kana 		= cur.getString(col.get("title_kana"));
				book.subtitle   		= cur.getString(col.get("subtitle"));
				book.subtitle_kana   	= cur.getString(col.get("subtitle_kana"));
				book.isbn   			= cur.getString(col.get("isbn"));
				book.author   			= cur.getString(col.get("author"));
				book.author_kana  		= cur.getString(col.get("author_kana"));
				book.publisher 			= cur.getString(col.get("publisher"));
				book.size 				= cur.getInt(col.get("size"));
				book.series			 	= cur.getString(col.get("series"));
				book.series_kana 		= cur.getString(col.get("series_kana"));
				book.sales_date    		= cur.getString(col.get("sales_date"));
				book.price   			= cur.getInt(col.get("price"));
				book.url  			    = cur.getString(col.get("aff_url"));
				book.inmode				= cur.getString(col.get("inmode"));
				book.bdate 				= cur.getString(col.get("bdate"));

				Element d = new Element(Element.TYPE_BOOK,
								_id,parent_id,title,0L,c_dtm,0,book);
		        folderData.add(d);
			}
			notifyDataSetChanged();
		}catch (Exception ex) {
			// Query errors are shown as a toast with the exception text. The cursor and the
			// database are still closed in finally.
			Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
		}finally{
			if (cur != null) cur.close();
			// db was opened at the start of this method, so it is closed here after both success
			// and failure.
			db.close();
		}
		return bookCount;
	}
	//最後に実行した条件で再度読み込み
	public int reloadBook(){
		// Uses the sql and param of the most recent loadBook call; the list is cleared and filled
		// again with the current sort order.
		int rtn = loadBook(lastExecSql,lastParam);
		this.notifyDataSetChanged();
		return rtn;
	}

}
