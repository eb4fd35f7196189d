/*
 * Checks that a fresh DbHelper creates its three tables with the expected columns, in the expected
 * order.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> ret = new ArrayList<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) ret.add(c.getString(1));
        c.close();
        return ret;
    }

    @Test
    public void createsTheThreeTables() {
        DbHelper helper = new DbHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getReadableDatabase();
        // The book table is compared with the helper's own column map, so this passes only while
        // that map iterates in the same order the columns were created.
        assertEquals(new ArrayList<>(helper.tblBook.columns.keySet()), columns(db, "dat_book"));
        assertEquals(List.of("_id", "parent_id", "name", "sort_id", "c_dtm"), columns(db, "dat_folder"));
        assertEquals(List.of("_id", "name"), columns(db, "mst_inmode"));
        db.close();
    }
}
