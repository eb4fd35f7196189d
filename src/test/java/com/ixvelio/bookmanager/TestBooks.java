package com.ixvelio.bookmanager;

import android.content.ContentValues;

/** Inserts a book row into dat_book: the parent folder, then column/value pairs. */
final class TestBooks {
    private TestBooks() {
    }

    static long insert(DbHelper helper, long folder, Object... columnsAndValues) {
        ContentValues v = new ContentValues();
        v.put("parent_id", folder);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            v.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return helper.getWritableDatabase().insert("dat_book", null, v);
    }
}
