/*
 * Tests the folder-table wrapper on a chain A > B > C rebuilt before each test: path building,
 * ancestor checks, moving folders, deleting a folder with its sub-folders and books, and finding
 * folders that hold books matching an author or title.
 */
package com.ixvelio.bookmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbTblDatFolderTest {

    private DbHelper helper;
    private DbTblDatFolder tbl;
    private long a, b, c;

    /**
     * Inserts straight into the book table with ContentValues, bypassing the wrapper, and returns
     * the new row id; DbTblDatBookTest reuses it.
     */
    static long addBook(DbHelper helper, long parent, String title, String isbn, String author) {
        ContentValues cv = new ContentValues();
        cv.put("parent_id", parent);
        cv.put("title", title);
        cv.put("isbn", isbn);
        cv.put("author", author);
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insert(DbTblDatBook.TBL_NAME, null, cv);
        db.close();
        return id;
    }

    // A > B > C
    @Before
    public void setUp() {
        helper = new DbHelper(RuntimeEnvironment.getApplication());
        tbl = helper.tblFolder;
        a = tbl.createFolder(Element.NO_PARENT, "A");
        b = tbl.createFolder(a, "B");
        c = tbl.createFolder(b, "C");
    }

    @Test
    public void createFolderAndPaths() {
        assertTrue(a > 0 && b > a && c > b);
        assertEquals("C", tbl.getFolderName(c));
        // For C this returns B's id, C's direct parent.
        assertEquals(b, tbl.getParentParentId(c));
        assertEquals("/A/B/C", tbl.getPathFromId(c));
        // The path runs from the root down with a leading slash; an unknown id gives just "/".
        assertEquals("/", tbl.getPathFromId(999));
    }

    @Test
    public void isIdAncestor() {
        // A folder against itself or C against A gives 0; A against C gives 1, and an unknown id
        // 999 against A also gives 1.
        assertEquals(0, tbl.isIdAncestor(c, c));
        assertEquals(0, tbl.isIdAncestor(c, a));
        assertEquals(1, tbl.isIdAncestor(a, c));
        assertEquals(1, tbl.isIdAncestor(999, a));
    }

    @Test
    public void changeParentMovesOnlyFolders() {
        ArrayList<Element> list = new ArrayList<>();
        list.add(new Element(Element.TYPE_FOLDER, c, b, "C", 0, "", 0, null));
        list.add(new Element(Element.TYPE_BOOK, b, a, "book", 0, "", 0, null));
        SQLiteDatabase db = helper.getWritableDatabase();
        // Only the folder element moves: C goes under A, while the book element carrying B's id is
        // skipped, so folder B stays at /A/B.
        assertEquals(1, tbl.changeParent(db, a, list));
        db.close();
        assertEquals("/A/C", tbl.getPathFromId(c));
        assertEquals("/A/B", tbl.getPathFromId(b));
    }

    @Test
    public void deleteFolderDataRemovesSubFoldersAndTheirBooks() {
        addBook(helper, a, "a", "", "");
        addBook(helper, b, "b", "", "");
        addBook(helper, c, "c", "", "");
        long top = addBook(helper, Element.NO_PARENT, "top", "", "");
        // 3 books + 3 folders
        assertEquals(6, tbl.deleteFolderData(a));
        assertEquals(Integer.valueOf(1), helper.tblBook.getBookTotalCount());
        assertEquals("top", helper.tblBook.getBookName(top));
        // A removed folder's name reads as an empty string.
        assertEquals("", tbl.getFolderName(c));
    }

    @Test
    public void getFoldersInBookAttr() {
        addBook(helper, a, "x", "", "山田 太郎");
        addBook(helper, Element.NO_PARENT, "y", "", "佐藤/山田太郎");
        addBook(helper, c, "あいうえおかきくけこ続", "", "鈴木");
        addBook(helper, b, "z", "", "田中");
        // Empty or blank criteria match nothing and give an empty map.
        assertTrue(tbl.getFoldersInBookAttr(null, " ", "", null).isEmpty());
        // The top folder (null name) sorts first.
        assertEquals(List.of(-1L, a), new ArrayList<>(tbl.getFoldersInBookAttr("山田　太郎", null, null, null).keySet()));
        // A half-width and a full-width space both match the stored author, so A and the top
        // folder (-1) are found; the map holds folder names by id.
        assertEquals("A", tbl.getFoldersInBookAttr("山田太郎", null, null, null).get(a));
        // Only the first 10 characters of a longer title count; authors are OR-ed.
        assertEquals(List.of(b, c), new ArrayList<>(tbl.getFoldersInBookAttr("田中", null, "あいうえおかきくけこさし", null).keySet()));
    }
}
