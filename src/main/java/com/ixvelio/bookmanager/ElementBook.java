/*
 * Turns rows of the book table into Element objects of type TYPE_BOOK. Each of the two loaders
 * opens the database through DbHelper, queries by _id and hands the cursor to createBookElement
 * with a map of column names to cursor positions. Each loader then closes the database in finally.
 * createBookElement decodes the img blob either at full size or, on request, as a thumbnail
 * through clsImage.
 */
package com.ixvelio.bookmanager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.LinkedHashMap;

public class ElementBook {

	/**
	 * Passed to clsImage.readSmallImageFromByteArray when flgSmallImg is set.
	 */
	private final static int SMALL_IMAGE_SIZE = 128;
	
	public DbHelper helper = null;
	
	private clsImage cImage = null;
	
	/**
	 * Default decode options, shared by every full-size decode this instance makes.
	 */
	private BitmapFactory.Options opts = new BitmapFactory.Options();
	
	/**
	 * コンストラクタ
	 *
	 */
	public ElementBook(DbHelper helper) {
		this.helper= helper;
		cImage = new clsImage();
	}
	
	public Element loadBookElement(Long book_id){
		// Loads the book with its image at full size.
		return loadBookElement(book_id, false);
	}
	
	// 書籍データ 読み込み
	public Element loadBookElement(Long book_id, Boolean flgSmallImg){
		// Returns null when the database cannot be opened, no row has this id, or the query
		// throws, since the exception is only logged. If several rows matched, the last one read
		// would be kept.
		Element element = null;
		SQLiteDatabase db = null;
		
		try {
			db = helper.getWritableDatabase();
		} catch (Exception e) {
			return null;
		}

		// データの問い合わせ
		String selectSql = helper.tblBook.getSelectSQL() + " WHERE _id=" + book_id + " ORDER BY title";
		// 1.引数になるSQL文

		LinkedHashMap<String, Integer> columns = helper.tblBook.getColumns();
		
		Cursor cursor = null;
		try {
			// 2.SQL実行
            cursor = db.rawQuery(selectSql, null);

            // 3.結果を読み込みする
            while (cursor.moveToNext()) {
            	element = createBookElement(cursor, columns, false, flgSmallImg);
            }

            // 4.カーソルを閉じる
            cursor.close();
        } catch (Exception e) {
        	Log.d("", e.toString());
		} finally {
			db.close();
		}

		return element;
	}
	
	/**
	 * Works like loadBookElement but with a caller-supplied select and column map, which must
	 * agree with each other. The WHERE _id clause is appended to baseSql, so baseSql must end
	 * where a WHERE clause can follow; only the first row is read, at full image size.
	 */
	public Element loadBookElementWithDb(String baseSql, LinkedHashMap<String, Integer> columns, Long book_id){
		Element element = null;
		SQLiteDatabase db = null;
		
		try {
			db = helper.getWritableDatabase();
		} catch (Exception e) {
			return null;
		}

		// データの問い合わせ
		String selectSql = baseSql + " WHERE _id=" + book_id; // 1.引数になるSQL文

		Cursor cursor = null;
		try {
			// 2.SQL実行
            cursor = db.rawQuery(selectSql, null);

            // 3.先頭の1件を読み込みする
            if (cursor.moveToNext()) {
            	element = createBookElement(cursor, columns, false, false);
            }

            // 4.カーソルを閉じる
            cursor.close();
        } catch (Exception e) {
            Log.d("", e.toString());
		} finally {
			db.close();
		}

		return element;
	}

    /**
     * With flgMng false, reads the title, creation time, image and every BookData field; with true
     * it reads only _id and parent_id, leaving title and date empty and book null. columns must
     * contain every name read here, or get returns null and unboxing it throws.
     */
    public Element createBookElement(Cursor cursor, LinkedHashMap<String, Integer> columns, Boolean flgMng, Boolean flgSmallImg){
		Element.BookData book = null;
		Element element;

		// ＤＢから値を取得
		long _id     = cursor.getLong(columns.get("_id"));
		long _pid    = cursor.getLong(columns.get("parent_id"));
		String title = "";
		String cDate = "";

		if (flgMng == false) {
			title = cursor.getString(columns.get("title"));
			cDate = cursor.getString(columns.get("c_dtm"));

			byte[] bArray = cursor.getBlob(columns.get("img"));
			Bitmap b_img = null;
			// A null or zero-length blob leaves the image null instead of attempting a decode.
			if ((bArray != null) && (bArray.length != 0)){
				if (flgSmallImg) {
					b_img = cImage.readSmallImageFromByteArray(bArray, SMALL_IMAGE_SIZE, 0);
					
				} else {
					b_img = BitmapFactory.decodeByteArray(bArray, 0, bArray.length, opts);
				}
			}
			
	    	book = new Element.BookData();
	    	book.img                = b_img;
	        book.title_kana         = cursor.getString(columns.get("title_kana")); 
	        book.subtitle           = cursor.getString(columns.get("subtitle")); 
	        book.subtitle_kana      = cursor.getString(columns.get("subtitle_kana")); 
	        book.isbn               = cursor.getString(columns.get("isbn")); 
	        book.author             = cursor.getString(columns.get("author"));
	        book.author_kana        = cursor.getString(columns.get("author_kana"));
	        book.publisher          = cursor.getString(columns.get("publisher")); 
	        book.size               = cursor.getInt   (columns.get("size")); 
	        book.series             = cursor.getString(columns.get("series")); 
	        book.series_kana        = cursor.getString(columns.get("series_kana")); 
	        book.sales_date         = cursor.getString(columns.get("sales_date")); 
	        book.price              = cursor.getInt   (columns.get("price")) ; 
	        book.url                = cursor.getString(columns.get("aff_url")); 
	        book.inmode             = cursor.getString(columns.get("inmode")); 
	        book.bdate              = cursor.getString(columns.get("bdate")); 
		}
		
		// Books built here always get sort id 0 and book count 0.
		element = new Element(Element.TYPE_BOOK, _id, _pid, title, 0, cDate, 0, book);
    	
    	return element;
    }

}
