/*
 * Keeps a small lookup table of names keyed by an autoincrement id. createInitialData seeds four
 * built-in names only when the table is empty, and loadData returns every name in id order, so
 * list positions follow the seeding order.
 */
package com.ixvelio.bookmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DbTblMstInmode extends DbTblBase{

    public static  String TBL_NAME = "mst_inmode";

    //TABLE名
    @Override
    public String TableName(){return TBL_NAME;}

    public DbTblMstInmode(Context ctx,DbHelper helper){
        super(ctx,helper);
    }
    //カラム名の設定
    @Override
    protected  void createColumnData(){
        columns.put("_id","integer primary key autoincrement");
        columns.put("name","text not null");
    }
    //テーブル用初期データ設定
    public void createInitialData(){

        SQLiteDatabase db;
        try{db = helper.getWritableDatabase();}
        catch(Exception e){return;}
        // Seeding runs only on an empty table, so calling this on every start adds no duplicate
        // rows.
        String sql = "SELECT COUNT(*) FROM "+ TBL_NAME;
        try{
            Cursor cursor = db.rawQuery(sql,null);
            cursor.moveToFirst();
            if(cursor.getInt(0)==0){create_data(db);}
            cursor.close();
        }catch(Exception e){/*DO NOTHING*/}
        finally{db.close();}
    }
    //ビルトインデータ
    private void create_data(SQLiteDatabase db){
        // On a fresh table, this call order fixes the ids 1 to 4 and therefore the list index of
        // each name in loadData.
        addrec(db,"未選択");
        addrec(db,"購入予定");
        addrec(db,"未読");
        addrec(db,"既読");
    }

    private long addrec(SQLiteDatabase db,String name){
        ContentValues cv = new ContentValues();
        cv.put("name",name);
        long id = db.insert(TBL_NAME,null,cv);
        return id;
    }

    /**
     * Returns null when the database cannot open. If the query fails, it returns whatever names
     * were read before the failure.
     */
    public List<String> loadData(){
        List<String> l_inmode = new ArrayList<String>();

        SQLiteDatabase db;
        try{db = helper.getReadableDatabase();}
        catch(Exception e){return null;}

        String sql = "SELECT name FROM " + TBL_NAME + " ORDER BY _id";
        try{
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                l_inmode.add(cursor.getString(0));
            }
            cursor.close();
        }catch(Exception e){/*DO NOTHING*/}
        finally{db.close();}
        return l_inmode;
    }
}
