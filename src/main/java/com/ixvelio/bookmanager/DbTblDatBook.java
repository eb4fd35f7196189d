/*
 * Manages the dat_book SQLite table of book records. It declares the column schema for the base
 * class, reads one column of a row by id, deletes rows and moves them to another parent, finds
 * duplicates by ISBN, and builds counted lists of input modes, authors, publishers and author/size
 * pairs for search screens. Most methods open their own database from the helper, close it in a
 * finally block and swallow exceptions, returning an empty string, -1, 0, an empty list or null
 * depending on where they failed. The changeParent overload that takes a database instead uses the
 * caller's open database and leaves closing it to the caller.
 */
package com.ixvelio.bookmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DbTblDatBook extends DbTblBase {

  /** 図書テーブル名称 */
  public static String TBL_NAME = "dat_book";

  /** コンストラクタ */
  public DbTblDatBook(Context con, DbHelper helper) {
    super(con, helper);
  }

  /**
   * テーブル名称を返す。
   * 
   * @return
   */
  @Override
  public String TableName() {
    return TBL_NAME;
  }

  /**
   * カラム情報を作成する。
   * 
   */
  @Override
  protected void createColumnData() {

    // Each key is a column name and each value is its SQL type and constraints. Text columns
    // default to '', so text fields an insert leaves out are stored as empty strings, and the
    // grouping queries below drop them with <>''.
    columns.put("_id", "integer primary key autoincrement");
    columns.put("parent_id", "integer not null");
    columns.put("title", "text not null");
    columns.put("title_kana", "text DEFAULT ''");
    columns.put("subtitle", "text DEFAULT ''");
    columns.put("subtitle_kana", "text DEFAULT ''");
    columns.put("isbn", "text DEFAULT ''");
    columns.put("author", "text DEFAULT ''");
    columns.put("author_kana", "text DEFAULT ''");
    columns.put("publisher", "text DEFAULT ''");
    columns.put("size", "text DEFAULT ''");
    columns.put("series", "text DEFAULT ''");
    columns.put("series_kana", "text DEFAULT ''");
    columns.put("sales_date", "text DEFAULT ''");
    columns.put("price", "integer DEFAULT 0");
    columns.put("url", "text DEFAULT ''");
    columns.put("aff_url", "text DEFAULT ''");
    columns.put("bdate", "text DEFAULT ''");
    columns.put("sd_conv", "text DEFAULT ''");
    columns.put("inmode", "text DEFAULT ''");
    columns.put("c_dtm", "text DEFAULT ''");
    columns.put("memo", "text DEFAULT ''");
    columns.put("img", "blob");
  }

  /**
   * テーブルで使用している列名称の一覧を返す
   * 
   * @return
   */
  @Override
  protected List<String> getUsingColumns() {
    List<String> ret = super.getUsingColumns();
    ret.add("_id");
    ret.add("parent_id");
    ret.add("title");
    ret.add("title_kana");
    ret.add("subtitle");
    ret.add("subtitle_kana");
    ret.add("isbn");
    ret.add("author");
    ret.add("author_kana");
    ret.add("publisher");
    ret.add("size");
    ret.add("series");
    ret.add("series_kana");
    ret.add("sales_date");
    ret.add("price");
    ret.add("url");
    ret.add("aff_url");
    ret.add("bdate");
    ret.add("sd_conv");
    ret.add("inmode");
    ret.add("c_dtm");
    ret.add("memo");
    ret.add("img");

    return ret;
  }

  /**
   * 指定されたIDに対する図書名称を返す。
   * 
   * @param id
   * @return　図書名称
   */
  public String getBookName(long id) {
    return getBookColumnData(id, "title");
  }
  
  /**
   * 指定されたIDに対する入力モードを返す。
   * 
   * @param id
   * @return　入力モード
   */
  public String getBookInmode(long id) {
    return getBookColumnData(id, "inmode");
  }

  
  /**
   * 指定されたIDに対する指定カラムを返す。
   * 
   * @param id
   * @param name カラム名称
   * @return　指定カラムの値
   */
  public String getBookColumnData (long id, String name) {

    SQLiteDatabase db = null;
    try {
      db = helper.getReadableDatabase();
    } catch (Exception e) {
      // A database that cannot be opened gives the same empty string as a missing row. The name
      // argument is spliced straight into the SQL text, so it must be a real column name.
      return "";
    }

    String result = "";
    String sql = "SELECT " + name + " FROM " + TBL_NAME + " WHERE _id=" + id;

    try {
      Cursor cursor = db.rawQuery(sql, null);
      if (cursor.moveToNext()) {
        // _id is the primary key, so at most one row matches. A SQL NULL in the column comes back
        // as null rather than "".
        result = cursor.getString(0);
      }
      cursor.close();
    } catch (Exception e) {
    } finally {
      db.close();
    }
    return result;
  }


  /**
   * 指定されたIDの件数をDBから削除する。
   * 
   * @param id
   * @return
   */
  public long deleteBook(long id) {

    SQLiteDatabase db = null;
    try {
      db = helper.getWritableDatabase();
    } catch (Exception e) {
      return -1L;
    }
    long ret = -1L;
    try {
      db.beginTransaction();

      // ret starts at -1 and the deleted-row count is added to it. Deleting one row returns 0, and
      // matching no row or throwing returns -1.
      ret = ret + db.delete(TBL_NAME, "_id=" + id, null);

      db.setTransactionSuccessful();
    } catch (Exception e) {
      Log.d("BuseyApplication", "エラー " + e.toString());
      ret = -1L;
    } finally {
      // endTransaction commits only if setTransactionSuccessful was reached; otherwise the delete
      // is rolled back.
      db.endTransaction();
      db.close();
    }
    return ret;
  }

  /**
   * 配下の要素のフォルダIDを付け替えます
   * 
   * @param db
   * @param new_pid
   * @param ele
   * @return
   */
  public int changeParent(SQLiteDatabase db, long new_pid, ArrayList<Element> ele) {
    int ret = 0;
    ContentValues values = new ContentValues();
    for (Element elem : ele) {
      // Only books (TYPE_BOOK) are updated in this table. Other types are skipped.
      if (elem.getType() == Element.TYPE_BOOK) {
        // One ContentValues object is reused for every element, so it is cleared before each put.
        // ret counts only the elements whose update touched at least one row.
        values.clear();
        values.put("parent_id", new_pid);
        String where = "_id=" + elem.getId();
        int uct = db.update(TBL_NAME, values, where, null);
        if (uct > 0) {
          ret++;
        }
      }
    }
    return ret;
  }

  /**
   * 親のフォルダIDを付け替えます
   * 
   * @param id
   * @param new_pid
   * @return
   */
  public boolean changeParent(long id, long new_pid) {
    boolean ret = false;

    SQLiteDatabase db = null;
    try {
      db = helper.getReadableDatabase();
    } catch (Exception e) {
      return ret;
    }

    String sql = "UPDATE " + TBL_NAME + " SET parent_id=" + new_pid + " WHERE _id=" + id;
    try {
      db.execSQL(sql);
      // This returns true whenever execSQL does not throw, even if no row has the given id.
      ret = true;
    } catch (Exception e) {
    } finally {
      db.close();
    }
    return ret;
  }

  /**
   * 指定した文字列のcd_bookをDBから読み取る
   * 
   * @param cd_book
   * @return cd_bookに該当した場合、ID。該当なしは0、エラーは-1
   */
  public long getIdFromIsbn(String cd_book, long exceptId) {

    SQLiteDatabase db = null;
    try {
      db = helper.getReadableDatabase();
    } catch (Exception e) {
      return -1;
    }

    int ret = -1;
    // Rows whose _id equals exceptId are skipped, so a book being edited does not match its own
    // ISBN. The ISBN is passed as a bound argument.
    String sql = "SELECT _id FROM " + TBL_NAME + " WHERE isbn=?" + "   AND _id<>" + exceptId;

    try {
      Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(cd_book) });
      // ret becomes 0 only after the query succeeds. Callers can then tell "no other book has this
      // ISBN" (0) from a failure (-1).
      ret = 0;
      if (cursor.moveToNext()) {
        ret = cursor.getInt(0);
      }
      cursor.close();
    } catch (Exception e) {
      ret = -1;
    } finally {
      db.close();
    }
    return ret;
  }

  /**
   * 入力モード一覧を取得する(検索用)
   * 
   * @return 入力モード一覧
   */
  public List<String> loadGroupingModeData() {
    List<String> modelist = new ArrayList<String>();

    SQLiteDatabase db = null;
    try {
      db = helper.getReadableDatabase();
    } catch (Exception e) {
      return null;
    }

    // Modes are ordered by how many books use each one, most first, with ties broken by name. The
    // count column is only used for ordering and is not returned.
    String sql = "SELECT inmode, count(*) as ct FROM " + TBL_NAME + " WHERE inmode<>'' GROUP BY inmode ORDER BY count(*) DESC, inmode";
    try {
      Cursor cursor = db.rawQuery(sql, null);
      while (cursor.moveToNext()) {
        String mode = cursor.getString(0);
        modelist.add(mode);
      }
      cursor.close();
    } catch (Exception e) {
    } finally {
      db.close();
    }
    return modelist;
  }

  /**
   * 著者一覧を取得する(検索用)
   * 
   * @return 著者一覧
   */
  public List<String> loadGroupingAuthorData() {
    List<String> authorlist = new ArrayList<String>();
    Map <String, Integer> authormap = new HashMap();

    SQLiteDatabase db = null;
    try {
      db = helper.getReadableDatabase();
    } catch (Exception e) {
      return null;
    }

    // The inner query strips full-width and half-width spaces from author before grouping, so "A
    // B" and "AB" are counted together. Each grouped value can be a slash-separated list of names.
    String sql = "SELECT author, count(*) as ct FROM ( SELECT replace(replace(author, '　',''),' ', '') author FROM " + TBL_NAME + ") X WHERE author<>'' GROUP BY author ORDER BY count(*) DESC, author";
    String tani = con.getResources().getString(R.string.msg_list_book_tani);
    try {
      Cursor cursor = db.rawQuery(sql, null);
      while (cursor.moveToNext()) {
        String combi = cursor.getString(0);
        int sum  = cursor.getInt(1);
        // The count of a combined value is added to every name in it. For example, a row "X/Y"
        // with count 2 and a row "X" with count 3 give X=5 and Y=2.
        String [] names = combi.split("/");
        for(String author_name : names) {
          if (authormap.containsKey(author_name)) {
            authormap.put(author_name, authormap.get(author_name) + sum);
          } else {
            authormap.put(author_name, sum);
          }
        }
      }
      cursor.close();

      List<Map.Entry<String, Integer>> entries = new ArrayList<Map.Entry<String, Integer>>(authormap.entrySet());
      Collections.sort(entries, new Comparator<Map.Entry<String, Integer>>() {
          @Override
          public int compare(Map.Entry<String, Integer> e1, Map.Entry<String, Integer> e2) {
            // Entries are sorted by count only, highest first. Collections.sort is stable, so ties
            // keep the HashMap's iteration order rather than any name order.
            return (e2.getValue()).compareTo(e1.getValue());
          }
      });
      int added = 0;
      for(Map.Entry<String, Integer> entry : entries) {
        // "%5d" right-aligns the count in five characters before the resource unit text and a
        // full-width space. A count of 5 becomes "    5" followed by the unit and the name. At
        // most 50 entries are added.
        authorlist.add( String.format(Locale.JAPAN, "%5d", entry.getValue()) + tani + "　" + entry.getKey());
        added++;
        if (added >= 50) break;
      }
    } catch (Exception e) {
    } finally {
      db.close();
    }
    return authorlist;
  }

  /**
   * 出版社一覧を取得する(検索用)
   * 
   * @return 出版社一覧
   */
  public List<String> loadGroupingPublisherData() {
    List<String> publisherlist = new ArrayList<String>();

    SQLiteDatabase db = null;
    try {
      db = helper.getReadableDatabase();
    } catch (Exception e) {
      return null;
    }

    // Publishers use the same space stripping as authors, but names are not split on "/". The
    // 50-row limit is applied in SQL, and the unit text is a literal here rather than the resource
    // string.
    String sql = "SELECT publisher, count(*) as ct FROM ( SELECT replace(replace(publisher, '　',''),' ', '') publisher FROM " + TBL_NAME + ") X WHERE publisher<>'' GROUP BY publisher ORDER BY count(*) DESC, publisher LIMIT 50";
    try {
      Cursor cursor = db.rawQuery(sql, null);
      while (cursor.moveToNext()) {
        String tani = String.format(Locale.JAPAN, "%5d", cursor.getInt(1)) + "冊";
        String pub = cursor.getString(0);
        publisherlist.add(tani + "　" + pub);
      }
      cursor.close();
    } catch (Exception e) {
    } finally {
      db.close();
    }
    return publisherlist;
  }
  
  
  /**
   * 図書件数を取得する(トータル)
   * 
   * @return 図書件数
   */
  public Integer getBookTotalCount() {
    Integer tot = 0;

    SQLiteDatabase db = null;
    try {
      db = helper.getReadableDatabase();
    } catch (Exception e) {
      // Failing to open the database and an empty table both return 0.
      return tot;
    }

    String sql = "SELECT count(*) FROM " + TBL_NAME;
    try {
      Cursor cursor = db.rawQuery(sql, null);
      if (cursor.moveToNext()) {
        tot = cursor.getInt(0);
      }
      cursor.close();
    } catch (Exception e) {
    } finally {
      db.close();
    }
    return tot;
  }
  
  /**
   * 簡易新刊検索用の著者・サイズリストを返す
   * 
   * @return 「著者:サイズ:件数」の一覧
   */
  public List<String> loadAuthorDataForSimpleNewItem() {

    Map<String, Integer> map = new HashMap<String, Integer>();
    List<String> authorlist = new ArrayList<String>();

    SQLiteDatabase db = null;
    try {
      db = helper.getReadableDatabase();
    } catch (Exception e) {
      return null;
    }

    // Unlike the author list, author values are grouped as stored, without removing spaces, and
    // each group is also split by size.
    String sql = "SELECT author, size, count(*) as ct FROM " + TBL_NAME + " WHERE author<>'' GROUP BY author, size";
    try {
      Cursor cursor = db.rawQuery(sql, null);
      while (cursor.moveToNext()) {
        String author = cursor.getString(0);
        Integer  sum  = cursor.getInt(2);
        
        String [] names = author.split("/");
        for(String author_name : names) {
          // ":" は区切り文字のため ";" に置き換える
          String key = author_name.replaceAll(":", ";") + ":" + cursor.getString(1).replaceAll(":", ";");
          int count = 0;
          if (map.containsKey(key)) count = map.get(key);
          map.put(key, count + sum);
        }
      }
      cursor.close();
    } catch (Exception e) {
    } finally {
      db.close();
    }
    
    for(Map.Entry entry : map.entrySet()){
      // Only author/size pairs with a total above 2 are kept. For example, "X/Y" size S with count
      // 2 plus "X" size S with count 1 gives "X:S"=3, which is kept, and "Y:S"=2, which is
      // dropped. The result follows HashMap order and is not sorted.
      if ((int)entry.getValue() > 2) {
        authorlist.add(entry.getKey() + ":" + entry.getValue());
      }
    }
    
    return authorlist;
  }

  /**
   * bdateが空の行に登録日時の日付部分を設定するSQLを返す
   * 
   * @return bdate更新SQL
   */
  public String createSqlUpdateBdate () {
    // The statement is only returned, not run. It fills an empty bdate with the first ten
    // characters of c_dtm and leaves rows that already have a bdate unchanged.
    return "UPDATE " + TBL_NAME + " set bdate=substr(c_dtm, 1, 10) WHERE bdate=''";
  }

}
