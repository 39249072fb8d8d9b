/*
 * Converts a length in density-independent pixels to physical pixels for the resources' display
 * metrics; the cast drops any fraction.
 */
package com.lantetro.player.anim;

import android.content.res.Resources;
import android.util.TypedValue;

public class Util {

	public static int dpToPx(Resources res, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				res.getDisplayMetrics());
	}
	
}
