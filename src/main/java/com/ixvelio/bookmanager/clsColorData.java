/*
 * Carries the color and drawable resource IDs that clsColor.getColorData fills in and that the
 * adapters' changeColor methods read; the constructor sets each to 0.
 */
package com.ixvelio.bookmanager;

public class clsColorData {
	public int main_back;
	public int list_item;
	public int list_back;
	public int list_click;
	public int list_selbck;
	public int list_div;
	public int list_text;
	public int list_seltext;
	public int	btn_text;
	public int	btn_drawable;
	public int	btn_folder_text;
	public int	btn_folder_drawable;

	public clsColorData(){
		main_back = 0;
		list_item = 0;
		list_back = 0;
		list_click = 0;
		list_selbck = 0;
		list_div = 0;
		list_text = 0;
		list_seltext = 0;
		btn_text = 0;
		btn_drawable = 0;
		btn_folder_text = 0;
		btn_folder_drawable = 0;
	}

}
