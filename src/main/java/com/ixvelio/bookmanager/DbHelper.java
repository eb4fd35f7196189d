/*
 * Opens the app's SQLite database and, when the file is first created, creates the book, folder
 * and inmode tables from each table object's CREATE statement. The table objects are built in the
 * constructor, before any database is opened, so onCreate can use them. The loaders and activities
 * reach tables through the public fields.
 */
package com.ixvelio.bookmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "bookmanager.db";
    private static final int DB_VERSION = 1;

    public DbTblDatBook tblBook;
    public DbTblDatFolder tblFolder;
    public DbTblMstInmode tblInmode;

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        tblBook = new DbTblDatBook(context, this);
        tblFolder = new DbTblDatFolder(context, this);
        tblInmode = new DbTblMstInmode(context, this);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(tblBook.getCreateSQL());
        db.execSQL(tblFolder.getCreateSQL());
        db.execSQL(tblInmode.getCreateSQL());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
