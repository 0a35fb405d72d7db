package com.belvilor.android.vertical_szhj.ui.extendviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvilor.android.vertical_szhj.R;

/**
 * Covers a list while it loads, is empty or failed to load. A tap in the net-error state asks the
 * OnLoadErrorListener to load again. Hidden until a status is set.
 */
public class LoadStatusView extends LinearLayout implements View.OnClickListener {

	public enum Status {
		STATUS_LOADING, STATUS_COMPLETION, STATUS_EMPTY, STATUS_NET_ERROR
	}

	public interface OnLoadErrorListener {
		void onError();
	}

	private View mProgress;
	private TextView mMessage;
	private Status mStatus = Status.STATUS_COMPLETION;
	private OnLoadErrorListener mLoadErrorListener;

	public LoadStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		LayoutInflater.from(context).inflate(R.layout.view_load_status, this);
		mProgress = findViewById(R.id.pb_load_status);
		mMessage = (TextView) findViewById(R.id.tv_load_status);
		setOnClickListener(this);
		setVisibility(GONE);
	}

	public void setLoadErrorListener(OnLoadErrorListener listener) {
		mLoadErrorListener = listener;
	}

	/**
	 * Completion hides the view; the others show it with their text.
	 */
	public void setStatus(Status status) {
		mStatus = status;
		setVisibility(status == Status.STATUS_COMPLETION ? GONE : VISIBLE);
		mProgress.setVisibility(status == Status.STATUS_LOADING ? VISIBLE : GONE);
		if (status == Status.STATUS_LOADING) {
			mMessage.setText(R.string.load_status_loading);
		} else if (status == Status.STATUS_EMPTY) {
			mMessage.setText(R.string.load_status_empty);
		} else if (status == Status.STATUS_NET_ERROR) {
			mMessage.setText(R.string.load_status_net_error);
		}
	}

	@Override
	public void onClick(View v) {
		if (mStatus == Status.STATUS_NET_ERROR && mLoadErrorListener != null) {
			mLoadErrorListener.onError();
		}
	}
}
