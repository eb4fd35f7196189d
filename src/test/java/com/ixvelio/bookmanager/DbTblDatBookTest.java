/*
 * Tests the book-table wrapper's ISBN lookup, parent moves, total count and author grouping on a
 * fresh database, inserting rows through the addBook helper shared with DbTblDatFolderTest.
 */
package com.ixvelio.bookmanager;

import static com.ixvelio.bookmanager.DbTblDatFolderTest.addBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbTblDatBookTest {

    private DbHelper helper;
    private DbTblDatBook tbl;

    @Before
    public void setUp() {
        helper = new DbHelper(RuntimeEnvironment.getApplication());
        tbl = helper.tblBook;
    }

    @Test
    public void getIdFromIsbnLeavesOutExceptId() {
        long id1 = addBook(helper, -1, "a", "9784000000001", "");
        long id2 = addBook(helper, -1, "b", "9784000000002", "");
        // The second argument is an id to leave out: -1 leaves out nothing, leaving out the only
        // match gives 0, and an unknown ISBN also gives 0.
        assertEquals(id2, tbl.getIdFromIsbn("9784000000002", -1));
        assertEquals(0, tbl.getIdFromIsbn("9784000000002", id2));
        assertEquals(0, tbl.getIdFromIsbn("9780000000000", -1));
        long id3 = addBook(helper, -1, "c", "9784000000001", "");
        // Two books now share the first ISBN, so leaving out id1 returns id3.
        assertEquals(id3, tbl.getIdFromIsbn("9784000000001", id1));
    }

    @Test
    public void changeParent() {
        long id1 = addBook(helper, -1, "a", "", "");
        long id2 = addBook(helper, -1, "b", "", "");
        assertTrue(tbl.changeParent(id1, 5));
        // The column value comes back as a string, so parent 5 reads as "5".
        assertEquals("5", tbl.getBookColumnData(id1, "parent_id"));

        ArrayList<Element> list = new ArrayList<>();
        list.add(new Element(Element.TYPE_BOOK, id2, -1, "b", 0, "", 0, null));
        list.add(new Element(Element.TYPE_FOLDER, id1, -1, "f", 0, "", 0, null));
        list.add(new Element(Element.TYPE_BOOK, 999, -1, "none", 0, "", 0, null));
        SQLiteDatabase db = helper.getWritableDatabase();
        // Only one of the three elements counts: the folder element is skipped even though its id
        // is a book's, and id 999 matches no row, so only id2 moves.
        assertEquals(1, tbl.changeParent(db, 7, list));
        db.close();
        assertEquals("7", tbl.getBookColumnData(id2, "parent_id"));
        assertEquals("5", tbl.getBookColumnData(id1, "parent_id"));
    }

    @Test
    public void totalCountAndAuthorGrouping() {
        assertEquals(Integer.valueOf(0), tbl.getBookTotalCount());
        addBook(helper, -1, "a", "", "山田 太郎/佐藤");
        addBook(helper, -1, "b", "", "山田太郎/佐藤");
        addBook(helper, -1, "c", "", "山田　太郎");
        addBook(helper, -1, "d", "", "");
        assertEquals(Integer.valueOf(4), tbl.getBookTotalCount());
        // Authors split at "/" and lose half- and full-width spaces, so the three spellings of
        // 山田太郎 count as one author with 3 books, 佐藤 has 2, the empty author is not listed, and
        // here the larger count comes first.
        assertEquals(List.of("    3冊　山田太郎", "    2冊　佐藤"), tbl.loadGroupingAuthorData());
    }
}
