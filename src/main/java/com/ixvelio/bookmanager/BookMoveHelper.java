/*
 * Keeps the elements chosen for a move with the folder they came from; each push replaces the
 * earlier contents, and popData returns the internal list itself, so a later push or clear() also
 * changes a list already handed out.
 */
package com.ixvelio.bookmanager;

import java.util.ArrayList;

//　　◆選択ファイル/書籍管理情報退避ユーティリティ
public class BookMoveHelper {
	//　　◆移動元親フォルダID
	private long parent_id = -1;
	//　　◆移動データリスト
	private ArrayList<Element> data = new ArrayList<Element>();
	//　　◆退避データセット
	public int pushDatas(long a_parent_id, ArrayList<Element> a_data) {
		//　　◆親IDをセットする｡
		parent_id = a_parent_id;
		//　　=>現在のデータをクリア
		data.clear();
		//　　◆データをセットする｡
		int ret = 0;
		// Only selected elements are kept and counted, so an empty or unselected input returns 0.
		for (Element elm : a_data) {
			if (elm.getSelected()) {
				data.add(elm);
				ret++;
			}
		}
		return ret;
	}
	//　　◆退避データセット
	public int pushData(long a_parent_id, Element a_data) {
		//　　◆親IDをセットする｡
		parent_id = a_parent_id;
		//　　=>現在のデータをクリア
		data.clear();
		//　　◆データをセットする｡
		data.add(a_data);
		return 1;
	}
	//　　◆データ取り出し
	public ArrayList<Element> popData() {
		return data;
	}
	//　　◆指定されたIDが格納された移動データの祖先に該当する場合に真
	public boolean isIdAncestor(DbTblDatFolder db_folder, long target_id) {
		//　　◆退避データが未セットの場合は偽を返す｡
		if (data == null) return false;
		//　　◆退避データより祖先を検出する｡
		for (Element elm : data) {
			//　　・種別0(フォルダ)のみ対象
			if (elm.getType() == Element.TYPE_FOLDER) {
				long id = elm.getId();
				//　　・チェックを行う｡
				if (db_folder.isIdAncestor(target_id, id) < 1) return true;
			}
		}
		return false;
	}
	//　　◆データクリア
	public void clear() {
		data.clear();
	}
	//　　◆退避データ件数
	public int count() {
		return data.size();
	}
	//　　◆移動元親フォルダID
	public long getParentId() {
		return parent_id;
	}
}
