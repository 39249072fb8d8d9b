package com.lantetro.player.logic;

import android.graphics.drawable.Drawable;

/**
 * A row of the songs list; the same fields as RowItem.
 */
public class RowItemSongs extends RowItem {

	/**
	 * Adds no fields or behaviour; only the type differs.
	 */
	public RowItemSongs(Drawable image, String title, String desc, String detail) {
		super(image, title, desc, detail);
	}
}
