/*
 * Clips the ImageView's usual drawing to a circle centred in the view, with a radius of half the
 * shorter side; a 100×60 view gets a circle of radius 30 at (50, 30).
 */
package com.belvilor.android.vertical_szhj.ui.widget.roundimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image cut to the largest circle that fits the view, e.g. topic icons.
 */
public class CircularImage extends ImageView {

	private Path mClip = new Path();

	public CircularImage(Context context) {
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt on each draw, so a change of size is followed.
		mClip.reset();
		mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		int save = canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		// The clip is undone after drawing, so it does not reach anything drawn later on this
		// canvas.
		canvas.restoreToCount(save);
	}
}
