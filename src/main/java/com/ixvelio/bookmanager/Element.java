/*
 * Holds one entry of the book list, which is a folder or a book as told by elementType
 * (TYPE_FOLDER or TYPE_BOOK). Book entries carry their detail fields in a BookData, which
 * ElementBook.createBookElement fills from the database along with the id, parent id, title and
 * creation time.
 */
package com.ixvelio.bookmanager;

import android.graphics.Bitmap;

// テーブルの要素を纏めた共通データ構造体
public class Element {
	public final static long NO_PARENT    = -1; //親なし
	public final static long MULTI_PARENT = -2; //複数親有り
	public final static long FROM_WEB     = -3;
	public final static long NULL_PARENT  = -9;

	private int elementType; // エレメントタイプ
	private long id = 0;
	private long parendId = 0; // 親のId
	private String name = ""; // タイトル
	private long sortId = 0;
	private String cDtm; // 作成日時
	private int book_count = 0; // 登録されて書籍数
	/**
	 * Set in the constructor and changed only through a primitive setter, so the unboxing in
	 * getSelected never sees null.
	 */
	private Boolean selected; /// 選択の状態
	/**
	 * Null when ElementBook builds the element with flgMng true.
	 */
	private BookData book;

	public final static int TYPE_FOLDER = 0;
	public final static int TYPE_BOOK   = 1;


	// コンストラクタ
	public Element(int _elementType, long _id, long _parendId, String _name, long _sortId, String _createDtm, 
			int _book_count, BookData _book) {
		elementType = _elementType;
		id = _id;
		parendId = _parendId;
		name = _name;
		sortId = _sortId;
		cDtm = _createDtm;
		book_count = _book_count;
		selected = false;
		book = _book;
	}

	public int getType(){
		return elementType;
	}
	public void setType(int _elementType){
		elementType = _elementType;
	}

	public long getId() {
		return id;
	}
	public void setId(long _id){
		id = _id;
	}

	public long getParendId() {
		return parendId;
	}
	public void setParendId(long _parendId) {
		parendId = _parendId;
	}

	public String getName() {
		return name;
	}
	public void setName(String _name){
		name = _name;
	}

	public long getSortId() {
		return sortId;
	}
	public void setSortId(long _sortId){
		sortId = _sortId;
	}

	public String getCdtm() {
		return cDtm;
	}
	public void setCdtm(String _cdtm){
		cDtm = _cdtm;
	}
	
	public int getBookCount() {
		return book_count;
	}
	public void setBookCount(int _book_count){
		book_count = _book_count;
	}
	
	public boolean getSelected(){
		return selected;
	}
	public void setSelected(boolean _state){
		selected = _state;
	}


	public BookData getBook() {
		return book;
	}
	public void setBook(BookData _book){
		book = _book;
	}

	/**
	 * Package-visible fields filled column by column in ElementBook.createBookElement; url comes
	 * from the aff_url column, and img is the decoded cover or null when the stored blob is empty.
	 */
	public static class BookData {
		String title_kana;
		String subtitle;
		String subtitle_kana;
		String isbn;
		String author;
		String author_kana;
		String publisher;
		int size;
		String series;
		String series_kana;
		String sales_date;
		int price;
		String url;
		String inmode;
		String bdate;
		Bitmap img;
	}

}
