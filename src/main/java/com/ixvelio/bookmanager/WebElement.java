/*
 * Holds one web search result: its field map, whether the book is already registered, its inmode
 * text and a thumbnail bitmap.
 */
package com.ixvelio.bookmanager;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;

public class WebElement {
	/**
	 * Keyed by field name; WebSearchAdapter reads title, author, price, img_url and other fields
	 * from it.
	 */
	private LinkedHashMap<String, Object> data;
	private Boolean isRegisterd;
	private String inmode;
	public Bitmap img;

	public WebElement(LinkedHashMap<String, Object> data, Boolean isRegisterd,
			String inmode) {
		this.data = data;
		this.isRegisterd = isRegisterd;
		this.inmode = inmode;
	}

	public LinkedHashMap<String, Object> getData() {
		return data;
	}

	public void setData(LinkedHashMap<String, Object> data) {
		this.data = data;
	}

	public String getInmode() {
		return inmode;
	}

	public void setInmode(String inmode) {
		this.inmode = inmode;
	}

	public Bitmap getImg() {
		return img;
	}

	public void setImg(Bitmap img) {
		this.img = img;
	}

	public Boolean getIsRegisterd() {
		return isRegisterd;
	}

	/**
	 * Setting false also empties inmode, so an unregistered result shows no inmode text.
	 */
	public void setIsRegisterd(Boolean isRegisterd) {
		this.isRegisterd = isRegisterd;
		if( isRegisterd == false ){
			this.inmode = "";
		}
	}
}
