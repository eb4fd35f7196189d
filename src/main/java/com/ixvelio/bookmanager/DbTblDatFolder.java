/*
 * Stores a folder tree in the dat_folder table, where each row points to its parent through
 * parent_id and a negative parent_id ends any upward walk. Each public method opens a database
 * from the helper, runs its queries and closes the database in finally, returning a fallback value
 * (-1, "", null or an empty collection) when opening or querying fails. Path building and the
 * ancestor test issue one query per tree level. Deletion runs inside one transaction: books under
 * each folder are removed, then subfolders depth first, then the selected folder itself.
 * changeParent uses a database the caller supplies and leaves opening, closing and transactions to
 * that caller.
 */
package com.ixvelio.bookmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class DbTblDatFolder extends DbTblBase{

    /**
     * Table name concatenated into every SQL string built in this class.
     */
    public static String TBL_NAME="dat_folder";
    /**
     * Prepended before each folder name by getPathFromId, so a two-level path reads "/a/b".
     */
    public static final String SEP_DIR="/";
    @Override
    public String TableName(){return TBL_NAME;}

    //コンストラクタ
    public DbTblDatFolder(Context ctx,DbHelper helper){
        super(ctx,helper);
    }
    //カラム名の設定
    @Override
    protected void createColumnData(){
        // parent_id links a folder to its parent row, sort_id defaults to 0, and c_dtm holds the
        // creation time text that createFolder writes.
        columns.put("_id","integer primary key autoincrement");
        columns.put("parent_id","integer not null");
        columns.put("name","text not null");
        columns.put("sort_id","integer DEFAULT 0");
        columns.put("c_dtm","text DEFAULT ''");
    }
    //使用カラムの設定
    @Override
    protected List<String> getUsingColumns(){
        // Appends this table's five columns to whatever list the base class supplies.
        List<String> a_columns = super.getUsingColumns();
        a_columns.add("_id");
        a_columns.add("parent_id");
        a_columns.add("name");
        a_columns.add("sort_id");
        a_columns.add("c_dtm");
        return a_columns;
    }
    //テーブル用初期データ設定
    public void createInitialData(){

        SQLiteDatabase db;
        try{db = helper.getWritableDatabase();}
        catch(Exception e){return;}
        // Seeding through create_data happens only when the count is zero, so repeated calls never
        // add rows twice; a query failure is swallowed and the database is still closed.
        String sql = "SELECT COUNT(*) FROM "+ TBL_NAME;
        try{
            Cursor cursor = db.rawQuery(sql,null);
            cursor.moveToFirst();
            if(cursor.getInt(0)==0){create_data(db);}
            cursor.close();
        }catch(Exception e){/*DO NOTHING*/}
        finally{db.close();}
    }
    private void create_data(SQLiteDatabase db){

    }

    //親のIDを取得する
    public  long getParentParentId(long parent_id){
        long parent_parent_id;
        SQLiteDatabase db;
        try{db = helper.getReadableDatabase();}
        catch(Exception e){return -1;}
        // Reads the parent_id of the row whose _id is the argument; the result is -1 both when the
        // row is missing or the database cannot open, and when the stored parent_id is itself -1.
        String sql = "SELECT parent_id FROM " + TBL_NAME + " WHERE _id="+ parent_id;
        parent_parent_id = -1;
        try{
            Cursor cursor = db.rawQuery(sql,null);
            if(cursor.moveToNext()){
                parent_parent_id = cursor.getLong(0);
            }
            cursor.close();
        }catch(Exception e){/*DO NOTHING*/}
        finally{db.close();}
        return parent_parent_id;
    }
    //選択フォルダのフォルダ名を取得
    public String getFolderName(long selected_folder_id){

        SQLiteDatabase db;
        try{db = helper.getReadableDatabase();}
        catch(Exception e){return "";}
        // Stays empty when no row matches or the query fails.
        String name = "";
        String sql = "SELECT name FROM " + TBL_NAME + " WHERE _id="+ selected_folder_id;

        try{
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }catch(Exception e){/*DO NOTHING*/}
        finally{db.close();}
        return name;
    }

    /**
     * Walks from folder_id up through parent_id links, collecting each name and id, then replays
     * them in reverse so the map iterates from the topmost folder reached down to folder_id.
     * Example: folder 7 ("b", parent 3) and folder 3 ("a", parent -1) give {a=3, b=7}. Keys are
     * names, so two folders with the same name on the path share one entry, which keeps its first
     * position and takes the later id. The method returns null if the database cannot open and an
     * empty map if folder_id has no row.
     */
    public LinkedHashMap<String,Long> getPathListFromId(long folder_id){

        LinkedHashMap<String,Long> foldinfos = new LinkedHashMap<>();
        List<String> pathlist = new ArrayList<>();
        List<Long> folderids = new ArrayList<>();
        SQLiteDatabase db;

        try{db = helper.getReadableDatabase();}
        catch(Exception e){return null;}

        try{
            Boolean bFlg = true;
            while (bFlg) {
                // One query per level; a row whose parent_id is negative is still added before the
                // loop stops, and a missing row stops it at once.
                String sql = "SELECT  name ,_id ,parent_id FROM " + TBL_NAME + " WHERE _id=" + folder_id;
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    pathlist.add(cursor.getString(0));
                    folderids.add(cursor.getLong(1));
                    folder_id = cursor.getLong(2);
                    if (folder_id < 0) {
                        bFlg = false;
                    }
                }else{
                    bFlg = false;
                }
                cursor.close();
            }
        }catch(Exception e){/*DO NOTHING*/}
        finally{db.close();}

        // Iterates backwards because the lists were filled from the starting folder upward.
        for(int ix=pathlist.size();ix>0;ix--){
            foldinfos.put(pathlist.get(ix-1),folderids.get(ix-1));
        }
        return foldinfos;
    }
    public String getPathFromId(long folder_id){

        SQLiteDatabase db;
        try{db = helper.getReadableDatabase();}
        catch(Exception e){return "";}
        String paths = "";
        try{
            Boolean bFlg = true;
            while (bFlg) {
                // Each found level prepends SEP_DIR and its name, so 7 → 3 → -1 with names "b" and
                // "a" yields "/a/b".
                String sql = "SELECT  name ,parent_id FROM " + TBL_NAME + " WHERE _id=" + folder_id;
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    paths = SEP_DIR + cursor.getString(0) + paths;
                    folder_id = cursor.getLong(1);
                    if (folder_id < 0) {
                        bFlg = false;
                    }
                }else{
                    bFlg = false;
                }
                cursor.close();
            }
        }catch(Exception e){/*DO NOTHING*/}
        finally{db.close();}
        // paths is reassigned only when a row is found, so this branch is taken only when the
        // starting id had no row; the result is then the root path "/".
        if(paths == ""){paths = "/";}
        return paths;
    }
    /**
     * Returns 0 when a_folder_id equals folder_id or lies on its parent chain, 1 when the walk
     * reaches a negative parent or a missing row, and -1 only if the database cannot open. Example
     * with 7 → 3 → -1: (7,3) returns 0 after one query, and (7,5) returns 1 after two. The match
     * is tested before the negative check, so passing -1 as a_folder_id returns 0 for a chain that
     * ends at -1. An exception mid-walk leaves ret at its initial 1.
     */
    public int isIdAncestor(long folder_id,long a_folder_id){

//        folder_idからparent_idを取得
//        parent_idがa_folder_idの場合、0を戻す
//        parent_idが負の場合1を戻す(これ以上遡れない)
//        それ以外は親を辿って繰り返す

        if(folder_id == a_folder_id){return 0;}//同じidの場合

        SQLiteDatabase db;
        try{db = helper.getReadableDatabase();}
        catch(Exception e){return -1;}
        int ret = 1;
        try{
            boolean bFlg = true;
            while(bFlg){
                String sql = "SELECT parent_id FROM " + TBL_NAME + " WHERE _id=" + folder_id;
                Cursor cursor = db.rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    folder_id = cursor.getLong(0);
                    if (folder_id == a_folder_id) {
                        ret = 0;
                        bFlg = false;
                    } else if (folder_id < 0) {
                        ret = 1;
                        bFlg = false;
                    }
                }else{
                    ret = 1;bFlg=false;
                }
                cursor.close();
            }
        }catch(Exception e){/*DO NOTHING*/}
        finally{db.close();}

        return ret;
    }

    //フォルダ作成
    public long createFolder(long parent_id,String folder_name){

        SQLiteDatabase db;
        long ret = -1;
        try{db = helper.getWritableDatabase();}
        catch(Exception e){
            return ret;
        }
        try{
            ContentValues cv = new ContentValues();
            cv.put("parent_id",parent_id);
            cv.put("name",folder_name);
            String currentDateTimeString = (String) DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance());
            cv.put("c_dtm",currentDateTimeString);
            ret = db.insert(TBL_NAME,null,cv);
        }catch (Exception e){
            Log.d("BuseyApplication", "エラー "+e.toString());
        }
        finally{db.close();}
        return ret;
    }
    //フォルダ削除
    public long deleteFolderData(long selected_folder_id) {
        SQLiteDatabase db;
        long ret=-1;
        try{db = helper.getWritableDatabase();}
        catch(Exception e){return ret;}
        try{
            db.beginTransaction();
            int delcnt = deleteFolderTree(db,selected_folder_id);
            ret = delcnt;
            delcnt = db.delete(TBL_NAME,"_id=" + selected_folder_id,null);
            ret += delcnt;
            db.setTransactionSuccessful();
        }catch(Exception e){
            Log.d("BuseyApplication", "エラー "+e.toString());
            ret = -1;
        } finally {
            db.endTransaction();
            db.close();
        }
        return ret;
    }

    //フォルダツリー削除
    private int deleteFolderTree(SQLiteDatabase db,long selected_folder_id){

        // Removes books directly in this folder, then for each child folder recurses before
        // deleting that child's row, so the tree empties bottom-up. The count excludes the
        // selected folder itself. Example: two books here and one subfolder holding one book gives
        // 2 + 1 + 1 = 4, and deleteFolderData adds 1 for a total of 5.
        int delcnt = db.delete(DbTblDatBook.TBL_NAME,"parent_id=" + selected_folder_id,null);
        int delcount = delcnt;

        ArrayList<Long> fld_list = getFolderIds(db,selected_folder_id);
        if(fld_list == null){return -1;}
        try{
            for(Long parent_id:fld_list){
                int deltree_cnt = deleteFolderTree(db,parent_id);
                delcount += deltree_cnt;
                delcnt = db.delete(TBL_NAME,"_id=" + parent_id,null);
                delcount += delcnt;
            }
            delcnt = delcount;
        }catch (Exception e){
            delcnt = -1;
        }
        return delcnt;
    }
    //子フォルダ取得
    private ArrayList<Long> getFolderIds(SQLiteDatabase db,long parent_id){

        // Returns null on query failure, so the caller can tell a failure apart from a folder with
        // no children, which yields an empty list.
        ArrayList<Long> ret = new ArrayList<>();
        String sql = "SELECT _id FROM " + TBL_NAME + " WHERE parent_id="+ parent_id;
        try{
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                ret.add(cursor.getLong(0));
            }
            cursor.close();
        }catch (Exception e){
            ret = null;
        }
        return ret;
    }
    //選択項目すべての親変更
    public int changeParent(SQLiteDatabase db,long folder_id, ArrayList<Element> chk_list){

        // Only entries of type TYPE_FOLDER are moved; other types in chk_list are skipped. The
        // count includes only updates that touched at least one row.
        ContentValues cv = new ContentValues();
        int ret = 0;
        for(Element chk_elm:chk_list){
            if(chk_elm.getType()==Element.TYPE_FOLDER){
                // cv is reused across iterations, so it is cleared before each folder's value is
                // set.
                cv.clear();
                cv.put("parent_id",folder_id);
                int updcnt = db.update(TBL_NAME,cv,"_id=" + chk_elm.getId(),null);
                if( updcnt > 0)ret++;
            }
        }
        return ret;
    }
    //配下の書籍数を取得
    public int countBookInFolder(long folder_id){

        SQLiteDatabase db;
        try{db = helper.getReadableDatabase();}
        catch(Exception e){return  -1;}

        // Counts only books whose parent_id is this folder; books in subfolders are not included.
        // Returns -1 on any failure.
        String sql = "SELECT count(*) FROM "+ DbTblDatBook.TBL_NAME + " WHERE parent_id="+folder_id;
        int cnt = -1;
        try{
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                cnt = cursor.getInt(0);
            }else{
                cnt = 0;
            }
            cursor.close();
        }catch(Exception e){
            cnt = -1;
        }
        finally{db.close();}
        return cnt;
    }
    //選択した書籍(複数)が格納されているフォルダの一覧(-1:トップ)を返す
    public LinkedHashMap<Long,String> getFoldersInBookAttr(String book_author,String book_author_kana,
                                                           String book_title,String book_title_kana){

        LinkedHashMap<Long, String> s_folders = new LinkedHashMap<>();

        String a_author = (book_author==null)?"":book_author;
        String a_author_kana = (book_author_kana==null)?"":book_author_kana;
        String a_title = (book_title==null)?"":book_title;
        String a_title_kana = (book_title_kana==null)?"":book_title_kana;
        // When all four inputs are blank, no WHERE condition could be built, so the method returns
        // early.
        if(a_author.trim().length() + a_author_kana.trim().length() + a_title.trim().length() + a_title_kana.trim().length() == 0){return s_folders;}

        SQLiteDatabase db;
        try{db = helper.getReadableDatabase();}
        catch(Exception e){return s_folders;}

        StringBuilder builder = new StringBuilder();
        List<String> args = new ArrayList<>();
        if(a_author.trim().length() > 0){
            // Each "/"-separated author piece becomes its own OR'd LIKE with half- and full-width
            // spaces removed on both sides, so "A B/C" gives the args "%AB%" and "%C%". The kana
            // branch below also strips commas from the stored value.
            String[] s_authors = a_author.split("/");
            for(String s_a:s_authors){
                if(builder.length() > 0){builder.append(" or ");}
                builder.append("(replace(replace(b.author,' ',''),'　','') like ?)");
                args.add("%"+s_a.replace(" ","").replace("　","")+"%");
            }
        }
        if(a_author_kana.trim().length() > 0){
            String[] s_authors_kana = a_author_kana.split("/");
            for(String s_ak:s_authors_kana){
                if(builder.length() > 0){builder.append(" or ");}
                builder.append("(replace(replace(replace(b.author_kana,' ',''),'　',''),',','') like ?)");
                args.add("%"+s_ak.replace(" ","").replace("　","")+"%");
            }
        }
        // A title is used only when it is longer than 4 characters once spaces are removed, and
        // only its first 10 characters are matched. A 14-character title becomes "%" plus its
        // first 10 characters plus "%", and a 4-character title is ignored.
        if(a_title.replace(" ","").replace("　","").length() > 4) {
            String strTitle = a_title.replace(" ", "").replace("　", "");//先頭から10文字だけ有効とする
            if(strTitle.length() > 10){strTitle = strTitle.substring(0,10);}
            if(builder.length()> 0){builder.append(" or ");}
            builder.append("(replace(replace(b.title,' ',''),'　','') like ?)");
            args.add("%" + strTitle + "%");
        }
        if(a_title_kana.replace(" ","").replace("　","").length() > 4) {
            String strTitleKana = a_title_kana.replace(" ", "").replace("　", "");//先頭から10文字だけ有効とする
            if(strTitleKana.length() > 10){strTitleKana = strTitleKana.substring(0,10);}
            if(builder.length()> 0){builder.append(" or ");}
            builder.append("(replace(replace(b.title_kana,' ',''),'　','') like ?)");
            args.add("%" + strTitleKana + "%");
        }

        // The LEFT OUTER JOIN keeps books whose parent_id has no folder row. These group under a
        // NULL f._id, which getLong reads as 0, and the loop maps that to id -1 with a fixed
        // top-folder label. GROUP BY collapses many matching books into one row per folder.
        String sql = "SELECT f._id, f.name FROM " + DbTblDatBook.TBL_NAME + " b LEFT OUTER JOIN "+
                        TBL_NAME + " f ON (f._id=b.parent_id) WHERE " + builder +
                        " GROUP BY f._id, f.name ORDER BY f.name";
        try{

            Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
            int cnt = 0;
            while( cursor.moveToNext() ){
                long folder_id = cursor.getLong(0);
                String folder_name = "";
                if(folder_id == 0){
                    folder_id = -1;
                    folder_name = "　>> トップフォルダ(ホーム)";
                }else{
                    folder_name = cursor.getString(1);
                }
                s_folders.put(folder_id,folder_name);
                cnt++;
                // cnt is checked after each put, so the loop stops once 31 folders have been
                // added.
                if(cnt > 30){
                    break;
                }
            }
            cursor.close();

        }catch(Exception e){/*DO NOTHING*/}
        finally{db.close();}
        return s_folders;
    }
}
