/*
 * Feeds a list of totals of book rows grouped by the bdate date, per year or per month, with each
 * row drawn as a label, a formatted total with a unit, and a bar. loadData picks the year or the
 * month loader. Both loaders clear folderData, run one grouped query on the book table, track the
 * largest total in maxCount and notify the list, and getView then scales each bar against that
 * maximum. The extra filter and its arguments are saved so that reloadData can rerun the last
 * query under new modes. In month mode, empty months are padded using the year given to setYear,
 * so setYear must be called before loading.
 */
package com.ixvelio.bookmanager;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MngPurchasingAdapter extends BaseAdapter {
    private Context context;
    public DbHelper helper;
    /**
     * Rows currently shown, in display order; each load rebuilds this list from empty.
     */
    private ArrayList<ElementMng> folderData;
    private LayoutInflater inflater;
    /**
     * It is 0 until the first load; each load resets it to 1 and raises it to the largest total
     * read.
     */
    private int maxCount = 0;               //表示のバーの長さを決める最大値
    /**
     * Unit text that getView appends after every total; the caller sets it.
     */
    private String tani = "";

    /**
     * Only loadMonthData reads this, to label the months the query returned nothing for.
     */
    private int targetYear;     //対象となる年

    /**
     * Holds only the WHERE fragment appended after the base condition, not the full statement.
     */
    private String lastExecSql;         //最後に実行したsql文
    private String[] lastParam;         //最後に実行したsqlのパラメータ

    public MngPurchasingAdapter(Context context, DbHelper helper, LayoutInflater inflater) {
        this.context = context;
        this.helper = helper;
        this.inflater = inflater;
        folderData = new ArrayList<>();
    }

    public ArrayList<ElementMng> getFolderData() {
        return folderData;
    }
    /**
     * Casts the stored context, so this throws ClassCastException if the adapter was built with a
     * context that is not an Activity.
     */
    public Activity getActivity(){ return (Activity)context;}

    @Override
    public int getCount() {
        return folderData.size();
    }
    public int getmaxCount(){return (maxCount==0)?1:maxCount;}      //除算のためにゼロだと困る

    public String getTani(){return tani;}
    public void setTani(String t){tani=t;}

    /**
     * アクティブなYear(表示している年)を取得
     */
    public int getYear(){return targetYear;}
    /**
     * アクティブなYear(表示している年)をセット
     */
    public void setYear(int y){targetYear=y;}

    @Override
    public Object getItem(int position) {
        return folderData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        ElementMng itemData = (ElementMng) getItem(position);

        // Views are looked up only when a row is first inflated; a recycled row reuses the holder
        // kept in its tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.view_item_mng_purchasing, null, false);
            holder.dateInfo = view.findViewById(R.id.dateInfo);
            holder.countInfo = view.findViewById(R.id.countInfo);
            holder.pbar = view.findViewById(R.id.pbar);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        //日付情報
        holder.dateInfo.setText(itemData.getDateInfo());
        //各種合計
        String countText = NumberFormat.getNumberInstance().format(itemData.getPcount());
        holder.countInfo.setText(countText+" "+tani);
        //バー
        holder.pbar.setMax(100);
        // Integer percentage of the largest total: pcount 45 with maxCount 90 gives 50, and the
        // largest row always reaches 100.
        int pcnt = itemData.getPcount() * 100 / getmaxCount();
        holder.pbar.setProgress(pcnt);

        return view;
    }

    private String createDispStr(String title, String append) {
        title = title.equals("") ? "" : title + append;

        return title;
    }

    /**
     * Caches the three row views so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView dateInfo;
        TextView countInfo;
        ProgressBar pbar;
    }


//#################グラフ用集計関連######################
    public int loadData(MngPurchasingActivity.VIEWMODE vmode, MngPurchasingActivity.SUMMODE smode,
                        String addSql, String[] param){
        // Returns the count of grouped rows read, which in month mode can be fewer than the 12
        // rows shown.
        int setcnt = 0;

        switch (vmode) {
            case year:
                setcnt = loadYearData(smode, addSql, param);
                break;
            case month:
                setcnt = loadMonthData(smode, addSql, param);
                break;
        }

        return setcnt;
    }

    /**
     * 集計データの取得
     */
    public int loadYearData(MngPurchasingActivity.SUMMODE smode,String addSql, String[] param){
        int setcnt = 0;
        StringBuilder sb = new StringBuilder();
        int pcnt;
        String dispstr, datestr;

        //パラメータを保持しておく（再実行で使う為）
        lastExecSql = addSql;
        lastParam =param;

        folderData.clear();
        SQLiteDatabase db;
        try {
            // If the database cannot be opened, this returns 0 and leaves the list empty.
            db = helper.getReadableDatabase();
        } catch (Exception e) {
            return 0;
        }
        //SQL
        sb.append("SELECT");
        // Grouping on the first four characters assumes that bdate begins with the year.
        sb.append("  substr(bdate, 1, 4) as datestr");                          //日付[yyyy]
        sb.append(" ,substr(bdate, 1, 4) || '年' as dateinfo");             //日付[yyyy年]
        switch (smode) {
            // suu counts rows and kingaku sums price; either way the total is the third column.
            case suu: sb.append(" ,count(*) as pcount"); break;
            case kingaku: sb.append(" ,sum(price) as pcount"); break;
        }
        sb.append(" FROM " + helper.tblBook.TableName());
        // addSql is appended as is, so it must begin with a connective such as " and ...", and its
        // ? marks must match param in order.
        sb.append(" WHERE bdate<>''").append(addSql);
        sb.append(" GROUP BY substr(bdate, 1, 4)");
        sb.append(" ORDER BY substr(bdate, 1, 4) DESC");

        maxCount = 1; //除算のためにゼロだと困る
        try {
            Cursor c = db.rawQuery(sb.toString(), param);
            while (c.moveToNext()) {
                datestr = c.getString(0);
                dispstr = c.getString(1);
                //総数
                pcnt = c.getInt(2);
                //最大値
                if (maxCount < pcnt) maxCount = pcnt;
                setcnt++;
                //データをセット
                ElementMng item = new ElementMng(datestr, dispstr, pcnt);
                folderData.add(item);
            }
            c.close();
            notifyDataSetChanged();
        } catch (Exception ex) {
            // The exception text is shown, and any rows added before the failure stay in the list.
            Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
        } finally {
            db.close();
        }
        return setcnt;
    }

    /**
     * 月別データのロード
     */
    public int loadMonthData(MngPurchasingActivity.SUMMODE smode, String addSql, String[] param){
        int setcnt = 0;
        StringBuilder sb = new StringBuilder();
        int pcnt, mindex;
        ElementMng tmpItem;
        // One slot per month, with index 0 for January; query rows fill the slots and the rest are
        // padded.
        ElementMng[] mdata = new ElementMng[12];
        String disyear, dispstr, datestr;

        //パラメータを保持しておく（再実行で使う為）
        lastExecSql = addSql;
        lastParam =param;

        folderData.clear();
        SQLiteDatabase db;
        try {
            db = helper.getReadableDatabase();
        } catch (Exception e) {
            return 0;
        }
        //SQL
        sb.append("SELECT");
        sb.append("  substr(bdate, 1, 7) as datestr");                          //日付[yyyy/mm]
        // Assumes the month sits at characters 6-7, so 2024/03/15 yields datestr 2024/03 and month
        // 03.
        sb.append(" ,substr(bdate, 1, 4) || '年' || substr(bdate, 6, 2) || '月' as dateinfo");             //日付[yyyy年mm月]
        sb.append(" ,substr(bdate, 6, 2) as month");                          //月

        switch (smode) {
            case suu: sb.append(" ,count(*) as pcount"); break;
            case kingaku: sb.append(" ,sum(price) as pcount"); break;
        }
        sb.append(" FROM " + helper.tblBook.TableName());
        sb.append(" WHERE bdate<>''").append(addSql);
        sb.append(" GROUP BY substr(bdate, 1, 7)");
        sb.append(" ORDER BY substr(bdate, 1, 7) DESC");

        maxCount = 1;       //除算のためにゼロだと困る
        try {
            Cursor c = db.rawQuery(sb.toString(), param);
            while (c.moveToNext()) {
                datestr = c.getString(0);
                dispstr = c.getString(1);
                // parseInt drops the leading zero, so "03" becomes 3 and goes to slot 2; text that
                // is not a number throws and is reported by the catch.
                mindex = Integer.parseInt(c.getString(2));      //月
                //総数
                pcnt = c.getInt(3);
                //最大値
                if (maxCount < pcnt) maxCount = pcnt;
                setcnt++;
                //配列にセット（1月～12月[index=0～11]）
                mdata[mindex-1] = new ElementMng(datestr, dispstr, pcnt);
            }
            c.close();
            /**
             * 1～12月分で並び替え
             */
            disyear = String.format(Locale.JAPAN, "%04d", getYear());
            // Runs from December down to January, so a successful load always shows 12 rows in the
            // same newest-first order as the query.
            for(int i=11;0<=i;i=i-1){
                tmpItem = mdata[i];
                if(tmpItem==null){
                    dispstr = String.format(Locale.JAPAN, "%02d", i+1);
                    datestr = disyear + "/" + dispstr;
                    dispstr = disyear + "年" + dispstr + "月";
                    tmpItem = new ElementMng(datestr, dispstr, 0);
                }
                folderData.add(tmpItem);
            }
            notifyDataSetChanged();
        } catch (Exception ex) {
            Toast.makeText(context, ex.toString(), Toast.LENGTH_LONG).show();
        } finally {
            db.close();
        }
        return setcnt;
    }

    /**
     * データの再ロード
     */
    public int reloadData(MngPurchasingActivity.VIEWMODE vmode, MngPurchasingActivity.SUMMODE smode){
        // Reuses the filter and arguments saved by the last load, so a load must have happened
        // before this; only the modes change.
        int recnt = loadData(vmode, smode, lastExecSql, lastParam);
        //リストの再表示
        notifyDataSetChanged();
        return recnt;
    }
}
