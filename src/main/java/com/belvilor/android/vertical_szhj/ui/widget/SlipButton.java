/*
 * Draws a slide toggle from an off background, an on background and a knob bitmap laid over them.
 * The view is its own touch listener: a press on the background starts a drag, moves update
 * mCurrentX, and the release position sets the new state. onDraw then places the knob under the
 * finger or in the slot for the state. setChecked changes the state from code and always notifies
 * the listener, while a drag notifies it only when the state flips.
 */
package com.belvilor.android.vertical_szhj.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belvilor.android.vertical_szhj.R;

public class SlipButton extends View implements View.OnTouchListener {

	private boolean mCurrentStats;
	private boolean mPinToMiddle;
	/**
	 * True only from a press on the background until its release or cancel; while set, onDraw
	 * follows mCurrentX instead of the state slot.
	 */
	private boolean mIsOnSlip;

	private Bitmap mBgOn, mBgOff, mBgSlip;
	/**
	 * Knob-sized slots at the left and right ends of the background; with state true the knob goes
	 * to the right one, otherwise to the left one.
	 */
	private Rect mOn, mOff;
	private float mCurrentX;

	private OnChangedListener mChangeListener;

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlipButton(Context context) {
		super(context);
		init();
	}

	private void init() {
		mBgOn = BitmapFactory.decodeResource(getResources(), R.drawable.bg_sb_on);
		mBgOff = BitmapFactory.decodeResource(getResources(), R.drawable.bg_sb_off);
		mBgSlip = BitmapFactory.decodeResource(getResources(), R.drawable.bg_sb_alpha);

		mOn = new Rect(0, 0, mBgSlip.getWidth(), mBgSlip.getHeight());
		mOff = new Rect(mBgOff.getWidth() - mBgSlip.getWidth(), 0, mBgOff.getWidth(), mBgSlip.getHeight());
		setOnTouchListener(this);
	}

	/**
	 * 获取当前的状态
	 */
	public boolean getCurrentState() {
		return mCurrentStats;
	}

	/**
	 * 设置信息
	 * 
	 * @param checked
	 *            状态
	 */
	public void setChecked(boolean checked) {
		if (checked) {
			// Half the on-background width is the lowest x that onDraw draws as on; the pin flag
			// makes the next draw set it again.
			mPinToMiddle = true;
			mCurrentStats = true;
			mCurrentX = mBgOn.getWidth() / 2;
		} else {
			mPinToMiddle = false;
			mCurrentStats = false;
			mCurrentX = .0f;
		}
		invalidate();
		if (mChangeListener != null) {
			mChangeListener.onChanged(SlipButton.this, mCurrentStats);
		}
	}

	/**
	 * 设置监听
	 * 
	 * @param l
	 *            OnChangedListener监听对象
	 */
	public void setOnChangedListener(OnChangedListener l) {
		mChangeListener = l;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint();

		float x;

		if (mPinToMiddle) {
			mCurrentX = mBgOn.getWidth() / 2;
			mPinToMiddle = false;
		}

		// The background follows mCurrentX, not mCurrentStats; with a 100 px background, 49 draws
		// off and 50 draws on.
		if (mCurrentX < (mBgOn.getWidth() / 2)) {
			canvas.drawBitmap(mBgOff, matrix, paint);
		} else {
			canvas.drawBitmap(mBgOn, matrix, paint);
		}
		if (mIsOnSlip) {
			// The knob is centred on the finger; background 100, knob 40, finger at 90 gives 70,
			// which the clamp below cuts to 60.
			if (mCurrentX >= mBgOn.getWidth())
				x = mBgOn.getWidth() - mBgSlip.getWidth() / 2;
			else
				x = mCurrentX - mBgSlip.getWidth() / 2;
		} else {
			if (mCurrentStats)
				x = mOff.left;
			else
				x = mOn.left;
		}

		if (x < 0) {
			x = 0;
		} else if (x > mBgOn.getWidth() - mBgSlip.getWidth()) {
			x = mBgOn.getWidth() - mBgSlip.getWidth();
		}
		canvas.drawBitmap(mBgSlip, x, 0, paint);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Presses right of or below the background are not consumed, so no drag starts.
			if (event.getX() > mBgOn.getWidth() || event.getY() > mBgOn.getHeight())
				return false;
			mIsOnSlip = true;
			mCurrentX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			mCurrentX = event.getX();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture keeps the state, and the listener is told that state; the knob
			// goes back to its slot.
			mIsOnSlip = false;
			if (mChangeListener != null)
				mChangeListener.onChanged(v, mCurrentStats);
			break;
		case MotionEvent.ACTION_UP:
			mIsOnSlip = false;
			boolean lastChoose = mCurrentStats;
			// The release x decides, not the last move; on a 100 px background, letting go at 50
			// or beyond turns it on.
			if (event.getX() >= (mBgOn.getWidth() / 2))
				mCurrentStats = true;
			else
				mCurrentStats = false;
			if ((lastChoose != mCurrentStats) && (mChangeListener != null))
				mChangeListener.onChanged(v, mCurrentStats);
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	public interface OnChangedListener {
		public void onChanged(View v, boolean checkState);
	}
}
