/*
 * Holds one backup entry for display: its date string, related date info and number of target
 * books, plus a progress value that starts at 0 and is only set through its setter.
 */
package com.ixvelio.bookmanager;

// リスト構造体
public class ElementMng {
	private int pvalue; // 進捗の数値を保持
	private String datestr; // バックアップの実行日時
	private String dateinfo; // バックアップの実行日時 関連情報
	private int pcount = 0; // 対象書籍数

	// コンストラクタ
	public ElementMng(String _datestr, String _dateinfo, int _pcount) {
		this.datestr = _datestr;
		this.dateinfo = _dateinfo;
		this.pcount = _pcount;
	}

	public String getDateStr() {
		return datestr;
	}
	public void setDateStr(String _datestr){
		datestr = _datestr;
	}

	public String getDateInfo() {
		return dateinfo;
	}
	public void setDateInfo(String _dateinfo){
		dateinfo = _dateinfo;
	}

	public int getPcount(){
		return pcount;
	}
	public void setPcount(int _pcount){
		pcount = _pcount;
	}

	public int getPvalue(){
		return pvalue;
	}
	public void setPvalue(int _pvalue){
		pvalue = _pvalue;
	}
}
