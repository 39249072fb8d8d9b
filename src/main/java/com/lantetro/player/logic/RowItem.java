package com.lantetro.player.logic;

import android.graphics.drawable.Drawable;

/**
 * One list row: an icon, a title, a description line and a detail shown on the right.
 */
public class RowItem {

	private Drawable image;
	private String title;
	private String desc;
	private String detail;

	/**
	 * No setters: a row's values are fixed once built.
	 */
	public RowItem(Drawable image, String title, String desc, String detail) {
		this.image = image;
		this.title = title;
		this.desc = desc;
		this.detail = detail;
	}

	/**
	 * Returns the Drawable itself.
	 */
	public Drawable getImageId() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getDetail() {
		return detail;
	}
}
