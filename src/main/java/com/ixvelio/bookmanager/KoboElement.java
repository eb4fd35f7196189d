package com.ixvelio.bookmanager;

import java.util.LinkedHashMap;

/**
 * One Kobo search result: the raw field map.
 */
public class KoboElement {
	private LinkedHashMap<String, Object> data;

	public KoboElement(LinkedHashMap<String, Object> data) {
		this.data = data;
	}

	public LinkedHashMap<String, Object> getData() {
		return data;
	}
}
