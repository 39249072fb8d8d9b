package com.lantetro.player.logic;

import android.graphics.drawable.Drawable;

/**
 * A row of the cloud list; the same fields as RowItem.
 */
public class RowItemCloud extends RowItem {

	/**
	 * Adds no fields or behaviour; only the type differs.
	 */
	public RowItemCloud(Drawable image, String title, String desc, String detail) {
		super(image, title, desc, detail);
	}
}
