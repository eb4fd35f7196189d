package com.ixvelio.bookmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One table of the database. The subclass names the table, fills columns (column name to SQL type)
 * and lists the columns its SELECT reads.
 */
public abstract class DbTblBase {

    protected Context con;
    protected DbHelper helper;
    protected LinkedHashMap<String, String> columns = new LinkedHashMap<>();

    public DbTblBase(Context con, DbHelper helper) {
        this.con = con;
        this.helper = helper;
        createColumnData();
    }

    //TABLE名
    public abstract String TableName();

    //カラム名の設定
    protected abstract void createColumnData();

    //使用カラムの設定 (a new list on each call; subclasses append to it)
    protected List<String> getUsingColumns() {
        return new ArrayList<String>();
    }

    //テーブル用初期データ設定
    public void createInitialData() {
    }

    // "SELECT <using columns> FROM <table>"; callers append the WHERE clause.
    public String getSelectSQL() {
        return "SELECT " + String.join(",", getUsingColumns()) + " FROM " + TableName();
    }

    // Column name to its index in getSelectSQL's result.
    public LinkedHashMap<String, Integer> getColumns() {
        LinkedHashMap<String, Integer> ret = new LinkedHashMap<>();
        for (String column : getUsingColumns()) {
            ret.put(column, ret.size());
        }
        return ret;
    }

    public String getCreateSQL() {
        List<String> defs = new ArrayList<>();
        for (Map.Entry<String, String> column : columns.entrySet()) {
            defs.add(column.getKey() + " " + column.getValue());
        }
        return "CREATE TABLE " + TableName() + " (" + String.join(",", defs) + ")";
    }
}
