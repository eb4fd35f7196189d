/*
 * Backs a list of book rows read from the book table through DbHelper, holding them in an
 * in-memory list of Element cells and binding each one to a recycled row view. loadBook fills or
 * extends that list one page at a time and records its WHERE clause, parameters and ORDER BY.
 * reloadBook, countBookSub and loadBookByPosition later re-run that same query to refresh a single
 * row. Selection is stored on each Element, and setSelectMode switches the activity's buttons
 * between normal and multi-select. Every database method opens a readable database and closes both
 * it and its cursor before returning.
 */
package com.ixvelio.bookmanager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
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

public class MngAdapter extends BaseAdapter{
	private LayoutInflater inflater;

	private ArrayList<Element> folderData;
	private SortOptionData              clsSort;
	public DbHelper helper;

	private Context context;
	private clsColor cColor;
	private String colorName;
	private clsImage cImage = null;                       //表紙画像処理用

	public BookMoveHelper mvHelper = null;                //データ移動ヘルパー
	/**
	 * Parent id handed to the move helper with every push; nothing in this class changes it, so
	 * every push carries -2.
	 */
	private long topId = -2;                              //移動時の親階層取得用
	/**
	 * Column name that getElement reads into bdate; it must be a key of tblBook.getColumns(), or
	 * the map lookup returns null and unboxing it throws.
	 */
	private String dateMode = "";                         //表示する日付のカラム名

	public static final int SELMODE_NORMAL= 0;
	public static final int SELMODE_MULTI = 1;
	//選択モード変数 0：no, 1: 選択中モード
	private int selectMode = SELMODE_NORMAL;

	/**
	 * Stays null until setColorName runs, and getView skips recoloring while it is null.
	 */
	private clsColorData colorData = null;
	/**
	 * The last query's clause, parameters and ordering are kept so that single-row refreshes
	 * reproduce the same list order.
	 */
	private String lastExecSql;
	private String[] lastParam;
	private String lastOrderBy;
	/**
	 * -1 until countBook runs; countBookSub never returns a negative value, so the first
	 * reloadBook comparison always fails and takes the remove-and-append path.
	 */
	private int lastTotalCount = -1;

	/**
	 * Thumbnail size passed to the image decoder for each cover.
	 */
	private final static int SMALL_IMAGE_SIZE = 64;

	public MngAdapter(Context context, DbHelper helper, String pDateMode, LayoutInflater inflater){
		super();
		this.context = context;
		this.helper = helper;
		this.inflater = inflater;

		//画像処理ライブラリを初期化
		cImage = new clsImage();
		dateMode = pDateMode;

		//色操作Class
		cColor = new clsColor();

		//その他の初期化
		folderData = new ArrayList<>();
		mvHelper = new BookMoveHelper();
		this.clsSort = new SortOptionData(context);
	}

	public ArrayList<Element> getFolderData() {
		return folderData;
	}

	public Activity getActivity() {
		return (Activity)context;
	}

	@Override
	public int getCount() {
		return folderData.size();
	}

	@Override
	public Object getItem(int position) {
		return folderData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever rows are removed or reordered.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Element cell = (Element) this.getItem(position);
		boolean sel = cell.getSelected();
		ViewHolder holder;

		// Inflates and looks up the child views only when there is no recycled view; the holder
		// kept in the view's tag saves repeating findViewById on later binds.
		if(view == null){
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.view_item_sys, null, false);

			holder.img = view.findViewById(R.id.small_img);
			holder.title = view.findViewById(R.id.bookName);
			holder.authorInfo = view.findViewById(R.id.authorInfo);
			holder.etcInfo = view.findViewById(R.id.etcInfo);
			holder.includeFile = view.findViewById(R.id.includeFile);
			holder.bdateText = view.findViewById(R.id.bdateText);
			holder.datetimeText = view.findViewById(R.id.datetimeText);
			holder.btn_detail = view.findViewById(R.id.btn_detail);

			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}

		// This view is looked up on every bind because ViewHolder does not cache it; it is shown
		// only in multi-select mode, and only for selected cells.
		TextView select_line_main = view.findViewById(R.id.select_line_main);
		if (selectMode == SELMODE_MULTI) {
			if (sel) {
				select_line_main.setVisibility(View.VISIBLE);
			} else {
				select_line_main.setVisibility(View.GONE);
			}
		} else {
			select_line_main.setVisibility(View.GONE);
		}

		// The left padding is reset to 0 on each bind so a recycled view starts from a known
		// state.
		holder.img.setPadding(0, holder.img.getPaddingTop(),
				holder.img.getPaddingRight(), holder.img.getPaddingBottom());
		holder.title.setText(cell.getName());
		holder.btn_detail.setVisibility(View.GONE);

		int dataType = cell.getType();

		//表示データ
		if (dataType != Element.TYPE_FOLDER) {
			Element.BookData bookData = cell.getBook();

			// Shows the parent folder's path in square brackets, resolved from the cell's parent
			// id.
			String parent_name = "[ " + helper.tblFolder.getPathFromId(cell.getParendId()) + " ]";
			holder.authorInfo.setText("" + parent_name);

			// Builds one info line: sales date, then a price label with the price grouped in the
			// default locale, then author, then publisher. For example, price 1500 becomes "1,500
			// " (with a trailing space), and a price of 0 or less leaves the price out.
			String etcstr = "";
			etcstr += createDispStr(bookData.sales_date, "  ");
			int price = bookData.price;
			if (price > 0) {
				etcstr += view.getResources().getString(R.string.txt_websearch_price);
				etcstr += NumberFormat.getNumberInstance().format(price) +  " ";
			}

			etcstr += createDispStr(bookData.author, "  ");
			etcstr += createDispStr(bookData.publisher, "");
			holder.etcInfo.setText(etcstr);

			holder.includeFile.setText(bookData.inmode);
			holder.bdateText.setText(bookData.bdate);

			Bitmap img = bookData.img;
			if (img == null) {
				holder.img.setImageResource(R.mipmap.noimage);
			} else {
				holder.img.setImageBitmap(img);
			}
		}
		if (colorData != null) {
			changeColor(view);
		}

		return view;
	}

	/**
	 * Returns the value followed by the trailer, or "" for an empty value; dataStr must not be
	 * null because equals is called on it.
	 */
	private String createDispStr(String dataStr, String trailerStr) {
		String workStr = "";
		if (!dataStr.equals("")) {
			workStr += dataStr + trailerStr;
		}
		return workStr;
	}

	/**
	 * Resolves the named color scheme and redraws all rows so getView applies it.
	 */
	public void setColorName(String pColor) {
		colorName = pColor;
		if (cColor != null) {
			colorData = cColor.getColorData(pColor);
		}
		notifyDataSetChanged();
	}

	/**
	 * Needs colorData to be set. It applies the selected-row background and text colors to the
	 * selection marker and the list text color to five text views; authorInfo is not among them.
	 */
	public void changeColor(View view) {
		Resources res = view.getResources();

		//選択行の背景色
		int rColor = res.getColor(colorData.list_selbck);

		TextView select_line_main = view.findViewById(R.id.select_line_main);
		select_line_main.setBackgroundColor(rColor);

		rColor = res.getColor(colorData.list_text);
		int[] chengeTextColorIds = {
				R.id.bookName,
				R.id.etcInfo,
				R.id.includeFile,
				R.id.datetimeText,
				R.id.bdateText,
		};
		for (int chengeTextColorId : chengeTextColorIds) {
			TextView changeTextViewObj = view.findViewById(chengeTextColorId);
			changeTextViewObj.setTextColor(rColor);
		}
		rColor = res.getColor(colorData.list_seltext);
		select_line_main.setTextColor(rColor);
	}

	/**
	 * Caches a row's child views so that rebinding avoids lookups.
	 */
	static class ViewHolder{
		ImageView img;
		TextView title;
		TextView authorInfo;
		TextView etcInfo;
		TextView includeFile;
		TextView bdateText;
		TextView datetimeText;
		Button btn_detail;
	}

	/**
	 * Stops at the first selected cell; returns false for an empty list.
	 */
	public Boolean isSelectedElement() {
		Boolean ret = false;
		for (Element cell:folderData) {
			if (cell.getSelected()) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Counts selected cells of every type, including folders.
	 */
	public int SelectedCount() {
		int count = 0;
		for (Element cell:folderData) {
			if (cell.getSelected()) {
				count++;
			}
		}
		return count;
	}

	public ArrayList<Element> popData() {
		return mvHelper.popData();
	}

	/**
	 * Hands every loaded row, under topId, to the move helper.
	 */
	public int pushElements() {
		return mvHelper.pushDatas(topId, folderData);
	}

	public int pushElement(Element cell) {
		return mvHelper.pushData(topId, cell);
	}

	public int getSelectMode() {
		return this.selectMode;
	}

	/**
	 * Entering multi-select first pushes all current rows into the move helper, then swaps the
	 * activity's button visibility and redraws the list.
	 */
	public void setSelectMode(int pSelectMode) {
		Boolean isNormalMode;
		if (pSelectMode == SELMODE_MULTI) {
			mvHelper.pushDatas(topId, folderData);
		}
		isNormalMode = pSelectMode == SELMODE_NORMAL ? true : false;
		this.selectMode = pSelectMode;

		hScrollViewSetVisible(getActivity(), isNormalMode);
		notifyDataSetChanged();
	}

	/**
	 * Changes book cells only; folder cells keep their selection state.
	 */
	public void setAllSelectMode(Boolean sel) {
		for (Element cell:folderData) {
			if (cell.getType() == Element.TYPE_BOOK) {
				cell.setSelected(sel);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Requires the current activity layout to contain both ids. Normal mode shows the multi-select
	 * button and hides the bulk bar, and multi-select mode does the reverse.
	 */
	private void hScrollViewSetVisible(Activity activity, Boolean isNormalMode) {
		int multiSelectVisibility;
		int multiBarVisibility;
		if (isNormalMode) {
			multiSelectVisibility = View.VISIBLE;
			multiBarVisibility = View.GONE;
		} else {
			multiSelectVisibility = View.GONE;
			multiBarVisibility = View.VISIBLE;
		}
		//一括処理ボタン
		Button btnMultiSelect = activity.findViewById(R.id.btn_syssearch_u_multi_select);
		btnMultiSelect.setVisibility(multiSelectVisibility);
		//multi処理ボタン
		final HorizontalScrollView hsView = activity.findViewById(R.id.buttons_syssearch_multi);
		hsView.setVisibility(multiBarVisibility);
	}

	/**
	 * Stores the count as the baseline that reloadBook compares against later.
	 */
	public int countBook(String sqlstr, String[] param) {
		int count = 0;
		count = countBookSub(sqlstr, param);
		lastTotalCount = count;
		return count;
	}

	/**
	 * sqlstr is appended directly after WHERE. The method returns 0 when the database cannot be
	 * opened or the query fails, and a failed query also shows the exception in a toast.
	 */
	private int countBookSub(String sqlstr, String[] param) {
		int count = 0;
		SQLiteDatabase db;

		// データベース(SQLite)を操作する
		try {
			db = helper.getReadableDatabase();
		} catch (Exception e) {
			return count;
		}
		Cursor c = null;
		String sql;

		sql = " SELECT COUNT(*) FROM " + helper.tblBook.TableName() + " WHERE " + sqlstr;
		try {
			c = db.rawQuery(sql, param);
			if (c.moveToNext()) {
				count = c.getInt(0);
			}
		} catch (Exception e) {
			Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
		} finally {
			if (c != null) c.close();
			db.close();
		}
		return count;
	}

	/**
	 * Returns the number of rows added, 0 if the database cannot be opened, -1 on a query error,
	 * and -9 when memory runs out.
	 */
	public int loadBook(String sqlstr, String[] param, String orderby, int pageOffset, int limit) {
		this.lastExecSql = sqlstr;
		this.lastParam = param;
		this.lastOrderBy = orderby;

		// An offset of 0 starts a fresh list. Larger offsets append to the rows already
		// loaded.
		if (pageOffset<=0) {
			folderData.clear();
		}

		// Cursor の Index を取得しておく
		LinkedHashMap<String, Integer> indexCursor=helper.tblBook.getColumns();
		int new_count = 0;
		// Refreshes the saved sort options before their ORDER BY fragment is used as the
		// tie-breaker after orderby.
		clsSort.ReloadData();
		// データベース(SQLite)を操作する
		SQLiteDatabase db;
		try {
			db = helper.getReadableDatabase();
		} catch (Exception e) {
			return new_count;
		}
		Cursor c = null;
		String sql;
		Element celldata;

		sql = helper.tblBook.getSelectSQL() + " WHERE " + sqlstr
				+ " ORDER BY " + orderby + "," + clsSort.getOrderBySql()
				+ " LIMIT " + String.valueOf(limit) + " OFFSET " + String.valueOf(pageOffset);
		try {
			c = db.rawQuery(sql, param);

			//データを取得する
			while (c.moveToNext()) {
				celldata = getElement(c, indexCursor);
				folderData.add(celldata);
				new_count++;
			}
		} catch (OutOfMemoryError oome) {
			//メモリ不足時は 100 件単位で末尾を切り詰める
			int length = folderData.size();
			int rounded = length - length % 100;
			int keepCount;
			if (rounded < 100) {
				keepCount = 10;
			} else if (rounded == length && length >= 100) {
				keepCount = length - 100;
			} else {
				keepCount = rounded - 100;
			}
			for (int i = length - 1; i > keepCount - 1; i--) {
				folderData.remove(i);
			}
			return -9;
		} catch (Exception e) {
			return -1;
		} finally {
			//カーソルを閉じる
			if (c != null) c.close();
			db.close();
		}

		return new_count;
	}

	/**
	 * If the total matching count is unchanged, the row is reloaded in place by id. Otherwise it
	 * is removed and the row at offset old size − 1 is appended. With 20 rows loaded, removing one
	 * leaves 19, and OFFSET 19 fetches the next row to refill the list. Returns 1 when the list
	 * shifted and 0 otherwise.
	 */
	public int reloadBook(int adapterPosition) {
		int retCode = 0;

		//対象要素を取得する
		Element edat = folderData.get(adapterPosition);

		//カウントチェックをし、一致であれば一行更新する。
		//不一致であれば、その行を削除し末尾に一行追加する。
		int nowRangeCount = countBookSub(lastExecSql, lastParam);
		if (nowRangeCount == lastTotalCount) {
			Element selectedElement = loadBookById(edat.getId());
			// When the book no longer exists, the old row stays as it was.
			if (selectedElement != null) {
				folderData.set(adapterPosition, selectedElement);
			}
		} else {
			lastTotalCount = nowRangeCount;
			int totalCount = folderData.size();
			folderData.remove(adapterPosition);
			Element rListElement = loadBookByPosition(totalCount - 1);
			if (rListElement != null) {
				folderData.add(rListElement);
			}
			retCode = 1;
		}
		notifyDataSetChanged();

		return retCode;
	}

	/**
	 * Re-runs the last loadBook query for the single row at the given offset; returns null if
	 * there is no such row or on any failure.
	 */
	public Element loadBookByPosition(int pageOffset) {
		LinkedHashMap<String, Integer> indexCursor=helper.tblBook.getColumns();
		Element newElement = null;

		// データベース(SQLite)を操作する
		SQLiteDatabase db;
		try {
			db = helper.getReadableDatabase();
		} catch (Exception e) {
			return newElement;
		}

		Cursor c = null;
		String sql = helper.tblBook.getSelectSQL() + " WHERE " + lastExecSql
				+ " ORDER BY " + lastOrderBy + "," + clsSort.getOrderBySql()
				+ " LIMIT 1 OFFSET " + String.valueOf(pageOffset);
		try {
			c = db.rawQuery(sql, lastParam);

			//データを取得する
			if (c.moveToNext()) {
				newElement = getElement(c, indexCursor);
			}
		} catch (OutOfMemoryError oome) {
			return newElement;
		} catch (Exception e) {
			return newElement;
		} finally {
			//カーソルを閉じる
			if (c != null) c.close();
			db.close();
		}

		return newElement;
	}

	/**
	 * Fetches one row by id with the id concatenated into the SQL; returns null if the row is
	 * missing or the query fails.
	 */
	public Element loadBookById(long id) {
		LinkedHashMap<String, Integer> indexCursor=helper.tblBook.getColumns();
		Element newElement = null;

		// データベース(SQLite)を操作する
		SQLiteDatabase db;
		try {
			db = helper.getReadableDatabase();
		} catch (Exception e) {
			return newElement;
		}
		Cursor c = null;
		String sql = helper.tblBook.getSelectSQL() + " WHERE _id=" + id;
		try {
			c = db.rawQuery(sql, null);

			//データを取得する
			if (c.moveToNext()) {
				newElement = getElement(c, indexCursor);
			}
		} catch (OutOfMemoryError oome) {
			return newElement;
		} catch (Exception e) {
			return newElement;
		} finally {
			//カーソルを閉じる
			if (c != null) c.close();
			db.close();
		}

		return newElement;
	}

	/**
	 * Reads each column through its name-to-index map. It decodes a cover thumbnail only for a
	 * non-empty blob and builds a book-type Element whose numeric extra fields are 0.
	 */
	private Element getElement(Cursor c, LinkedHashMap<String, Integer> indexCursor) {
		Element celldata;
		Bitmap bmp;
		final Element.BookData bookData;

		long id = c.getLong(indexCursor.get("_id"));
		long parent_id = c.getLong(indexCursor.get("parent_id"));
		String name = c.getString(indexCursor.get("title"));
		String cdtm = c.getString(indexCursor.get("c_dtm"));

		byte[] jpeg = c.getBlob(indexCursor.get("img"));
		if (jpeg != null && jpeg.length != 0) {
			bmp = cImage.readSmallImageFromByteArray(jpeg, SMALL_IMAGE_SIZE, 0);
		} else {
			bmp = null;
		}
		bookData = new Element.BookData();
		bookData.img = bmp;
		bookData.title_kana = c.getString(indexCursor.get("title_kana"));
		bookData.subtitle = c.getString(indexCursor.get("subtitle"));
		bookData.subtitle_kana = c.getString(indexCursor.get("subtitle_kana"));
		bookData.isbn = c.getString(indexCursor.get("isbn"));
		bookData.author = c.getString(indexCursor.get("author"));
		bookData.author_kana = c.getString(indexCursor.get("author_kana"));
		bookData.publisher = c.getString(indexCursor.get("publisher"));
		bookData.size = c.getInt(indexCursor.get("size"));
		bookData.series = c.getString(indexCursor.get("series"));

		bookData.series_kana = c.getString(indexCursor.get("series_kana"));
		bookData.sales_date = c.getString(indexCursor.get("sales_date"));
		bookData.price = c.getInt(indexCursor.get("price"));
		bookData.url = c.getString(indexCursor.get("aff_url"));
		bookData.inmode = c.getString(indexCursor.get("inmode"));
		bookData.bdate = c.getString(indexCursor.get(dateMode));
		celldata = new Element(Element.TYPE_BOOK, id, parent_id, name, 0, cdtm, 0, bookData);
		return celldata;
	}
}
