/*
 * Supplies the list color set and converts dp values to pixels.
 */
package com.ixvelio.bookmanager;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class clsColor {
	public static final String COLOR_DEFAULT = "default";

	/**
	 * The name is not used; every call returns a new clsColorData holding the same resource IDs.
	 */
	public clsColorData getColorData(String name){
		clsColorData rtn = new clsColorData();
		rtn.main_back = R.color.main_back;
		rtn.list_item = R.color.list_item;
		rtn.list_back = R.color.list_back;
		rtn.list_click = R.color.list_click;
		rtn.list_selbck = R.color.list_selbck;
		rtn.list_div = R.color.list_div;
		rtn.list_text= R.color.list_text;
		rtn.list_seltext = R.color.list_seltext;
		rtn.btn_text = R.color.btn_text;
		rtn.btn_drawable = R.drawable.button_toggle;
		rtn.btn_folder_text = R.color.btn_folder_text;
		rtn.btn_folder_drawable = R.drawable.button_folder;
		return rtn;
	}
	public float convertDpToPixel(float dp, Context ctx){
	    Resources resources = ctx.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Scales by densityDpi over 160, so 10 dp at 480 dpi gives 30 px.
	    float px = dp * (metrics.densityDpi/160f);
	    return px;
	}
	public String getPrefferenceName(){
		return COLOR_DEFAULT;
	}
}
