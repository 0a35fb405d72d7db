package com.belvilor.android.vertical_szhj.ui.extendviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Hotness as five stars, the first ones filled: 3 shows ★★★☆☆.
 */
public class StarsView extends TextView {

	private static final int MAX_STARS = 5;

	public StarsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Rounds to whole stars within 0..5.
	 */
	public void setStars(float stars) {
		int filled = Math.max(0, Math.min(MAX_STARS, Math.round(stars)));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < MAX_STARS; i++) {
			sb.append(i < filled ? '★' : '☆');
		}
		setText(sb);
	}
}
